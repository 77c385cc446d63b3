/*
 * Generic ResultCallback that hands each accepted value to the wrapped lambda unchanged.
 */
package com.telrero.petbar_android.fragments

import com.telrero.petbar_android.ResultCallback

class PrivateConsumerCallback<T>(private val function: (t: T) -> Unit) : ResultCallback<T> {
    override fun accept(t: T) {
        function(t)
    }
}
