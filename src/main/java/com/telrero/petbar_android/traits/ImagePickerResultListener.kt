package com.telrero.petbar_android.traits

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.telrero.petbar_android.R
import com.telrero.petbar_android.permissions.FragmentPermissionListener
import pl.aprilapps.easyphotopicker.EasyImage
import pl.aprilapps.easyphotopicker.MediaFile
import pl.aprilapps.easyphotopicker.MediaSource

/**
 * Trait interface for handling image picker results.
 */
interface ImagePickerResultListener : ImageCropperHost {

    /**
     * Called when an image is successfully selected and cropped
     * This is the main callback your fragment should implement
     */
    fun onImageUriSelected(uri: Uri)

    /**
     * Request storage and camera permissions for picking from the gallery
     */
    fun requestGalleryPermissions(permissionHost: FragmentPermissionListener) {
        // Request code 3 is the same value launchImageSource takes for the gallery source.
        permissionHost.requestPermissions(permissionHost as Fragment, 3, arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA));
    }

    /**
     * Request storage and camera permissions for taking a photo
     */
    fun requestCameraPermissions(permissionHost: FragmentPermissionListener) {
        // Request code 1 is the same value launchImageSource takes for the camera source.
        permissionHost.requestPermissions(permissionHost as Fragment, 1, arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA));
    }

    /**
     * Process the media files returned from EasyImage
     */
    private fun fromEasyImageResult(mediaFiles: Array<out MediaFile>, mediaSource: MediaSource) {
        // Only the first file is used. An empty result does nothing, so onImageUriSelected is not
        // called.
        if (mediaFiles.isNotEmpty()) {
            val imageUri = Uri.fromFile(mediaFiles[0].file)
            // Cropping needs a Fragment, so a non-Fragment implementer drops the picked image.
            val fragment = this as? Fragment ?: return
            startCrop(fragment, imageUri) { croppedUri ->
                onImageUriSelected(croppedUri)
            }
        }
    }

    /**
     * Launch the image picker with the specified source
     * This handles all the EasyImage setup and activity launching
     */
    fun launchImageSource(easyImageResultHost: ImagePickerHost, source: Int) {
        // Without an attached activity nothing is launched and no error toast is shown.
        val activity = (this as? Fragment)?.activity ?: return

        // Any source value other than 1 or 3 is ignored.
        when (source) {
            1 -> {
                EasyImage.Builder(activity).build().also { easyImage ->
                    // Set up the result listener before launching
                    easyImageResultHost.startPicking(easyImage, this::fromEasyImageResult)

                    // Check if camera is available before launching
                    if (!canResolveIntent(MediaStore.ACTION_IMAGE_CAPTURE)) {
                        showErrorToast(R.string.err_no_camera_app)
                    } else {
                        // Launching may still fail if no app handles the request
                        try {
                            // This cast cannot fail here, because the activity lookup above
                            // already returned for non-Fragments.
                            easyImage.openCameraForImage(this as Fragment)
                        } catch (e: ActivityNotFoundException) {
                            showErrorToast(R.string.err_no_camera_app)
                        }
                    }
                }
            }

            3 -> {
                EasyImage.Builder(activity).apply {
                    setCopyImagesToPublicGalleryFolder(false)
                    allowMultiple(false)
                }.build().also { easyImage ->
                    // Set up the result listener before launching
                    easyImageResultHost.startPicking(easyImage, this::fromEasyImageResult)

                    // Check if gallery intent is available before launching
                    if (!canResolveIntent(Intent.ACTION_PICK)) {
                        showErrorToast(R.string.err_no_gallery_app)
                    } else {
                        // Launching may still fail if no app handles the request
                        try {
                            easyImage.openGallery(this as Fragment)
                        } catch (e: ActivityNotFoundException) {
                            showErrorToast(R.string.err_no_gallery_app)
                        }
                    }
                }
            }
        }
    }

    /**
     * Forward activity results to the crop handling
     * Call this from your fragment's onActivityResult
     */
    fun dispatchActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A pick started from this fragment comes back here with the fragment's own request code,
        // so it is handed to the host's picker, which calls the listener given to startPicking.
        (this as? Fragment)?.activity?.let { (it as? ImagePickerHost)?.handleActivityResult(it, requestCode, resultCode, data) }
        onActivityResult2(requestCode, resultCode, data)
    }

    /**
     * Show error toast to user
     */
    private fun showErrorToast(messageRes: Int) {
        val activity = (this as? Fragment)?.activity
        if (activity != null) {
            // A detached fragment gets no toast.
            Toast.makeText(activity, messageRes, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Check if an intent can be resolved by available apps
     */
    private fun canResolveIntent(action: String): Boolean {
        // A detached fragment reports that no app can handle the action.
        val activity = (this as? Fragment)?.activity ?: return false

        val intent = Intent(action)
        if (action == Intent.ACTION_PICK) intent.type = "image/*"
        return intent.resolveActivity(activity.packageManager) != null
    }

}
