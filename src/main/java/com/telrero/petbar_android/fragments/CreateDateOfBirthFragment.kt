package com.telrero.petbar_android.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import com.airbnb.lottie.LottieAnimationView
import com.telrero.petbar_android.R
import com.telrero.petbar_android.viewmodels.SignUpViewModel
import com.telrero.petbar_android.pojos.DateTimeInputManager
import com.telrero.petbar_android.pojos.DateTimeInputManager.AgeCategory
import com.telrero.petbar_android.pojos.SignUpInformation
import com.telrero.petbar_android.traits.FragmentNavigationHost
import com.telrero.petbar_android.traits.ValueConsumer
import com.telrero.petbar_android.util.ValidationErrors
import com.telrero.petbar_android.view.CompositeDatepickerFields
import kotlin.math.max

/**
 * Sign-up step that collects the date of birth, checks it is valid and old enough, then picks the
 * next step.
 */
class CreateDateOfBirthFragment : Fragment(),
        FragmentNavigationHost,
        ValueConsumer<SignUpInformation> {

    /**
     * The view model holding the sign up information.
     */
    private lateinit var viewModel: SignUpViewModel

    /** Text field that a user inputs their date of birth in.  */
    private lateinit var dateOfBirthInput: CompositeDatepickerFields

    /** A button that goes backwards to the previous fragment  */
    private lateinit var backButton: ImageView

    /** A button that goes to the next sign up step  */
    private lateinit var nextButton: Button

    /** A view that displays an animation for signing up  */
    private lateinit var lottieAnimation: LottieAnimationView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_create_date_of_birth, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val errorSet: ViewGroup = view.findViewById(R.id.lyt_input_set)

        // initialize the textfields and related components
        this.dateOfBirthInput = view.findViewById(R.id.date_of_birth_input)
        this.backButton = view.findViewById(R.id.back_button)
        this.nextButton = view.findViewById(R.id.btnNext)
        this.lottieAnimation = view.findViewById(R.id.fancy_animation)

        // sets actions for the back button
        this.backButton.setOnClickListener {
            // This goes through the activity's back handling, the same path as the system back.
            activity?.onBackPressed()
        }

        // stores the entered date when the system back is pressed
        registerBackCallbackAndExit(this) {
            // The typed date is saved to the view model when leaving backwards, so it is still
            // there on return.
            storeDateOfBirth()
        }

        // sets buttons for clicking the next button
        nextButton.setOnClickListener {
            // The date is stored first because validation reads it from the view model, not from
            // the input.
            storeDateOfBirth()
            val validationResult: ValidationErrors = buildValidationResult()
            validationResult.showErrors()
            if (!validationResult.hasErrors()) {
                val information = viewModel.currentInformation()
                // A social email with neither Google nor Facebook token goes to password creation.
                // A social email with a token skips to the personal upload. Anything else still
                // needs an email address.
                if (information.emailFromSocial && !information.emailAddress.isNullOrEmpty()
                    && (information.googleIdToken.isNullOrEmpty() && information.facebookAccessToken.isNullOrEmpty())) {
                    navigateTo(R.id.action_createDateOfBirthFragment_to_createPasswordFragment)
                } else if (information.emailFromSocial && !information.emailAddress.isNullOrEmpty()) {
                    navigateTo(R.id.action_createDateOfBirthFragment_to_uploadPersonalSignUpFragment)
                } else {
                    navigateTo(R.id.action_createDateOfBirthFragment_to_createEmailAddressFragment)
                }
            }
        }

        // Compute how much of the screen height can be used for the lottie animation; scale if necessary
        val halfSpaceAssumption = (420 * resources.displayMetrics.density).toInt()
        // 420 dp is kept for the other content. At density 2.0 that is 840 px, so a 1600 px tall
        // screen leaves 760 px. This is clamped at 0, never negative.
        val remainingDisplayHeight = max(resources.displayMetrics.heightPixels - halfSpaceAssumption, 0)
        val defaultLottieH = resources.getDimensionPixelSize(R.dimen.signupLottieH)
        if (remainingDisplayHeight < defaultLottieH) {
            // Width and height share one factor to keep the aspect ratio. For example, 760 px left
            // against a default height of 1000 px gives 0.76.
            val percentNeeded: Float = remainingDisplayHeight / defaultLottieH.toFloat()
            val newWidth = (resources.getDimensionPixelSize(R.dimen.signupLottieW) * percentNeeded).toInt()
            val newHeight = (defaultLottieH * percentNeeded).toInt()

            val params = lottieAnimation.layoutParams
            params.width = newWidth
            params.height = newHeight
        }
    }

    override fun registerBackCallback(fragment: Fragment, onBackPressed: () -> Unit): OnBackPressedCallback {
        // This only delegates to the FragmentNavigationHost default.
        return super.registerBackCallback(fragment, onBackPressed)
    }

    override fun navigateTo(resId: Int, args: Bundle?) {
        // This only delegates to the FragmentNavigationHost default.
        super.navigateTo(resId, args)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // viewModel is first set here, after onViewCreated has wired the listeners that use it.
        super.onActivityCreated(savedInstanceState)
        // Initialize the view model once creation of all views have been created.
        viewModel = SignUpViewModel.create(this, this)

        // Initialize member fields with view model values
        accept(viewModel.currentInformation())
        // The stored date may be null, and it is passed to the input as it is.
        val dateOfBirth = viewModel.currentInformation().dateOfBirth
        dateOfBirthInput.setFromSqlFormattedDate(dateOfBirth)
    }

    /**
     * Nothing is copied here. The date input is filled directly in onActivityCreated.
     */
    override fun accept(value: SignUpInformation) {
    }

    private fun buildValidationResult(): ValidationErrors {
        val signUpInformation = viewModel.currentInformation()
        // Accumulate validation errors.
        val errors = ValidationErrors()
        // A missing or unparseable date counts as invalid.
        val ageCategory = signUpInformation.dateOfBirth?.let { DateTimeInputManager.getAgeCategory(it) }
            ?: AgeCategory.INVALID
        // Populate any error messages, anchored to the date input.
        when (ageCategory) {
            // INVALID also covers a null date, through the fallback above.
            AgeCategory.INVALID -> errors.addError(dateOfBirthInput, R.string.error_entry_invalid_birth_date)
            // Only these two categories block moving on. Every other category adds no error.
            AgeCategory.UNDERAGE -> errors.addError(dateOfBirthInput, R.string.error_not_old_enough_for_app)
            else -> {}
        }
        return errors
    }

    private fun storeDateOfBirth() {
        // This uses the same SQL format that setFromSqlFormattedDate reads back on return.
        viewModel.updateInformation {
            dateOfBirth = dateOfBirthInput.getSqlFormattedDate()
        }
    }
}
