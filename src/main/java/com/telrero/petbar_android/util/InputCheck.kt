package com.telrero.petbar_android.util

/**
 * Returns true when the command was handled.
 */
interface InputCheck {
    fun check(command: FragmentCommand): Boolean
}
