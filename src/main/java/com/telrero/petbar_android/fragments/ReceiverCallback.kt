/*
 * Public ResultCallback<Any?> whose accept calls the wrapped lambda with the value as given.
 */
package com.telrero.petbar_android.fragments

import com.telrero.petbar_android.ResultCallback

class ReceiverCallback(private val function: (t: Any?) -> Unit) : ResultCallback<Any?> {
    override fun accept(t: Any?) {
        function(t)
    }
}
