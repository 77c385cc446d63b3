/*
 * Maps an AgeCategory to a pass/fail verdict and an error string resource; MINIMUM_AGE rejects
 * INVALID and UNDERAGE and accepts any other category.
 */
package com.telrero.petbar_android.util

import com.telrero.petbar_android.R
import com.telrero.petbar_android.pojos.DateTimeInputManager.AgeCategory

enum class AgeRule {
    MINIMUM_AGE {
        override fun isValidAge(input: AgeCategory): Boolean {
            return !((input == AgeCategory.INVALID) || (input == AgeCategory.UNDERAGE))
        }

        // UNDERAGE gets its own message; every other category, valid ones included, gets the
        // invalid-birth-date message.
        override fun getErrorMessageId(input: AgeCategory): Int {
            return when(input) {
                AgeCategory.UNDERAGE -> R.string.error_not_old_enough_for_app
                else -> R.string.error_entry_invalid_birth_date
            }
        }
    };

    abstract fun isValidAge(input: AgeCategory): Boolean
    abstract fun getErrorMessageId(input: AgeCategory): Int
}
