/*
 * Validation rules for form fields, one per constant. Each constant returns whether an input
 * string is acceptable and the string-resource id of the error to show. Callers check validate
 * first and ask getErrorMessage only for input that failed.
 */
package com.telrero.petbar_android.util

import android.util.Patterns
import com.telrero.petbar_android.R

enum class TextRule {
    NAME {
        override fun validate(input: String) = input.isNotEmpty()
        override fun getErrorMessage(input: String) = R.string.error_entry_name
    },
    PET_NAME {
        override fun validate(input: String): Boolean {
            if (input.isNotEmpty()) {
                // Empty input fails before the character check in FormValidator.isValidText is
                // run.
                return FormValidator.isValidText(input)
            }
            return false
        }
        override fun getErrorMessage(input: String) = R.string.error_no_pet_name
    },
    BUSINESS_NAME {
        override fun validate(input: String) = input.isNotEmpty()
        override fun getErrorMessage(input: String) = R.string.error_name_bad_for_business
    },
    EMAIL {
        // matches() requires the whole input to fit the platform email pattern, not just part of
        // it.
        override fun validate(input: String) = Patterns.EMAIL_ADDRESS.matcher(input).matches()
        override fun getErrorMessage(input: String) = R.string.error_you_dont_want_email

    },
    PHONE {
        override fun validate(input: String) = Patterns.PHONE.matcher(input).matches()
        override fun getErrorMessage(input: String) = R.string.error_entry_mobile
    },
    USERNAME {
        override fun validate(input: String): Boolean {
            if (input.isNotEmpty())
                return FormValidator.isValidText(input)
            return false
        }
        // Picks the message by whether the characters pass isValidText. Input with acceptable
        // characters gets the length error; otherwise it gets the character error.
        override fun getErrorMessage(input: String): Int {
            if (FormValidator.isValidText(input))
                return R.string.error_entry_username_length
            return R.string.error_entry_username_chars
        }
    },
    PASSWORD {
        // Inclusive bounds: 9 characters fail, while 10 and 64 pass.
        override fun validate(input: String) = input.length in 10..64
        override fun getErrorMessage(input: String) = R.string.error_entry_pass
    },
    COUNTRY {
        override fun validate(input: String) = input.isNotEmpty()
        override fun getErrorMessage(input: String) = R.string.error_you_dont_want_country
    },
    POSTCODE {
        // Needs 3 to 10 characters and a full match of FormValidator.pattern. The length check
        // runs first.
        override fun validate(input: String) =
            input.length in 3..10 && FormValidator.pattern.matcher(input).matches()
        // Empty input gets the missing-postcode message. Any non-empty failure, including a
        // pattern mismatch, gets the length message.
        override fun getErrorMessage(input: String) =
            if (input.isNotEmpty())
                R.string.error_postcode_must_have_suitable_length
            else
                R.string.error_you_dont_want_postcode

    },
    BUSINESS_WEBSITE {
        override fun validate(input: String) = input.isNotEmpty()
        override fun getErrorMessage(input: String) = R.string.error_website_bad_for_business
    },
    BUSINESS_COUNTRY {
        override fun validate(input: String) = input.isNotEmpty()
        override fun getErrorMessage(input: String) = R.string.error_country_bad_for_business
    },
    BUSINESS_ADDRESS {
        override fun validate(input: String) = input.isNotEmpty()
        override fun getErrorMessage(input: String) = R.string.error_street_bad_for_business
    },
    BUSINESS_PHONE {
        override fun validate(input: String) = Patterns.PHONE.matcher(input).matches()
        override fun getErrorMessage(input: String) = R.string.error_phone_bad_for_business
    },
    BUSINESS_CITY {
        override fun validate(input: String) = input.isNotEmpty()
        override fun getErrorMessage(input: String) = R.string.error_city_bad_for_business
    },
    BUSINESS_STATE {
        override fun validate(input: String) = input.isNotEmpty()
        override fun getErrorMessage(input: String) = R.string.error_state_bad_for_business
    },
    BUSINESS_POSTCODE {
        override fun validate(input: String) =
            input.isNotEmpty() && FormValidator.pattern.matcher(input).matches()
        override fun getErrorMessage(input: String) = R.string.error_postcode_bad_for_business
    };

    abstract fun validate(input: String): Boolean
    /**
     * Returns a string-resource id, not text.
     */
    abstract fun getErrorMessage(input: String): Int
}
