/*
 * File-private adapter from an untyped lambda to ResultCallback; only code in this file can
 * construct it.
 */
package com.telrero.petbar_android.fragments

import com.telrero.petbar_android.ResultCallback

private class PrivateObserverCallback(private val function: (t: Any?) -> Unit) : ResultCallback<Any?> {
    override fun accept(t: Any?) {
        function(t)
    }
}
