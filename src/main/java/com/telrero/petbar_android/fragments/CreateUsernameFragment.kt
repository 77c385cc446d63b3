/*
 * Collects the sign-up username, profile picture and terms acceptance, checks the username's
 * availability in the background as the user types, and then routes to the first later sign-up
 * step not already filled from a social login. Form values are written into a SignUpViewModel and
 * read back into the views through accept. Each text change starts an availability task whose
 * callback sets validationState. Pressing next saves the form, builds a validator from the view
 * model's information plus that state, and navigates only when no errors remain. Picture selection
 * runs through a chooser dialog, a permission request, the activity's image picker and finally
 * onImageUriSelected.
 */
package com.telrero.petbar_android.fragments

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.airbnb.lottie.LottieAnimationView
import com.telrero.petbar_android.LayoutHelper
import com.telrero.petbar_android.R
import com.telrero.petbar_android.activity.BaseActivity
import com.telrero.petbar_android.api.UserNameCheckTask
import com.telrero.petbar_android.permissions.FragmentPermissionListener
import com.telrero.petbar_android.pojos.SignUpInformation
import com.telrero.petbar_android.traits.ImagePickerHost
import com.telrero.petbar_android.traits.ExpandableHeaderHost
import com.telrero.petbar_android.traits.FragmentNavigationHost
import com.telrero.petbar_android.traits.ImagePickerResultListener
import com.telrero.petbar_android.traits.ValueConsumer
import com.telrero.petbar_android.ui.fixToContainerClientAreaHeight
import com.telrero.petbar_android.util.FormRule
import com.telrero.petbar_android.util.LegalLinkSpan
import com.telrero.petbar_android.util.TextRule
import com.telrero.petbar_android.util.ValidationErrors
import com.telrero.petbar_android.view.PetbarFormEditText
import com.telrero.petbar_android.view.ProfilePictureUploadViewV2
import com.telrero.petbar_android.view.ValidationErrorLabel
import com.telrero.petbar_android.viewmodels.SignUpViewModel

class CreateUsernameFragment : Fragment(), FragmentNavigationHost, ImagePickerResultListener,
    FragmentPermissionListener, ValueConsumer<SignUpInformation>
{
    private lateinit var usernameInput: PetbarFormEditText
    private lateinit var backButton: ImageView
    private lateinit var nextButton: Button
    private lateinit var pictureView: ProfilePictureUploadViewV2
    private lateinit var lottieAnimation: LottieAnimationView
    private lateinit var pictureErrorLabel: ValidationErrorLabel
    private lateinit var termsErrorLabel: ValidationErrorLabel
    private lateinit var termsCheck: CheckBox
    private lateinit var termsLink: TextView

    private lateinit var viewModel: SignUpViewModel

    /**
     * Most recent availability request, kept so the next text change can cancel it before starting
     * another.
     */
    private var usernameCheckTask: UserNameCheckTask? = null

    /**
     * Crop callback handed in through setCropCallback and returned unchanged by getCropCallback.
     */
    private var pictureCallback: ((uri: Uri) -> Unit)? = null

    /**
     * VALID at start, UNKNOWN while an availability check is running, INVALID after a check
     * reports failure; createValidator turns the last two into errors.
     */
    private var validationState: ValidationState = ValidationState.VALID

    /**
     * Last username text the change listener acted on, so change events that leave the text the
     * same do not restart a check.
     */
    private var lastUsername = ""

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The listeners set in onViewCreated read viewModel only when they fire, so they rely on
        // this assignment having already run.
        viewModel = SignUpViewModel.create(this, this)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_create_username, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        usernameInput = view.findViewById(R.id.username_input)
        backButton = view.findViewById(R.id.back_button)
        nextButton = view.findViewById(R.id.btnNext)
        pictureView = view.findViewById(R.id.profile_picture)
        lottieAnimation = view.findViewById(R.id.fancy_animation)
        pictureErrorLabel = view.findViewById(R.id.picture_error_label)
        termsErrorLabel = view.findViewById(R.id.terms_error_label)
        termsCheck = view.findViewById(R.id.terms_check)
        termsLink = view.findViewById(R.id.terms_link)

        pictureView.setOnClickListener { v: View? -> showPictureChooser() }
        backButton.setOnClickListener {
            val activity = activity
            activity?.onBackPressed()
        }
        // A real edit first drops any shown error, then starts a fresh availability check for the
        // new text.
        usernameInput.setOnTextChangedListener {
            val textUsername = usernameInput.text
            if (textUsername != lastUsername) {
                lastUsername = textUsername
                usernameInput.clearError()
                checkUsernameAvailability()
            }
        }

        // Leaving this screen by going back discards all sign-up data by posting an empty
        // SignUpInformation, then collapses the header when the activity supports that.
        registerBackCallbackAndExit(this) {
            resetInformation()
            (activity as? ExpandableHeaderHost)?.collapseToHeaderBanner()
        }
        nextButton.setOnClickListener {
            // Must come before createValidator, which reads the username and terms flag from the
            // view model rather than from the views.
            saveFormToViewModel()
            val validator = createValidator()
            validator.showErrors()
            // do nothing if errors
            if (!validator.hasErrors()) {
                val information: SignUpInformation = viewModel.currentInformation()
                val baseActivity: BaseActivity? = activity as? BaseActivity
                if (baseActivity != null) {
                    // The picture is uploaded only when its URI differs from the last one
                    // attempted, so pressing next again with the same picture does not upload it
                    // twice.
                    val pictureNotChanged = information.localProfilePictureUri == information.lastLocalProfileUriAttempted
                    if (!pictureNotChanged)
                        viewModel.uploadProfilePicture(information, baseActivity)
                    // Each later step is skipped only when its value came from the social login
                    // and is non-empty. Example: fullName "Ann" from social but
                    // mobileNumberFromSocial false leads to the mobile number screen.
                    val skipFullName = (information.fullNameFromSocial &&
                            !information.fullName.isNullOrEmpty())
                    if (!skipFullName) {
                        navigateTo(R.id.action_createUsernameFragment_to_createFullNameFragment)
                    } else {
                        val skipMobileNumber = (information.mobileNumberFromSocial &&
                                !information.mobileNumber.isNullOrEmpty())
                        if (!skipMobileNumber) {
                            navigateTo(R.id.action_createUsernameFragment_to_createMobileNumberFragment)
                        } else {
                            val skipDateOfBirth = (information.dateOfBirthFromSocial &&
                                    !information.dateOfBirth.isNullOrEmpty())
                            if (!skipDateOfBirth) {
                                navigateTo(R.id.action_createUsernameFragment_to_createDateOfBirthFragment)
                            } else {
                                val skipEmailAddress = (information.emailFromSocial &&
                                        !information.emailAddress.isNullOrEmpty())
                                if (!skipEmailAddress) {
                                    navigateTo(R.id.action_createUsernameFragment_to_createEmailAddressFragment)
                                } else {
                                    // The password screen is shown only when there is neither a
                                    // Google ID token nor a Facebook access token; otherwise the
                                    // flow jumps straight to the upload step.
                                    val needsPassword = information.googleIdToken.isNullOrEmpty() &&
                                            information.facebookAccessToken.isNullOrEmpty()
                                    if (needsPassword) {
                                        navigateTo(R.id.action_createUsernameFragment_to_createPasswordFragment)
                                    } else {
                                        navigateTo(R.id.action_createUsernameFragment_to_uploadPersonalSignUpFragment)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Both arguments are ignored: any toggle of the box hides the terms error, whether it is
        // now checked or not.
        @Suppress("UNUSED_PARAMETER")
        val termsSwitched = {buttonView: CompoundButton, isChecked: Boolean ->
            termsErrorLabel.hideError()
        }
        termsCheck.setOnCheckedChangeListener(termsSwitched)
        val activity = requireActivity()
        LegalLinkSpan.applyTermsText(termsLink, activity)

        val density: Float = getResources().getDisplayMetrics().density
        // adjust size of lottie animation
        val metricsHeight: Int = getResources().getDisplayMetrics().heightPixels
        // Space reserved for the rest of the form, 540dp converted to pixels; what remains of the
        // screen height bounds the animation.
        val contentHeight = (540.0f * density).toInt()
        var availableHeight: Int = metricsHeight - contentHeight
        availableHeight = if (availableHeight > 0) availableHeight else 0
        val lottieRessourceHeight: Int = getResources().getDimensionPixelSize(R.dimen.signupLottieH)
        // Shrinks the animation only when it does not fit, keeping its aspect ratio. Example:
        // density 2 and 1600px height leave 1600 - 1080 = 520px; with a 600px resource height the
        // ratio is about 0.867 and both sides scale by it. A screen shorter than the reserved
        // space gives 0 and a zero-sized animation.
        if (availableHeight < lottieRessourceHeight)
        {
            val ratio = availableHeight / lottieRessourceHeight.toFloat()
            val lottieResourceWidth: Int = getResources().getDimensionPixelSize(R.dimen.signupLottieW)
            val llp = lottieAnimation.getLayoutParams()
            llp.width = (lottieResourceWidth * ratio).toInt()
            llp.height = (lottieRessourceHeight * ratio).toInt()
        }

        val rootView = view.findViewById<ConstraintLayout>(R.id.lyt_all)
        val headerHost = activity as? ExpandableHeaderHost
        // Only when the activity hosts an expandable header is the root layout pinned to that
        // header's client area height.
        if (headerHost != null) rootView.fixToContainerClientAreaHeight(headerHost)
    }

    private fun checkUsernameAvailability() {
        val textUsername = usernameInput.text
        // Empty text starts no request and leaves validationState as it was; the USERNAME text
        // rule in createValidator reports the empty name.
        if (textUsername.isEmpty()) {
            usernameInput.clearError()
            return
        }
        validationState = ValidationState.UNKNOWN
        // Cancels the earlier request before starting one for the current text.
        usernameCheckTask?.let { it.cancel(true) }
        val task = UserNameCheckTask(textUsername) { success: Boolean?, message: String?
            ->
            // must always check, fragment may be detached
            val activity: Activity? = getActivity()
            // The result may arrive after the fragment has been detached, so views are touched
            // only while an activity and its resources are still there.
            if (activity != null) {
                val resources = activity.resources
                if (resources != null) {
                    if (success == true) {
                        validationState = ValidationState.VALID
                        usernameInput.clearError()
                    } else {
                        validationState = ValidationState.INVALID
                        // A message from the check takes priority; a failure without one shows the
                        // generic username-taken text.
                        val errorMsg = message ?: resources.getString(R.string.text_sorry_username_taken)
                        usernameInput.showError(errorMsg)
                    }
                }
            }
        }
        task.execute()
        usernameCheckTask = task
    }

    private fun showPictureChooser() {
        val activity: FragmentActivity? = getActivity()
        if (activity != null) {
            // The order here is what the listener relies on: index 0 asks for camera permission,
            // index 1 for gallery permission.
            val options = arrayOf<CharSequence>(this.getString(R.string.action_from_camera),
                this.getString(R.string.action_from_gallery))

            val listener: DialogInterface.OnClickListener =
                DialogInterface.OnClickListener { dialog: DialogInterface?, item: Int ->
                    when (item) {
                        0 -> requestCameraPermissions(this)
                        1 -> requestGalleryPermissions(this)
                    }
                }

            LayoutHelper.showSingleChoiceDialog(
                getString(R.string.action_choose_prof_pic_mode), activity, options, listener
            )
        }
    }

    /**
     * Each rule attaches its error to the view passed with it. A pending check counts as an error,
     * so pressing next while a request is in flight is refused until the result arrives.
     */
    private fun createValidator(): ValidationErrors {
        val validator = ValidationErrors()
        val information: SignUpInformation = viewModel.currentInformation()
        validator.addRuleError(
            information.username,
            TextRule.USERNAME, usernameInput
        )
        validator.addFlagError(
            information.acceptedTerms,
            FormRule.TERMS_CONDITIONS_ACCEPTED, termsErrorLabel
        )
        validator.addFlagError(
            validationState != ValidationState.UNKNOWN,
            FormRule.USERNAME_CHECK_PENDING, usernameInput
        )
        validator.addFlagError(
            validationState != ValidationState.INVALID,
            FormRule.USERNAME_CHECK_FAILED, usernameInput
        )
        // A picture is required: without a chosen local URI the error shows on the picture label.
        if (information.localProfilePictureUri == null){
            validator.addError(pictureErrorLabel, R.string.error_must_choose_profile_picture)
        }
        return validator
    }

    /**
     * Fills the views from saved sign-up information; a null username becomes an empty field, and
     * setting the text can fire the change listener and start an availability check.
     */
    override fun accept(value: SignUpInformation) {
        val savedUserName = value.username
        usernameInput.setText(if (savedUserName != null) savedUserName.toString() else "")
        pictureView.setPictureUri(value.localProfilePictureUri)
        termsCheck.setChecked(value.acceptedTerms)
    }

    /**
     * Also copies the typed username into the view model so that updating the picture does not
     * overwrite it with an older value.
     */
    override fun onImageUriSelected(uri: Uri) {
        viewModel.updateInformation {
            localProfilePictureUri = uri
            profilePictureSelectedIsExternal = false
            username = usernameInput.text.toString()
        }
        if (uri != null)
            pictureErrorLabel.hideError()
    }

    private fun saveFormToViewModel()
    {
        viewModel.updateInformation {
            username = usernameInput.text.toString()
            acceptedTerms = termsCheck.isChecked()
        }
    }

    private fun resetInformation()
    {
        viewModel.postInformation(SignUpInformation()) }

    override fun setCropCallback(callback: ((uri: Uri) -> Unit)?) {
        pictureCallback = callback
    }

    override fun getCropCallback(): ((uri: Uri) -> Unit)? {
        return pictureCallback
    }

    override fun onPermissionGranted(requestCode: Int) {
        val imageHost = activity as? ImagePickerHost
        // The image source is launched only when the activity can act as an image picker;
        // requestCode tells it which permission was granted.
        if (imageHost != null) launchImageSource(imageHost, requestCode)
    }

    /**
     * A denial leaves the form unchanged.
     */
    override fun onPermissionDenied(requestCode: Int) {
    }

    @Override
    override fun onActivityResult(requestCode: Int, resultCode: Int, imageReturnedIntent: Intent?) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent)
        // Forwards the result to the shared dispatch so a picked or cropped image can come back to
        // this fragment.
        dispatchActivityResult(requestCode, resultCode, imageReturnedIntent)
    }

    @Override
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val activity: FragmentActivity? = getActivity()
        // Permission results are passed on only while attached, because the helper needs the
        // activity.
        if (activity != null) FragmentPermissionListener.FragmentPermissionHelper.handlePermissionResult(this, activity, requestCode, permissions, grantResults)
    }

    /**
     * Result of the latest username availability check, read by createValidator.
     */
    private enum class ValidationState {
        VALID, INVALID, UNKNOWN
    }
}
