/*
 * Nested scroll view that can ignore scrollTo calls and can run a callback once a pinch grows past
 * a fixed scale. Touch events go first to the scale detector, if enableScaleGestures has created
 * one, and then to normal scrolling.
 */
package com.telrero.petbar_android.view

import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.core.widget.NestedScrollView

class NestedScrollerWithGestures : NestedScrollView {

    var autoScrollingEnabled = true
    var scaleDetector: ScaleGestureDetector? = null

    private class ScaleListener(private val onScaleAction: Runnable) : ScaleGestureDetector.OnScaleGestureListener {
        private var currentScale = 1.0f

        override fun onScale(detector: ScaleGestureDetector?): Boolean {
            // Scale factors multiply across events, so factors of 1.1 and then 1.1 give 1.21,
            // which passes the 1.2 threshold and runs the action.
            currentScale *= (detector?.scaleFactor ?: 1.0f)

            // TODO: This should not be hard-coded.
            if (currentScale > 1.2f) {
                onScaleAction.run()
                return false
            }

            return true
        }

        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            // Each new pinch restarts the running product at 1.
            currentScale = 1.0f
            return true
        }

        override fun onScaleEnd(detector: ScaleGestureDetector?) {}
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    fun enableScaleGestures(onScale: Runnable) {
        scaleDetector = ScaleGestureDetector(context, ScaleListener(onScale), Handler())
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector?.onTouchEvent(event)
        return super.onTouchEvent(event)
    }

    override fun scrollTo(x: Int, y: Int) {
        // While autoScrollingEnabled is false, every call reaching this override is dropped and
        // the scroll position does not change.
        if (autoScrollingEnabled) {
            super.scrollTo(x, y)
        }
    }
}
