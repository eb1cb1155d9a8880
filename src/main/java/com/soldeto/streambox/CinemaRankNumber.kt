/*
 * Draws its text twice to get outlined glyphs: a wide rounded stroke tinted with
 * AppTheme.textOn(APP_BG), then a fill tinted APP_BG on top.
 */
package com.soldeto.streambox

import androidx.appcompat.widget.AppCompatTextView

class CinemaRankNumber(context: android.content.Context) : AppCompatTextView(context) {
    override fun onDraw(canvas: android.graphics.Canvas) {
        // Paint settings are saved because both passes change the TextView's own paint; they are
        // restored afterwards so later measuring and drawing are unaffected.
        val style = paint.style
        val color = paint.color
        val strokeWidth = paint.strokeWidth
        val strokeJoin = paint.strokeJoin
        val colorFilter = paint.colorFilter
        paint.style = android.graphics.Paint.Style.STROKE
        paint.strokeWidth = context.dp(4).toFloat()
        paint.strokeJoin = android.graphics.Paint.Join.ROUND
        // TextView.onDraw resets the paint color to the text color, so each pass sets its color
        // through a color filter instead.
        paint.colorFilter = android.graphics.PorterDuffColorFilter(AppTheme.textOn(APP_BG), android.graphics.PorterDuff.Mode.SRC_IN)
        super.onDraw(canvas)
        // The stroke is centered on the glyph edge, so with dp(4) the fill covers the inner half
        // and about dp(2) of outline stays visible.
        paint.style = android.graphics.Paint.Style.FILL
        paint.colorFilter = android.graphics.PorterDuffColorFilter(APP_BG, android.graphics.PorterDuff.Mode.SRC_IN)
        super.onDraw(canvas)
        paint.style = style
        paint.color = color
        paint.strokeWidth = strokeWidth
        paint.strokeJoin = strokeJoin
        paint.colorFilter = colorFilter
    }
}
