/*
 * Wraps a two-argument lambda as a CompoundButton.OnCheckedChangeListener, passing each button and
 * its new checked state straight through.
 */
package com.telrero.petbar_android.feed

import android.widget.CompoundButton

internal class CheckedChangeAdapter(private val callback: (CompoundButton, Boolean) -> Unit) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton, checked: Boolean) {
        callback(button, checked)
    }
}
