/*
 * Adapts an untyped lambda to ResultCallback<Any?>, passing each value, null included, to it.
 */
package com.telrero.petbar_android.fragments

import com.telrero.petbar_android.ResultCallback

class ListenerCallback(private val function: (t: Any?) -> Unit) : ResultCallback<Any?> {
    override fun accept(t: Any?) {
        function(t)
    }
}
