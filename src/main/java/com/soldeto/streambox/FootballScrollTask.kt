package com.soldeto.streambox

import android.os.SystemClock
import android.provider.Settings
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

class FootballScrollTask(
    private val scroller: HorizontalScrollView,
    private val pausedUntil: Ref.LongRef,
    private val activity: MainActivity,
    private val selected: Ref.IntRef,
    private val rail: LinearLayout
) : Runnable {
    override fun run() {
        // Only auto-advance while visible, not paused by the user and with animations enabled.
        if (scroller.isAttachedToWindow && scroller.hasWindowFocus() && SystemClock.uptimeMillis() >= pausedUntil.element && Settings.Global.getFloat(activity.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f) {
            // Wraps to 0 after the last child. An empty rail would divide by zero here.
            selected.element = (selected.element + 1) % rail.childCount
            // The first child scrolls to 0. Later ones stop 14dp before their left edge, with
            // negative targets clamped to 0.
            val target = if (selected.element == 0) 0 else rail.getChildAt(selected.element).left - activity.dp(14)
            scroller.smoothScrollTo(target.coerceAtLeast(0), 0)
        }
        // Reposts even when the check fails, so the loop runs until removed from sliderHandler.
        activity.sliderHandler.postDelayed(this, activity.footballScrollDelayMs)
    }
}
