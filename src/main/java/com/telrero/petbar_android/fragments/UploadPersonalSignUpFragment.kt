package com.telrero.petbar_android.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import com.telrero.petbar_android.ApiHandler
import com.telrero.petbar_android.R
import com.telrero.petbar_android.pojos.SignUpInformation
import com.telrero.petbar_android.traits.FragmentNavigationHost
import com.telrero.petbar_android.traits.NavigationHost
import com.telrero.petbar_android.traits.ValueConsumer
import com.telrero.petbar_android.viewmodels.SignUpViewModel

/**
 * Last personal sign-up step: once no picture upload is running, sends the account to the server
 * and shows the progress screen meanwhile. A registered account is logged in and moves on to the
 * category choice; after a failure the user goes back one step to try again.
 */
class UploadPersonalSignUpFragment : Fragment(), FragmentNavigationHost,
    ValueConsumer<SignUpInformation> {
    private lateinit var viewModel: SignUpViewModel
    private var uploadStarted = false
    private var backCallback: OnBackPressedCallback? = null

    private fun startUpload() {
        uploadStarted = true
        val activity = requireActivity()
        val information = viewModel.currentInformation()
        ApiHandler(activity).registerAccount(
            information.emailAddress, information.password, information.username, information.fullName,
            information.dateOfBirth, information.mobileNumber, information.acceptedTerms.toString(), null, null, null,
            information.googleIdToken, information.facebookAccessToken, information.profilePictureUploadUrl
        ) {
            // The error itself is shown by the request; Back is released so this screen can be left.
            uploadStarted = false
            backCallback?.remove()
            (activity as? NavigationHost)?.navigateUp()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = SignUpViewModel.create(this, this)
        if (!viewModel.currentInformation().uploadIsInProgress && !uploadStarted) {
            startUpload()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_upload_personal_signup, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Back does nothing while the account is being sent.
        backCallback = registerBackCallback(this) { }
    }

    override fun accept(value: SignUpInformation) {
        // Sends once the picture upload has finished, if nothing was sent yet.
        if (!value.uploadIsInProgress && !uploadStarted) {
            startUpload()
        }
    }
}
