package com.telrero.petbar_android.traits

import android.app.Activity
import android.content.Intent
import pl.aprilapps.easyphotopicker.DefaultCallback
import pl.aprilapps.easyphotopicker.EasyImage
import pl.aprilapps.easyphotopicker.MediaFile
import pl.aprilapps.easyphotopicker.MediaSource

/**
 * Shared image-picking state for components that use EasyImage. Store the
 * instance and completion callback in [startPicking]; call [handleActivityResult]
 * from onActivityResult to deliver the picked files.
 */
interface ImagePickerHost {
    fun getEasyImageInstance(): EasyImage?
    fun setEasyImageInstance(instance: EasyImage?)
    fun getCallback(): ((Array<out MediaFile>, MediaSource) -> Unit)?
    fun setCallback(callback: ((Array<out MediaFile>, MediaSource) -> Unit)?)

    /**
     * Stores the picker and callback for use when the user returns.
     */
    fun startPicking(
        easyImageInstance: EasyImage,
        callback: (Array<out MediaFile>, MediaSource) -> Unit,
    ) {
        setEasyImageInstance(easyImageInstance)
        setCallback(callback)
    }

    /**
     * Call from activity onActivityResult when the user returns from the image
     * picker. Invokes [getCallback] with the picked files and source,
     * then clears the stored state.
     */
    fun handleActivityResult(
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ) {
        getEasyImageInstance()?.handleActivityResult(
            requestCode,
            resultCode,
            data,
            activity,
            object : DefaultCallback() {
                override fun onMediaFilesPicked(
                    imageFiles: Array<MediaFile>,
                    source: MediaSource,
                ) {
                    getCallback()?.invoke(imageFiles, source)
                }
            },
        )
        setCallback(null)
        setEasyImageInstance(null)
    }
}
