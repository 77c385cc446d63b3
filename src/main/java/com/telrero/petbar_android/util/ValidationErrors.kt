/*
 * Collects view and message pairs during form validation and later shows each message on its view.
 * Messages may be string resource ids or plain strings, resolved only when shown. showErrors
 * chooses the display call from the view's type and gives focus only to the first entry.
 */
package com.telrero.petbar_android.util

import android.view.View
import android.widget.EditText
import com.telrero.petbar_android.view.CompositeDatepickerFields
import com.telrero.petbar_android.view.PetbarFormEditText
import com.telrero.petbar_android.view.ValidationErrorLabel

class ValidationErrors {

    /**
     * messageValue is an Int resource id or a String; any other type shows an empty message.
     */
    private class ErrorEntry(val view: View, private val messageValue: Any) {
        val message: String
            get() = when(messageValue) {
                is Int -> view.resources.getString(messageValue)
                is String -> messageValue
                else -> ""
            }

        override fun equals(other: Any?): Boolean {
            if(this === other) return true
            if(other !is ErrorEntry) return false
            return this.view == other.view && this.messageValue == other.messageValue
        }

        override fun hashCode(): Int {
            return 31 * view.hashCode() + messageValue.hashCode()
        }

        override fun toString(): String {
            return "Error(view=$view, message=$messageValue)"
        }
    }

    /**
     * A plain list keeps duplicates and insertion order, since adding never consults equals.
     */
    private val errors = mutableListOf<ErrorEntry>()

    fun addError(view: View, message: Any) {
        errors.add(ErrorEntry(view, message))
    }

    fun showErrors() {
        var isFirst = true
        // isFirst clears after the first entry whatever its view type, so focus can go only to the
        // first entry's view; views of other types are skipped.
        for(error in errors) {
            val view = error.view
            when(view) {
                is EditText -> {
                    view.error = error.message
                    if(isFirst) {
                        view.requestFocus()
                    }
                }
                is PetbarFormEditText -> {
                    view.showError(error.message, isFirst)
                }
                is CompositeDatepickerFields -> {
                    view.showError(error.message)
                }
                is ValidationErrorLabel -> {
                    view.showError(error.message)
                }
            }
            isFirst = false
        }
    }

    fun hasErrors() = errors.isNotEmpty()

    fun addRuleError(s: String?, rule: TextRule, input: View) {
        // Null input adds no error; only a non-null string that fails the rule does.
        if (s != null && !rule.validate(s)) {
            addError(input, rule.getErrorMessage(s))
        }
    }

    fun addFlagError(flag: Boolean, rule: FormRule, input: View) {
        if(!flag) {
            addError(input, rule.errorRes)
        }
    }

}
