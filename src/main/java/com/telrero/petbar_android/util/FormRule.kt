/*
 * Lists form conditions checked as booleans, each tied to the string resource shown when that
 * condition is false.
 */
package com.telrero.petbar_android.util

import androidx.annotation.StringRes
import com.telrero.petbar_android.R

/**
 * FormValidator and ValidationErrors resolve errorRes through getString when a flag rule fails.
 */
enum class FormRule(@StringRes val errorRes: Int) {
    TERMS_CONDITIONS_ACCEPTED(R.string.error_entry_tc),
    PRIVACY_POLICY_ACCEPTED(R.string.error_entry_pp),
    CONFIRM_PASSWORD_MATCHES(R.string.error_entry_passmatch),
    UPLOAD_NOT_IN_PROGRESS(R.string.text_please_wait_for_upload),
    BUSINESS_COMPLETE(R.string.text_business_must_be_detailed),
    BUSINESS_CATEGORIES_CHOSEN(R.string.error_input_some_categories),
    USERNAME_CHECK_PENDING(R.string.text_please_wait_while_checked),
    USERNAME_CHECK_FAILED(R.string.text_please_choose_available_username),
}
