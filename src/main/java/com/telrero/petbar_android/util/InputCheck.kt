package com.telrero.petbar_android.util

/**
 * Returns true when the value passes this check.
 */
interface InputCheck {
    fun check(value: FragmentCommand): Boolean
}
