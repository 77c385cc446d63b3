/*
 * Loads profile pictures into an image view with Glide, either from a thumbnail form of a url or
 * from a bundled default chosen by profile type. loadProfileImage can crop to a circle, while
 * loadThumbnail never crops and sets defaults directly instead of through Glide.
 */
package com.telrero.petbar_android.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import androidx.core.content.res.ResourcesCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.telrero.petbar_android.ApiHandler
import com.telrero.petbar_android.R
import com.telrero.petbar_android.pojos.Profile

open class ProfileImageView : ImageView {
    constructor(context: Context) : super(context) {}

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {}

    /**
     * A null or empty url shows a bundled default chosen by profileType: 1 gives owner, 3 gives
     * business, and any other value gives pet. shouldBeCircular adds the RequestOptions.circleCropTransform() request options.
     */
    fun loadProfileImage(url: String?, profileType: Int, shouldBeCircular: Boolean) {
        // A transparent background is set before every load so an earlier background colour does
        // not show behind the image.
        setBackgroundColor(ResourcesCompat.getColor(context.resources, R.color.Transparent, null))
        if (url == null || url.isEmpty()) {
            // Pet default; type 1 uses the owner picture, type 3 the business picture
            var resourceId = R.drawable.pet_pic_round
            if (profileType == 1) {
                resourceId = R.drawable.owner_pic_round
            } else if (profileType == 3) {
                resourceId = R.drawable.business_pic_small
            }
            if (shouldBeCircular) {
                Glide.with(context).load(resourceId).apply(RequestOptions.circleCropTransform()).into(this)
            } else {
                Glide.with(context).load(resourceId).into(this)
            }
        } else {
            val thumbnailUrl = url.toThumbnailUrl()
            if (shouldBeCircular) {
                Glide.with(context).load(thumbnailUrl).apply(RequestOptions.circleCropTransform()).into(this)
            } else {
                Glide.with(context).load(thumbnailUrl).into(this)
            }
        }
    }

    /**
     * With no current profile, the url is null and the type falls back to 1, so the owner default
     * is shown; this method always crops to a circle.
     */
    fun loadCurrentProfileImage() {
        val currentProfile: Profile? = ApiHandler.getCurrentProfile()
        loadProfileImage(currentProfile?.profilePicture, currentProfile?.type ?: 1, true)
    }

    fun loadThumbnail(url: String?, profileType: Int) {
        setBackgroundColor(ResourcesCompat.getColor(context.resources, R.color.Transparent, null))
        if (url == null || url.isEmpty()) {
            // Pet default; type 1 uses the owner picture, type 3 the business picture
            var resourceId = R.drawable.pet_pic_round
            if (profileType == 1) {
                resourceId = R.drawable.owner_pic_round
            } else if (profileType == 3) {
                resourceId = R.drawable.business_pic_small
            }
            // Clearing first cancels any pending Glide load into this view, so a late url result
            // cannot overwrite the default drawable set next.
            Glide.with(context).clear(this)
            setImageDrawable(ResourcesCompat.getDrawable(context.resources, resourceId, null));
        } else {
            val thumbnailUrl = url.toThumbnailUrl()
            // No circle crop here, unlike loadProfileImage.
            Glide.with(context).load(thumbnailUrl).into(this)
        }
    }
}
