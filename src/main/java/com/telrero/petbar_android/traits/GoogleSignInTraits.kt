package com.telrero.petbar_android.traits

import android.app.Activity
import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.annotation.Keep
import androidx.lifecycle.viewModelScope
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes.SIGN_IN_CANCELLED
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes.SIGN_IN_CURRENTLY_IN_PROGRESS
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes.SIGN_IN_FAILED
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import com.squareup.moshi.JsonClass
import com.telrero.petbar_android.ApiHandler
import com.telrero.petbar_android.R
import com.telrero.petbar_android.activity.BaseActivity
import com.telrero.petbar_android.activity.IntentResult
import com.telrero.petbar_android.viewmodels.SignUpViewModel
import com.telrero.petbar_android.pojos.Profile
import com.telrero.petbar_android.pojos.SignUpInformation
import com.telrero.petbar_android.util.CountryUtils
import com.telrero.petbar_android.util.FailureResult
import com.telrero.petbar_android.util.Pair
import com.telrero.petbar_android.util.SinglePair
import com.telrero.petbar_android.util.awaitFirebaseToken
import com.telrero.petbar_android.util.awaitPostRequest
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

interface GoogleSignInTraits {
    fun getSignInClient(): GoogleSignInClient?
    fun setSignInClient(client: GoogleSignInClient?)
    fun setSignInStarted(v: Boolean)

    private class UserExtras(val mobileNumber: String?, val dateOfBirth: String?)

    @Keep @JsonClass(generateAdapter = true) class LoginResponse(
        var profiles: List<Profile>?)

    /**
     * Given that the user has completed a sign up process with Google (and that the
     * [SignUpViewModel] has information that has come from Google) check the validity of the
     * information received, and then update the [SignUpViewModel]'s
     * functional state appropriately.
     *
     * If a check fails, its error message is shown.
     *
     * @param activity The activity that will be used to start activities and show messages.
     * @param information The view model holding the information received from Google
     */
    fun showSocialSignUpDetails(activity: BaseActivity, information: SignUpViewModel) {
        activity.whenReady {
            val validateDetailsSet =
                ValidateDetailsSet.Builder(it)

            // Validate the email address from Google if it is there
            information.currentInformation().emailAddress?.let { addy ->
                validateDetailsSet.addEmailCheck(addy,
                    onComplete = { emailOkay, errorMessage ->
                        information.updateInformation(EmailFromSocialUpdate(emailOkay))

                        if (!emailOkay && errorMessage != null) {
                            Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show()
                        }
                    },
                    onFail = {
                        information.updateInformation(ResetEmailFromSocialFlag)
                    })
            }

            // Validate the phone number from Google if it is there
            information.currentInformation().mobileNumber?.let { addy ->
                validateDetailsSet.addPhoneCheck(addy,
                    onComplete = { phoneOkay, errorMessage ->
                        information.updateInformation(MobileFromSocialUpdate(phoneOkay))

                        if (!phoneOkay && errorMessage != null) {
                            Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show()
                        }
                    },
                    onFail = {
                        information.updateInformation(ClearMobileFromSocialFlag)
                    })
            }

            validateDetailsSet.setOnAllCompleted {
                // Check if the activity is finishing now
                if (activity.isFinishing) return@setOnAllCompleted

                // Remove the loading indicator and error overlay if they're there
                activity.hidePlainLoadingIfShown()
                activity.hideErrorOverlay()

                // Advance to the username+password selection screen
                activity.navigateTo(R.id.action_signInTypeFragment_to_createUsernameFragment)
            }

            validateDetailsSet.build().runAll(information)
        }
    }

    /**
     * Spawn a coroutine that tries to sign the user in using their Google account. The
     * given callbacks will be called as needed.
     *
     * NOTE: This function returns as soon as the coroutine is set up. All the callback functions
     * are called later on, once the appropriate action has been completed.
     *
     * @param onWizardNeeded Called if the user needs to set up a new account using the
     * information received from Google, once that information has been stored in the
     * [SignUpViewModel].
     *
     * @param onLoginNeeded Called when the user's Google account is already tied to some
     * number of accounts: they should be logged into one of these accounts instead of setting
     * up a new one.
     *
     * The function is called with the list of [Profile] returned by the server.
     *
     * @param onNoActionNeeded Called when no further action is possible: either an error
     * occurred, or the user cancelled their login attempt.
     *
     * The function is called with a string that holds an error message, or an empty string
     * if the user simply cancelled the login attempt.
     *
     * @param activity The activity that is the context of the call
     */
    fun startGoogleSignIn(
        activity: BaseActivity,
        information: SignUpViewModel,
        onWizardNeeded: () -> Unit,
        onLoginNeeded: (profiles: List<Profile>) -> Unit,
        onNoActionNeeded: (errorMessage: String?) -> Unit
    ): Job {
        return information.viewModelScope.launch(Dispatchers.Main) {
            // Try to get a logged into account, first
            var account: GoogleSignInAccount? = GoogleSignIn.getLastSignedInAccount(activity)

            // If there is no signed in account, or if it has expired, ask the user to sign in
            if (account?.isExpired != false) {
                val (acc, msg) = activity.requestGoogleAccount(false)

                if (acc != null) {
                    account = acc
                } else {
                    if (msg == null) throw NullPointerException()

                    onNoActionNeeded(msg)
                    return@launch
                }
            }

            // Force the account out of null-checking limbo
            account = account!!

            // Check if we have a token
            val idToken = account.idToken
            if (idToken == null) {
                Log.e("GoogleSignInTraits", "GoogleSignInAccount has no ID token")

                val errMsg = activity.getString(R.string.err_could_not_auth_google)
                onNoActionNeeded(errMsg)
                return@launch
            }

            // Using the token, get profiles if we can
            requestLoginProfiles(this, activity, idToken)?.let {
                onLoginNeeded(ArrayList(it))
                return@launch
            } // End of requestLoginProfiles handling

            // We presumably have no profiles associated with this Google account: set one up
            //
            // First, let's get permission to see the user's phone number/DoB
            var newAcc: GoogleSignInAccount = account
            val hasPermissions =
                GoogleSignIn.hasPermissions(account, Scope("https://www.googleapis.com/auth/user.phonenumbers.read"),
                    Scope("https://www.googleapis.com/auth/user.birthday.read"))
            if (!hasPermissions) {
                val (rAcc, err) = activity.requestGoogleAccount(true)

                if (rAcc != null) {
                    newAcc = rAcc
                } else if (err == null) {
                    throw NullPointerException()
                }
            }
            val hasNumberPermission = newAcc.grantedScopes.contains(Scope("https://www.googleapis.com/auth/user.phonenumbers.read"))
            val hasDobPermission    = newAcc.grantedScopes.contains(Scope("https://www.googleapis.com/auth/user.birthday.read"))

            // Second: get extra information about the user if we can
            val extraDetails = if (hasNumberPermission || hasDobPermission)
                fetchUserExtras(this, activity, newAcc, hasNumberPermission, hasDobPermission)
            else null

            // Third: set up the SignUpViewModel with information from the user
            information.postInformation(SignUpInformation().also {
                it.username              = newAcc.displayName
                it.fullName              = "${newAcc.givenName} ${newAcc.familyName}"
                it.emailAddress          = newAcc.email
                it.localProfilePictureUri = newAcc.photoUrl
                it.googleIdToken         = newAcc.idToken
                it.mobileNumber          = extraDetails?.mobileNumber
                it.dateOfBirth           = extraDetails?.dateOfBirth

                it.markCurrentFieldsAsComingFromSocial()
            })

            // Finally: notify the caller so that it can continue the sign up
            onWizardNeeded.invoke()
        }
    }

    /**
     * Ask the user to choose a Google account and sign it in, optionally also requesting
     * permission to read their phone number and birthday.
     *
     * Returns the signed in account, or an error message (empty if the user cancelled).
     */
    private suspend fun BaseActivity.requestGoogleAccount(
        searchForExtras: Boolean
    ): Pair<GoogleSignInAccount?, String?> {
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestIdToken(getString(R.string.default_web_client_id))

        if (searchForExtras) gso.requestScopes(
                Scope("https://www.googleapis.com/auth/user.phonenumbers.read"),
                Scope("https://www.googleapis.com/auth/user.birthday.read"))
        val opts = gso.build()

        setSignInClient(GoogleSignIn.getClient(this, opts))

        val intent = getSignInClient()?.signInIntent
            ?: return FailureResult(getString(R.string.err_did_not_connect_google))

        // Mark the sign-in as started, then wait for the sign-in activity's result
        lateinit var result: IntentResult

        setSignInStarted(true)
        launchForResult(intent).also {
            result = it.await() ?: return FailureResult(getString(R.string.err_could_not_access_google))
        }

        try {
            val googleAccount = GoogleSignIn
                .getSignedInAccountFromIntent(result.intent)
                .getResult(ApiException::class.java)

            return when (googleAccount) {
                null -> FailureResult(getString(R.string.err_no_google_obtained))
                else -> SinglePair(googleAccount)
            }
        } catch (ex: ApiException) {
            val msg = ex.message ?: "(no message available)"
            Log.e(
                /* tag = */ "G_SIGN_IN",
                /* msg = */ msg
            )

            return FailureResult(when {
                msg.contains(SIGN_IN_FAILED.toString()) -> getString(R.string.err_play_services_failure)
                msg.contains(SIGN_IN_CANCELLED.toString())
                    || msg.contains(SIGN_IN_CURRENTLY_IN_PROGRESS.toString()) -> ""
                else -> getString(R.string.err_could_not_auth_google)
            })
        }
    }

    /**
     * Attempt to find the profiles that are associated with the given Google ID token.
     *
     * @param scope The coroutine scope in which the login request will be started
     * @param idToken The Google ID token in question
     * @return The list of [Profile] returned by the server, or null if there is none.
     */
    private suspend fun requestLoginProfiles(
        scope: CoroutineScope,
        activity: Activity,
        idToken: String
    ): List<Profile>? {
        val deviceToken = awaitFirebaseToken()
        val args = Uri.Builder().apply {
            appendQueryParameter("googleIdToken", idToken)
            appendQueryParameter("platform", "GCM")
            appendQueryParameter("deviceToken", deviceToken)
        }.build().encodedQuery ?: return null

        val apiHandler   = ApiHandler(activity)

        return awaitPostRequest(scope, LoginResponse::class.java, null, apiHandler,
            "login/google", args, false)?.profiles
    }

    /**
     * Obtain the user's phone number and date of birth (if possible.)
     */
    @Suppress("BlockingMethodInNonBlockingContext")
    private suspend fun fetchUserExtras(
        scope: CoroutineScope,
        activity: BaseActivity,
        newAcc: GoogleSignInAccount,
        getNumber: Boolean,
        getDoB: Boolean
    ): UserExtras? {
        try {
            return withContext(scope.coroutineContext + Dispatchers.IO) {
                val resource = when {
                    getNumber && getDoB -> "birthdays,phoneNumbers"
                    getNumber -> "phoneNumbers"
                    getDoB -> "birthdays"
                    else -> return@withContext null
                }

                val credential = com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential.usingOAuth2(activity, listOfNotNull(
                    if (getNumber) "https://www.googleapis.com/auth/user.phonenumbers.read" else null,
                    if (getDoB) "https://www.googleapis.com/auth/user.birthday.read" else null))
                credential.setSelectedAccount(newAcc.account)

                com.google.api.services.people.v1.PeopleService.Builder(
                    /* transport = */ com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(),
                    /* jsonFactory = */ com.google.api.client.json.jackson2.JacksonFactory.getDefaultInstance(),
                    /* httpRequestInitializer = */ credential
                )
                    .setApplicationName("SampleApp")
                    .build().let { peopleService ->

                        peopleService.people()
                            .get("people/me")
                            .setPersonFields(resource)
                            .execute()
                    }.let {
                        UserExtras(
                            /* number = */ if (getNumber) {parseMobileNumber(it.phoneNumbers)} else null,
                            /* dob    = */ if (getDoB) {parseBirthday(it.birthdays)} else null)
                    }
            }
        } catch (ex: com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException) {
            Log.e("G_SIGN_IN", ex.toString())
        } catch (ex: IOException) {
            Log.e("G_SIGN_IN", ex.toString())
        } catch (ex: CancellationException) {
            // Cancelled: the sign-in job stops here
            throw ex
        }

        return null
    }

    private fun parseMobileNumber(numbers: List<com.google.api.services.people.v1.model.PhoneNumber>?): String? {
        if (numbers == null) return null

        for (num in numbers) {
            val value = num.canonicalForm
            if (value != null && value.isNotEmpty()) {
                return value
            }
        }

        // No number in the first form: prefix the first number of the second form with the current country's code
        val country = CountryUtils.getCurrentCountry() ?: return null
        numbers.forEach {
            val value = it.value

            if (value != null && value.isNotEmpty()) {
                return "${country.dialCode}${value}"
            }
        }

        return null
    }

    private fun parseBirthday(dates: List<com.google.api.services.people.v1.model.Birthday>?): String? {
        if (dates != null) {
            for (date in dates) {
                // The first full date, as YYYY-MM-DD like the Facebook birthday; one without a year is skipped.
                date.date?.let {
                    if (it.year != null && it.month != null && it.day != null)
                        return String.format(Locale.ROOT, "%04d-%02d-%02d", it.year, it.month, it.day)
                }
            }
        }
        return null
    }
}
