/*
 * Second step of the password reset. It shows where the reset token was sent, takes that token and
 * a new password, and posts contact, password and token to "resetPassword". onViewCreated copies
 * the contact from the navigation arguments into a field, which submitPasswordReset later sends.
 * The isResetting flag blocks duplicate submits and the back button while a request is pending.
 * Success shows a toast and moves to the sign-in type screen. Failure shows the error in a toast
 * and keeps the user here.
 */
package com.telrero.petbar_android.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.navArgs
import com.telrero.petbar_android.R
import com.telrero.petbar_android.activity.BaseActivity
import com.telrero.petbar_android.api.JsonPostTask
import com.telrero.petbar_android.traits.FragmentNavigationHost
import com.telrero.petbar_android.util.TextRule
import com.telrero.petbar_android.view.PetbarFormEditText
import org.json.JSONObject

class ResetPasswordFragment : Fragment(), FragmentNavigationHost {

    private lateinit var sentToLabel: TextView
    private lateinit var codeInput: PetbarFormEditText
    private lateinit var newPasswordInput: PetbarFormEditText

    private lateinit var backButton: Button
    private lateinit var sendButton: Button

    /**
     * Supplies the contact that this screen both displays and sends back with the reset.
     */
    private val navArgs by navArgs<ResetPasswordFragmentArgs>()

    /**
     * Set before posting and cleared in both callbacks.
     */
    private var isResetting = false
    private var contact = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_reset_password, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        sentToLabel = view.findViewById(R.id.token_sent_to_label)
        codeInput = view.findViewById(R.id.code_input)
        newPasswordInput = view.findViewById(R.id.new_password_input)
        backButton = view.findViewById(R.id.back_button)
        sendButton = view.findViewById(R.id.send_button)

        // Back leads to the sign-in type screen rather than to the previous screen, and is ignored
        // while a reset is in flight.
        backButton.setOnClickListener {
            if (!isResetting) {
                navigateTo(R.id.action_resetPasswordFragment_to_signInTypeFragment)
            }
        }

        sendButton.setOnClickListener {
            submitPasswordReset()
        }

        // initialize/prefill fields
        contact = navArgs.contact
        // Gegevens van token opgestuurd naar
        sentToLabel.text = getString(R.string.text_token_was_sent_to, contact)
    }

    private fun setButtonEnabled(button: Button, enabled: Boolean) {
        button.isEnabled = enabled
        button.alpha = if (enabled) 1.0f else 0.5f
    }

    private fun submitPasswordReset() {
        if (isResetting) return

        val resetToken = codeInput.text.trim()
        // The password is trimmed too, so leading and trailing spaces never reach the server.
        val newPassword = newPasswordInput.text.trim()

        val validationFailed = validateInputs(resetToken, newPassword)

        // validateInputs returns true on failure, hence the negation.
        if (!validationFailed) {
            setButtonEnabled(sendButton, false)
            isResetting = true
            val activity = activity as? BaseActivity
            // The body is built with JSONObject, which quotes and escapes the values.
            activity?.whenReady { apiClient ->
                val json = JSONObject()
                        .put("contact", contact)
                        .put("password", newPassword)
                        .put("token", resetToken)
                        .toString()

                JsonPostTask(apiClient, json, "resetPassword", {
                    setButtonEnabled(sendButton, true)
                    isResetting = false
                    // The button and flag are reset in any case, but the toast and navigation only
                    // happen while apiClient.activity is non-null.
                    val fragmentActivity = apiClient.activity
                    if (fragmentActivity != null) {
                        Toast.makeText(fragmentActivity, R.string.response_password_reset, Toast.LENGTH_SHORT).show()
                        navigateTo(R.id.action_resetPasswordFragment_to_signInTypeFragment)
                    }
                }, { errorMessage ->
                    setButtonEnabled(sendButton, true)
                    isResetting = false
                    val fragmentActivity = apiClient.activity
                    if (fragmentActivity != null) {
                        Toast.makeText(fragmentActivity, errorMessage, Toast.LENGTH_SHORT).show()
                    }
                }).execute()
            }
        }
    }

    // Returns true when any input is invalid
    private fun validateInputs(resetToken: String, newPassword: String): Boolean {
        // Both fields are checked in one pass so that both errors can show at once. The token
        // error is set first, and at most one password error follows.
        val noToken = resetToken.isEmpty()
        if (noToken) {
            // Geen reset code ingevuld
            codeInput.showError(R.string.error_no_token_entered)
        }

        when {
            newPassword.isEmpty() -> {
                // Geen nieuw wachtwoord ingevuld
                newPasswordInput.showError(R.string.error_no_password_entered)
            }
            // Reached only for a non-empty password that fails the password rule.
            !TextRule.PASSWORD.validate(newPassword) -> {
                newPasswordInput.showError(TextRule.PASSWORD.getErrorMessage(newPassword))
            }
            // Reached only when the password passes, and it returns false only if a token was also
            // entered. A blank token with a valid password falls through to true, with only the
            // token error shown.
            !noToken -> {
                // No validation errors
                return false
            }
        }

        return true
    }
}
