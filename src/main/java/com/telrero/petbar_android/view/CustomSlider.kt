/*
 * A bottom panel that the user drags up and down by touch. Its position is an offset in pixels,
 * written as its bottom margin, so it works only when its layout params are margin params. When a
 * drag is released, the panel animates to the nearest of three rest positions: closed at 0, partly
 * open at 35% of the parent's height, or filling the parent at parent height minus its own height.
 * A listener is told whenever the offset moves between zero and positive. setParentView must be
 * called before any release, open or close, because the clamping and snapping read the parent's
 * height.
 */
package com.telrero.petbar_android.view

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.FrameLayout

import kotlin.math.max
import kotlin.math.min

class CustomSlider : FrameLayout {
    private var touchStartY = 0f
    private var startOffset = 0
    /**
     * Current bottom margin in pixels. clampOffset keeps it within 0..parent.height - height, and
     * any value above 0 counts as open.
     */
    private var offset = 0
    private lateinit var parent: ViewGroup
    private var dragging = false
    private var activePointerId: Int = 0
    private var openStateListener: ((Boolean) -> Unit)? = null
    /**
     * The last open state passed to the listener, so the listener fires only when that state
     * flips.
     */
    private var wasOpen: Boolean = false
    private var snapAnimator: ValueAnimator? = null


    enum class SliderPosition {CLOSED, OPENED_PARTIAL, FILLED_PARENT}


    constructor(context: Context) : super(context)

    constructor(context: Context, set: AttributeSet?, defStyleAttr: Int) : super(context, set, defStyleAttr)

    constructor(context: Context, set: AttributeSet?) : super(context, set)

    private fun clampOffset(){
        offset = max(0, min(offset, parent.height - height))
    }

    /**
     * Parent height 1000 gives partialHeight 350, closingThreshold 175 and openingThreshold 350 +
     * 650/2 = 675. An offset of 500 therefore snaps to OPENED_PARTIAL, and an offset of 700 fills
     * the parent.
     */
    private fun snapToNearestState(){
        val partialHeight = (parent.height*0.35F).toInt()

        val closingThreshold = partialHeight / 2
        val openingThreshold = partialHeight + (parent.height-partialHeight)/2

        val sliderPosition = when {
            offset < closingThreshold -> SliderPosition.CLOSED
            offset < openingThreshold -> SliderPosition.OPENED_PARTIAL
            else -> SliderPosition.FILLED_PARENT
        }

        animateTo(sliderPosition)
    }

    /**
     * Runs on every drag move and on every animation frame. It clamps the offset first, so the
     * margin and the open state never leave the parent's range, and requestLayout makes the new
     * margin take effect.
     */
    private fun applyOffset() {
        clampOffset()

        (this.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin = offset
        this.requestLayout()

        val isOpen = isOpen()

        if (isOpen != wasOpen) this.openStateListener?.invoke(isOpen)
        wasOpen = isOpen
    }

    fun isOpen(): Boolean {
        return offset > 0
    }

    fun openPartially(){
        animateTo(SliderPosition.OPENED_PARTIAL)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action and MotionEvent.ACTION_MASK) {
            // Returning true on down claims the gesture, so later move and up events reach this
            // view. While a drag is running, further pointers are ignored and only the first
            // pointer id is tracked.
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                if (!dragging) {
                    dragging = true
                    activePointerId = event.getPointerId(event.actionIndex)
                    touchStartY = event.rawY
                    top
                    snapAnimator?.cancel()
                    startOffset = offset
                }
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                if (dragging) {
                    event.findPointerIndex(activePointerId).takeIf { it >= 0 }?.let {
                        // rawY grows downward, so moving up raises the offset. With startOffset
                        // 100, a finger moving up 40px gives dy -40 and offset 140.
                        var dy = (event.rawY - touchStartY)
                        offset = startOffset - dy.toInt()
                        applyOffset()
                    }
                }
            }

            MotionEvent.ACTION_POINTER_UP -> {
                if (dragging){
                    if (event.getPointerId(event.actionIndex) == activePointerId) {
                        dragging = false
                        snapToNearestState()
                    }
                }
            }

            MotionEvent.ACTION_CANCEL -> {
                if (dragging){
                    dragging=false
                    snapToNearestState()
                }
            }

            MotionEvent.ACTION_UP -> {
                if (dragging){
                    if (event.getPointerId(event.actionIndex) == activePointerId) {
                        dragging = false
                    }

                    snapToNearestState()
                }
            }
        }
        return false
    }

    fun setOnOpenStateChangedListener(listener: ((Boolean) -> Unit)?){
        openStateListener = listener
    }

    fun setParentView(parent: ViewGroup){
        this.parent = parent
    }

    /**
     * Interpolates from the offset at call time to the target over 400ms. Going from 0 to 350, a
     * fraction of 0.5 gives 175.
     */
    private fun animateTo(sliderPosition: SliderPosition){
        val endOffset = when(sliderPosition){
            SliderPosition.CLOSED -> 0
            SliderPosition.OPENED_PARTIAL -> (parent.height*0.35F).toInt()
            SliderPosition.FILLED_PARENT -> parent.height - height
        }


        // Cancelling first keeps two animators from writing the offset at once. A new touch-down
        // also cancels the animator, so the finger takes over.
        snapAnimator?.cancel()
        val anim = ValueAnimator.ofFloat(0f, 1f)
        val initialOffset = offset

        anim.repeatCount = 0
        anim.duration = 400

        anim.addUpdateListener{
            offset = initialOffset + ((endOffset - initialOffset) * it.animatedFraction).toInt()
            applyOffset()
        }

        snapAnimator = anim
        anim.start()
    }

    fun close(){
        animateTo(SliderPosition.CLOSED)
    }
}
