package com.telrero.petbar_android.util

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager

class LayoutManagerScrollToggle(context: Context) : LinearLayoutManager(context) {
    private var scrollEnabled: Boolean = true
    /**
     * scrollEnabled can only turn the result of super.canScrollVertically() to false, never to true.
     */
    override fun canScrollVertically(): Boolean {
        return super.canScrollVertically() && scrollEnabled
    }
}
