/*
 * Builds a two-button screen in code, asks for the permissions each media source needs through
 * FragmentPermissionListener, starts the camera chooser or the gallery picker once they are
 * granted, and forwards the returned media to CameraPreviewActivity. Each request code serves both
 * as the permission request code and as the activity request code, which links the permission
 * callback to the matching result. The capture helper takes part in both halves: it builds the
 * photo intent, and afterwards it locates the capture file.
 */
package com.telrero.petbar_android.fragments

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import com.telrero.petbar_android.MediaCaptureHelper
import com.telrero.petbar_android.R
import com.telrero.petbar_android.activity.CameraPreviewActivity
import com.telrero.petbar_android.permissions.FragmentPermissionListener

/**
 * Where a post is made: takes a photo or video with the camera, or picks one from the gallery,
 * and hands it to CameraPreviewActivity as the intent's data.
 */
class UploadFragment : Fragment(), FragmentActions, FragmentPermissionListener {

    /**
     * Builds the photo capture intent and, after a camera result that carries no data, returns the
     * file handed to the preview.
     */
    private val captureHelper = MediaCaptureHelper()

    companion object {
        // Request codes, also used for the permission requests
        private const val CAMERA_REQUEST = 1
        private const val GALLERY_REQUEST = 3

        fun newInstance(): UploadFragment = UploadFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            addView(Button(context).apply {
                setText(R.string.action_from_camera)
                setOnClickListener {
                    // The camera button asks for camera and storage write access together; the
                    // gallery button asks only for read access.
                    requestPermissions(this@UploadFragment, CAMERA_REQUEST,
                        arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                }
            })
            addView(Button(context).apply {
                setText(R.string.action_from_gallery)
                setOnClickListener {
                    requestPermissions(this@UploadFragment, GALLERY_REQUEST,
                        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE))
                }
            })
        }
    }

    override fun requestPermissions(fragment: Fragment, requestCode: Int, permissions: Array<out String>) {
        FragmentPermissionListener.FragmentPermissionHelper.requestPermissions(this, fragment, requestCode, permissions)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // With no attached context the result is dropped, and neither onPermissionGranted nor
        // onPermissionDenied runs.
        context?.let {
            FragmentPermissionListener.FragmentPermissionHelper.handlePermissionResult(this, it, requestCode, permissions, grantResults)
        }
    }

    override fun onPermissionGranted(requestCode: Int) {
        val context = context ?: return
        when (requestCode) {
            // The chooser offers the photo camera and the video camera.
            CAMERA_REQUEST -> startActivityForResult(
                Intent.createChooser(captureHelper.createImageCaptureIntent(context), null)
                    .putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(Intent(MediaStore.ACTION_VIDEO_CAPTURE))),
                CAMERA_REQUEST)
            GALLERY_REQUEST -> startActivityForResult(
                Intent(Intent.ACTION_GET_CONTENT)
                    .setType("*/*")
                    .putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*")),
                GALLERY_REQUEST)
        }
    }

    /**
     * A denial does nothing, and the buttons stay ready to ask again.
     */
    override fun onPermissionDenied(requestCode: Int) {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled capture or pick leaves the screen as it is.
        if (resultCode != Activity.RESULT_OK) return
        val context = context ?: return
        // A video or a picked item comes as the result's data; a photo is in the capture file.
        val media = data?.data ?: when (requestCode) {
            // The authority is the package name plus ".fileprovider" and must match the app's
            // FileProvider. A gallery result without data returns here, without opening the
            // preview.
            CAMERA_REQUEST -> FileProvider.getUriForFile(context, context.packageName + ".fileprovider",
                captureHelper.getOutputFile(context))
            else -> return
        }
        val intent = Intent(context, CameraPreviewActivity::class.java)
        intent.data = media
        // Lets CameraPreviewActivity read the content URI, such as the FileProvider URI of the
        // capture file.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(intent)
    }

    // Shown without the container's header
    override fun getTitle(): String = ""

    /**
     * The view comes from onCreateView, so no layout id or attribute ids are supplied here.
     */
    override fun getLayoutId(): Int = 0

    override fun getAttributeIds(): IntArray? = null

    override fun onButtonClick(buttonId: Int, button: View) {}

    override fun isHeaderVisible(): Boolean = false

    override fun isCollapsible(): Boolean = false
}
