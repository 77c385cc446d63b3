/*
 * Declares a single-method callback that receives one value of type T.
 */
package com.telrero.petbar_android.traits

interface ValueConsumer<T> {
    fun accept(value: T)
}
