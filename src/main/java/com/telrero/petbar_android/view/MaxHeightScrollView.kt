/*
 * Scroll view that caps its own height at a size read from its layout attributes, while its
 * content can still scroll within that cap.
 */
package com.telrero.petbar_android.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ScrollView
import com.telrero.petbar_android.R

class MaxHeightScrollView : ScrollView {
    private var maxHeight = 0

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The incoming height spec is always replaced, so a maxHeight left at 0 (no attribute, or
        // the one-argument constructor) measures at most 0 pixels tall.
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST))
    }

    constructor (context: Context?) : super(context) { }
    constructor (context: Context?, attrs: AttributeSet?) : this(context, attrs, 0) { }
    constructor (context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        // Get Max height from attributes
        if (context != null) {
            val styles = context.theme.obtainStyledAttributes(attrs, R.styleable.MaxHeightScrollView, 0, 0)
            try {
                maxHeight = styles.getDimensionPixelSize(0, 0)
            } finally {
                styles.recycle()
            }
        }
    }
}
