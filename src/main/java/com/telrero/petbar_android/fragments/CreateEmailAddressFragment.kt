/*
 * Runs the sign-up step that collects an email address. onActivityCreated gets the shared
 * SignUpViewModel and fills the input from its stored information. The Next button copies the
 * typed text into the view model, checks it against the email rule, asks the server through
 * CheckEmailTask whether the address can be used, and then picks the next screen. Going back also
 * saves the typed text. onViewCreated binds the views before onActivityCreated runs, so accept can
 * write to the input.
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
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.airbnb.lottie.LottieAnimationView
import com.telrero.petbar_android.R
import com.telrero.petbar_android.api.CheckEmailTask
import com.telrero.petbar_android.viewmodels.SignUpViewModel
import com.telrero.petbar_android.pojos.SignUpInformation
import com.telrero.petbar_android.traits.ExpandableHeaderHost
import com.telrero.petbar_android.traits.FragmentNavigationHost
import com.telrero.petbar_android.traits.ReadyCallbackHost
import com.telrero.petbar_android.traits.ValueConsumer
import com.telrero.petbar_android.ui.fadeIn
import com.telrero.petbar_android.ui.fadeOut
import com.telrero.petbar_android.ui.fixToContainerClientAreaHeight
import com.telrero.petbar_android.util.TextRule
import com.telrero.petbar_android.util.ValidationErrors
import com.telrero.petbar_android.view.ValidationErrorLabel
import kotlin.math.max

class CreateEmailAddressFragment : Fragment(), FragmentNavigationHost, ValueConsumer<SignUpInformation> {

    private lateinit var backButton: ImageView
    private lateinit var nextButton: Button
    private lateinit var emailInput: EditText
    private lateinit var errorLabel: ValidationErrorLabel
    private lateinit var lottieAnimation: LottieAnimationView
    private lateinit var viewModel: SignUpViewModel

    /**
     * Reads the address from the view model, not from the input, so saveEmailAddress must run
     * first or the old value is checked. Any rule failure is shown in errorLabel.
     */
    private fun buildValidator() : ValidationErrors
    {
        val information = viewModel.currentInformation()
        val errors = ValidationErrors()
        errors.addRuleError(information.emailAddress, TextRule.EMAIL, errorLabel)
        return errors
    }

    /**
     * Called after onViewCreated in the fragment lifecycle, so emailInput is already bound when
     * accept sets its text.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = SignUpViewModel.create(this, this)
        accept(viewModel.currentInformation())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_create_email_address, container, false)
    }

    /**
     * Called both on Next and on back navigation, so the view model keeps the latest text either
     * way.
     */
    private fun saveEmailAddress() {
        viewModel.updateInformation {
            emailAddress = emailInput.text.toString()
        }
    }

    /**
     * Returns without calling the callback when no address is stored or the activity does not
     * implement ReadyCallbackHost. On success the callback gets true. On failure the server's
     * error code is shown and faded in first, then the callback gets false.
     */
    private fun checkEmailAvailable(availabilityCallback: (Boolean) -> Unit) {
        val emailAddress = viewModel.currentInformation().emailAddress ?: return
        val readyCallbackHost = activity as? ReadyCallbackHost ?: return
        readyCallbackHost.whenReady { api -> CheckEmailTask(api, emailAddress,
            onSuccess = { availabilityCallback(true) } ,
            onFailure = {
                errorCode -> errorLabel.setText(errorCode); errorLabel.fadeIn()
                availabilityCallback(false) }).execute() }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        emailInput = view.findViewById(R.id.email_input)
        errorLabel = view.findViewById(R.id.email_error_label)
        backButton = view.findViewById(R.id.back_button)
        nextButton = view.findViewById(R.id.btnNext)
        lottieAnimation = view.findViewById(R.id.fancy_animation)

        backButton.setOnClickListener {
            activity?.onBackPressed()
        }

        emailInput.addTextChangedListener(object:TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Any edit hides the current validation or availability error.
            override fun afterTextChanged(s: Editable?) { errorLabel.fadeOut() }
        })

        // Keep the entered address when navigating back
        registerBackCallbackAndExit(this, onBackPressed = {  saveEmailAddress() })

        nextButton.setOnClickListener {
            saveEmailAddress()
            val errors = this.buildValidator()
            errors.showErrors()
            if(!errors.hasErrors()) {
                // Stops repeat taps while the check is pending. The callback turns the button back
                // on whatever the result.
                nextButton.isEnabled = false
                checkEmailAvailable {
                    nextButton.isEnabled = true
                    if(!it) return@checkEmailAvailable
                    val information = viewModel.currentInformation()
                    // With neither a Google nor a Facebook token, the user goes to the password
                    // step. If either token is set, that step is skipped and the user goes to the
                    // upload step.
                    if(information.googleIdToken.isNullOrEmpty() && information.facebookAccessToken.isNullOrEmpty()) {
                        navigateTo(R.id.action_createEmailAddressFragment_to_createPasswordFragment)
                    }
                    else {
                        navigateTo(R.id.action_createEmailAddressFragment_to_uploadPersonalSignUpFragment)
                    }
                }
            }
        }

        // Shrink the animation proportionally when the screen is too short for it
        val metrics = this.resources
        // Worked example: at density 2, preferredSize is 840 px. A 1600 px tall display leaves 760
        // px. If signupLottieH is 900 px, the fraction is 760/900 ≈ 0.84, and both width and
        // height are scaled by it, which keeps the aspect ratio.
        val preferredSize = (metrics.displayMetrics.density * 420).toInt()
        // Clamped at 0, so on a display no taller than preferredSize the animation is sized to 0
        // by 0.
        val remainingFreeVerticalSpace = max(metrics.displayMetrics.heightPixels - preferredSize, 0)
        val fullLottieAnimationHeight = this.resources.getDimensionPixelSize(R.dimen.signupLottieH)
        if(remainingFreeVerticalSpace < fullLottieAnimationHeight) {
            val fraction = remainingFreeVerticalSpace.toFloat() / fullLottieAnimationHeight.toFloat()
            val lottieWidth = this.resources.getDimensionPixelSize(R.dimen.signupLottieW)
            val params = lottieAnimation.layoutParams
            params.width = (lottieWidth.toFloat() * fraction).toInt()
            params.height = (fullLottieAnimationHeight.toFloat() * fraction).toInt()
        }

        val contentLayout : ConstraintLayout = view.findViewById(R.id.lyt_all)
        val fragmentHost = activity
        // Applied only when the hosting activity implements ExpandableHeaderHost.
        if(fragmentHost is ExpandableHeaderHost) { contentLayout.fixToContainerClientAreaHeight(fragmentHost) }
    }


    /**
     * Delegates to the FragmentNavigationHost default.
     */
    override fun registerBackCallback(fragment: Fragment, onBackPressed: () -> Unit) =
        super.registerBackCallback(fragment, onBackPressed)

    override fun navigateTo(destination: Int, bundle: Bundle?) {
        super.navigateTo(destination, bundle)
    }

    override fun accept(value: SignUpInformation) {
        // A null stored address shows an empty field.
        emailInput.setText(value.emailAddress ?: "")
    }
}
