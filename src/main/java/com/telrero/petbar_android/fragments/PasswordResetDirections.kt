/*
 * Builds the navigation action from the password-reset request screen to the reset screen,
 * carrying the contact string under the "contact" argument key. Callers can only get it through
 * toResetPassword, because the action class is private.
 */
package com.telrero.petbar_android.fragments

import android.os.Bundle
import androidx.navigation.NavDirections
import com.telrero.petbar_android.R

class PasswordResetDirections {
    companion object ActionFactory {
        fun toResetPassword(contact: String): NavDirections {
            return ToResetPasswordAction(contact)
        }

    }

    /**
     * Two actions with the same contact compare equal and share a hash code, since both equals and
     * hashCode look only at contact.
     */
    private class ToResetPasswordAction(val contact: String) : NavDirections {
        override fun getArguments(): Bundle {
            // A new Bundle is built on each call, so changes a caller makes to one result never
            // reach later calls.
            val result = Bundle()
            result.putString("contact", this.contact)
            return result
        }

        override fun getActionId(): Int {
            return R.id.action_requestPasswordResetFragment_to_resetPasswordFragment
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ToResetPasswordAction) return false

            return this.contact == other.contact
        }

        override fun hashCode(): Int {
            return this.contact.hashCode()
        }

        override fun toString(): String {
            return "ActionRequestPasswordResetFragmentToResetPasswordFragment(contact=${this.contact})"
        }
    }
}
