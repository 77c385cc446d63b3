/*
 * Adapts a lambda to ResultCallback, passing each accepted value straight to it.
 */
package com.telrero.petbar_android.fragments

import com.telrero.petbar_android.ResultCallback

class ConsumerCallback<T>(private val function: (t: T) -> Unit) : ResultCallback<T> {
    override fun accept(t: T) {
        function(t)
    }
}
