/*
 * Draws only the part of the text that lies left of a pixel cutoff, by narrowing the canvas clip
 * before the normal TextView drawing. With the default cutoff of 0 the clip has no width, so no
 * text shows until setCutoffPointPixels is called.
 */
package com.telrero.petbar_android.view

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.widget.TextView

class HorzClippedTextView : TextView {
    private var cutoffPointPixels = 0

    constructor(context: Context) : super(context)
    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet)
    constructor(context: Context, attributeSet: AttributeSet, defStyleAttr: Int) : super(context, attributeSet, defStyleAttr)

    override fun onDraw(canvas: Canvas?) {
        if (canvas != null) {
            // save and restore keep the narrowed clip from affecting later drawing on the same
            // canvas.
            canvas.save()

            val clipBounds = canvas.clipBounds
            clipBounds.right = cutoffPointPixels
            canvas.clipRect(clipBounds)

            super.onDraw(canvas)

            canvas.restore()
        }
    }

    fun setCutoffPointPixels(pixels: Int) {
        cutoffPointPixels = pixels
        requestLayout()
        invalidate()
    }
}
