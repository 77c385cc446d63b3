/*
 * A sign-up step that collects a mobile number with a country dial code and stores it in the
 * shared SignUpViewModel. onViewCreated wires the views: the country picker sets the prefix and
 * flag, and typing hides any earlier error. The next button saves prefix plus digits to the view
 * model, validates the number and checks it remotely with CheckPhoneTask. It then chooses the next
 * screen by which details already came from social sign-in. accept refills the fields by splitting
 * a stored number back into country and local digits.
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
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.airbnb.lottie.LottieAnimationView
import com.mukesh.countrypicker.Country
import com.mukesh.countrypicker.CountryPicker
import com.mukesh.countrypicker.CountryPickerListener
import com.telrero.petbar_android.R
import com.telrero.petbar_android.api.CheckPhoneTask
import com.telrero.petbar_android.viewmodels.SignUpViewModel
import com.telrero.petbar_android.pojos.SignUpInformation
import com.telrero.petbar_android.traits.ExpandableHeaderHost
import com.telrero.petbar_android.traits.FragmentNavigationHost
import com.telrero.petbar_android.traits.ReadyCallbackHost
import com.telrero.petbar_android.traits.ValueConsumer
import com.telrero.petbar_android.ui.fadeIn
import com.telrero.petbar_android.ui.fadeOut
import com.telrero.petbar_android.ui.fixToContainerClientAreaHeight
import com.telrero.petbar_android.util.CountryUtils
import com.telrero.petbar_android.util.TextRule
import com.telrero.petbar_android.util.ValidationErrors
import com.telrero.petbar_android.view.ValidationErrorLabel

class CreateMobileNumberFragment : Fragment(), FragmentNavigationHost, ValueConsumer<SignUpInformation> {
    /**
     * Index 0 supplies the default flag and dial code at the end of onViewCreated, so this list
     * must not be empty.
     */
    private val countries = CountryUtils.countries
    private lateinit var mobileNumberInput: EditText
    private lateinit var errorLabel: ValidationErrorLabel
    private lateinit var backButton: ImageView
    private lateinit var nextButton: Button
    private lateinit var lottieAnimation: LottieAnimationView
    private lateinit var countryCodeView: TextView
    private lateinit var flagImage: ImageView
    private lateinit var viewModel: SignUpViewModel
    private lateinit var countryPicker: CountryPicker

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // viewModel is lateinit, so reading it before this line throws; the listeners set in
        // onViewCreated read it only when they fire.
        viewModel = SignUpViewModel.create(this, this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_create_mobile_number, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        mobileNumberInput = view.findViewById(R.id.mobile_number_input)
        errorLabel = view.findViewById(R.id.mobile_number_error_label)
        backButton = view.findViewById(R.id.back_button)
        nextButton = view.findViewById(R.id.btnNext)
        lottieAnimation = view.findViewById(R.id.fancy_animation)
        countryCodeView = view.findViewById(R.id.text_country_phone_prefix)
        flagImage = view.findViewById(R.id.img_country_flag)

        backButton.setOnClickListener { activity?.onBackPressed() }

        mobileNumberInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // Any edit hides the error left by validation or by a failed phone check.
                errorLabel.fadeOut()
            }
        })

        // The number is saved before leaving, so going back keeps what was typed.
        registerBackCallbackAndExit(this) { syncMobileNumber() }

        nextButton.setOnClickListener {
            // Syncing first makes the validator and the remote check read the current prefix and
            // digits, not an older stored value.
            syncMobileNumber()

            val errors = buildValidator()
            errors.showErrors()

            if (!errors.hasErrors()) {
                // The button stays disabled while the check runs, and the callback turns it back
                // on whether the check passes or fails.
                nextButton.isEnabled = false

                checkMobileNumber {
                    nextButton.isEnabled = true

                    if (it) {
                        val info = viewModel.currentInformation()

                        // The branches are checked in order. If date of birth is missing or not
                        // from social sign-in, the date of birth screen comes next. Otherwise a
                        // missing email goes to the email screen. With both present, having no
                        // Google or Facebook token goes to password creation, and having either
                        // token skips to the personal upload step.
                        if (info.dateOfBirthFromSocial && !info.dateOfBirth.isNullOrEmpty()) {
                            if (info.emailFromSocial && !info.emailAddress.isNullOrEmpty()) {
                                if (info.googleIdToken.isNullOrEmpty() &&
                                    info.facebookAccessToken.isNullOrEmpty()
                                ) {
                                    navigateTo(R.id.action_createMobileNumberFragment_to_createPasswordFragment)
                                } else {
                                    navigateTo(R.id.action_createMobileNumberFragment_to_uploadPersonalSignUpFragment)
                                }
                            } else {
                                navigateTo(R.id.action_createMobileNumberFragment_to_createEmailAddressFragment)
                            }
                        } else {
                            navigateTo(R.id.action_createMobileNumberFragment_to_createDateOfBirthFragment)
                        }
                    }
                }
            }
        }

        run {
            // Height left for the animation after a fixed 420dp allowance:
            val staticDp = 420
            // For example, at density 2.0 the 420dp allowance is 840px, so on a 1600px screen maxH
            // is 760.
            val staticPx = staticDp * resources.displayMetrics.density
            val screenH = resources.displayMetrics.heightPixels
            // The result is clamped at 0, so a screen shorter than the allowance gives a height of
            // zero rather than a negative one.
            val maxH = Math.max(screenH - staticPx.toInt(), 0)
            val animCurH = resources.getDimensionPixelSize(R.dimen.catLottieH)
            // Scale down the animation proportionally if we're over:
            if (maxH < animCurH) {
                // toFloat avoids integer division, which would give 0. If animCurH were 900 and
                // maxH 760, frac is about 0.844, and width and height both shrink by that factor
                // to keep the aspect ratio.
                val frac = maxH / animCurH.toFloat()
                val animMaxW = resources.getDimensionPixelSize(R.dimen.catLottieW)
                val animW = animMaxW * frac
                val animH = animCurH * frac
                lottieAnimation.layoutParams.run {
                    width = animW.toInt()
                    height = animH.toInt()
                }
            }
        }

        val rootLayout = view.findViewById<ConstraintLayout>(R.id.lyt_all)
        val expandableHeaderHost = activity as? ExpandableHeaderHost

        if (expandableHeaderHost != null) {
            // The root is sized to the client area only when the hosting activity implements
            // ExpandableHeaderHost.
            rootLayout.fixToContainerClientAreaHeight(expandableHeaderHost)
        }

        countryPicker = CountryPicker.newInstance(getString(R.string.hint_country_optional)).apply {
            setCountriesList(countries)

            setListener(object : CountryPickerListener {
                override fun onSelectCountry(name: String?, code: String?, dialCode: String?, flagResId: Int) {
                    // A selection updates the flag and the shown prefix, which syncMobileNumber
                    // later reads, then closes the dialog.
                    flagImage.background = this@CreateMobileNumberFragment.resources.getDrawable(flagResId)
                    countryCodeView.text = dialCode
                    countryPicker.dismiss()
                }
            })
        }

        view.findViewById<LinearLayout>(R.id.lyt_country_code).setOnClickListener {
            activity?.supportFragmentManager?.run {
                // The tag lookup stops a second picker opening when the row is tapped again while
                // one is shown.
                if (findFragmentByTag("COUNTRY_PICKER") == null) {
                    countryPicker.show(this, "COUNTRY_PICKER")
                }
            }
        }

        flagImage.background = resources.getDrawable(countries[0].flag)
        countryCodeView.text = countries[0].dialCode
    }

    private fun syncMobileNumber() {
        viewModel.updateInformation {
            // Prefix and digits are joined with no separator, e.g. "+44" and "7700900" become
            // "+447700900"; parseCountryPrefix splits this form back apart.
            mobileNumber = "${countryCodeView.text}${mobileNumberInput.text}"
        }
    }

    private fun checkMobileNumber(onResult: (Boolean) -> Unit) {
        // The check runs only when the activity implements ReadyCallbackHost. The value given to
        // whenReady is passed to CheckPhoneTask along with the number.
        viewModel.currentInformation().mobileNumber?.let { number ->
            (activity as? ReadyCallbackHost)?.whenReady {
                CheckPhoneTask(
                    it,
                    number,
                    {
                        onResult(true)
                    },
                    {
                        // On failure, the message from the task is shown in the error label before
                        // reporting false.
                        errorLabel.text = it
                        errorLabel.fadeIn()
                        onResult(false)
                    }
                ).execute()
            }
        }
    }

    private fun buildValidator(): ValidationErrors {
        val info = viewModel.currentInformation()

        return ValidationErrors().apply {
            // The PHONE rule is applied to the full stored string, prefix included, and errors go
            // to the same label that the remote check uses.
            addRuleError(info.mobileNumber, TextRule.PHONE, errorLabel)
        }
    }

    override fun accept(value: SignUpInformation) {
        // A stored "+447700900" whose best match is "+44" sets that country's flag and prefix and
        // leaves "7700900" in the input.
        val split = parseCountryPrefix(value.mobileNumber)

        if (split != null) {
            val (country, remainingNumber) = split

            flagImage.background = resources.getDrawable(country.flag)
            countryCodeView.text = country.dialCode
            mobileNumberInput.setText(remainingNumber)
        } else {
            // With no recognised prefix, the whole stored number goes into the input and the
            // picker shows whatever it showed before.
            mobileNumberInput.setText(value.mobileNumber ?: "")
        }
    }

    /**
     * Returns null when the string is null, lacks a leading '+', or matches no country. Otherwise
     * it keeps the longest matching dialCode value, so "+1234" matched by both "+1" and "+12" resolves
     * to "+12" with "34" as the remainder.
     */
    private fun parseCountryPrefix(str: String?): Pair<Country, String>? {
        var result: Pair<Country, String>? = null

        if (str != null && str.startsWith('+')) {
            countries.forEach {
                // The prefix is compared ignoring case.
                if (str.startsWith(it.dialCode, true)) {
                    // If an existing result exists for another country, ensure
                    // its prefix is smaller than our current one:
                    val currentPrefixLen = result?.first?.dialCode?.length ?: 0

                    // Because the comparison is strict, when two countries share a dial code of
                    // the same length, the one earlier in the list is kept.
                    if (currentPrefixLen < it.dialCode.length) {
                        result = Pair(it, str.substring(it.dialCode.length))
                    }
                }
            }
        }

        return result
    }
}
