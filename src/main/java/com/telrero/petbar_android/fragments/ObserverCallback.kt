/*
 * Forwards every value given to accept, null included, to the wrapped untyped lambda.
 */
package com.telrero.petbar_android.fragments

import com.telrero.petbar_android.ResultCallback

class ObserverCallback(private val function: (t: Any?) -> Unit) : ResultCallback<Any?> {
    override fun accept(t: Any?) {
        function(t)
    }
}
