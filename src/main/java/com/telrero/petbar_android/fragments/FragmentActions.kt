/*
 * Contract for fragments whose host asks them for title, layout id, header and collapse settings
 * and forwards button clicks to them; withContext runs the block only when the given context is
 * non-null.
 */
package com.telrero.petbar_android.fragments

import android.content.Context
import android.view.View

interface FragmentActions {
    fun getTitle(): String
    fun getLayoutId(): Int
    fun onButtonClick(buttonId: Int, button: View)
    fun isHeaderVisible(): Boolean
    fun isCollapsible(): Boolean
    fun getAttributeIds(): IntArray?

    fun withContext(
        context: Context?,
        block: (c: Context) -> Unit
    ) {
        if (context != null) {
            block(context)
        }
    }

}
