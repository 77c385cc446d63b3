/*
 * Entry activity that chooses where a launch goes. It can resume an unfinished
 * profile-recommendation step, open the app container for restored profiles, or show the login
 * layout behind a splash. For the trait interfaces it implements, it keeps the objects they hand
 * in (sign-in client, Facebook callback manager, image picker and its callback) in fields, and
 * forwards their operations to the interfaces' default implementations. Error overlay and layout
 * container views are bound only on the login path, so their getters return null otherwise.
 * Third-party SDKs are set up once per process, and `wizardAllowed` decides whether `onPause`
 * finishes the activity.
 */
package com.telrero.petbar_android.activity

import android.app.Activity
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.view.ViewGroup
import androidx.navigation.NavDirections
import com.crashlytics.android.Crashlytics
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookException
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.mapbox.mapboxsdk.Mapbox
import com.telrero.petbar_android.ApiHandler
import com.telrero.petbar_android.LayoutHelper
import com.telrero.petbar_android.R
import com.telrero.petbar_android.api.FetchFeaturesTask
import com.telrero.petbar_android.viewmodels.SignUpViewModel
import com.telrero.petbar_android.pojos.Profile
import com.telrero.petbar_android.traits.GoogleSignInTraits
import com.telrero.petbar_android.traits.FacebookLoginHost
import com.telrero.petbar_android.traits.NavigationHost
import com.telrero.petbar_android.traits.ExpandableHeaderHost
import com.telrero.petbar_android.traits.ScreenState
import com.telrero.petbar_android.traits.ImagePickerHost
import com.telrero.petbar_android.traits.ReadyCallbackHost
import com.telrero.petbar_android.ui.fadeIn
import com.telrero.petbar_android.ui.fadeOut
import com.telrero.petbar_android.util.logging.Logger
import io.fabric.sdk.android.Fabric
import kotlinx.coroutines.Job
import pl.aprilapps.easyphotopicker.EasyImage
import pl.aprilapps.easyphotopicker.MediaFile
import pl.aprilapps.easyphotopicker.MediaSource

class BaseActivity : IntentResultActivity(), NavigationHost,
        ReadyCallbackHost,
        GoogleSignInTraits,
        FacebookLoginHost,
        ExpandableHeaderHost,
        ImagePickerHost {
    /**
     * Kept so `getSignInClient` can return it to the Google sign-in trait later.
     */
    override fun setSignInClient(client: GoogleSignInClient?) {
        signInClient = client
    }

    override fun setSignInStarted(started: Boolean) {

    }

    override fun setCallbackManager(callbackManager: CallbackManager?) {
        this.callbackManager = callbackManager
    }

    override fun setEasyImageInstance(instance: EasyImage?) {
        easyImageInstance = instance
    }

    override fun setCallback(callback: ((Array<out MediaFile>, MediaSource) -> Unit)?) {
        this.easyImageCallback = callback
    }

    /**
     * Calls back at once with `apiHandler`, which is lateinit and assigned in `onCreate`, so a
     * call made before `onCreate` throws UninitializedPropertyAccessException.
     */
    override fun whenReady(call: (ApiHandler) -> Unit) {
        call(apiHandler)
    }

    companion object {
        /**
         * Lives in the companion, so it is shared by every instance in the process and a recreated
         * activity does not set the SDKs up again.
         */
        private var sdkInitialized = false
    }

    private lateinit var apiHandler: ApiHandler
    private var easyImageInstance: EasyImage? = null
    private var easyImageCallback: ((Array<out MediaFile>, MediaSource) -> Unit)? = null
    private var signInClient: GoogleSignInClient? = null
    private var callbackManager: CallbackManager? = null
    /**
     * These views are found only in `setupLoginLayout` and `bindViews`; on the resume and
     * app-container paths they stay null, which is why they are used through `?.`.
     */
    private var activityRoot: ViewGroup? = null
    private var hostFragment: ViewGroup? = null
    private var errorLabel: TextView? = null
    private var errorOverlay: ViewGroup? = null
    private var closeErrorButton: Button? = null

    // Consumes clicks so they do not reach the views behind the error overlay
    private object NoOpClickListener : View.OnClickListener {
        override fun onClick(v: View?) {}
    }

    /**
     * If the login layout was never set, both views are null and nothing is shown.
     */
    fun showError(message: String) {
        errorLabel?.text = message
        errorOverlay?.fadeIn()
    }

    private fun bindViews() {
        errorOverlay = findViewById(R.id.error_overlay)
        errorLabel = findViewById(R.id.error_label)
        closeErrorButton = findViewById(R.id.close_error_button)

        // The `!!` throws if the layout lacks these ids, so this must run after `setContentView`;
        // the overlay's own listener swallows taps on it.
        errorOverlay!!.setOnClickListener(NoOpClickListener)
        closeErrorButton!!.setOnClickListener {
            errorOverlay?.fadeOut()
        }
    }

    /**
     * Starts true, so onPause finishes the activity until `setHeaderExpanded` sets this false.
     */
    private var wizardAllowed = true

    /**
     * The header state is stored as the finish-on-pause flag: `setHeaderExpanded(false)` keeps the
     * activity alive across `onPause`, and `true` makes it finish.
     */
    override fun setHeaderExpanded(expanded: Boolean) {
        wizardAllowed = expanded
    }

    private var headerLayout: ViewGroup? = null

    override fun getHeaderLayout() = headerLayout

    override fun getNavHostId() = R.id.host_fragment

    override fun getSignInClient() = signInClient

    override fun getCallbackManager() = callbackManager

    override fun getEasyImageInstance() = easyImageInstance

    override fun getCallback() = easyImageCallback

    override fun expandToFullScreen() {
        super<ExpandableHeaderHost>.expandToFullScreen()
    }

    override fun navigateTo(id: Int, arg: Bundle?) {
        super<NavigationHost>.navigateTo(id, arg)
    }

    override fun navigateToDirections(directions: NavDirections) {
        super<NavigationHost>.navigateToDirections(directions)
    }

    override var screenState = ScreenState.FULL_SCREEN_SPLASH

    override fun getContentLayout(): ViewGroup? = hostFragment

    override fun getBannerContainer(): ViewGroup? = activityRoot

    // The client area below the header, which the sign-up steps size themselves to.
    override fun getBannerHeight() = hostFragment?.height ?: 0

    override fun collapseToHeaderBanner() {
        super<ExpandableHeaderHost>.collapseToHeaderBanner()
    }

    private fun shouldFinishOnPause() = wizardAllowed

    /**
     * The view model, `ApiHandler.init` and full-screen setup run before `apiHandler` is created,
     * because every branch below uses it. An in-progress recommendation step wins over restored
     * profiles. With neither, the login layout is shown.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SignUpViewModel.forActivity(this)
        ApiHandler.init(this)
        LayoutHelper.makeFullScreen(this)

        apiHandler = ApiHandler(this)
        val profilesRestored = apiHandler.restoreProfiles()

        // This flag is set by `RecommendProfilesHandler.onProfilesReceived` and cleared in
        // `navigateAfterLogin` when no current profile exists.
        val recommendProfilesSignupStepInProgress = apiHandler.sessionStore.getFlag("recommendProfilesSignupStepInProgress")
        if (recommendProfilesSignupStepInProgress) {
            setHeaderExpanded(false)
            initializeSdks()
            navigateAfterLogin()
        } else if (profilesRestored) {
            setHeaderExpanded(false)
            initializeSdks()
            openAppContainer()
        }
        else{
            setupLoginLayout()

            // Initialize the SDKs once the splash screen has been shown
            Handler(Looper.getMainLooper()).postDelayed( {
                initializeSdks()
            }, 3000)
        }
    }

    /**
     * Leaving the activity while `wizardAllowed` is true ends it rather than keeping it in the
     * back stack.
     */
    override fun onPause() {
        super.onPause()
        if (shouldFinishOnPause()) finish()
    }

    /**
     * Both calls' results are discarded here.
     */
    override fun onStart() {
        super.onStart()
        GoogleSignIn.getLastSignedInAccount(this)
        AccessToken.getCurrentAccessToken()?.isExpired
    }

    /**
     * The static flag is set before any SDK call, so a failure part way through is not retried on
     * a later call. `FetchFeaturesTask` is run on the shared thread pool, passed `NoOpRunnable`
     * and `FeatureFlagsErrorLogger`.
     */
    private fun initializeSdks() {
        if (!sdkInitialized) {
            sdkInitialized = true
            Mapbox.getInstance(applicationContext, resources.getString(R.string.map_sdk_key))
            val fabricBuilder = Fabric.Builder(this)
            fabricBuilder.kits(Crashlytics())
            fabricBuilder.debuggable(true)
            Fabric.with(fabricBuilder.build())
            val toRun = NoOpRunnable
            FetchFeaturesTask(apiHandler, toRun, FeatureFlagsErrorLogger).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    /**
     * `setContentView` must come first, because `bindViews` and the lookups below need the
     * inflated views.
     */
    private fun setupLoginLayout() {
        setContentView(R.layout.activity_login)

        bindViews()

        activityRoot = findViewById(R.id.activity_root)
        headerLayout = findViewById(R.id.header_layout)
        hostFragment = findViewById(R.id.host_fragment)

        // A null destination becomes 0, which never matches a generated resource id, so the check
        // is skipped. The delayed check is dropped if the activity is already finishing, for
        // example after `onPause`.
        if ((getCurrentDestinationId() ?: 0) == R.id.blankFragment) {
            hostFragment?.postDelayed({
                if (!isFinishing) {
                    checkLoginState()
                }
            }, 1000)

        }
    }

    /**
     * Runnable with an empty body, passed to `FetchFeaturesTask`.
     */
    object NoOpRunnable: Runnable {
        override fun run() {
        }

    }

    /**
     * Logs at ERROR priority with tag FT_FLAGS.
     */
    object FeatureFlagsErrorLogger : Runnable {
        override fun run() {
            Logger.logWithPriority(Log.ERROR, "FT_FLAGS", "Could not load feature flags")
        }
    }

    /**
     * Runs `restoreProfiles` again, since profiles may have been stored during the one-second
     * delay. Otherwise it moves from the blank fragment to sign-in type selection and shows the
     * header banner.
     */
    private fun checkLoginState() {
        if (apiHandler.restoreProfiles()) {
            openAppContainer()
        } else {
            navigateTo(R.id.action_blankFragment_to_signInTypeFragment)
            showHeaderBanner()
        }
    }

    /**
     * Finishing removes this activity, so Back from the container does not come back to login.
     */
    private fun openAppContainer() {
        startActivity(Intent(this@BaseActivity, AppContainerActivity::class.java))
        finish()
    }

    /**
     * Pops only the plain loading destination, so calling this when it is not on top leaves
     * navigation unchanged.
     */
    fun hidePlainLoadingIfShown() {
        if (getCurrentDestinationId() == R.id.plainLoadingFragment) {
            navigateUp()
        }
    }

    fun hideErrorOverlay() {
        errorOverlay?.fadeOut()
    }

    /**
     * The guard keeps the loading fragment from being pushed twice; the action id is defined from
     * signInTypeFragment.
     */
    fun showPlainLoadingFragment() {
        if (getCurrentDestinationId() != R.id.plainLoadingFragment) {
            navigateTo(R.id.action_signInTypeFragment_to_plainLoadingFragment)
        }
    }

    /**
     * Every result is also passed to the image picker trait, so EasyImage results reach
     * `easyImageCallback`.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        handleActivityResult(this, requestCode, resultCode, data)
    }

    override fun onCancel() {
        super<FacebookLoginHost>.onCancel()
    }

    override fun onSuccess(loginResult: LoginResult?) {
        super<FacebookLoginHost>.onSuccess(loginResult)
    }

    override fun onError(error: FacebookException?) {
        super<FacebookLoginHost>.onError(error)
    }

    override fun startGoogleSignIn(activity: BaseActivity, viewModel: SignUpViewModel, onWizardNeeded: () -> Unit, onLoginNeeded: (List<Profile>) -> Unit, onNoActionNeeded: (String?) -> Unit): Job = super<GoogleSignInTraits>.startGoogleSignIn(activity, viewModel, onWizardNeeded, onLoginNeeded, onNoActionNeeded)

    override fun showSocialSignUpDetails(activity: BaseActivity, viewModel: SignUpViewModel) = super<GoogleSignInTraits>.showSocialSignUpDetails(activity, viewModel)

    override fun startPicking(instance: EasyImage, callback: (Array<out MediaFile>, MediaSource) -> Unit) = super<ImagePickerHost>.startPicking(instance, callback)

    override fun handleActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        super<ImagePickerHost>.handleActivityResult(activity, requestCode, resultCode, data)
    }

    /**
     * With a current profile it restarts the task at category selection. Without one, it clears
     * the in-progress flag so the next launch does not return here, then logs out through a new
     * ApiHandler.
     */
    private fun navigateAfterLogin() {
        if (ApiHandler.getCurrentProfile() != null) {
            val intent = Intent(this, ChooseProfileCategoriesActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            finish()
        }
        else{
            apiHandler.sessionStore.setFlag("recommendProfilesSignupStepInProgress", false)
            ApiHandler(this).logout(false)
        }
    }
}
