/*
 * Auto-advances a horizontal rail one child at a time, then reposts itself on the activity's
 * sliderHandler so the loop keeps going on its own.
 */
package com.soldeto.streambox

import android.os.SystemClock
import android.provider.Settings
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import java.util.concurrent.atomic.AtomicLong

class FootballScrollTask(
    private val scroller: HorizontalScrollView,
    private val pausedUntil: AtomicLong,
    private val activity: MainActivity,
    private val rail: LinearLayout
) : Runnable {
    private var selected = 0
    override fun run() {
        // Only auto-advance while visible, not paused by the user and with animations enabled.
        if (scroller.isAttachedToWindow && scroller.hasWindowFocus() && SystemClock.uptimeMillis() >= pausedUntil.get() && Settings.Global.getFloat(activity.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f) {
            // Wraps after the last child: with 4 children, 3 becomes 0. The rail needs at least
            // one child, because childCount is the divisor.
            selected = (selected + 1) % rail.childCount
            // Keeps the card 14dp in from the left edge, and index 0 scrolls back to the start.
            val target = if (selected == 0) 0 else rail.getChildAt(selected).left - activity.dp(14)
            scroller.smoothScrollTo(target.coerceAtLeast(0), 0)
        }
        // Reposts even when the scroll was skipped, so the loop stops only if this runnable is
        // removed from sliderHandler.
        activity.sliderHandler.postDelayed(this, activity.footballScrollDelayMs)
    }
}
