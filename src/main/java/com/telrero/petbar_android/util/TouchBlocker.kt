package com.telrero.petbar_android.util

import android.view.MotionEvent
import android.view.View

/*
 * Touch listener that consumes all touches while blocked
 */
class TouchBlocker : View.OnTouchListener {

    var touchBlocked = false

    override fun onTouch(view: View?, event: MotionEvent?): Boolean {
        // Returning true consumes the event, so the view never receives touches.
        return touchBlocked
    }
}
