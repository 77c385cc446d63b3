/*
 * Runs the business-details step of a business sign-up form: email, website, category and terms
 * acceptance, kept in a shared view model. Once the activity is created, the inputs are filled
 * from the model's current information. They are written back when the user goes back or presses
 * next. On next, a validator is built from the saved values, its errors are shown, and the form
 * moves to the profile step only when no error remains.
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
import com.telrero.petbar_android.traits.ExpandableHeaderHost
import com.telrero.petbar_android.traits.FragmentNavigationHost
import com.telrero.petbar_android.traits.ValueConsumer
import com.telrero.petbar_android.ui.fixToContainerClientAreaHeight
import com.telrero.petbar_android.util.TextRule
import com.telrero.petbar_android.util.FormRule
import com.telrero.petbar_android.util.LegalLinkSpan
import com.telrero.petbar_android.util.ValidationErrors
import com.telrero.petbar_android.view.PetbarFormEditText
import com.telrero.petbar_android.view.ValidationErrorLabel

class BusinessFormBusinessFragment : Fragment(), FragmentNavigationHost, ValueConsumer<BusinessSignUpInformation> {
    private lateinit var backButton: ImageView
    private lateinit var nextButton: Button
    private lateinit var emailInput: PetbarFormEditText
    private lateinit var websiteInput: PetbarFormEditText
    private lateinit var categoryInput: PetbarFormEditText
    private lateinit var termsErrorLabel: ValidationErrorLabel
    private lateinit var termsCheck: CheckBox
    private lateinit var termsLink: TextView

    private lateinit var viewModel: BusinessSignUpViewModel

    /**
     * Reads from the model, not the views, so the inputs must be saved first or stale values are
     * checked. A null or empty email or website adds no rule, so those fields are optional. Terms
     * acceptance is always checked and reports on its own label.
     */
    private fun createValidator(): ValidationErrors {
        var information = viewModel.currentInformation()
        var validator = ValidationErrors()
        information.businessEmail?.let { email ->
            if (email.isNotEmpty()) validator.addRuleError(email, TextRule.EMAIL, emailInput)
        }
        information.businessWebsite?.let { website ->
            if (website.isNotEmpty()) validator.addRuleError(website, TextRule.BUSINESS_WEBSITE, websiteInput)
        }
        validator.addFlagError(
            information.acceptedBusinessTerms,
            FormRule.TERMS_CONDITIONS_ACCEPTED,
            termsErrorLabel
        )
        return validator
    }

    /**
     * Copies all four inputs in one update block. Both the back path and the next path call it, so
     * edits survive leaving this step in either direction.
     */
    private fun saveInputsToModel() {
        viewModel.updateInformation {
            businessEmail = emailInput.text
            businessWebsite = websiteInput.text
            businessCategory = categoryInput.text
            acceptedBusinessTerms = termsCheck.isChecked
        }
    }

    /**
     * This runs after onViewCreated, so the lateinit input views are already set when accept
     * writes into them.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = BusinessSignUpViewModel.create(this, this)
        viewModel.currentInformation().let { accept(it) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_business_form_business, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        backButton = view.findViewById(R.id.back_button)
        nextButton = view.findViewById(R.id.next_button)
        emailInput = view.findViewById(R.id.email_input)
        websiteInput = view.findViewById(R.id.website_input)
        categoryInput = view.findViewById(R.id.category_input)
        termsErrorLabel = view.findViewById(R.id.terms_error_label)
        termsCheck = view.findViewById(R.id.terms_check)
        termsLink = view.findViewById(R.id.terms_link)

        backButton.setOnClickListener {
            activity?.onBackPressed()
        }
        // Stores the inputs when back is handled, so text typed here is not lost on going back.
        registerBackCallback(this) {
            saveInputsToModel()
        }
        nextButton.setOnClickListener {
            saveInputsToModel()
            // Built only after saving, so it sees the text just entered.
            val validator = createValidator()
            validator.showErrors()
            if (!validator.hasErrors()) {
                navigateTo(R.id.action_businessFormBusinessFragment_to_businessFormProfileFragment)
            }
        }
        // Any toggle hides the terms error, even unchecking; the error returns only on the next
        // validation.
        termsCheck.setOnCheckedChangeListener { _, _ -> termsErrorLabel.hideError() }
        val activity = requireActivity()
        LegalLinkSpan.applyMerchantText(termsLink, activity)
        // The height is fixed only when the host activity implements ExpandableHeaderHost;
        // otherwise the layout is left as inflated.
        val lytAll = view.findViewById<ViewGroup>(R.id.lyt_all)
        (activity as? ExpandableHeaderHost)?.let { header ->
            lytAll.fixToContainerClientAreaHeight(header)
        }
    }

    /**
     * Null text fields become empty strings. A null or false terms flag leaves the box unchecked,
     * for example a fresh model with no acceptance recorded.
     */
    override fun accept(value: BusinessSignUpInformation) {
        emailInput.setText(value.businessEmail ?: "")
        websiteInput.setText(value.businessWebsite ?: "")
        categoryInput.setText(value.businessCategory ?: "")
        termsCheck.isChecked = value.acceptedBusinessTerms == true
    }
}
