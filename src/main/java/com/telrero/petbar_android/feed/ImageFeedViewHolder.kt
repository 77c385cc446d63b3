/*
 * Renders an image post in the feed, on top of the shared post binding from PostViewHolder, whose
 * menu, like, dislike and comment views are looked up in init. bindPostDetails sets up the
 * photo-tag toggle, the author's avatar, the preview image and the title, in that order. Glide's
 * listener passes the loaded image's intrinsic size to PhotoTagOverlay. On a failed load it
 * collapses the whole row to zero height, and each bind first restores the height captured at
 * construction so a recycled row recovers. A share shows the original post's title in white on a
 * gradient, and any other post shows its own title in gray.
 */
package com.telrero.petbar_android.feed

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.res.ResourcesCompat
import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.telrero.petbar_android.R
import com.telrero.petbar_android.activity.AppContainerActivity
import com.telrero.petbar_android.pojos.HeightRestrictedFrameLayout
import com.telrero.petbar_android.pojos.Post
import com.telrero.petbar_android.util.PhotoTagOverlay
import com.telrero.petbar_android.view.ProfileImageView
import com.telrero.petbar_android.view.TaggableTextView

class ImageFeedViewHolder(inflater : LayoutInflater, viewGroup : ViewGroup) :
        PostViewHolder(inflater.inflate(R.layout.feed_item_image, viewGroup, false)) {

    /**
     * Tracks whether tags are currently displayed; each tap flips it and it picks the direction
     * the animation plays.
     */
    private var photoTagsShown = false

    private val profileImage : ProfileImageView
    private val titleView: TaggableTextView
    private val imageView: ImageView
    private val photoTagButton: LottieAnimationView
    private val contentLayout: HeightRestrictedFrameLayout
    private val photoTagController : PhotoTagOverlay
    /**
     * Height from the inflated layout, read once before any bind so that a later collapse to 0 can
     * be undone.
     */
    private val originalItemHeight : Int = itemView.layoutParams.height

    init {
        // Profile image
        profileImage = itemView.findViewById(R.id.item_profile_image)
        // Title
        titleView = itemView.findViewById(R.id.item_title)
        // Image
        imageView = itemView.findViewById(R.id.item_image)
        // Photo Tag Button
        photoTagButton = itemView.findViewById(R.id.photo_tag_button)
        // Content Layout
        contentLayout = itemView.findViewById(R.id.lyt_height_restricted_content)
        // Photo Tags
        photoTagController = PhotoTagOverlay(contentLayout)
        // Menu
        menuButton = itemView.findViewById(R.id.item_dots)
        // Like
        likeAnimation = itemView.findViewById(R.id.btn_like)
        // Dislike
        dislikeAnimation = itemView.findViewById(R.id.btn_dis_like)
        // Comment Icon
        commentIcon = itemView.findViewById(R.id.btn_comment)
        // Like count
        likesView = itemView.findViewById(R.id.likesCount)
        // Dislike Count
        dislikesView = itemView.findViewById(R.id.disLikesCount)
        // Comment Count
        commentCountView = itemView.findViewById(R.id.commentsCount)
    }

    override fun bindPostDetails(activity: AppContainerActivity, post: Post) {
        super.bindPostDetails(activity, post)

        if (post.hasPhotoTags()) {
            photoTagButton.visibility = View.VISIBLE
            // The animation is limited to the 0.05 to 0.15 progress segment and starts at 0.05.
            // Positive speed plays toward 0.15 and negative speed plays back toward 0.05.
            photoTagButton.setMinAndMaxProgress(0.05f, 0.15f)
            photoTagButton.progress = 0.05f
            // SRC_IN tints every drawn pixel of the animation white while keeping its transparent
            // areas.
            photoTagButton.colorFilter = PorterDuffColorFilter(
                    ResourcesCompat.getColor(activity.resources, R.color.White, null),
                    PorterDuff.Mode.SRC_IN)

            photoTagButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val inflater = activity.layoutInflater

                    // The overlay is refreshed from the post on every tap, before the shown flag
                    // flips.
                    photoTagController.updateTags(activity, inflater, post)
                    photoTagsShown = !photoTagsShown

                    if (photoTagsShown) {
                        photoTagButton.setSpeed(1f)
                    } else {
                        photoTagButton.setSpeed(-1f)
                    }

                    photoTagButton.playAnimation()
                }
            })
            photoTagButton.visibility = View.VISIBLE
        } else {
            // INVISIBLE keeps the button's space in the layout. Removing the listener stops a
            // recycled row from toggling tags for a post that has none.
            photoTagButton.visibility = View.INVISIBLE
            photoTagButton.setOnClickListener(null)
        }

        // User...
        val user = post.postedBy
        profileImage.loadProfileImage(user.profilePicture, user.type, false)

        // Image
        itemView.visibility = View.VISIBLE
        // Undoes a zero-height collapse left over from a failed load when this row showed another
        // post.
        itemView.layoutParams.height = originalItemHeight
        val imageUrl = post.previewImageUrl
        val glideRequestBuilder = Glide.with(activity)
                .load(imageUrl)
        glideRequestBuilder.listener(object : RequestListener<Drawable> {
            override fun onResourceReady(
                    resource: Drawable,
                    model: Any,
                    target: Target<Drawable>,
                    dataSource: DataSource,
                    isFirstResource: Boolean
            ): Boolean {
                // The overlay gets the decoded drawable's own dimensions. Returning false lets
                // Glide still put the drawable into imageView.
                photoTagController.setImageSize(resource.intrinsicWidth, resource.intrinsicHeight)
                contentLayout.resetHeightMinimum()
                return false
            }

            override fun onLoadFailed(
                    e: GlideException?,
                    model: Any,
                    target: Target<Drawable>,
                    isFirstResource: Boolean
            ): Boolean {
                // A failed image hides the row and shrinks it to 0 height, so the post takes no
                // space in the list. Returning false leaves Glide's normal failure handling in
                // place.
                itemView.visibility = View.INVISIBLE
                itemView.layoutParams.height = 0
                return false
            }
        })
        glideRequestBuilder.into(imageView)

        var title = ""
        // Share...
        if ("share" == post.type) {
            val pixelDensity = activity.resources.displayMetrics.density
            // This is 8 dp in pixels; at density 2.0 it is 16 px.
            val padding = (8 * pixelDensity).toInt()

            val originalPostJson = post.originalPost
            val originalPostTitle = originalPostJson.title

            // A null or whitespace-only original title becomes empty. That drops the gradient and
            // padding here and hides the title view further down.
            title = originalPostTitle?.trim() ?: ""
            if (title.isNotEmpty()) {
                contentView.background = ResourcesCompat.getDrawable(activity.resources, R.drawable.gradient_main, null)
                titleView.setPadding(padding, padding, padding, padding)
                titleView.setTextColor(ResourcesCompat.getColor(activity.resources, R.color.White, null))
                titleView.setLinkTextColor(ResourcesCompat.getColor(activity.resources, R.color.White, null))
            } else {
                contentView.background = null
                titleView.setPadding(0, 0, 0, 0)
            }
        }
        // Not a share...
        else {
            contentView.background = null
            titleView.setPadding(0, 0, 0, 0)
            titleView.setTextColor(ResourcesCompat.getColor(activity.resources, R.color.MidGray, null))
            titleView.setLinkTextColor(ResourcesCompat.getColor(activity.resources, R.color.PetOrangeDefault, null))
            title = post.title
        }

        // An empty title hides the view completely instead of leaving a blank gap.
        if (title.isNotEmpty()) {
            titleView.visibility = View.VISIBLE
            titleView.linkifyText(activity, title)
        } else {
            titleView.visibility = View.GONE
        }
    }
}
