/*
 * Holds the one required "contact" string passed to the reset-password screen through navigation.
 * fromBundle accepts it only when the bundle has that key mapped to a non-null string. A missing
 * key or a null value throws IllegalArgumentException.
 */
package com.telrero.petbar_android.fragments

import android.os.Bundle
import androidx.navigation.NavArgs

data class ResetPasswordFragmentArgs(
        val contact: String
) : NavArgs {
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): ResetPasswordFragmentArgs {
            bundle.classLoader = ResetPasswordFragmentArgs::class.java.classLoader
            val __contact : String?
            if (bundle.containsKey("contact")) {
                __contact = bundle.getString("contact")
                if (__contact == null) {
                    throw IllegalArgumentException("Argument \"contact\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"contact\" is missing and does not have an android:defaultValue")
            }
            return ResetPasswordFragmentArgs(__contact)
        }
    }
}
