/*
 * Shows the personal-details step of business sign-up and keeps its entries in a shared
 * BusinessSignUpViewModel. onViewCreated binds the widgets and listeners; onActivityCreated then
 * gets the view model and fills the widgets from its stored information. Entries go from the
 * widgets to the view model through collectInput, which runs on Next and through the back
 * callback. buildValidator reads the view model rather than the widgets, so collectInput must run
 * before it. Errors are shown on the fields, and navigation to the business name step happens only
 * when there are none.
 */
package com.telrero.petbar_android.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.telrero.petbar_android.R
import com.telrero.petbar_android.viewmodels.BusinessSignUpViewModel
import com.telrero.petbar_android.pojos.BusinessSignUpInformation
import com.telrero.petbar_android.pojos.DateTimeInputManager
import com.telrero.petbar_android.traits.FragmentNavigationHost
import com.telrero.petbar_android.traits.ValueConsumer
import com.telrero.petbar_android.util.FormRule
import com.telrero.petbar_android.util.LegalLinkSpan
import com.telrero.petbar_android.util.TextRule
import com.telrero.petbar_android.util.ValidationErrors
import com.telrero.petbar_android.view.CompositeDatepickerFields
import com.telrero.petbar_android.view.PetbarFormEditText
import com.telrero.petbar_android.view.ValidationErrorLabel

class BusinessFormPersonalFragment : Fragment(), FragmentNavigationHost, ValueConsumer<BusinessSignUpInformation> {

    private lateinit var backButton: ImageView
    private lateinit var nextButton: Button

    private lateinit var fullNameInput: PetbarFormEditText
    private lateinit var emailInput: PetbarFormEditText
    private lateinit var mobileInput: PetbarFormEditText
    private lateinit var dateOfBirthInput: CompositeDatepickerFields
    private lateinit var usernameInput: PetbarFormEditText
    private lateinit var passwordInput: PetbarFormEditText
    private lateinit var confirmInput: PetbarFormEditText
    private lateinit var termsErrorLabel: ValidationErrorLabel
    private lateinit var termsCheck: CheckBox
    private lateinit var termsLink: TextView

    private lateinit var viewModel: BusinessSignUpViewModel

    /**
     * Copies every widget into the view model in one update, so the stored information matches the
     * screen. The date of birth is stored as the SQL-formatted string from the picker, which
     * setFromSqlFormattedDate reads back later.
     */
    private fun collectInput() {
        viewModel.updateInformation {
            this.personalFullName = fullNameInput.text
            this.personalEmail = emailInput.text
            this.personalMobile = mobileInput.text
            this.personalDateOfBirth = dateOfBirthInput.getSqlFormattedDate()
            this.username = usernameInput.text
            this.password = passwordInput.text
            this.confirmedPass = confirmInput.text
            this.acceptedTerms = termsCheck.isChecked
        }
    }

    /**
     * The view lookups in onViewCreated run before this callback, so the lateinit fields are
     * already bound when accept and the date setter write into them.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        viewModel = BusinessSignUpViewModel.create(this, this)
        accept(viewModel.currentInformation())

        // Restored here because accept leaves the date picker untouched.
        dateOfBirthInput.setFromSqlFormattedDate(
                viewModel.currentInformation().personalDateOfBirth,
        )
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.fragment_business_form_personal, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        backButton = view.findViewById(R.id.back_button)
        nextButton = view.findViewById(R.id.next_button)

        fullNameInput = view.findViewById(R.id.full_name_input)
        emailInput = view.findViewById(R.id.email_input)
        mobileInput = view.findViewById(R.id.mobile_input)
        dateOfBirthInput = view.findViewById(R.id.date_of_birth_input)
        usernameInput = view.findViewById(R.id.username_input)
        passwordInput = view.findViewById(R.id.password_input)
        confirmInput = view.findViewById(R.id.pass_confirm_input)
        termsErrorLabel = view.findViewById(R.id.terms_error_label)
        termsCheck = view.findViewById(R.id.terms_check)
        termsLink = view.findViewById(R.id.terms_link)


        backButton.setOnClickListener {
            activity?.onBackPressed()
        }

        // Passes a block that stores the current entries, so values typed before going back are in
        // the view model when the screen is rebuilt.
        registerBackCallback(this) {
            collectInput()
        }

        nextButton.setOnClickListener {
            // Must come first: the validator reads the view model, and without this step it would
            // check stale values.
            collectInput()

            val errors = buildValidator()

            errors.showErrors()

            if (!errors.hasErrors()) {
                navigateTo(R.id.action_businessFormPersonalFragment_to_signupBusinessNameFragment)
            }
        }

        // Any toggle, including unchecking, hides the terms error. It shows again only after the
        // next Next press fails validation.
        termsCheck.setOnCheckedChangeListener { _, _ ->
            termsErrorLabel.hideError()
        }

        LegalLinkSpan.applyTermsText(termsLink, requireActivity())
    }

    /**
     * @return the validation result for the current sign-up information
     */
    private fun buildValidator(): ValidationErrors {
        val info = viewModel.currentInformation()

        val errors = ValidationErrors()

        // A null date of birth counts as INVALID without calling getAgeCategory. A non-null date
        // takes whatever category getAgeCategory returns.
        val age = info.personalDateOfBirth?.let {
            DateTimeInputManager.getAgeCategory(it)
        } ?: DateTimeInputManager.AgeCategory.INVALID

        with(errors) {
            addRuleError(info.personalFullName, TextRule.NAME, fullNameInput)
            addRuleError(info.personalEmail, TextRule.EMAIL, emailInput)

            // Mobile is optional: null or empty skips the phone rule, so only a non-empty entry
            // can fail it.
            if (!info.personalMobile.isNullOrEmpty()) {
                addRuleError(info.personalMobile, TextRule.PHONE, mobileInput)
            }

            // Only INVALID and UNDERAGE add an error. Every other category passes.
            when (age) {
                DateTimeInputManager.AgeCategory.INVALID -> addError(dateOfBirthInput, R.string.error_entry_invalid_birth_date)
                DateTimeInputManager.AgeCategory.UNDERAGE -> addError(dateOfBirthInput, R.string.error_not_old_enough_for_app)
                else -> {
                }
            }

            addRuleError(info.username, TextRule.USERNAME, usernameInput)
            addRuleError(info.password, TextRule.PASSWORD, passwordInput)

            // This is a plain equality on nullable strings, so two null values count as a match.
            // The password itself is still checked by the rule above.
            addFlagError(info.confirmedPass == info.password, FormRule.CONFIRM_PASSWORD_MATCHES, confirmInput)
            addFlagError(info.acceptedTerms, FormRule.TERMS_CONDITIONS_ACCEPTED, termsErrorLabel)
        }

        return errors
    }

    /**
     * Null fields become empty text, so a fresh sign-up shows blank inputs. The date of birth is
     * not set here and is handled in onActivityCreated.
     */
    override fun accept(value: BusinessSignUpInformation) {
        fullNameInput.setText(value.personalFullName ?: "")
        emailInput.setText(value.personalEmail ?: "")
        mobileInput.setText(value.personalMobile ?: "")
        usernameInput.setText(value.username ?: "")
        passwordInput.setText(value.password ?: "")
        confirmInput.setText(value.confirmedPass ?: "")
        termsCheck.isChecked = value.acceptedTerms
    }
}
