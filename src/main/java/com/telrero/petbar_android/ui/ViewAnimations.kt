package com.telrero.petbar_android.ui

import android.animation.Animator
import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView

import com.telrero.petbar_android.traits.ExpandableHeaderHost

/**
 * Animates the height between the provided values.
 *
 * @param fromHeight The starting height for the animation
 * @param toHeight The ending height
 * @param duration The duration of the animation in ms
 * @param onEnd The optional callback when the animation is completed
 */
fun View.animateHeight(fromHeight: Int, toHeight: Int, duration: Long = 300L, onEnd: ((Animator) -> Unit)? = null) {
    // The start value is clamped against the current measured height so an interrupted resize
    // doesn't jump. Growing 0→400 while 150 tall starts at 150. Shrinking 400→0 while 150 tall
    // also starts at 150.
    with(ValueAnimator.ofInt(if (fromHeight < toHeight) fromHeight.coerceAtLeast(measuredHeight) else fromHeight.coerceAtMost(measuredHeight),
        toHeight).apply {
        addUpdateListener { animation: ValueAnimator ->
            layoutParams.height = animation.animatedValue as Int
            // Changing layoutParams.height has no visible effect until a layout pass is requested
            // on each frame.
            requestLayout()
        }
        onEnd?.apply {
            // The listener is attached only when onEnd is given. Animator calls onAnimationEnd
            // after a cancel too, so onEnd also runs then.
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {

                }

                override fun onAnimationEnd(animation: Animator) {
                    onEnd(animation)
                }

                override fun onAnimationCancel(animation: Animator) {

                }

                override fun onAnimationRepeat(animation: Animator) {

                }

            })
        }
        this.duration = duration
    }) {
        start()
    }
}

/**
 * Sets the view visibility to [View.VISIBLE], animates the alpha and, on completion, calls the provided lambda
 * function.
 *
 * @param onEnd The function to be called when finished
 */
fun View.fadeIn(duration: Long = 300L, onEnd: (() -> Unit)? = null) {
    // If nothing needs to happen in this method
    if (visibility == View.VISIBLE && alpha > 0.99f) {
        // There's nothing to do here.
        return
    }

    // If this is already faded in
    if(alpha > 0.99f) {
        // Set it to transparent
        alpha = 0f
    }

    // Set it to be observed.
    visibility = View.VISIBLE

    // Cancel any other animations
    clearAnimation()

    // ViewPropertyAnimator starts on its own, so no start() call is needed. Its end action runs
    // only if the fade finishes without being cancelled.
    animate()
        .alpha(1f)
        .setDuration(duration).apply {
            if(onEnd != null) {
                withEndAction(
                    object : Runnable {
                        override fun run() {
                            onEnd()
                        }
                    }
                )
            }
        }
}

/**
 * Animates the view alpha to transparent, hides the view and, on completion, calls the provided lambda
 * function.
 *
 * [visibilityAfter] - Defaults to [View.GONE], can be [View.INVISIBLE] for special occasions.
 * @param onEnd The function to be called when finished
 */
fun View.fadeOut(visibilityAfter:Int = View.GONE, duration: Long = 300L, onEnd: (() -> Unit)? = null) {
    // If this view is already hidden
    if(visibility != View.VISIBLE) {
        // There's nothing to do here.
        return
    }

    // Cancel any other animations
    clearAnimation()

    // Visibility changes only in the end action, so the view keeps its space while fading. If the
    // fade is cancelled, the view stays VISIBLE at partial alpha.
    animate()
        .alpha(0f)
        .setDuration(duration)
        .withEndAction(
            object: Runnable {
                override fun run() {
                    visibility = visibilityAfter
                    if(onEnd != null) {
                        onEnd()
                    }
                }
            }
        )
}

/**
 * Resizes the view height to match the height of the provided scroll view and animates the transition.
 *
 * @param scrollView The host scroll view
 */
fun ViewGroup.fixToScrollViewHeight(scrollView: ScrollView) {
    // Hidden until the posted runnable runs after layout, when scrollView.height has a real value;
    // it is 0 before the first layout.
    alpha = 0f
    post(object : Runnable {
        override fun run() {
            layoutParams.height = scrollView.height
            this@fixToScrollViewHeight.animate().alpha(1f).apply {
                duration = 200L
            }
            requestLayout()
        }

    })
}

/**
 * Resizes the view height to match the client area of the provided host container and animates the transition.
 *
 * @param container The host container
 */
fun ViewGroup.fixToContainerClientAreaHeight(container: ExpandableHeaderHost) {
    // Hidden until after layout, so the height read from the container is not the pre-layout
    // value.
    alpha = 0f
    post(object : Runnable {
        override fun run() {
            layoutParams.height = container.getBannerHeight()
            this@fixToContainerClientAreaHeight.animate().alpha(1f).apply {
                duration = 200L
            }
            requestLayout()
        }

    })
}
