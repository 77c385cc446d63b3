/*
 * Circular, clickable profile picture whose clicks go to an inner ImageButton and whose image is
 * loaded through Glide with a circle crop and a placeholder. Both setters end in the same Glide
 * pipeline, so any change to the crop or the placeholder has to be made in every branch. A null
 * Uri is handed to the URL setter. A null or empty URL loads the placeholder drawable itself.
 */
package com.telrero.petbar_android.view

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.telrero.petbar_android.R

class ProfilePictureUploadViewV2 @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attributeSet, defStyleAttr) {

    private val imageButton: ImageButton

    init {
        LayoutInflater.from(context).inflate(R.layout.widget_profile_picture_upload_v2, this, true)

        imageButton = findViewById(R.id.profile_picture_rounded)
        val ringOverlay: View = findViewById(R.id.ring_overlay)
    }

    /**
     * Attaches the listener to the inner button rather than to this frame, because the button
     * covers the frame and would consume the touches first.
     */
    override fun setOnClickListener(listener: OnClickListener?) {
        imageButton.setOnClickListener(listener)
    }

    /**
     * A null Uri goes through setPictureUrl(null), which ends in the placeholder branch.
     */
    fun setPictureUri(uri: Uri?) {
        if (uri == null) {
            setPictureUrl(null)
            return
        }

        Glide.with(imageButton)
                .load(uri)
                .placeholder(R.drawable.ic_profile_placeholder)
                .apply(RequestOptions.circleCropTransform())
                .into(imageButton)
    }

    fun setPictureUrl(url: String?) {
        // isNullOrEmpty treats null and "" alike; either loads the placeholder as the image
        // itself, still circle-cropped.
        if(url.isNullOrEmpty()) {
            Glide.with(imageButton)
                    .load(R.drawable.ic_profile_placeholder)
                    .apply(RequestOptions.circleCropTransform())
                    .into(imageButton)
        }
        else {
            // The placeholder shows while the URL loads; into(imageButton) replaces any earlier
            // request on the same button.
            Glide.with(imageButton)
                    .load(url)
                    .placeholder(R.drawable.ic_profile_placeholder)
                    .apply(RequestOptions.circleCropTransform())
                    .into(imageButton)
        }
    }
}
