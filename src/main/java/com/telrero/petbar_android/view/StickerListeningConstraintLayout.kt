/*
 * Lets a holder watch every touch that passes through this layout's interception step without
 * taking it over. The delegate's return value is ignored, and the result still comes from
 * ConstraintLayout, so children keep getting their events.
 */
package com.telrero.petbar_android.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.constraintlayout.widget.ConstraintLayout

/**
 * Forwards every intercepted touch event to an OnTouchListener delegate
 * before the normal interception handling.
 */
class StickerListeningConstraintLayout : ConstraintLayout {
    /**
     * When null, nothing is forwarded.
     */
    var delegateListener: OnTouchListener? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attribSet: AttributeSet) : super(context, attribSet)
    constructor(context: Context, attribSet: AttributeSet, defStyleAttr: Int) : super(context, attribSet, defStyleAttr)

    /**
     * The delegate sees only the events for which the framework calls interception; once a child
     * disallows interception, later events in that gesture are not forwarded.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        delegateListener?.onTouch(this, ev)
        return super.onInterceptTouchEvent(ev)
    }
}
