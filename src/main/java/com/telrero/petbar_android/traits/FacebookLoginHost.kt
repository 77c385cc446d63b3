/*
 * Connects a Facebook login button to the sign-up wizard. setupLoginButton creates and stores a
 * callback manager, asks for email and birthday permissions and registers the host as the login
 * callback. After a login, startWizardFromFacebookLogin fills a SignUpInformation from the current
 * profile and token. It may also fetch the granted email and birthday through a Graph "me"
 * request, then posts the data to the view model and calls validateFBAndStartWizard. That method
 * checks the email and, once all checks finish, leaves the loading screen for username creation.
 */
package com.telrero.petbar_android.traits

import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.Profile
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.telrero.petbar_android.R
import com.telrero.petbar_android.activity.BaseActivity
import com.telrero.petbar_android.pojos.SignUpInformation
import com.telrero.petbar_android.viewmodels.SignUpViewModel

/**
 * Host for Facebook login. Keeps a callback manager and handles login button
 * permissions, result callbacks, token handling and error handling.
 */
interface FacebookLoginHost : FacebookCallback<LoginResult> {
    /**
     * The implementer holds the manager; setupLoginButton replaces it on each call and reads it
     * back through the getter, so the getter must return what the setter last stored.
     */
    fun getCallbackManager(): CallbackManager?
    fun setCallbackManager(callbackManager: CallbackManager?)

    // ---- Login button setup ----

    fun setupLoginButton(button: LoginButton, fragment: Fragment) {
        setCallbackManager(CallbackManager.Factory.create())
        button.setPermissions("email", "user_birthday")
        button.setFragment(fragment)
        button.registerCallback(getCallbackManager(), this)
    }

    // ---- Callback (FacebookCallback) ----

    override fun onSuccess(result: LoginResult?) {}

    override fun onCancel() {}

    override fun onError(error: FacebookException?) {
        // Hide the loading state, show a generic error, and log the detailed message.
        if (this is BaseActivity) {
            val genericAuthError = getString(R.string.err_could_not_auth_facebook)
            hidePlainLoadingIfShown()
            showError(genericAuthError)
        }

        // Logs even when the host is not a BaseActivity, with a placeholder if the exception or
        // its message is null.
        val errorMsg = error?.message ?: "(no message available)"
        Log.e("FB_LOGIN", errorMsg)
    }

    // ---- Token handling ----

    fun startWizardFromFacebookLogin(
        navigation: NavigationHost,
        accessToken: AccessToken,
        viewModel: SignUpViewModel,
    ) {
        val permissions = accessToken.permissions
        val profileObject = Profile.getCurrentProfile()
        // Checks granted permissions, not requested ones; the user may decline either, and only
        // granted ones are fetched below.
        val granted_email = permissions.contains("email")
        val granted_birthdate = permissions.contains("user_birthday")

        val sii = SignUpInformation()
        // The SDK may not have loaded the profile yet; the wizard then asks for these details.
        sii.username = profileObject?.name
        sii.fullName = profileObject?.let { "${it.firstName} ${it.lastName}" }
        sii.localProfilePictureUri = profileObject?.getProfilePictureUri(400, 400)
        sii.facebookAccessToken = accessToken.token

        // Hosts that are not a BaseActivity stop here, after the fields were filled but before
        // anything is posted.
        val host = navigation as? BaseActivity ?: return

        // Shared by both branches below. validateFBAndStartWizard reads the view model's current
        // information, so posting comes before it.
        fun complete() {
            sii.markCurrentFieldsAsComingFromSocial()
            viewModel.postInformation(sii)
            host.validateFBAndStartWizard(navigation, host, viewModel)
        }

        if (granted_email || granted_birthdate) {
            val requestedData = ArrayList<String>()
            if (granted_email) requestedData.add("email")
            if (granted_birthdate) requestedData.add("birthday")
            // With both permissions the fields parameter is "email,birthday"; with one it is that
            // field alone.
            val requestedFormatted =
                requestedData.joinToString(",") { it }

            // The callback acts only while the plain loading screen is still the current
            // destination; if the user has left it, complete never runs and nothing is posted.
            val request =
                GraphRequest.newMeRequest(
                    accessToken,
                ) { obj, _ ->
                    if (navigation.getCurrentDestinationId() == R.id.plainLoadingFragment) {
                        // A failed request gives no object; the wizard then asks for these details.
                        if (obj?.has("email") == true) {
                            sii.emailAddress = emptyToNull(obj.getString("email"))
                        }
                        if (obj?.has("birthday") == true) {
                            // For example, 03/07/1995 becomes 1995-03-07, and a value of any other
                            // length overwrites dateOfBirth with null.
                            sii.dateOfBirth = formatBirthday(obj.getString("birthday"))
                        }
                        complete()
                    }
                }
            val parameters = Bundle()
            parameters.putString("fields", requestedFormatted)
            request.parameters = parameters
            // Runs asynchronously, so this method returns before the Graph fields arrive and
            // complete runs later in the callback.
            request.executeAsync()
        } else {
            // No Graph field was granted, so the profile data is posted straight away.
            complete()
        }
    }

    /**
     * Treats both null and "" as missing.
     */
    private fun emptyToNull(value: String?): String? = if (value.isNullOrEmpty()) null else value

    // Reorders a 10-character date such as MM/DD/YYYY into YYYY-MM-DD; other lengths give null.
    private fun formatBirthday(dateOfBirth: String?): String? = if (dateOfBirth != null && dateOfBirth.length == 10) {
        "${dateOfBirth.substring(6)}-${dateOfBirth.substring(
                0,
                2,
            )}-${dateOfBirth.substring(3, 5)}"
    } else {
        null
    }

    fun validateFBAndStartWizard(
        navigation: NavigationHost,
        activity: BaseActivity,
        viewModel: SignUpViewModel,
    ) {
        // The checks are built and run only once the activity supplies an ApiHandler.
        activity.whenReady { api ->
            val builder =
                ValidateDetailsSet.Builder(api).apply {
                    val current = viewModel.currentInformation()

                    // Without an email no check is added, and only the completion callback is set.
                    current.emailAddress?.let { email ->
                        addEmailCheck(
                            email,
                            { valid, message ->
                                viewModel.updateInformation { emailFromSocial = valid }
                                // A valid email just sets emailFromSocial to true; a toast shows
                                // only for an invalid email that has a message.
                                if (!valid && message != null) {
                                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
                                }
                            },
                        ) {
                            // The second callback also marks the email as not from social, but
                            // shows no toast.
                            viewModel.updateInformation { emailFromSocial = false }
                        }
                    }

                    setOnAllCompleted {
                        // Skipped while the activity is finishing, so a late completion does not
                        // touch a closing screen.
                        if (!activity.isFinishing) {
                            activity.hidePlainLoadingIfShown()
                            activity.hideErrorOverlay()
                            navigation.navigateTo(R.id.action_signInTypeFragment_to_createUsernameFragment)
                        }
                    }
                }

            // The view model is passed on to the checks built above.
            builder.build().runAll(viewModel)
        }
    }
}
