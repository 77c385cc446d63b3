package com.telrero.petbar_android.fragments

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.telrero.petbar_android.LayoutHelper
import com.telrero.petbar_android.R
import com.telrero.petbar_android.activity.BaseActivity
import com.telrero.petbar_android.viewmodels.BusinessSignUpViewModel
import com.telrero.petbar_android.permissions.FragmentPermissionListener
import com.telrero.petbar_android.pojos.BusinessSignUpInformation
import com.telrero.petbar_android.traits.FragmentNavigationHost
import com.telrero.petbar_android.traits.ImagePickerHost
import com.telrero.petbar_android.traits.ImagePickerResultListener
import com.telrero.petbar_android.traits.ValueConsumer
import com.telrero.petbar_android.view.CharacterLimitedMultilineEditText
import com.telrero.petbar_android.view.ProfilePictureUploadViewV2

class BusinessFormProfileFragment : Fragment(),
                                        FragmentNavigationHost,
                                        ImagePickerResultListener,
                                        FragmentPermissionListener,
                                        ValueConsumer<BusinessSignUpInformation> {

    private lateinit var viewModel: BusinessSignUpViewModel

    private lateinit var nextButton: Button
    private lateinit var backButton: ImageView
    private lateinit var uploadPictureButton: Button
    private lateinit var pictureView: ProfilePictureUploadViewV2

    private var pictureCallback: ((Uri)->Unit)? = null

    private lateinit var bioInput: CharacterLimitedMultilineEditText

    private fun updateBioInViewModel() {
        viewModel.updateInformation {
            businessBio = bioInput.getText()
        }
    }

    fun showPictureSourceDialog() {

        // Without an attached activity there is nothing to show the dialog on, so the tap is
        // ignored.
        val ctx = activity ?: return

        val options = arrayOf<CharSequence>(
                getString(R.string.action_from_camera),
                getString(R.string.action_from_gallery)
        )

        LayoutHelper.showSingleChoiceDialog(getString(R.string.action_choose_prof_pic_mode),
                                             ctx,
                                             options,
                                             DialogInterface.OnClickListener { _, which ->
            when (which) {
                0 -> startPermissionFlow(this)
                1 -> startPictureFlow(this)
            }
        })
    }

    override fun setCropCallback(cb: ((Uri) -> Unit)?) { pictureCallback = cb }

    override fun getCropCallback(): ((Uri) -> Unit)? = pictureCallback

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The view model is created here, after onViewCreated has run, so click handlers that use
        // it rely on this having happened first.
        viewModel = BusinessSignUpViewModel.create(this, this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        handleActivityResult(requestCode, resultCode, data)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_business_form_profile, container, false)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Permission results that arrive after the fragment is detached are dropped.
        val ctx = activity ?: return
        dispatchPermissionResult(ctx, requestCode, permissions, grantResults)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        bioInput = view.findViewById(R.id.bio_input)

        backButton = view.findViewById(R.id.back_button)
        nextButton = view.findViewById(R.id.next_button)

        val skipBtn = view.findViewById<TextView>(R.id.skip_button)
        pictureView = view.findViewById(R.id.profile_picture)

        uploadPictureButton = view.findViewById(R.id.upload_picture_button)
        uploadPictureButton.setOnClickListener { showPictureSourceDialog() }

        backButton.setOnClickListener { activity?.onBackPressed() }

        nextButton.setOnClickListener {

            // This snapshot is read before the bio is written, so the upload call gets the earlier
            // bio value.
            val current = viewModel.currentInformation()

            // If the host is not a BaseActivity, Next does nothing at all: no upload, no bio save
            // and no navigation.
            val ctx = activity as? BaseActivity ?: return@setOnClickListener

            // Upload only when a picture is picked and it differs from the last URI tried, so
            // pressing Next again after coming back does not upload the same picture twice.
            if (current.localProfilePictureUri != null &&
                    current.localProfilePictureUri != current.lastLocalProfileUriAttempted) {
                viewModel.uploadProfilePicture(current, ctx)
            }

            // The bio is copied into the view model only here, before navigating, so the next
            // screen sees the typed text.
            updateBioInViewModel()
            navigateTo(R.id.action_businessFormProfileFragment_to_signupBusinessLocationFragment)
        }

    }

    override fun onImageUriSelected(uri: Uri) {
        viewModel.updateInformation {
            localProfilePictureUri = uri
        }
    }

    override fun onPermissionGranted(requestCode: Int) {
        // Picking continues only when the activity implements ImagePickerHost; otherwise the
        // granted permission leads nowhere.
        val base = activity as? ImagePickerHost ?: return
        startImageResultFlow(base, requestCode)
    }
    override fun onPermissionDenied(requestCode: Int) {
        // no-op
    }

    override fun accept(value: BusinessSignUpInformation) {
        // A missing bio is shown as an empty field.
        bioInput.setText(value.businessBio ?: "")
        pictureView.setPictureUri(value.localProfilePictureUri)
    }

}
