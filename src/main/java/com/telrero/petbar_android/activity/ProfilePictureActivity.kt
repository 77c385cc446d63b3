/*
 * Base activity for screens that set a profile picture. A dialog picks camera or gallery, and the
 * needed permissions are requested under request code 1 or 3. When they are granted, the capture
 * or open-image intent is started with the same code, and its result is sent to cropping. The crop
 * result, code 203, is either previewed locally for `AddPetActivity` or uploaded with the current
 * login token. Subclasses must call `initPictureUploadView` before a crop result arrives, because
 * `pictureUploadView` is lateinit.
 */
package com.telrero.petbar_android.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import com.telrero.petbar_android.ApiHandler
import com.telrero.petbar_android.LayoutHelper
import com.telrero.petbar_android.MediaCaptureHelper
import com.telrero.petbar_android.R
import com.telrero.petbar_android.permissions.PermissionListener
import com.telrero.petbar_android.view.ProfilePictureUploadView
import com.theartofdev.edmodo.cropper.CropImage
import java.io.File

abstract class ProfilePictureActivity : FragmentActivity(), PermissionListener {
    /**
     * Assigned only by `initPictureUploadView`; reading it earlier throws.
     */
    protected lateinit var pictureUploadView: ProfilePictureUploadView

    /**
     * Shared by capture, cropping, preview and upload, so one instance carries state between those
     * steps.
     */
    private val imageHelper = MediaCaptureHelper()

    // Request codes: 1 = camera, 3 = gallery
     fun showImageSourceDialog() {
        val modes = arrayOf<CharSequence>(getString(R.string.action_from_camera), getString(R.string.action_from_gallery))
        LayoutHelper.showSingleChoiceDialog(getString(R.string.action_choose_prof_pic_mode), this, modes) { _, which ->
            if (which != 0) {
                if (which == 1) {
                    requestPermissions(this, 3, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                }
            } else {
                // The camera path asks for storage permissions too, not only CAMERA.
                requestPermissions(this, 1, arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            }
        }
    }

    protected fun createCameraImageFile(): File {
        return imageHelper.getOutputFile(this)
    }

    fun requestPermissions(activity: Activity, requestCode: Int, permissions: Array<String>) {
        PermissionListener.PermissionHelper.requestPermissions(this, activity, requestCode, permissions)
    }

    /**
     * The request code carries through from the permission request to the started activity, so
     * `onActivityResult` can tell camera from gallery.
     */
    override fun onPermissionGranted(requestCode: Int) {
        if (requestCode == 1) {
            startActivityForResult(imageHelper.createImageCaptureIntent(this), 1)
        }

        if (requestCode == 3) {
            startActivityForResult(imageHelper.createOpenImageIntent(), 3)
        }
    }

    override fun onPermissionDenied(requestCode: Int) {

    }

    protected fun initPictureUploadView(resId: Int) {
        pictureUploadView = findViewById(resId)
        pictureUploadView.bindActivity(this, imageHelper)
    }

    /**
     * Every non-OK result, including a cancelled crop, is dropped before any branch runs.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            1 -> imageHelper.cropImage(this, data)
            3 -> {
                imageHelper.cropImage(this, data)
            }
            // Result of the crop screen
            203 -> {
                val activityResult = CropImage.getActivityResult(data)
                // `AddPetActivity` only resolves the cropped URI and shows a preview on the view's
                // `BGImage`; other subclasses show uploading state and upload right away.
                if (this is AddPetActivity) {
                    val resultIntent = Intent()
                    resultIntent.data = activityResult.uri
                    imageHelper.resolveResultUri(this, resultIntent)
                    pictureUploadView.hideAnimation()
                    imageHelper.showImagePreview(this, pictureUploadView.BGImage)
                }
                else {

                    pictureUploadView.showUploading()

                    val image = activityResult.uri
                    imageHelper.uploadProfilePicture(this, image, pictureUploadView, ApiHandler.getCurrentLoginToken())
                }
            }
        }
    }

    /**
     * Forwarded to `PermissionHelper`, which reports back through `onPermissionGranted` or
     * `onPermissionDenied`.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        PermissionListener.PermissionHelper.handlePermissionResult(this, this, requestCode, permissions, grantResults)
    }
}
