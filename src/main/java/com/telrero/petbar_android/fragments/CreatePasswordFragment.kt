/*
 * Collects the password step of sign-up and holds it in a SignUpViewModel shared by the sign-up
 * flow. The view model is created in onActivityCreated with this fragment passed as the
 * ValueConsumer, and accept copies a stored password back into the field. Each edit is pushed into
 * the view model by savePassword, both on back and on Next. Next then validates the saved value
 * and navigates only if no rule fails. onViewCreated also shrinks the animation on short screens
 * and, under an ExpandableHeaderHost activity, fixes the layout height.
 */
package com.telrero.petbar_android.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.airbnb.lottie.LottieAnimationView
import com.telrero.petbar_android.R
import com.telrero.petbar_android.pojos.SignUpInformation
import com.telrero.petbar_android.traits.ExpandableHeaderHost
import com.telrero.petbar_android.traits.FragmentNavigationHost
import com.telrero.petbar_android.traits.ValueConsumer
import com.telrero.petbar_android.ui.fixToContainerClientAreaHeight
import com.telrero.petbar_android.util.TextRule
import com.telrero.petbar_android.util.ValidationErrors
import com.telrero.petbar_android.view.PetbarFormEditText
import com.telrero.petbar_android.viewmodels.SignUpViewModel
import kotlin.math.max

class CreatePasswordFragment : Fragment(), FragmentNavigationHost, ValueConsumer<SignUpInformation> {
    private lateinit var passwordInput: PetbarFormEditText
    private lateinit var backButton: ImageView
    private lateinit var nextButton: Button
    private lateinit var viewModel: SignUpViewModel
    private lateinit var lottieAnimation: LottieAnimationView

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The fragment is passed twice because it acts as both lifecycle owner and ValueConsumer;
        // accept reads passwordInput, which is only set in onViewCreated.
        viewModel = SignUpViewModel.create(this, this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_create_password, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        passwordInput = view.findViewById(R.id.password_input)
        backButton = view.findViewById(R.id.back_button)
        nextButton = view.findViewById(R.id.btnNext)
        lottieAnimation = view.findViewById(R.id.fancy_animation)

        backButton.setOnClickListener { activity?.onBackPressed() }
        // The lambda gives the navigation trait savePassword as the back action, so the typed text
        // reaches the view model before leaving.
        registerBackCallbackAndExit(this) { savePassword() }
        nextButton.setOnClickListener {
            // Saving must come first: createValidator reads the password from the view model, not
            // from the field, so skipping this would validate a stale value.
            savePassword()
            val validator = createValidator()
            // Errors are shown on the field before the check, so a failing password stays on this
            // screen with its message visible.
            validator.showErrors()
            if (!validator.hasErrors()) {
                navigateTo(R.id.action_createPasswordFragment_to_uploadPersonalSignUpFragment)
            }
        }

        val displayMetrics = resources.displayMetrics

        // Shrink the animation if there isn't enough space for it.
        val nonAnimationSpace = (420 * displayMetrics.density).toInt()
        // Clamped at 0 so a very short screen gives a scale of 0 rather than a negative size. With
        // heightPixels 1600 and density 2.0, this is 760px.
        val animationSpace = max(displayMetrics.heightPixels - nonAnimationSpace, 0)
        val lottieTargetSize = resources.getDimensionPixelSize(R.dimen.stockSquareLottieSize)
        if (animationSpace < lottieTargetSize) {
            // Adjust the animation size
            val scale = animationSpace.toFloat() / lottieTargetSize
            val newDimension = (resources.getDimensionPixelSize(R.dimen.stockSquareLottieSize) * scale).toInt()
            val lp = lottieAnimation.layoutParams
            // Width and height both come out as target times scale, so the animation stays square.
            // Setting them here, before the first layout pass, takes effect without a further
            // layout request.
            lp.width =  newDimension
            lp.height = (scale * lottieTargetSize).toInt()
        }

        val allLayout: ConstraintLayout = view.findViewById(R.id.lyt_all)
        val expandingHost = activity as? ExpandableHeaderHost
        // This only runs when the activity implements ExpandableHeaderHost; otherwise the layout
        // keeps its XML height.
        expandingHost?.let { allLayout.fixToContainerClientAreaHeight(it) }
    }

    override fun accept(value: SignUpInformation) {
        // A null stored password clears the field rather than leaving old text.
        passwordInput.setText(value.password ?: "")
    }

    private fun createValidator(): ValidationErrors {
        val information = viewModel.currentInformation()
        return ValidationErrors().apply {
            // Passing passwordInput lets showErrors attach the PASSWORD rule's message to that
            // field.
            addRuleError(information.password, TextRule.PASSWORD, passwordInput)
        }
    }

    private fun savePassword() {
        viewModel.updateInformation { password = passwordInput.text }
    }
}
