package com.telrero.petbar_android.fragments

import com.telrero.petbar_android.ResultCallback

/**
 * Adapts a lambda to ResultCallback; accept hands its argument straight through.
 */
class ConsumerCallback(private val function: (t: Any?) -> Unit) : ResultCallback<Any?> {
    override fun accept(t: Any?) {
        function(t)
    }
}
