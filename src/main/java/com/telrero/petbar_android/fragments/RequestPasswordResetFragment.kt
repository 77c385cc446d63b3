/*
 * Collects a mobile number, with a dial-code prefix chosen through a country picker dialog, and/or
 * an email address, then posts them to the "forgotPassword" endpoint. onViewCreated binds the
 * views and listeners. The send button runs sendPasswordResetRequest, which asks
 * getValidationError first and only posts through the activity's API client when that returns
 * null. The isRequesting flag is shared with the back button and blocks repeated sends and leaving
 * while a request is pending. On success it navigates on with whichever contact was given,
 * preferring the email.
 */
package com.telrero.petbar_android.fragments

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.mukesh.countrypicker.CountryPicker
import com.mukesh.countrypicker.CountryPickerListener
import com.telrero.petbar_android.R
import com.telrero.petbar_android.activity.BaseActivity
import com.telrero.petbar_android.api.JsonPostTask
import com.telrero.petbar_android.traits.FragmentNavigationHost
import com.telrero.petbar_android.ui.fadeIn
import com.telrero.petbar_android.ui.fadeOut
import com.telrero.petbar_android.util.CountryUtils
import com.telrero.petbar_android.util.TextRule
import com.telrero.petbar_android.view.PetbarFormEditText
import com.telrero.petbar_android.view.ValidationErrorLabel

class RequestPasswordResetFragment : Fragment(), FragmentNavigationHost {

    private lateinit var emailInput: PetbarFormEditText
    private lateinit var errorLabel: ValidationErrorLabel
    private lateinit var mobileNumberInput: EditText

    private lateinit var backButton: Button
    private lateinit var sendButton: Button

    private lateinit var countryCodeTextView: TextView
    private lateinit var countryFlagImageView: ImageView
    private lateinit var countryPicker: CountryPicker
    /**
     * Must hold at least one entry, because onViewCreated reads countries[0] for the initial flag
     * and dial code.
     */
    private val countries = CountryUtils.countries

    /**
     * Set just before posting and cleared in both callbacks; while it is true, the back button and
     * further send taps do nothing.
     */
    private var isRequesting = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_request_password_reset, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        mobileNumberInput = view.findViewById(R.id.mobile_number_input)
        emailInput = view.findViewById(R.id.email_input)
        errorLabel = view.findViewById(R.id.mobile_number_error_label)
        backButton = view.findViewById(R.id.back_button)
        sendButton = view.findViewById(R.id.send_button)
        countryCodeTextView = view.findViewById(R.id.text_country_phone_prefix)
        countryFlagImageView = view.findViewById(R.id.img_country_flag)

        backButton.setOnClickListener {
            if (!isRequesting) {
                activity?.onBackPressed()
            }
        }

        // Only edits to the mobile number hide an error that is already showing; editing the email
        // leaves the label visible.
        mobileNumberInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                errorLabel.fadeOut()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        sendButton.setOnClickListener {
            sendPasswordResetRequest()
        }

        countryPicker = CountryPicker.newInstance(getString(R.string.hint_country_optional))

        countryPicker.setCountriesList(countries)

        countryPicker.setListener(object : CountryPickerListener {
            override fun onSelectCountry(name: String?, code: String, dialCode: String, flagDrawableResID: Int) {
                // The dial code written here is later read back from this TextView as the phone
                // prefix, so the view itself holds the current selection.
                countryFlagImageView.background = resources.getDrawable(flagDrawableResID)
                countryCodeTextView.text = dialCode
                countryPicker.dismiss()
            }
        })

        view.findViewById<LinearLayout>(R.id.lyt_country_code).setOnClickListener {
            val fragmentManager = activity?.supportFragmentManager
            fragmentManager?.let {
                // The tag lookup keeps a second tap from adding the picker dialog again while one
                // is already attached.
                if (it.findFragmentByTag("COUNTRY_PICKER") == null) {
                    countryPicker.show(it, "COUNTRY_PICKER")
                }
            }
        }

        // Shows the first country as the default selection until the user picks another.
        countryFlagImageView.background = resources.getDrawable(countries[0].flag)
        countryCodeTextView.text = countries[0].dialCode
    }

    private fun setButtonEnabled(button: Button, enabled: Boolean) {
        button.isEnabled = enabled
        // A disabled button is also dimmed to half opacity.
        button.alpha = if (enabled) 1.0f else 0.5f
    }

    private fun sendPasswordResetRequest() {
        if (isRequesting) return

        // For example, a prefix of "+1" and a number of " 5550100 " give the trimmed number
        // "5550100" and later the phone "+15550100".
        val prefix = countryCodeTextView.text.toString()
        val mobileNumber = mobileNumberInput.text.toString().trim()
        val email = emailInput.text.trim()

        val validationError = getValidationError(prefix, mobileNumber, email)
        // On a validation error the message goes into the shared label and nothing is sent.
        if (validationError != null) {
            errorLabel.text = validationError
            errorLabel.fadeIn()
        } else {
            // The button is disabled and the flag set before waiting on whenReady, so taps made in
            // the meantime are ignored.
            setButtonEnabled(sendButton, false)
            isRequesting = true
            val activity = activity as? BaseActivity
            activity?.whenReady { apiClient ->
                val phone = "${prefix}${mobileNumber}"
                // Both keys are always present; a field left blank is sent as an empty string.
                val json = """{"phone": "$phone", "email": "$email"}"""

                JsonPostTask(apiClient, json, "forgotPassword", {
                    setButtonEnabled(sendButton, true)
                    isRequesting = false
                    // The next screen receives the email when one was entered and otherwise the
                    // full phone, so when both are filled the email wins.
                    val contact = if (email.isNotEmpty()) {
                        email
                    } else {
                        phone
                    }
                    navigateToDirections(PasswordResetDirections.toResetPassword(contact = contact))
                }, { errorMessage ->
                    setButtonEnabled(sendButton, true)
                    // On failure the server's message reuses the validation label, and the user
                    // stays on this screen to retry.
                    isRequesting = false
                    errorLabel.text = errorMessage
                    errorLabel.fadeIn()
                }).execute()
            }
        }
    }

    /**
     * Returns the first applicable error message, or null when the input may be sent. The checks
     * run in this order: nothing entered, then the phone with its prefix, then the email. A blank
     * number skips the phone rule entirely, so an email alone is enough.
     */
    private fun getValidationError(prefix: String, mobileNumber: String, email: String): String? {
        val hasMobileNumber = mobileNumber.isNotEmpty()
        val hasEmail = email.isNotEmpty()
        val phone = if (hasMobileNumber) {
            "${prefix}${mobileNumber}"
        } else {
            ""
        }

        return when {
            !hasMobileNumber && !hasEmail -> {
                getString(R.string.error_no_contact_entered)
            }
            hasMobileNumber && !TextRule.PHONE.validate(phone) -> {
                getString(TextRule.PHONE.getErrorMessage(phone))
            }
            hasEmail && !TextRule.EMAIL.validate(email) -> {
                getString(TextRule.EMAIL.getErrorMessage(email))
            }
            else -> {
                null
            }
        }
    }
}
