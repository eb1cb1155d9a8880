/*
 * Builds the app's bottom navigation bar as a horizontal LinearLayout of weighted tab cells.
 * Icons, colours, sizes and child order come from the current layout style string and module
 * flags. build filters the tab list, creates a cell per visible tab through navItem, can append a
 * quick-menu button, and stores each tab's index in its cell's tag. highlight later restyles those
 * cells by comparing tags with a new index, so it expects cells built by navItem. A tap either
 * calls the caller's onSelect or falls back to go, which starts the matching activity.
 */
package com.soldeto.streambox

import android.content.Intent
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.ColorUtils

/**
 * Barra de navegação inferior compartilhada entre as telas do app.
 */
object AppBottomNav {

    /**
     * The index is the tab's identity: it is the same value held in each cell's tag, in
     * activeIndex, in highlight, in go and in the tab_index extra sent to MainActivity.
     */
    private data class Item(val labelRes: Int, val icon: Int, val index: Int)

    private val items = listOf(
        Item(R.string.nav_home, R.drawable.ic_home, 0),
        Item(R.string.nav_movies, R.drawable.ic_play, 1),
        Item(R.string.nav_series, R.drawable.ic_list, 2),
        Item(R.string.nav_doramas, R.drawable.ic_dorama_catalog, 3),
        Item(R.string.nav_tv, R.drawable.ic_tv, 4),
        Item(R.string.nav_profile, R.drawable.ic_user, 5),
    )

    /**
     * The "outline" icon style wins over any layout style, and index 5 reaches the else branch
     * there. Otherwise only "tech" and "editorial" use their own icon set, and every other style
     * keeps item.icon.
     */
    private fun iconFor(item: Item, style: String): Int {
        val iconStyle = AppTheme.iconStyle()
        if (iconStyle == "outline") {
            return when (item.index) {
                0 -> R.drawable.ic_outline_home
                1 -> R.drawable.ic_outline_movie
                2 -> R.drawable.ic_outline_list
                3 -> R.drawable.ic_outline_dorama
                4 -> R.drawable.ic_outline_tv
                else -> R.drawable.ic_outline_user
            }
        }
        if (style != "tech" && style != "editorial") return item.icon
        return when (item.index) {
            0 -> R.drawable.ic_home
            1 -> R.drawable.ic_mt_trailer
            2 -> R.drawable.ic_filter_category
            3 -> R.drawable.ic_dorama_star
            4 -> R.drawable.ic_tv_monogram
            5 -> R.drawable.ic_user
            else -> R.drawable.ic_user
        }
    }

    /** Constrói a barra. [onSelect] navega dentro da tela atual quando definido. */
    fun build(
        activity: AppCompatActivity,
        activeIndex: Int = -1,
        onSelect: ((Int) -> Unit)? = null
    ): LinearLayout = LinearLayout(activity).apply {
        // activeIndex defaults to -1, which matches no tab, so every cell is drawn inactive.
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER
        val style = AppTheme.layoutStyle(activity)
        setPadding(
            activity.dp(if (style == "dock") 5 else 1),
            activity.dp(3),
            activity.dp(if (style == "dock") 5 else 1),
            activity.dp(3)
        )
        // A "blend" or "contrast" nav style overrides the colour the layout style would choose;
        // for example, "blend" mixes 55% APP_SURFACE into APP_BG.
        setBackgroundColor(
            when (AppModuleFlags.navStyle(activity)) {
                "blend" -> ColorUtils.blendARGB(APP_BG, APP_SURFACE, .55f)
                "contrast" -> ColorUtils.blendARGB(APP_SURFACE, APP_BG, .32f)
                else -> when (style) {
                    "editorial" -> APP_SURFACE_2
                    "dock", "tech" -> APP_BG
                    else -> APP_SURFACE
                }
            }
        )
        elevation = activity.dp(8).toFloat()

        // Kids profiles lose the profile tab (index 5), and any tab whose module flag is off is
        // dropped, so a cell's position no longer equals its index; cells are found by tag
        // instead.
        val visible = items.filter {
            !(Session.profileKids(activity) && it.index == 5) &&
                    AppModuleFlags.tabEnabled(activity, it.index)
        }
        visible.forEach { item ->
            val active = activeIndex == item.index
            // In editorial style the active cell is wider: with five weighted cells it gets 1.7 of
            // 5.7, about 30% of the width instead of 20%.
            val weight = if (style == "editorial" && active) 1.7f else 1f
            addView(
                navItem(activity, item, active, style, onSelect),
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, weight)
            )
        }
        // The extra button has no tag, so highlight never marks it active, and a tap opens the
        // quick menu instead of navigating.
        if (AppModuleFlags.moreButton(activity)) {
            val moreColor = APP_MUTED
            addView(LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                isClickable = true
                setPadding(activity.dp(1), activity.dp(4), activity.dp(1), activity.dp(1))
                contentDescription = "Mais opções"
                addView(ImageView(activity).apply {
                    setImageResource(R.drawable.ic_filter_grid)
                    setColorFilter(moreColor)
                }, LinearLayout.LayoutParams(activity.dp(21), activity.dp(21)).apply {
                    bottomMargin = activity.dp(2)
                })
                addView(TextView(activity).apply {
                    text = "Mais"
                    setTextColor(moreColor)
                    textSize = 9f
                    gravity = Gravity.CENTER
                    typeface = AppTheme.themedTypeface()
                }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
                setOnClickListener { AppQuickMenu.show(activity, this) }
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
        }
    }

    private fun navItem(
        activity: AppCompatActivity,
        item: Item,
        active: Boolean,
        style: String,
        onSelect: ((Int) -> Unit)?
    ): LinearLayout = LinearLayout(activity).apply {
        // Editorial puts the icon and label side by side; every other style stacks them.
        orientation = if (style == "editorial") LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        setPadding(activity.dp(1), activity.dp(4), activity.dp(1), activity.dp(1))
        isClickable = true
        val color = if (active) AppTheme.accentOnBackground() else AppTheme.mutedOn(APP_SURFACE)
        val iconView = ImageView(activity).apply {
            setImageResource(iconFor(item, style))
            // In dock style the active icon takes the on-accent colour over a rounded APP_RED
            // badge, while the label keeps the accent colour.
            setColorFilter(if (active && style == "dock") AppTheme.onAccent() else color)
            if (active && style == "dock") background = rounded(APP_RED, 13f, activity)
            if (style == "dock") setPadding(activity.dp(5), activity.dp(5), activity.dp(5), activity.dp(5))
        }
        val label = TextView(activity).apply {
            text = activity.getString(item.labelRes)
            setTextColor(color)
            textSize = 9f
            gravity = Gravity.CENTER
            maxLines = 1
            typeface = AppTheme.themedTypeface(active)
            if (style == "tech") textSize = 8f
            // In editorial style only the active cell shows its label; inactive cells show just
            // the icon.
            if (style == "editorial") visibility = if (active) View.VISIBLE else View.GONE
        }
        val iconSize = activity.dp(if (style == "dock") 30 else if (style == "tech") 25 else 21)
        val iconLp = LinearLayout.LayoutParams(iconSize, iconSize).apply {
            if (style == "editorial") rightMargin = activity.dp(3) else bottomMargin = activity.dp(2)
        }
        // Spotlight puts the label above the icon. highlight finds children by type, not by
        // position, so either order works.
        if (style == "spotlight") {
            addView(label, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            addView(iconView, iconLp)
        } else {
            addView(iconView, iconLp)
            addView(label, LinearLayout.LayoutParams(
                if (style == "editorial") LinearLayout.LayoutParams.WRAP_CONTENT else LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ))
        }
        tag = item.index
        contentDescription = activity.getString(R.string.open_section, activity.getString(item.labelRes))
        // invoke returns Unit, which is never null, so go runs only when no onSelect was passed.
        setOnClickListener { onSelect?.invoke(item.index) ?: go(activity, item.index) }
    }

    /** Atualiza o destaque da barra sem reconstruí-la. */
    fun highlight(bar: LinearLayout, index: Int) {
        // The style is read again here rather than taken from the bar, so it has to match the
        // style the bar was built with for the dock badge and the editorial changes to line up.
        val style = AppTheme.layoutStyle(bar.context)
        for (i in 0 until bar.childCount) {
            // Children that are not LinearLayouts are skipped. Comparing the tag with the Int
            // index marks only that tab's cell, or none if the tab is hidden or the index is -1.
            val child = bar.getChildAt(i) as? LinearLayout ?: continue
            val active = child.tag == index
            val color = if (active) AppTheme.accentOnBackground() else AppTheme.mutedOn(APP_SURFACE)
            val icon = (0 until child.childCount).map { child.getChildAt(it) }.filterIsInstance<ImageView>().firstOrNull()
            val label = (0 until child.childCount).map { child.getChildAt(it) }.filterIsInstance<TextView>().firstOrNull()
            icon?.setColorFilter(if (active && style == "dock") AppTheme.onAccent() else color)
            if (style == "dock") icon?.background = if (active) rounded(APP_RED, 13f, bar.context) else null
            label?.apply {
                setTextColor(color)
                typeface = AppTheme.themedTypeface(active)
                if (style == "editorial") visibility = if (active) View.VISIBLE else View.GONE
            }
            // The tag check keeps the untagged more button at weight 1. Setting layoutParams again
            // makes the bar measure again with the new weight.
            if (style == "editorial" && child.tag is Int) {
                (child.layoutParams as? LinearLayout.LayoutParams)?.let { params ->
                    params.weight = if (active) 1.7f else 1f
                    child.layoutParams = params
                }
            }
        }
    }

    /**
     * Tab 3 opens the dorama catalog as its own activity and does nothing if it is already
     * showing; the current screen stays underneath.
     */
    private fun go(activity: AppCompatActivity, index: Int) {
        if (index == 3) {
            if (activity !is DoramaCatalogActivity) {
                activity.startActivity(Intent(activity, DoramaCatalogActivity::class.java))
            }
            return
        }
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity in the task, clears the
        // activities above it and hands it tab_index. Any other screen then finishes, so Back does
        // not return to it.
        val intent = Intent(activity, MainActivity::class.java)
            .putExtra("tab_index", index)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        activity.startActivity(intent)
        if (activity !is MainActivity) activity.finish()
    }

    /** Devolve o conteúdo sem alterações. */
    @Suppress("UNUSED_PARAMETER")
    fun wrap(activity: AppCompatActivity, body: View, activeIndex: Int = -1): View = body
}
