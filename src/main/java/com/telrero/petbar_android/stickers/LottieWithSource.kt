/*
 * A Lottie animation view that remembers the name of the animation it shows, read from the src XML
 * attribute or taken from the last setAnimation call. It adds an optional long-press detector.
 * When an action is set, onTouchEvent posts it through a Handler on pointer down. It cancels the
 * action when that pointer moves beyond a 4 dp slop, lifts or is cancelled. While dragging is
 * true, events that would otherwise reach the superclass are consumed instead.
 */
package com.telrero.petbar_android.stickers

import android.content.Context
import android.content.res.TypedArray
import android.os.Handler
import android.util.AttributeSet
import android.view.MotionEvent
import com.airbnb.lottie.LottieAnimationView
import com.telrero.petbar_android.R

class LottieWithSource : LottieAnimationView {

    constructor(context: Context) : super(context) {
        // The slop is 4 dp converted to pixels, so a density of 2.75 gives 11 px. This constructor
        // does not read src.
        touchSlop = (resources.displayMetrics.density * 4).toInt()
    }

    /**
     * Set from the styleable attribute or by setAnimation(String), and stays null otherwise.
     */
    var src: String? = null

    constructor(context: Context, attrs: AttributeSet?, defAttr: Int) : super(context, attrs, defAttr) {
        if (attrs != null) {
            val a: TypedArray = context.obtainStyledAttributes(attrs, R.styleable.LottieAnimationView)
            src = a.getString(R.styleable.LottieAnimationView_src)
            a.recycle()
        }
        touchSlop = (resources.displayMetrics.density * 4).toInt()
    }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    private var downX = 0
    private var downY = 0 // Position at the pointer down, for the long press handler.
    private var activePointerId = -1
    private var touchSlop = 0

    private val handler = Handler()

    private var longPressDelay: Long = 500
    private var longPressAction: Runnable? = null

    var dragging = false
    var customSpeedUpFactor: Double = 1.0

    /**
     * The view only intercepts touches after this is set. Until then every event goes straight to
     * the dragging check.
     */
    fun setLongPressAction(delay: Long, action: Runnable) {
        longPressDelay = delay
        longPressAction = action
    }

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        // The local copy keeps the smart cast to non-null valid, because the property is mutable.
        val longPressAction = this.longPressAction
        if (longPressAction != null) {
            when (ev?.action) {
                MotionEvent.ACTION_DOWN -> {
                    // The action runs after the delay unless a later move, up or cancel event
                    // removes it.
                    handler.postDelayed(longPressAction, longPressDelay)
                    downX = ev.getX(0).toInt()
                    downY = ev.getY(0).toInt()
                    activePointerId = ev.getPointerId(0)
                }

                MotionEvent.ACTION_MOVE -> {
                    // Only the pointer that went down is measured, so other fingers moving never
                    // cancel the press.
                    for (i in 0 until ev.pointerCount) {
                        if (ev.getPointerId(i) == activePointerId) {
                            val x = ev.getX(i).toInt() - downX
                            val y = ev.getY(i).toInt() - downY
                            // The pointer moved beyond the touch slop, cancel the long press.
                            if (x * x + y * y > touchSlop * touchSlop) {
                                handler.removeCallbacks(longPressAction)
                                return true
                            }
                        }
                    }
                }

                MotionEvent.ACTION_UP -> {
                    activePointerId = -1
                    handler.removeCallbacks(longPressAction)
                }

                MotionEvent.ACTION_CANCEL -> {
                    activePointerId = -1
                    handler.removeCallbacks(longPressAction)
                    // Only a cancel is passed on to the superclass after clearing the pending
                    // action.
                    return super.onTouchEvent(ev)
                }

                else -> {
                    // Other actions, such as secondary pointer changes, reach the superclass
                    // unless dragging.
                    return if (dragging) {
                        true
                    } else super.onTouchEvent(ev)
                }
            }
            // Down, move and up events end here, so the superclass never sees them while a
            // long-press action is set.
            return true
        }
        return if (dragging) {
            true
        } else super.onTouchEvent(ev)
    }

    override fun setAnimation(animationName: String) {
        super.setAnimation(animationName)
        this.src = animationName
    }
}
