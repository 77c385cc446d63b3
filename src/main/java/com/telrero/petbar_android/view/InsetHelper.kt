package com.telrero.petbar_android.view

import android.view.View

/**
 * Applies a system window inset to a view as its top or bottom padding. The padding is set, not
 * added, so insets dispatched again give the same result.
 */
object InsetHelper {
    @JvmStatic
    fun setTopInset(view: View, inset: Int) {
        view.setPaddingRelative(view.paddingStart, inset, view.paddingEnd, view.paddingBottom)
    }

    @JvmStatic
    fun setBottomInset(view: View, inset: Int) {
        view.setPaddingRelative(view.paddingStart, view.paddingTop, view.paddingEnd, inset)
    }
}
