/*
 * Starts the upload of the business sign-up at the end of the flow, at most once per fragment
 * instance. Two paths can trigger it. onActivityCreated starts it when the stored information is
 * not marked in progress. accept starts it when a delivered value is not in progress and this
 * instance has not started yet.
 */
package com.telrero.petbar_android.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.telrero.petbar_android.ApiHandler
import com.telrero.petbar_android.R
import com.telrero.petbar_android.pojos.BusinessSignUpInformation
import com.telrero.petbar_android.traits.FragmentNavigationHost
import com.telrero.petbar_android.traits.ValueConsumer
import com.telrero.petbar_android.viewmodels.BusinessSignUpViewModel

class UploadBusinessSignupFragment : Fragment(), FragmentNavigationHost,
    ValueConsumer<BusinessSignUpInformation> {
    private lateinit var viewModel: BusinessSignUpViewModel
    /**
     * Set by startUpload, so a later accept cannot start a second upload from this fragment.
     */
    private var uploadStarted = false

    private fun startUpload() {
        val activity = requireActivity()
        uploadStarted = true
        viewModel.currentInformation()
        ApiHandler(activity)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = BusinessSignUpViewModel.create(this, this)
        if (!(viewModel.currentInformation().uploadIsInProgress)) {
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

        // The back action is empty, so back presses on this step run no code of this fragment.
        registerBackCallback(this) { }
    }

    override fun accept(value: BusinessSignUpInformation) {
        if (!value.uploadIsInProgress && !uploadStarted) {
            startUpload()
        }
    }
}
