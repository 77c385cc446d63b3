/*
 * Text view whose measured width shrinks to its widest laid-out line plus compound padding,
 * instead of the width the normal measure pass chose; the height stays as measured.
 */
package com.telrero.petbar_android.view

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import kotlin.math.ceil

class ModestlySizedTextView
    @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
        : TextView(context, attrs, defStyleAttr) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        val numLines = layout.lineCount
        var widestLineMeasurement = 0f
        for (i in 0 until numLines) {
            val measurement = layout.getLineMax(i)
            if (measurement > widestLineMeasurement) {
                widestLineMeasurement = measurement
            }
        }
        val measuredHeight = measuredHeight
        // Line widths are fractional, so the widest is rounded up: 120.3 px becomes 121, before
        // the left and right compound padding is added.
        setMeasuredDimension(ceil(widestLineMeasurement.toDouble()).toInt() +
                compoundPaddingLeft +
                compoundPaddingRight, measuredHeight)
    }
}
