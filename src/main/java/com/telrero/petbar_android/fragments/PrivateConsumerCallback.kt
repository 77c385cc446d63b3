package com.telrero.petbar_android.fragments

import com.telrero.petbar_android.ResultCallback

/**
 * Lambda adapter for ResultCallback; accept forwards its argument unchanged.
 */
internal class PrivateConsumerCallback<T>(private val function: (t: T) -> Unit) : ResultCallback<T> {
    override fun accept(t: T) {
        function(t)
    }
}
