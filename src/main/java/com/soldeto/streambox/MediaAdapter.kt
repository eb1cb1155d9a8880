/*
 * Builds poster cards in code for a RecyclerView and binds media items to them. onCreateViewHolder
 * assembles a root frame holding a body column (card plus title) and an overlaid rank digit, and
 * keeps every piece in Holder so binding needs no view lookups. The constructor flags pick the
 * layout: horizontal fixes the card width, showTopNumber reserves room for ranks 1 to 10, and
 * homePreview enables a title overlay that fades in and out. Because holders are recycled, binding
 * resets animations, the image, visibility and listeners, and root.tag = item.id lets delayed
 * callbacks tell whether the holder still shows the same item.
 */
package com.soldeto.streambox

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class MediaAdapter(private val context: Context, private var items: List<MediaItemModel>, private val horizontal: Boolean = true, private val showTopNumber: Boolean = false, private val homePreview: Boolean = false, private val onClick: (MediaItemModel) -> Unit) : RecyclerView.Adapter<MediaAdapter.Holder>() {
    class Holder(val root: FrameLayout, val body: LinearLayout, val poster: ImageView, val access: TextView, val age: TextView, val number: TextView, val title: TextView, val preview: TextView, val progress: View) : RecyclerView.ViewHolder(root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val root = FrameLayout(context).apply { isClickable = true; clipChildren = false; clipToPadding = false }
        /**
         * The 51dp left padding leaves room for the rank digit that overlaps the card's left edge.
         * Otherwise the padding is 4dp.
         */
        val body = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(if (showTopNumber) context.dp(51) else context.dp(4), 0, context.dp(8), context.dp(12)) }
        root.addView(body, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        /**
         * The cartoon theme uses radius 20 instead of 9, passes APP_RED as an extra argument to
         * rounded, and adds 5dp elevation. clipToOutline makes the poster follow the rounded
         * outline.
         */
        val card = FrameLayout(context).apply { background = rounded(APP_SURFACE_2, if (AppTheme.isCartoon()) 20f else 9f, context, if (AppTheme.isCartoon()) APP_RED else null); clipToOutline = true; if (AppTheme.isCartoon()) elevation = context.dp(5).toFloat() }
        val poster = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP; setBackgroundColor(APP_SURFACE_2) }
        card.addView(poster, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        /**
         * The gradient darkens toward the bottom so the white text stays readable. The 50dp top
         * padding plus bottom gravity push the text down, and the overlay starts invisible at
         * alpha 0 even when homePreview makes it VISIBLE.
         */
        val preview = TextView(context).apply { setTextColor(Color.WHITE); textSize = 14f; typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.BOTTOM; maxLines = 1; ellipsize = TextUtils.TruncateAt.END; setPadding(context.dp(12), context.dp(50), context.dp(12), context.dp(14)); background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(Color.TRANSPARENT, 0xAA000000.toInt(), 0xEC000000.toInt())); visibility = if (homePreview) View.VISIBLE else View.GONE; alpha = 0f }
        card.addView(preview, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        val access = TextView(context).apply { setTextColor(Color.WHITE); textSize = 8.5f; typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER; setPadding(context.dp(6), context.dp(3), context.dp(6), context.dp(3)); background = rounded(0xCC000000.toInt(), 5f, context) }
        card.addView(access, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.END).apply { setMargins(0, context.dp(7), context.dp(7), 0) })
        val age = TextView(context).apply { setTextColor(Color.WHITE); textSize = 9f; typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER; setPadding(context.dp(6), context.dp(3), context.dp(6), context.dp(3)) }
        card.addView(age, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.START).apply { setMargins(context.dp(7), context.dp(7), 0, 0) })
        val progress = View(context).apply { setBackgroundColor(APP_RED) }
        /**
         * Width starts at 0 and is set per item during binding.
         */
        card.addView(progress, FrameLayout.LayoutParams(0, context.dp(4), Gravity.BOTTOM or Gravity.START).apply { setMargins(context.dp(6), 0, context.dp(6), context.dp(5)) })
        /**
         * -1 equals MATCH_PARENT, so vertical grids fill the cell. The title reuses this width so
         * it ellipsizes at the card's edge.
         */
        val cardWidth = if (horizontal) context.dp(AppTheme.cardWidthDp(true)) else -1
        body.addView(card, LinearLayout.LayoutParams(cardWidth, context.dp(AppTheme.cardHeightDp(horizontal))))
        val title = TextView(context).apply { setTextColor(AppTheme.textOn(APP_BG)); textSize = 12.5f; maxLines = 1; minLines = 1; ellipsize = TextUtils.TruncateAt.END; includeFontPadding = true; setPadding(context.dp(2), context.dp(9), context.dp(2), context.dp(5)); typeface = Typeface.DEFAULT_BOLD }
        body.addView(title, LinearLayout.LayoutParams(cardWidth, WRAP_CONTENT))
        // Large rank digit overlapping the card's left edge for top-10 rows.
        val number = CinemaRankNumber(context).apply { setTextColor(Color.WHITE); textSize = 109f; typeface = Typeface.create("sans-serif-black", Typeface.BOLD); gravity = Gravity.BOTTOM or Gravity.START; includeFontPadding = false; visibility = View.GONE; elevation = context.dp(9).toFloat(); letterSpacing = -0.08f; contentDescription = "Posição no Top 10" }
        /**
         * The top margin places the 135dp box so its bottom sits 5dp below the card. For example,
         * a 200dp card puts the box top at 70dp.
         */
        root.addView(number, FrameLayout.LayoutParams(context.dp(154), context.dp(135), Gravity.TOP or Gravity.START).apply { leftMargin = context.dp(1); topMargin = context.dp(AppTheme.cardHeightDp(horizontal) - 130) })
        return Holder(root, body, poster, access, age, number, title, preview, progress)
    }

    override fun getItemCount() = items.size
    override fun onBindViewHolder(h: Holder, pos: Int) {
        val item = items[pos]
        h.title.text = item.title
        h.title.visibility = View.VISIBLE
        // Cancels any fade still running from the previous item, or it would overwrite the alpha
        // reset below.
        h.preview.animate().cancel()
        h.preview.text = item.title
        h.preview.alpha = 0f
        // Delayed preview callbacks compare against this tag to skip work once the holder is
        // rebound.
        h.root.tag = item.id
        h.root.contentDescription = item.title
        // Any access value other than "free" shows VIP.
        h.access.text = if (item.access == "free") "GRÁTIS" else "VIP"
        h.age.text = item.ageRating
        h.age.background = rounded(ratingColor(item.ageRating), 4f, context)
        // Clears the recycled image first, so the previous item's poster isn't shown while the new
        // one loads.
        h.poster.setImageDrawable(null)
        ImageLoader.load(item.poster, h.poster)
        // Ranks outside 1..10 hide the digit. The else branch is needed so a recycled holder
        // doesn't keep an old rank.
        if (showTopNumber && item.topRank in 1..10) {
            h.number.visibility = View.VISIBLE
            h.number.text = item.topRank.toString()
            h.number.contentDescription = "Top ${item.topRank}"
        } else h.number.visibility = View.GONE
        // The bar scales to at most 120dp after clamping to 0..100. For example, progress 45 gives
        // 0.45 of dp(120), and 150 gives the full width. It is shown only when progress is above
        // 0.
        val max = context.dp(120)
        val pLp = h.progress.layoutParams as FrameLayout.LayoutParams
        pLp.width = (max * (item.progress.coerceIn(0, 100) / 100f)).toInt()
        h.progress.layoutParams = pLp
        h.progress.visibility = if (item.progress > 0) View.VISIBLE else View.GONE
        CardMotion.enter(h.root, pos)
        if (homePreview) {
            // Briefly reveal the title overlay, staggered by position; the tag check skips recycled holders.
            h.root.postDelayed({ if (h.root.tag == item.id && h.root.isAttachedToWindow) h.preview.animate().alpha(1f).setDuration(320).withEndAction { h.preview.postDelayed({ if (h.root.tag == item.id && !h.root.isFocused) h.preview.animate().alpha(0f).setDuration(550).start() }, 2300) }.start() }, 500 + pos % 5 * 180L)
            // Focus shows the overlay and blur hides it. The delayed fade-outs check isFocused so
            // they never hide a focused card.
            h.root.setOnFocusChangeListener { _, focus -> h.preview.animate().alpha(if (focus) 1f else 0f).setDuration(250).start() }
            // Long press reveals the overlay for 1.7 s. Returning true consumes the press, so no
            // click fires with it.
            h.root.setOnLongClickListener { h.preview.animate().alpha(1f).setDuration(240).withEndAction { h.preview.postDelayed({ if (h.root.tag == item.id && !h.root.isFocused) h.preview.animate().alpha(0f).setDuration(400).start() }, 1700) }.start(); true }
        }
        // onClick runs only after both scale steps end, about 180 ms after the tap, with the item
        // captured at this bind.
        h.root.setOnClickListener { v -> v.animate().scaleX(.96f).scaleY(.96f).setDuration(80).withEndAction { v.animate().scaleX(1f).scaleY(1f).setDuration(100).withEndAction { onClick(item) }.start() }.start() }
    }
    /**
     * Swaps the list reference and rebinds every visible holder, with no diffing.
     */
    fun replace(newItems: List<MediaItemModel>) { items = newItems; notifyDataSetChanged() }
}
