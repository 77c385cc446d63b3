package com.telrero.petbar_android.fragments

import com.telrero.petbar_android.ResultCallback

/**
 * File-private lambda adapter for ResultCallback; accept forwards its argument unchanged.
 */
private class PrivateConsumerCallback(private val function: (t: Any?) -> Unit) : ResultCallback<Any?> {
    override fun accept(t: Any?) {
        function(t)
    }
}
