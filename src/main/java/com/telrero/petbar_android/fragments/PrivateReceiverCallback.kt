/*
 * File-private ResultCallback<Any?> that forwards every accepted value to the wrapped lambda
 * without checks.
 */
package com.telrero.petbar_android.fragments

import com.telrero.petbar_android.ResultCallback

private class PrivateReceiverCallback(private val function: (t: Any?) -> Unit) : ResultCallback<Any?> {
    override fun accept(t: Any?) {
        function(t)
    }
}
