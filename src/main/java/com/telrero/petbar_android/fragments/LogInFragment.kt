/*
 * Login screen that checks that the username and password are not empty before sending them
 * through ApiHandler.login. A loggingIn flag blocks a second request while one is pending. The
 * login button is shown disabled in an outline style until the login callback restores it.
 * onViewCreated also wires the back and forgot-password buttons, and shrinks the Lottie animation
 * when the screen is too short for it.
 */
package com.telrero.petbar_android.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import com.airbnb.lottie.LottieAnimationView
import com.telrero.petbar_android.ApiHandler
import com.telrero.petbar_android.R
import com.telrero.petbar_android.traits.FragmentNavigationHost
import com.telrero.petbar_android.ui.fixToScrollViewHeight
import com.telrero.petbar_android.util.ValidationErrors
import com.telrero.petbar_android.view.PetbarFormEditText

class LogInFragment: Fragment(), FragmentNavigationHost {
    private lateinit var usernameInput: PetbarFormEditText
    private lateinit var passwordInput: PetbarFormEditText
    private lateinit var logInButton: Button
    private lateinit var backButton: Button
    private lateinit var forgotPasswordButton: TextView
    private lateinit var lottieAnimation: LottieAnimationView

    /**
     * Set by doLogIn and cleared only inside the login callback, so repeated taps cannot start
     * overlapping requests.
     */
    private var loggingIn = false
    /**
     * Both values are trimmed, so surrounding spaces are never sent to the server.
     */
    private fun doLogIn() {
        if (loggingIn) return
        loggingIn = true
        val username = usernameInput.text.trim()
        val password = passwordInput.text.trim()

        val activity = requireActivity()
        logInButton.isEnabled = false
        logInButton.background = ResourcesCompat.getDrawable(activity.resources, R.drawable.pink_capsule_outline, null)
        logInButton.setTextColor(ResourcesCompat.getColor(activity.resources, R.color.PetPinkDefault, null))

        // The callback undoes the pending styling with the filled capsule and white text, then
        // clears the flag so another attempt can start.
        ApiHandler(activity).login(username, password) {
            logInButton.isEnabled = true
            logInButton.background = ResourcesCompat.getDrawable(resources, R.drawable.pink_capsule, null)
            logInButton.setTextColor(0xffffffff.toInt())
            loggingIn = false
        }
    }

    /**
     * Only emptiness of the trimmed values is checked. Both fields are tested independently, so
     * both errors can be reported in one pass.
     */
    private fun validateForm(): ValidationErrors {
        val username = usernameInput.text.trim()
        val password = passwordInput.text.trim()

        val errors = ValidationErrors()

        if (username.isEmpty()) {
            errors.addError(usernameInput, R.string.error_entry_username_length)
        }
        if (password.isEmpty()) {
            errors.addError(passwordInput, R.string.error_entry_pass_unrestricted)
        }

        return errors
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_log_in, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        usernameInput = view.findViewById(R.id.username_input)
        passwordInput = view.findViewById(R.id.password_input)
        logInButton = view.findViewById(R.id.log_in_button)
        backButton = view.findViewById(R.id.back_button)
        forgotPasswordButton = view.findViewById(R.id.forgotten_button)
        lottieAnimation = view.findViewById(R.id.fancy_animation)

        backButton.setOnClickListener {
            activity?.onBackPressed()
        }

        // showErrors runs on every tap, before the decision. doLogIn runs only when the validation
        // holds no errors.
        logInButton.setOnClickListener {
            val validation = validateForm()
            validation.showErrors()
            if (!validation.hasErrors()) {
                doLogIn()
            }
        }

        forgotPasswordButton.setOnClickListener {
            navigateTo(R.id.action_logInFragment_to_requestPasswordResetFragment)
        }

        // shrink the animation when the screen is too short to fit it
        val topTrayHeight = (resources.displayMetrics.density * 440).toInt()

        // 0.coerceAtLeast(x) yields max(0, x), so the space never goes negative. For example,
        // density 2.0 gives a 880 px tray; with heightPixels 1600 the space is 720 px.
        val heightShrinkSpace = 0.coerceAtLeast(resources.displayMetrics.heightPixels - topTrayHeight)
        val originalAnimationHeight = resources.getDimensionPixelSize(R.dimen.signupLottieH)
        // Continuing the example, with a 800 px animation the scale is 720/800 = 0.9. A screen
        // with room to spare leaves the layout size untouched.
        if (heightShrinkSpace < originalAnimationHeight) {
            val scale: Float = heightShrinkSpace.toFloat()/originalAnimationHeight

            val originalAnimationWidth = resources.getDimensionPixelSize(R.dimen.signupLottieW)

            val lp = lottieAnimation.layoutParams
            // Width and height use the same factor, so the animation keeps its aspect ratio.
            lp.width = (originalAnimationWidth * scale).toInt()
            lp.height = (originalAnimationHeight * scale).toInt()
        }

        val lytAll = view.findViewById<ConstraintLayout>(R.id.lyt_all)
        val scroller = view.findViewById<ScrollView>(R.id.scroller)
        lytAll.fixToScrollViewHeight(scroller)
    }

    /**
     * Only forwards to the FragmentNavigationHost implementation. The forgot-password listener
     * reaches it with the action id alone.
     */
    override fun navigateTo(idActionId: Int, argsBundle: Bundle?) {
        super.navigateTo(idActionId, argsBundle)
    }
}
