/*
 * Ties a spin animation to a view's window attachment, so it only runs while attached.
 */
package com.soldeto.streambox

import android.animation.ObjectAnimator
import android.view.View

class FootballSpinAttachListener(private val spin: ObjectAnimator) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) = spin.start()
    override fun onViewDetachedFromWindow(v: View) = spin.cancel()
}
