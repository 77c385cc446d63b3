/*
 * File-private ResultCallback<Any?> that passes each accepted value, null included, to its lambda.
 */
package com.telrero.petbar_android.fragments

import com.telrero.petbar_android.ResultCallback

private class PrivateListenerCallback(private val function: (t: Any?) -> Unit) : ResultCallback<Any?> {
    override fun accept(t: Any?) {
        function(t)
    }
}
