/*
 * Builds channel cards entirely in code and binds ChannelModel items to them for a RecyclerView.
 * onCreateViewHolder assembles a vertical card: a fixed-height dark preview frame that layers the
 * logo, a live label and an access badge, followed by a name line and a meta line.
 * onBindViewHolder fills those views from items by position and wires each card's click to
 * onClick.
 */
package com.soldeto.streambox

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class ChannelAdapter(
    private val context: Context,
    private val items: List<ChannelModel>,
    private val onClick: (ChannelModel) -> Unit
) : RecyclerView.Adapter<ChannelAdapter.Holder>() {

    /**
     * Keeps direct references to the views that binding changes, so no lookups are needed; the
     * preview frame and live label never change and are not kept.
     */
    class Holder(
        val root: LinearLayout,
        val logo: ImageView,
        val name: TextView,
        val meta: TextView,
        val badge: TextView
    ) : RecyclerView.ViewHolder(root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        /**
         * Clickable and focusable so the listener set in onBindViewHolder fires and the card can
         * take focus.
         */
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(0, 0, 0, context.dp(12))
            background = rounded(APP_SURFACE, 3f, context)
            isClickable = true
            isFocusable = true
            contentDescription = "Canal ao vivo"
        }

        val preview = FrameLayout(context).apply {
            setBackgroundColor(0xFF101114.toInt())
        }
        val logo = ImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            setPadding(context.dp(22), context.dp(19), context.dp(22), context.dp(19))
        }
        preview.addView(logo, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        val live = TextView(context).apply {
            text = "● AO VIVO"
            setTextColor(0xFFFF4550.toInt())
            textSize = 9f
            typeface = Typeface.DEFAULT_BOLD
            setPadding(context.dp(9), context.dp(7), context.dp(6), 0)
        }
        /**
         * Frame children draw in the order added, so the live label and then the badge sit on top
         * of the logo.
         */
        preview.addView(live, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.START))

        val badge = TextView(context).apply {
            textSize = 10f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setPadding(context.dp(8), context.dp(4), context.dp(8), context.dp(4))
            background = rounded(0xD7BC0B18.toInt(), 3f, context)
        }
        preview.addView(
            badge,
            FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM or Gravity.END).apply {
                bottomMargin = context.dp(8)
                rightMargin = context.dp(8)
            }
        )
        /**
         * Preview is fixed at dp(116) tall and the name row at dp(36); only meta wraps its
         * content.
         */
        root.addView(preview, LinearLayout.LayoutParams(MATCH_PARENT, context.dp(116)))

        val name = TextView(context).apply {
            setTextColor(APP_TEXT)
            textSize = 14f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER_VERTICAL
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            setPadding(context.dp(12), context.dp(11), context.dp(12), 0)
        }
        root.addView(name, LinearLayout.LayoutParams(MATCH_PARENT, context.dp(36)))

        val meta = TextView(context).apply {
            muted(11f)
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            setPadding(context.dp(12), 0, context.dp(12), 0)
        }
        root.addView(meta, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        return Holder(root, logo, name, meta, badge)
    }

    override fun onBindViewHolder(h: Holder, pos: Int) {
        val item = items[pos]
        h.name.text = item.name
        // A blank category falls back to "TV ao vivo"; e.g. category "" with ageRating "14" shows
        // "TV ao vivo  •  14".
        h.meta.text = "${item.category.ifBlank { "TV ao vivo" }}  •  ${item.ageRating}"
        // Only the exact string "free" counts as free, shown as LIVRE in light green; any other
        // value, empty included, shows VIP in white.
        h.badge.text = if (item.access == "free") "LIVRE" else "VIP"
        h.badge.setTextColor(if (item.access == "free") 0xFFB7FFD6.toInt() else Color.WHITE)
        // Holders are recycled, so every bind first resets the placeholder icon and tint; a
        // non-blank logo URL then clears the tint and is handed to ImageLoader for this view.
        h.logo.setImageResource(R.drawable.ic_tv)
        h.logo.setColorFilter(AppTheme.mutedOn(APP_SURFACE_2))
        if (item.logo.isNotBlank()) {
            h.logo.clearColorFilter()
            ImageLoader.load(item.logo, h.logo)
        }
        CardMotion.enter(h.root, pos)
        // The listener captures item rather than pos, so a click reports the channel bound at that
        // time.
        h.root.setOnClickListener { onClick(item) }
    }

    override fun getItemCount(): Int = items.size
}
