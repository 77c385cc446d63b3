/*
 * Shows a full-screen image overlay. show fades in a backdrop, loads the URL into the pinchable
 * image with Glide and disables the content scroll. When there are tags, it also wires the
 * animation view as a toggle that draws or clears the tags. hide undoes each of these steps,
 * clears any drawn tags and asks the host activity to show its back button. isOverlayShown records
 * which of the two ran last, and expanded tracks whether tags are currently drawn.
 */
package com.telrero.petbar_android.view

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.NestedScrollView
import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import com.telrero.petbar_android.R
import com.telrero.petbar_android.activity.AppContainerActivity
import com.telrero.petbar_android.util.UploadablePhotoTag

class ImageOverlayController(val hostActivity: AppContainerActivity, private val backgroundImage: ImageView, val pinchableImage: PinchableImageWithTags, private val animationView: LottieAnimationView?, private val contentScroll: NestedScrollView) {

    var isOverlayShown = false
        private set

    var expanded = false

    /**
     * Both images start hidden, so nothing of the overlay appears until show is called.
     */
    init {
        backgroundImage.visibility = View.GONE
        pinchableImage.visibility = View.GONE
    }

    fun hide() {
        backgroundImage.visibility = View.GONE
        pinchableImage.visibility = View.GONE
        if (animationView != null) {
            animationView.visibility = View.GONE
        }
        contentScroll.isEnabled = true
        pinchableImage.clearTags()
        isOverlayShown = false
        hostActivity.showBackButton()
    }

    /**
     * containerLayout, width and height are not used here directly; they are handed to setTags
     * each time the tags are expanded.
     */
    fun show(url: String, photoTags: List<UploadablePhotoTag>?, containerLayout: ConstraintLayout, width: Int, height: Int) {
        backgroundImage.alpha = 0f
        backgroundImage.visibility = View.VISIBLE
        backgroundImage.animate().alpha(1f).setDuration(500)
        // Reset so each new image starts with its tags collapsed, even if the previous image was
        // left expanded.
        expanded = false
        // The tag toggle is wired only when there is at least one tag and an animation view
        // exists; otherwise the animation view keeps whatever visibility it already had.
        if (photoTags != null && !photoTags.isEmpty() && animationView != null) {
            // Clamping progress to 0.05–0.15 makes playing at speed 1 and speed -1 move between
            // the same two frames, so the icon flips between collapsed and expanded states.
            animationView.setMinAndMaxProgress(0.05f, 0.15f)
            animationView.progress = 0.05f
            animationView.colorFilter = PorterDuffColorFilter(ResourcesCompat.getColor(hostActivity.resources, R.color.White, null), PorterDuff.Mode.SRC_IN)
            animationView.setOnClickListener {
                expanded = !expanded
                // show tags if we're not showing them
                if (expanded) {
                    pinchableImage.setTags(hostActivity, containerLayout, width, height, photoTags, 0)
                    animationView.speed = 1f
                    animationView.playAnimation()
                } else {
                    pinchableImage.clearTags()
                    animationView.speed = -1f
                    animationView.playAnimation()
                }
            }
            animationView.visibility = View.VISIBLE
        }
        // Stays disabled until hide re-enables it, so the content beneath does not react while the
        // overlay is up.
        contentScroll.isEnabled = false
        Glide.with(hostActivity).load(url).into(pinchableImage)
        pinchableImage.visibility = View.VISIBLE
        isOverlayShown = true
    }

}
