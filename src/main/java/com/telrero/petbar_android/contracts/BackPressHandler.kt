/*
 * Contract for a component that takes a back press and answers it with a Boolean result.
 */
package com.telrero.petbar_android.contracts

interface BackPressHandler {
    fun handleBackPress(): Boolean
}
