package com.telrero.petbar_android.util

import com.telrero.petbar_android.R

/**
 * InputValidationError: The details of an error relating to an input field.
 */
enum class InputValidationError {
    /** Username is unavailable or invalid. */
    USERNAME {
        override fun getErrorResId(username: String?): Int {
            // Branches are checked in order, so isValidText is only reached with a non-null
            // username.
            return when {
                username == null -> R.string.error_not_available_username
                FormValidator.isValidText(username) ->
                    R.string.error_entry_username_length
                else -> R.string.error_entry_username_chars
            }
        }
    };

    /**
     * getErrorResId: Retrieves the error string to display to the user when
     * this error is encountered with the given username string.
     */
    abstract fun getErrorResId(username: String?): Int
}
