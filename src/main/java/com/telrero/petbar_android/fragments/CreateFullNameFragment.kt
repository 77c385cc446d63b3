/*
 * Runs the full-name step of a sign-up flow and decides which step comes next. The fragment gets a
 * SignUpViewModel in onActivityCreated. On Next or on back it writes the field's text into that
 * view model. On Next it then validates the name and picks a navigation action from the
 * social-login flags and the values already held. accept fills the field from incoming
 * SignUpInformation. The view also shrinks the Lottie animation on short screens.
 */
package com.telrero.petbar_android.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.activity.OnBackPressedCallback
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.airbnb.lottie.LottieAnimationView
import com.telrero.petbar_android.R
import com.telrero.petbar_android.viewmodels.SignUpViewModel
import com.telrero.petbar_android.pojos.SignUpInformation
import com.telrero.petbar_android.traits.ExpandableHeaderHost
import com.telrero.petbar_android.traits.FragmentNavigationHost
import com.telrero.petbar_android.traits.ValueConsumer
import com.telrero.petbar_android.ui.fixToContainerClientAreaHeight
import com.telrero.petbar_android.util.TextRule
import com.telrero.petbar_android.util.ValidationErrors
import com.telrero.petbar_android.view.PetbarFormEditText

class CreateFullNameFragment
    : Fragment(), FragmentNavigationHost, ValueConsumer<SignUpInformation> {
    private lateinit var fullNameInput : PetbarFormEditText
    private lateinit var backButton : ImageView
    private lateinit var nextButton : Button
    private lateinit var lottieAnimation : LottieAnimationView
    private lateinit var viewModel : SignUpViewModel

    // Each read builds a fresh ValidationErrors from the view model's current information.
    // updateFullName must run first, or the previously stored name is the one checked.
    private val validator : ValidationErrors
        get() {
            val info = viewModel.currentInformation()
            val errors = ValidationErrors()
            errors.addRuleError(info.fullName, TextRule.NAME, fullNameInput)
            return errors
        }

    private fun updateFullName() {
        viewModel.updateInformation {
            // The unqualified fullName belongs to the lambda's receiver, so the qualified this is
            // needed to reach the fragment's input field.
            fullName = this@CreateFullNameFragment.fullNameInput.text
        }
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = SignUpViewModel.create(this, this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_create_full_name, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        fullNameInput = view.findViewById(R.id.full_name_input)
        backButton = view.findViewById(R.id.back_button)
        nextButton = view.findViewById(R.id.btnNext)
        lottieAnimation = view.findViewById(R.id.fancy_animation)
        backButton.setOnClickListener {
            this.activity?.onBackPressed()
        }

        // Saves the name when leaving backwards, so the typed text stays in the view model.
        registerBackCallbackAndExit(this) {
            updateFullName()
        }

        nextButton.setOnClickListener {
            updateFullName()
            val validations = validator
            // Errors are shown before the check, so the field reflects validation whatever the
            // outcome.
            validations.showErrors()
            if (!validations.hasErrors()) {
                // first check if we already have the mobile number
                val information  = viewModel.currentInformation()
                // A value counts as known only when it came from social sign-up and is non-empty.
                // The first value not known selects its screen, checked in the order mobile
                // number, date of birth, then email.
                if (information.mobileNumberFromSocial && !information.mobileNumber.isNullOrEmpty()) {
                    if (information.dateOfBirthFromSocial && !information.dateOfBirth.isNullOrEmpty()) {
                        // we've got the date of birth from social signups
                        if ( information.emailFromSocial && !information.emailAddress.isNullOrEmpty()) {
                            // we also have the email adress
                            if (information.googleIdToken.isNullOrEmpty()
                                && information.facebookAccessToken.isNullOrEmpty()) {
                                navigateTo(R.id.action_createFullNameFragment_to_createPasswordFragment)
                            } else {
                                navigateTo(R.id.action_createFullNameFragment_to_uploadPersonalSignUpFragment)
                            }
                        } else {
                            // We'll need to collect the email address
                            navigateTo(R.id.action_createFullNameFragment_to_createEmailAddressFragment)

                        }
                    } else {
                        // We'll need to collect the date of birth
                        navigateTo(R.id.action_createFullNameFragment_to_createDateOfBirthFragment)
                    }
                } else {
                    // We'll need to collect the phone number
                    navigateTo(R.id.action_createFullNameFragment_to_createMobileNumberFragment)
                }
            }
        }

        // shrink the animation proportionally when the space below 420dp is too small
        val fourHundredTwentyDpToPx = (420f * resources.displayMetrics.density).toInt()
        // Example: density 2.0 makes 420dp equal 840px. A 1280px-high screen leaves 440px. If
        // signupLottieH were 550px, the ratio would be 0.8, and both width and height would scale
        // by 0.8. coerceAtLeast(0) stops the ratio going negative on screens shorter than 420dp,
        // where the size becomes 0.
        val heightUnderNumber =
            (resources.displayMetrics.heightPixels - fourHundredTwentyDpToPx).coerceAtLeast(0)
        val animHeight = resources.getDimensionPixelSize(R.dimen.signupLottieH)
        if (heightUnderNumber < animHeight) {
            val ratio = heightUnderNumber / animHeight.toFloat()
            val animWidth = resources.getDimensionPixelSize(R.dimen.signupLottieW)
            // The existing layout params object is changed in place rather than replaced.
            val params = lottieAnimation.layoutParams
            params.width = (animWidth * ratio).toInt()
            params.height = (animHeight * ratio).toInt()
        }

        // The client area height is fixed only when the hosting activity implements
        // ExpandableHeaderHost.
        val clientArea : ConstraintLayout = view.findViewById(R.id.lyt_all)
        (activity as? ExpandableHeaderHost)?.let { host ->
            clientArea.fixToContainerClientAreaHeight(host)
        }

    }

    //region NavigationHost Traits
    override fun registerBackCallback(fragment: Fragment, onBackPressed: () -> Unit): OnBackPressedCallback {
        // Delegates to the trait's default implementation.
        return super.registerBackCallback(fragment, onBackPressed)
    }

    override fun navigateTo(id: Int, args: Bundle?) {
        super.navigateTo(id, args)
    }
    //endregion

    override fun accept(value: SignUpInformation) {
        // A null name becomes empty text, which clears the field.
        fullNameInput.setText(value.fullName ?: "")
    }
}
