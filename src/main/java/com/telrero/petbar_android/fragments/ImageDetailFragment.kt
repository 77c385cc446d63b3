/*
 * Shows one post's image inside a parent fragment and, once Glide has loaded it, wires a
 * full-screen button and a scroll trigger to the parent's pinch view, plus an optional animated
 * toggle for photo tags. The post arrives as a serialized argument set by newInstance.
 * onCreateView reads it, wraps the image container in a PhotoTagOverlay and hands a
 * ResourceListener to the Glide request. That listener reads the fragment's post and presenter
 * fields back when the image is ready. When the fragment detaches, the post is broadcast with an
 * update-comments command.
 */
package com.telrero.petbar_android.fragments

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.telrero.petbar_android.LayoutHelper
import com.telrero.petbar_android.R
import com.telrero.petbar_android.activity.AppContainerActivity
import com.telrero.petbar_android.pojos.HeightRestrictedFrameLayout
import com.telrero.petbar_android.pojos.Post
import com.telrero.petbar_android.util.FragmentCommand
import com.telrero.petbar_android.util.FragmentCommandBroadcaster
import com.telrero.petbar_android.util.PhotoTagOverlay

class ImageDetailFragment : Fragment() {
    companion object Factory {
        /**
         * Stores the post under "detailPost", the same key onCreateView reads back, so Post must
         * be Serializable.
         */
        fun newInstance(post: Post): ImageDetailFragment {
            val fragment = ImageDetailFragment()
            val args = Bundle()
            args.putSerializable("detailPost", post)
            fragment.arguments = args
            return fragment
        }
    }
    private class ClickListener(private val action: Runnable) : View.OnClickListener {
        override fun onClick(v: View?) {
            action.run()
        }
    }

    private var post: Post? = null
    private var presenter: PhotoTagOverlay? = null


    /**
     * Handles the Glide outcome for the header image; the pinch view and scroll trigger are only
     * reached when hostFragment is a PostDetailFragment.
     */
    private class ResourceListener(
        private val hostFragment: Fragment,
        private val detailFragment: ImageDetailFragment,
        private val assetUrl: String?,
        private val layout: HeightRestrictedFrameLayout,
        private val fullScreenButton: ImageView,
        imageView: ImageView): RequestListener<Drawable>
    {
        override fun onResourceReady( drawable: Drawable, o: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
            this.layout.resetHeightMinimum()
            detailFragment.presenter?.setImageSize(drawable.intrinsicWidth, drawable.intrinsicHeight)
            // Opens the full-size pinch view with the post's tags and the image's intrinsic size.
            // It does nothing when assetUrl is null or the host is not a PostDetailFragment.
            val action = Runnable {
                if (this.assetUrl != null) {
                    (this.hostFragment as? PostDetailFragment)?.let {
                        val tags = detailFragment.post?.photoTagsOnPost
                        it.showPinchImage(this.assetUrl, tags, drawable.intrinsicWidth, drawable.intrinsicHeight)
                    }
                }
            }
            // Height the image takes when scaled to the screen width: a 1080 px wide screen and an
            // 800x600 drawable give 1080 * 600 / 800 = 810. The toFloat keeps the fraction.
            val nominalDisplayHeight = detailFragment.resources.displayMetrics.widthPixels.toFloat() *drawable.intrinsicHeight / drawable.intrinsicWidth
            (this.hostFragment as? PostDetailFragment)?.addScrollListener( action, nominalDisplayHeight)
            fullScreenButton.visibility = View.VISIBLE
            fullScreenButton.setOnClickListener(ClickListener(action))
            // Returning false leaves Glide to put the drawable into the ImageView itself.
            return false
        }

        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
            this.hostFragment.activity?.let {
                LayoutHelper.showToastById(R.string.error_loading, it)
            }
            // Returning false keeps Glide's own failure handling on the target after the toast.
            return false
        }

    }

    override fun onCreateView( inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle? ): View? {
        val root = inflater.inflate(R.layout.related_image_header, container, false)
        // With no usable argument, the bare layout is returned without an image load, presenter or
        // tag button setup, and post stays null.
        post = arguments?.getSerializable("detailPost") as? Post ?: return root
        val postImage = root.findViewById<ImageView>(R.id.item_image)
        val imageWrapper = root.findViewById<HeightRestrictedFrameLayout>(R.id.item_content)
        val magnifyBtn = root.findViewById<ImageView>(R.id.btn_full_screen)
        this.presenter = PhotoTagOverlay(imageWrapper)
        val originalPost = post!!.originalPost
        val baseline = originalPost ?: post!!
        // The original post's image URL wins, then this post's image URL, then the preview URL of
        // the original post if there is one, else of this post.
        val assetUrl = (post!!.originalPost?.image ?: post!!.image)?.assetUrl ?: baseline.previewImageUrl
        //don't start showing magnify until image is loaded
        magnifyBtn.visibility = View.INVISIBLE
        // Glide is tied to the parent fragment's lifecycle. Without a parent nothing loads and the
        // magnify button stays invisible.
        this.parentFragment?.let {
            val request = Glide.with(it).load(assetUrl)
            val listener = ResourceListener(it, this, assetUrl, imageWrapper, magnifyBtn, postImage)
            request.listener(listener)
            request.into( postImage )
        }
        //play only from 5 to 15 percent of the animation
        val button = root.findViewById<LottieAnimationView>(R.id.btn_show_tags)
        if (post?.hasPhotoTags() == true) {
            button.visibility = View.VISIBLE
            button.setMinAndMaxProgress(0.05f, 0.15f)
            // SRC_IN tints only the animation's drawn pixels white.
            button.colorFilter = PorterDuffColorFilter(ResourcesCompat.getColor(resources, R.color.White, null), PorterDuff.Mode.SRC_IN)
            button.setOnClickListener {
                (activity as? AppContainerActivity)?.let { container ->
                    val isDisplaying = this@ImageDetailFragment?.presenter?.let { presenter ->
                        presenter.updateTags(container, layoutInflater, this@ImageDetailFragment!!.post!!)
                    }
                    // updateTags reports whether tags are now shown: speed 1 plays forward through
                    // the range, and -1 plays it back. A null result, with no presenter, counts as
                    // hidden.
                    button.speed = if (isDisplaying == true) {
                        1f
                    }
                    else {
                        -1f
                    }
                    button.playAnimation()
                }
            }
        }
        else {
            button.visibility = View.INVISIBLE
            button.setOnClickListener(null)
        }
        return root
    }

    override fun onDetach() {
        super.onDetach()
        context?.let {
            // The broadcast is sent even when post is null because the argument was missing.
            FragmentCommandBroadcaster.sendCommand(it, FragmentCommand(FragmentCommand.CommandType.UPDATE_COMMENTS, post ))
        }
    }
}
