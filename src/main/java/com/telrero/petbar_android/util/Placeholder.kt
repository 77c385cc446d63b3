/*
 * Both overloads throw NullPointerException whenever called, ignoring their arguments.
 */
package com.telrero.petbar_android.util

class Placeholder {

    fun notImplemented() {
        throw NullPointerException()
    }

    fun notImplemented(a: Int, b: Int, c: Int) {
        throw NullPointerException()
    }
}
