/*
 * Collects the business name in the business sign-up flow, keeps it in the shared
 * BusinessSignUpViewModel and checks it before moving on. Text flows from the input into the view
 * model when the user presses next or goes back. It flows back through accept, which fills the
 * field from the stored information. Validation reads the stored value rather than the field, so
 * the store step has to run before the validator is built. The animation shrinks on short screens
 * using the same sizing scheme as the location step.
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
import com.telrero.petbar_android.pojos.BusinessSignUpInformation
import com.telrero.petbar_android.traits.ExpandableHeaderHost
import com.telrero.petbar_android.traits.FragmentNavigationHost
import com.telrero.petbar_android.traits.ValueConsumer
import com.telrero.petbar_android.ui.fixToContainerClientAreaHeight
import com.telrero.petbar_android.util.TextRule
import com.telrero.petbar_android.util.ValidationErrors
import com.telrero.petbar_android.view.PetbarFormEditText
import com.telrero.petbar_android.viewmodels.BusinessSignUpViewModel
import kotlin.math.max

class SignupBusinessNameFragment : Fragment(), FragmentNavigationHost,
    ValueConsumer<BusinessSignUpInformation> {

    private lateinit var businessNameInput: PetbarFormEditText
    private lateinit var backButton: ImageView
    private lateinit var nextButton: Button
    private lateinit var lottieAnimation: LottieAnimationView
    /**
     * Assigned in onActivityCreated. The click and back handlers that use it run only after that.
     */
    private lateinit var viewModel: BusinessSignUpViewModel
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = BusinessSignUpViewModel.create(this, this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_signup_business_name, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        businessNameInput = view.findViewById(R.id.business_name_input)
        backButton = view.findViewById(R.id.back_button)
        nextButton = view.findViewById(R.id.next_button)
        lottieAnimation = view.findViewById(R.id.fancy_animation)

        backButton.setOnClickListener {
            activity?.onBackPressed()
        }
        // Saving on back keeps the typed name in the view model, so accept can refill the field
        // when this step is shown again.
        registerBackCallback(this) { storeBusinessName() }

        nextButton.setOnClickListener {
            // This has to come first because getValidator reads businessName from the view model.
            // Without it, validation would judge the previously stored value rather than the
            // current text.
            storeBusinessName()
            getValidator().apply {
                // Errors are shown on every press. takeIf yields null when the validator reports
                // errors, so navigation happens only when there are none.
                showErrors()
            }.takeIf { !it.hasErrors() }
                ?.also {
                    navigateTo(R.id.action_signupBusinessNameFragment_to_businessFormBusinessFragment)
                }
        }

        // Shrink the animation proportionally when the screen height left beside 420dp is smaller than it
        (resources.run { displayMetrics.density * 420f }.toInt()).run {
            max(resources.displayMetrics.heightPixels - this, 0)
        }.let { spareAvailableHeight ->
            resources.getDimensionPixelSize(R.dimen.stockSquareLottieSize).also { lottieHeight ->
                if (spareAvailableHeight < lottieHeight) {
                    // One square dimension serves as both height and width, so the scaled
                    // animation stays square. For example, a 600px size with 450px spare gives a
                    // scale of 0.75 and a 450px square.
                    val scale = spareAvailableHeight / lottieHeight.toFloat()
                    resources.getDimensionPixelSize(R.dimen.stockSquareLottieSize)
                        .also { lottieWidth ->
                            lottieAnimation.layoutParams.apply {
                                width = (lottieWidth * scale).toInt()
                                height = (lottieHeight * scale).toInt()
                            }
                        }
                }
            }
        }

        val contentHolder: ConstraintLayout = view.findViewById(R.id.lyt_all)
        (activity as? ExpandableHeaderHost)?.let { contentHolder.fixToContainerClientAreaHeight(it) }
    }

    override fun accept(value: BusinessSignUpInformation) {
        // A missing name clears the field instead of leaving stale text.
        businessNameInput.setText(value.businessName ?: "")
    }

    /**
     * Builds a fresh ValidationErrors on each call from the view model's current information. It
     * checks businessName against the BUSINESS_NAME rule and ties any error to the input, so
     * showErrors can mark that field.
     */
    private fun getValidator(): ValidationErrors =
        viewModel.currentInformation()
            .run {
                ValidationErrors().apply {
                    addRuleError(businessName, TextRule.BUSINESS_NAME, businessNameInput)
                }
            }

    private fun storeBusinessName() {
        // The lambda runs with the stored information as receiver. businessName here is that
        // object's property, set to the field's current text.
        viewModel.updateInformation {
            businessNameInput.text.also { businessName = it }
        }
    }
}
