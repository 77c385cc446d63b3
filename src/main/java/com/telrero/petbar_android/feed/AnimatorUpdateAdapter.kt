/*
 * Adapts a Kotlin function to ValueAnimator.AnimatorUpdateListener, passing the animator from each
 * update straight to the stored callback.
 */
package com.telrero.petbar_android.feed

import android.animation.ValueAnimator

internal class AnimatorUpdateAdapter(
    private val callback: Function1<ValueAnimator, Unit>
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        callback(animation)
    }
}
