package com.telrero.petbar_android.traits

import android.app.Activity
import android.content.Intent
import pl.aprilapps.easyphotopicker.DefaultCallback
import pl.aprilapps.easyphotopicker.EasyImage
import pl.aprilapps.easyphotopicker.MediaFile
import pl.aprilapps.easyphotopicker.MediaSource

/**
 * Shared image-picking state for components that use EasyImage. Store the
 * instance and completion callback in [startPicking]; call [onActivityResult]
 * from onActivityResult to deliver the picked files.
 */
interface ImagePickerHost {
    var easyImageInstance: EasyImage?
    var easyImageCallback: ((Array<out MediaFile>, MediaSource) -> Unit)?

    /**
     * Stores the picker and callback for use when the user returns.
     */
    fun startPicking(
        easyImageInstance: EasyImage,
        callback: (Array<out MediaFile>, MediaSource) -> Unit,
    ) {
        this.easyImageInstance = easyImageInstance
        easyImageCallback = callback
    }

    /**
     * Call from activity onActivityResult when the user returns from the image
     * picker. Invokes [easyImageCallback] with the picked files and source,
     * then clears the stored state.
     */
    fun onActivityResult(
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ) {
        easyImageInstance?.handleActivityResult(
            requestCode,
            resultCode,
            data,
            activity,
            object : DefaultCallback() {
                override fun onMediaFilesPicked(
                    imageFiles: Array<MediaFile>,
                    source: MediaSource,
                ) {
                    easyImageCallback?.invoke(imageFiles, source)
                }
            },
        )
        easyImageCallback = null
        easyImageInstance = null
    }
}
