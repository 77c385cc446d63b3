/*
 * Caps a FrameLayout's measured height at a pixel value read from its XML attributes, and starts
 * it with a minimum height tied to the screen width.
 */
package com.telrero.petbar_android.pojos

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.telrero.petbar_android.R

open class HeightRestrictedFrameLayout : FrameLayout {
    private var restrictedHeight: Int = 0

    constructor (context: Context) : super(context)

    /**
     * Replaces the parent's height spec with an AT_MOST cap of restrictedHeight, so children are
     * measured against that cap; the width spec passes through unchanged.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(
            widthMeasureSpec,
            View.MeasureSpec.makeMeasureSpec(restrictedHeight, View.MeasureSpec.AT_MOST)
        )
    }

    fun resetHeightMinimum() {
        minimumHeight = 0
    }

    constructor(context: Context, attribSet: AttributeSet) : super(context, attribSet) {
        val attributes = context.theme.obtainStyledAttributes(
            attribSet,
            R.styleable.HeightRestrictedFrameLayout,
            0,
            0
        )

        // first attribute of the styleable holds the height limit
        restrictedHeight = attributes.getDimensionPixelSize(0, 0)
        attributes.recycle()
        // Minimum height is three quarters of the display width, so a display 1080 px wide gives
        // 810; resetHeightMinimum clears it back to 0.
        minimumHeight = (context.resources.displayMetrics.widthPixels * 0.75f).toInt()
    }

    constructor(context: Context, attribSet: AttributeSet, defStyleAttr: Int) : this(context, attribSet)
}
