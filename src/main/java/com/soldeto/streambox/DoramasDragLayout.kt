/*
 * A touch layer for `DoramasActivity` that takes over mostly vertical swipes so they switch
 * episodes. On a drag it nudges `playerView` to follow the finger, then on release either calls
 * `step` or animates the view back. The three fields carry gesture state from
 * `onInterceptTouchEvent`, which sets `dragging`, to `onTouchEvent`, which acts only while it is
 * set and clears it on up or cancel.
 */
package com.soldeto.streambox

import android.view.MotionEvent
import android.widget.FrameLayout
import kotlin.math.abs

class DoramasDragLayout internal constructor(private val activity: DoramasActivity) : FrameLayout(activity) {
    var startY = 0f
    var startX = 0f
    var dragging = false

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> { startY = ev.y; startX = ev.x; dragging = false }
            MotionEvent.ACTION_MOVE -> {
                val dy = ev.y - startY
                val dx = ev.x - startX
                // Take over mostly-vertical swipes so they switch episodes.
                if (!activity.transitionRunning && abs(dy) > activity.dp(42) && abs(dy) > abs(dx) * 1.35f) {
                    dragging = true
                    return true
                }
            }
        }
        return super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (!dragging) return super.onTouchEvent(ev)
        when (ev.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                // The offset is clamped to a quarter of the height and then scaled by 0.28, so the
                // player moves at most 7% of the layout height. With a height of 1000 px, a 400 px
                // drag clamps to 250 and moves the player 70 px.
                val offset = (ev.y - startY).coerceIn(-height * 0.25f, height * 0.25f)
                activity.playerView.translationY = offset * 0.28f
                return true
            }
            MotionEvent.ACTION_UP -> {
                val delta = ev.y - startY
                dragging = false
                // The distance is measured from ACTION_DOWN. A release past 86 dp upward calls
                // `step(1)` and one downward calls `step(-1)`; a shorter drag springs back over
                // 160 ms.
                if (abs(delta) > activity.dp(86)) activity.step(if (delta < 0) 1 else -1)
                else activity.playerView.animate().translationY(0f).setDuration(160).start()
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                dragging = false
                // A cancelled gesture never switches episodes; it only resets the player's offset.
                activity.playerView.animate().translationY(0f).setDuration(140).start()
                return true
            }
        }
        return super.onTouchEvent(ev)
    }
}
