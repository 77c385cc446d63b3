/*
 * Draws photo tags over a post image as dots, with a profile label beside each dot, inside a
 * HeightRestrictedFrameLayout. setImageSize must be called before the first expansion, because the
 * overlays are placed from the image's aspect ratio and the container's current size. Each
 * updateTags call toggles the overlay: the first expansion builds the views, and later calls only
 * show or hide them. The dot, label and label-visibility lists are filled together. Tapping a dot
 * toggles its label, and tapping a label opens that profile.
 */
package com.telrero.petbar_android.util

import android.content.res.Resources
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.GravityCompat
import com.telrero.petbar_android.R
import com.telrero.petbar_android.activity.AppContainerActivity
import com.telrero.petbar_android.fragments.ProfileDetailFragment
import com.telrero.petbar_android.pojos.HeightRestrictedFrameLayout
import com.telrero.petbar_android.pojos.Post
import com.telrero.petbar_android.pojos.Profile
import com.telrero.petbar_android.view.ProfileImageView

class PhotoTagOverlay(private val containerLayout: HeightRestrictedFrameLayout) {

    /**
     * Flipped by every updateTags call; dot taps only take effect while it is true.
     */
    private var expanded = false
    private var imageWidth = 0
    private var imageHeight = 0

    private val tagDots: MutableList<ImageView> = ArrayList()
    private val tagLabels: MutableList<ViewGroup> = ArrayList()
    /**
     * Keeps each label's shown state so a collapse followed by an expand restores the labels the
     * user had hidden.
     */
    private val labelVisibility: MutableList<Boolean> = ArrayList()

    /*region Public Methods*/

    fun setImageSize(width: Int, height: Int) {
        imageWidth = width
        imageHeight = height
    }

    /**
     * Returns the new expanded state. Views are built only when none exist yet and the post has
     * tags; otherwise existing dots are shown and labels follow their stored visibility.
     */
    fun updateTags(hostActivity: AppContainerActivity, inflater: LayoutInflater, post: Post) : Boolean {
        expanded = !expanded
        if (expanded) {
            if (tagDots.size == 0 && post.hasPhotoTags())
                addTagOverlays(hostActivity, inflater, post)
            else
                for (i in tagDots.indices) {
                    tagDots[i].visibility = View.VISIBLE
                    tagLabels[i].visibility = if (labelVisibility[i]) View.VISIBLE else View.GONE
                }
        }
        else {
            for (tagDot in tagDots)
                tagDot.visibility = View.GONE
            for (tagLabel in tagLabels)
                tagLabel.visibility = View.GONE
        }
        return expanded
    }

    /*endregion*/

    /*region Private Methods*/

    private fun addTagOverlays(activity: AppContainerActivity, inflater: LayoutInflater, post: Post) {
        val res = activity.resources
        // With no image size nothing is built and the lists stay empty, so a later expansion tries
        // again.
        if (imageWidth == 0 || imageHeight == 0)
            return

        val imageRatio = imageWidth.toFloat() / imageHeight
        var visibleWidth = containerLayout.width
        val visibleHeight = containerLayout.height
        // Horizontal inset of the image when it is narrower than the container
        var imageOffsetX = 0
        // The image fills the height and is centred horizontally when the container is relatively
        // wider. Example: container 1080×1080 and image 1000×1500 (ratio ≈0.667) give an offset of
        // (1080−720)/2 = 180 and a visible width of 720.
        if (visibleWidth / visibleHeight.toFloat() > imageRatio) {
            imageOffsetX = (visibleWidth - (visibleHeight * imageRatio).toInt()) / 2
            visibleWidth -= imageOffsetX * 2
        }

        // Make the dots
        val photoTags = post.photoTagsOnPost
        if (photoTags != null)
            for (i in photoTags.indices) {
                val tag = photoTags[i]
                val profile = tag.user ?: continue
                // Profile type 2 gets the orange drawable and every other type gets pink; the
                // label reuses it as its background.
                val tagRes = if (profile.type == 2) R.drawable.dot_orange else R.drawable.dot_pink
                val dotSize = res.getDimensionPixelSize(R.dimen.tagDotSize)
                val dotPadding = dotSize / 2

                // Anchors are fractions of the visible image. Subtracting half the dot size
                // centres the dot on the anchor. Example: anchorX 0.5 with width 720, offset 180
                // and a 24px dot gives x = 360 + 180 − 12 = 528.
                val x = (visibleWidth * tag.anchorX).toInt() + imageOffsetX - dotPadding
                val y = (visibleHeight * tag.anchorY).toInt() - dotPadding

                val dot = createTagDot(res, inflater, tagRes, dotSize, x, y)
                val label = createTagLabel(res, inflater, tag, tagRes, x, y)

                val index = i
                // Toggles only the label at this tag's index, and only while the overlay is
                // expanded.
                dot.setOnClickListener {
                    if (expanded) {
                        labelVisibility[index] = !labelVisibility[index]
                        tagLabels[index].visibility = if (labelVisibility[index]) View.VISIBLE else View.GONE
                    }
                }
                label.setOnClickListener { openProfile(activity, tag.user) }

                containerLayout.addView(dot)
                containerLayout.addView(label)
                tagDots.add(dot)
                tagLabels.add(label)
                // Every new label starts visible.
                labelVisibility.add(true)
            }
    }

    private fun createTagDot(
        resources: Resources,
        inflater: LayoutInflater,
        drawableRes: Int,
        size: Int,
        x: Int,
        y: Int
    ): ImageView {
        val background = ResourcesCompat.getDrawable(resources, drawableRes, null)
        // Inflating with a null parent drops the layout's root params, so size and position are
        // set explicitly. START|TOP gravity makes the margins act as absolute x and y offsets in
        // the FrameLayout.
        val layout = inflater.inflate(R.layout.view_tag_dot, null) as ImageView
        val params = FrameLayout.LayoutParams(size, size)
        params.gravity = GravityCompat.START or Gravity.TOP
        params.setMargins(x, y, 0, 0)
        layout.layoutParams = params
        layout.background = background
        return layout
    }

    private fun createTagLabel(
        resources: Resources,
        inflater: LayoutInflater,
        tag: UploadablePhotoTag,
        drawableRes: Int,
        x: Int,
        y: Int
    ): ViewGroup {
        val tagDotSize = resources.getDimensionPixelSize(R.dimen.tagDotSize)
        val labelWidth = resources.getDimensionPixelSize(R.dimen.tagLabelWidth)
        // The label is WRAP_CONTENT, so its height is estimated from a small profile image plus
        // two margins, only for vertical centring.
        val labelHeight = resources.getDimensionPixelSize(R.dimen.profileImageSmallSize) +
                resources.getDimensionPixelSize(R.dimen.standardMargin) * 2

        // A tag in the left half puts the label half a dot to the right of the dot, at x +
        // 1.5·dot. Otherwise the label ends half a dot left of x.
        val labelX = if (tag.anchorX < 0.5) x + tagDotSize * 3 / 2 else x - tagDotSize / 2 - labelWidth
        // Aligns the label's centre with the dot's centre.
        val labelY = y + tagDotSize / 2 - labelHeight / 2

        val background = ResourcesCompat.getDrawable(resources, drawableRes, null)
        val layout = inflater.inflate(R.layout.view_tag_label, null) as ViewGroup
        val params = FrameLayout.LayoutParams(labelWidth, FrameLayout.LayoutParams.WRAP_CONTENT)
        params.gravity = GravityCompat.START or Gravity.TOP
        params.setMargins(labelX, labelY, 0, 0)
        layout.layoutParams = params
        layout.background = background

        val profileImView = layout.findViewById<View>(R.id.prof_image) as ProfileImageView
        val profile = tag.user
        profileImView.loadThumbnail(profile.profilePicture, profile.type)
        val profileName = layout.findViewById<View>(R.id.user_name) as TextView
        profileName.text = profile.profileName
        val fullName = layout.findViewById<View>(R.id.full_name) as TextView
        fullName.text = profile.fullName

        return layout
    }

    private fun openProfile(activity: AppContainerActivity, profile: Profile) =
        activity.showFragment(ProfileDetailFragment.FACTORY.newInstance(profile))

    /*endregion*/
}
