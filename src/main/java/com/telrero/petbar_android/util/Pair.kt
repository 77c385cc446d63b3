/*
 * Holds two values, read only by destructuring through component1 and component2.
 */
package com.telrero.petbar_android.util

sealed class Pair<T,E>(private val first: T, private val second: E) {
    operator fun component2() = second
    operator fun component1() = first
}
