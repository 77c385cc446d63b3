/*
 * Calls the given callback on every text change while enabled and ignores the before and after
 * hooks. Calling disable before a programmatic edit and enable afterwards keeps that edit from
 * firing the callback.
 */
package com.telrero.petbar_android.util

import android.text.Editable
import android.text.TextWatcher

class CallbackTextWatcher(private val doOnTextChanged: () -> Unit) : TextWatcher {
  private var enabled = true

  override fun afterTextChanged(s: Editable?) {
    /* Do nothing */
  }

  override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    /* Do nothing */
  }

  override fun onTextChanged(usr: CharSequence?, start: Int, before: Int, count: Int) {
    if(enabled) {
      doOnTextChanged()
    }
  }

  fun disable() {
    enabled = false
  }

  fun enable() {
    enabled = true
  }
}
