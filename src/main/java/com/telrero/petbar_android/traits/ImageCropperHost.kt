package com.telrero.petbar_android.traits

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.fragment.app.Fragment
import com.theartofdev.edmodo.cropper.CropImage

/**
 * Shared image-cropping state for components that use Android Image Cropper,
 * so a host can start the cropper and get the result.
 */
interface ImageCropperHost {
    fun getCropCallback(): ((Uri) -> Unit)?
    fun setCropCallback(callback: ((Uri) -> Unit)?)

    /**
     * Starts the image cropper with the given URI. When the user finishes,
     * [getCropCallback] is invoked with the cropped image URI.
     */
    fun startCrop(
        fragment: Fragment,
        uri: Uri,
        callback: (Uri) -> Unit,
    ): Unit {
        val activity = fragment.activity ?: return
        setCropCallback(callback)
        CropImage
            .activity(uri)
            .setAspectRatio(1, 1)
            .start(activity, fragment)
    }

    /**
     * Call from activity's onActivityResult when the crop request completes.
     * If [requestCode] matches the cropper request, this will call
     * [getCropCallback] with the resulting URI (when [resultCode] is OK).
     */
    fun onActivityResult2(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ): Unit {
        if (requestCode != CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) return
        val result = CropImage.getActivityResult(data)
        if (resultCode == Activity.RESULT_OK) {
            getCropCallback()?.invoke(result.uri)
        } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
            Log.e("ImageCropperHost", result.error.toString())
        }
        setCropCallback(null)
    }
}
