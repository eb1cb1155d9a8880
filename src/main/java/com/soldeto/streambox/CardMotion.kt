/*
 * Plays an entry animation on cards. Style and duration are kept in private shared preferences,
 * which configure writes and enter reads on each call.
 */
package com.soldeto.streambox

import android.content.Context
import android.provider.Settings
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator

object CardMotion {
    private const val PREFS = "mt_card_motion"
    fun configure(context: Context, style: String, durationMs: Int) {
        // Unknown styles are stored as fade, and durations are clamped to 180–850 ms, so 1000
        // becomes 850.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("style", style.takeIf { it in setOf("pop", "slide", "fade", "none", "zoom", "rise", "glide") } ?: "fade")
            .putInt("duration", durationMs.coerceIn(180, 850))
            .apply()
    }

    fun enter(view: View, index: Int = 0) {
        val p = view.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // When nothing was configured, the style comes from AppTheme; any unlisted value falls
        // through to a plain alpha fade below.
        val style = p.getString("style", AppTheme.motionStyle()) ?: AppTheme.motionStyle()
        // System animations switched off by the user
        val reduced = try {
            Settings.Global.getFloat(view.context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f
        } catch (e: Exception) { false }
        // Cancelling first stops an earlier run on a reused view from fighting this one.
        view.animate().cancel()
        if (style == "none" || reduced) {
            view.alpha = 1f; view.translationY = 0f; view.translationX = 0f; view.scaleX = 1f; view.scaleY = 1f; return
        }
        val duration = p.getInt("duration", 430).coerceIn(180, 850)
        val dp = view.context.resources.displayMetrics.density
        view.alpha = 0f
        // Rise starts 30dp lower and slide and pop start 18dp lower; glide instead starts 30dp to
        // the right.
        view.translationY = if (style in setOf("slide", "pop", "rise")) (if (style == "rise") 30f else 18f) * dp else 0f
        view.translationX = if (style == "glide") 30f * dp else 0f
        val scale = if (style in setOf("pop", "zoom")) if (style == "zoom") 0.85f else 0.93f else 1f
        view.scaleX = scale; view.scaleY = scale
        // The stagger repeats every seven cards: index 9 waits (9 % 7) × 35 = 70 ms, and no card
        // waits more than 210 ms. Pop and zoom overshoot slightly past full size.
        view.animate()
            .alpha(1f).translationY(0f).translationX(0f).scaleX(1f).scaleY(1f)
            .setStartDelay((index % 7) * 35L)
            .setDuration(duration.toLong())
            .setInterpolator(if (style in setOf("pop", "zoom")) OvershootInterpolator(0.65f) else DecelerateInterpolator())
            .start()
    }
}
