/*
 * Offers the ways into the app: log in, Google sign-in, Facebook login, sign-up and business
 * sign-up. A SignUpViewModel is created in onActivityCreated, and each sign-in or sign-up path
 * first posts an empty SignUpInformation to it. Google and Facebook sign-in go through
 * BaseActivity, which shows a loading screen and continues with sign-up details or the wizard.
 * Facebook results reach the login SDK because onActivityResult forwards them to the callback
 * manager held through the FacebookLoginHost getter and setter.
 */
package com.telrero.petbar_android.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.facebook.CallbackManager
import com.facebook.FacebookException
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.google.android.gms.common.SignInButton
import com.telrero.petbar_android.ApiHandler
import com.telrero.petbar_android.R
import com.telrero.petbar_android.activity.BaseActivity
import com.telrero.petbar_android.activity.SignUpBusinessActivity
import com.telrero.petbar_android.viewmodels.SignUpViewModel
import com.telrero.petbar_android.pojos.SignUpInformation
import com.telrero.petbar_android.traits.ExpandableHeaderHost
import com.telrero.petbar_android.traits.FacebookLoginHost
import com.telrero.petbar_android.traits.FragmentNavigationHost
import com.telrero.petbar_android.traits.ValueConsumer

/**
 * A simple [Fragment] subclass.
 */
class SignInTypeFragment : Fragment(), FragmentNavigationHost, FacebookLoginHost, ValueConsumer<SignUpInformation>
{
	/**
	 * This is set in onActivityCreated, which must run before any click handler or Facebook
	 * callback reads it.
	 */
	private lateinit var viewModel: SignUpViewModel

	/**
	 * Starts the Google sign-in through the hosting activity.
	 */
	private fun startSocialSignIn()
	{
		// Posting an empty SignUpInformation clears any sign-up data left in the shared view model
		// before a new attempt starts.
		viewModel.postInformation(SignUpInformation())

		(activity as? BaseActivity)?.let { activity ->
			activity.showPlainLoadingFragment()

			// Three blocks are passed: one shows the social sign-up details, one passes the
			// returned profiles to ApiHandler, and one reports an error text.
			activity.startGoogleSignIn(activity, viewModel,
				{ activity.showSocialSignUpDetails(activity, this.viewModel) },
				{ profiles ->
					ApiHandler(activity).handleLoginProfiles(profiles) {
						// The isFinishing checks stop loading-screen and error UI from being shown
						// on an activity that is closing.
						if(!activity.isFinishing)
						{
							val errorText = activity.getString(R.string.network_error)
							activity.hidePlainLoadingIfShown()
							activity.showError(errorText)
						}
					}
				},
				{ errorText ->
					if(!activity.isFinishing)
					{
						activity.hidePlainLoadingIfShown()

						// A null or empty error text still hides the loading screen but shows no
						// message.
						if(!errorText.isNullOrEmpty())
						{
							activity.showError(errorText)
						}
					}
				})
		}
	}

	override fun onActivityCreated(savedInstanceState: Bundle?)
	{
		super.onActivityCreated(savedInstanceState)
		// The fragment is passed twice, as both arguments of SignUpViewModel.create.
		viewModel = SignUpViewModel.create(this, this)
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
	{
		super.onActivityResult(requestCode, resultCode, data)
		val callbackManager = getCallbackManager()
		// If no callback manager has been set, the result is not forwarded.
		callbackManager?.onActivityResult(requestCode, resultCode, data)
	}

	override fun onCancel()
	{
		// A cancelled Facebook login is left to the FacebookLoginHost default.
		super.onCancel()
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
	                     savedInstanceState: Bundle?): View?
	{
		return inflater.inflate(R.layout.fragment_sign_in_type, container, false)
	}

	/**
	 * Sets up the different ways into the app: log in, Google, Facebook, sign-up and
	 * business sign-up.
	 */
	override fun onViewCreated(view: View, savedInstanceState: Bundle?)
	{
		val loginButton = view.findViewById<Button>(R.id.login_button)

		loginButton.setOnClickListener { _ ->
			navigateTo(R.id.action_signInTypeFragment_to_logInFragment)
		}

		val googleSignInButton = view.findViewById<SignInButton>(R.id.google_sign_in_button)
		googleSignInButton.setOnClickListener { _ -> startSocialSignIn() }

		val facebookLoginButton: LoginButton = view.findViewById(R.id.facebook_login_button)
		setupFacebookLogin(facebookLoginButton, this)

		val signUpView = view.findViewById<Button>(R.id.btnSignUp)

		// Sign-up clears the view model, expands the header only when the activity implements
		// ExpandableHeaderHost, then navigates to username creation.
		signUpView.setOnClickListener { _ ->
			viewModel.postInformation(SignUpInformation())

			(activity as? ExpandableHeaderHost)?.expandToFullScreen()

			navigateTo(R.id.createUsernameFragment)
		}

		val businessLink = view.findViewById<TextView>(R.id.business_button)
		// The business sign-up activity is started only while the fragment is attached to an
		// activity.
		businessLink.setOnClickListener { _ ->
			activity?.let { base ->
				val intent = Intent(base, SignUpBusinessActivity::class.java)

				base.startActivity(intent)
			}
		}
	}
	///////////////////////////////////////////////////////
	//This is for Facebook stuff
	//
	private var callbackManager: CallbackManager? = null

	fun setupFacebookLogin(facebookLoginButton: LoginButton, fragment: Fragment)
	{
		// Passes the fragment to the FacebookLoginHost setup for this button.
		return setupLoginButton(facebookLoginButton, fragment)
	}

	/**
	 * Go to a particular place.
	 * @param actionId the action ID
	 */
	override fun navigateTo(actionId: Int, args: Bundle?)
	{
		return super.navigateTo(actionId, args)
	}

	override fun onError(error: FacebookException?)
	{
		super.onError(error)
	}

	override fun getCallbackManager(): CallbackManager?
	{
		return callbackManager
	}

	override fun setCallbackManager(callbackManager: CallbackManager?)
	{
		this.callbackManager = callbackManager
	}

	override fun onSuccess(loginResult: LoginResult?)
	{
		// A null result or a null access token leaves the screen unchanged, with no loading shown.
		loginResult?.accessToken?.let { token ->
			(activity as? BaseActivity)?.let { activity ->
				viewModel.postInformation(SignUpInformation())
				activity.showPlainLoadingFragment()
				// The Facebook login call waits for whenReady, and the wizard starts from the
				// block given to loginWithFacebook, using the full token and the shared view
				// model.
				activity.whenReady {
					it.loginWithFacebook(token.token) {
						activity.startWizardFromFacebookLogin(activity, token, this@SignInTypeFragment.viewModel)
					}
				}
			}
		}
	}

	/**
	 * Values passed to this fragment as a ValueConsumer are ignored.
	 */
	override fun accept(value: SignUpInformation) {}
}
