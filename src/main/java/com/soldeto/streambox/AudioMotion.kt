/*
 * Runs scale animations on views: an endless pulse while audio plays, and a brief
 * press-and-release on tap. Each pulse is tracked per view so that a later call can cancel it.
 * Both animations are skipped when the system has disabled animators.
 */
package com.soldeto.streambox

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.view.View
import java.util.WeakHashMap

/**
 * Animações de pulsação (durante a reprodução) e de toque para controles de áudio.
 */
object AudioMotion {
    /**
     * Each pulse grows and then shrinks over twice this value, so one full 1 → 1.065 → 1 cycle
     * lasts 1850 ms.
     */
    private const val HALF_CYCLE_MS = 925L
    /**
     * Weak keys let a view that is dropped elsewhere be collected without an explicit stop call.
     */
    private val running = WeakHashMap<View, AnimatorSet>()

    fun playing(view: View, on: Boolean) {
        // Cancelling the earlier pulse and any pending tap first keeps repeated calls from
        // stacking animators on one view.
        running.remove(view)?.cancel()
        view.animate().cancel()
        // Resetting the scale to 1 keeps a cancelled pulse from leaving the view stuck partway
        // through growing.
        if (!on || !ValueAnimator.areAnimatorsEnabled()) {
            view.scaleX = 1f; view.scaleY = 1f; return
        }
        val x = ObjectAnimator.ofFloat(view, View.SCALE_X, 1f, 1.065f, 1f)
            .apply { duration = HALF_CYCLE_MS * 2; repeatCount = ObjectAnimator.INFINITE }
        val y = ObjectAnimator.ofFloat(view, View.SCALE_Y, 1f, 1.065f, 1f)
            .apply { duration = HALF_CYCLE_MS * 2; repeatCount = ObjectAnimator.INFINITE }
        AnimatorSet().also {
            it.playTogether(x, y); it.start()
            running[view] = it
        }
    }

    fun tap(view: View) {
        if (!ValueAnimator.areAnimatorsEnabled()) return
        view.animate().cancel()
        // The view shrinks to 90% in 100 ms, then the end action restores full size in 160 ms.
        view.animate().scaleX(0.90f).scaleY(0.90f).setDuration(100).withEndAction {
            view.animate().scaleX(1f).scaleY(1f).setDuration(160).start()
        }.start()
    }
}
