/*
 * Binds one video post into a feed row. The constructor inflates the item layout, looks up its
 * child views and turns off the player's own controls. bindPostDetails runs the parent binding
 * first, then chooses which post supplies the title and preview image. For a share that is the
 * wrapped original post, shown on a gradient with padded white text; otherwise it is the post
 * itself with plain styling. Tapping the player opens the detail screen for the outer post, and
 * bindMenu wires the overflow menu only for logged-in users.
 */
package com.telrero.petbar_android.feed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import com.google.android.exoplayer2.ui.SimpleExoPlayerView
import com.telrero.petbar_android.LayoutHelper
import com.telrero.petbar_android.ApiHandler
import com.telrero.petbar_android.R
import com.telrero.petbar_android.activity.AppContainerActivity
import com.telrero.petbar_android.adapters.BaseContentAdapter
import com.telrero.petbar_android.fragments.PostDetailFragment
import com.telrero.petbar_android.pojos.Post
import com.telrero.petbar_android.view.ProfileImageView
import com.telrero.petbar_android.view.TaggableTextView
import com.telrero.petbar_android.view.VideoPlayerView

class FeedTvViewHolder(inflater: LayoutInflater, viewGroup: ViewGroup) :
    PostViewHolder(inflater.inflate(R.layout.feed_item_petbar_tv, viewGroup, false)) {
    private val profileImage: ProfileImageView
    private val title: TaggableTextView
    public val playerView: SimpleExoPlayerView
    public val timeRemainingView: TextView
    private val image: ImageView
    private val videoView: VideoPlayerView

    init {
        profileImage = itemView.findViewById(R.id.item_profile_image) as ProfileImageView
        // menuButton and the like, dislike and comment views below are not declared in this class;
        // they are assigned here from this row's layout.
        menuButton = itemView.findViewById(R.id.item_dots)
        title = itemView.findViewById(R.id.item_title) as TaggableTextView
        playerView = itemView.findViewById(267188958) as SimpleExoPlayerView
        timeRemainingView = itemView.findViewById(267254478) as TextView
        image = itemView.findViewById(R.id.item_image) as ImageView
        likeAnimation = itemView.findViewById(R.id.btn_like) as LottieAnimationView
        dislikeAnimation = itemView.findViewById(R.id.btn_dis_like) as LottieAnimationView
        commentIcon = itemView.findViewById(R.id.btn_comment) as ImageView
        likesView = itemView.findViewById(R.id.likesCount) as TextView
        dislikesView = itemView.findViewById(R.id.disLikesCount) as TextView
        commentCountView = itemView.findViewById(R.id.commentsCount) as TextView
        videoView = itemView.findViewById(R.id.video_view) as VideoPlayerView
        // With the controller off, the player view shows no playback controls of its own.
        playerView.useController = false
    }

    /**
     * Each bind creates a new listener holding that bind's activity and post, replacing the one
     * attached before.
     */
    private class OpenPostListener(private val activity: AppContainerActivity, private val post: Post) : View.OnClickListener {

        override fun onClick(view: View?) {
            activity.showFragment(PostDetailFragment.newInstance(post, false))
        }
    }

    override fun bindPostDetails(activity: AppContainerActivity, post: Post) {
        super.bindPostDetails(activity, post)
        val postedBy = post.postedBy
        profileImage.loadProfileImage(postedBy.profilePicture, postedBy.type, false)
        val videoPost: Post
        // A share wraps another post, so the video and title come from originalPost, while the
        // click target further down stays the outer share.
        if (post.type == "share") {
            videoPost = post.originalPost
            // Converts 8 dp to pixels and truncates, e.g. 8 × 2.75 density = 22 px.
            val pad = (8 * activity.resources.displayMetrics.density).toInt()
            contentView.background = ResourcesCompat.getDrawable(activity.resources, R.drawable.gradient_main, null)
            title.setPadding(pad, pad, pad, pad)
            title.setTextColor(ResourcesCompat.getColor(activity.resources, R.color.White, null))
            title.setLinkTextColor(ResourcesCompat.getColor(activity.resources, R.color.White, null))
        } else {
            // Holders are reused, so every style set in the share branch is undone here; otherwise
            // a plain post bound after a share would keep the gradient, padding and white text.
            contentView.background = null
            title.setPadding(0, 0, 0, 0)
            title.setTextColor(ResourcesCompat.getColor(activity.resources, R.color.MidGray, null))
            title.setLinkTextColor(ResourcesCompat.getColor(activity.resources, R.color.PetOrangeDefault, null))
            videoPost = post
        }
        // Checks stickers on the outer post, not on videoPost.
        timeRemainingView.visibility = if (post.hasStickers) View.GONE else View.VISIBLE
        playerView.setOnClickListener(OpenPostListener(activity, post))
        // A null or empty title hides the view instead of linkifying nothing.
        if (videoPost.title == null || videoPost.title!!.length == 0) {
            title.visibility = View.GONE
        } else {
            title.visibility = View.VISIBLE
            title.linkifyText(activity, videoPost.title)
        }

        // Requires videoPost.video to be non-null; only its preview image is loaded here, through
        // Glide.
        Glide.with(activity).load(videoPost.video!!.previewImageUrl).into(image)
        videoView.resetHeightMinimum()
    }

    /**
     * When the user is not logged in, no listener is attached here. The Runnable handed to the
     * post menu calls showQualityMenu on videoView.
     */
    override fun bindMenu(adapter: BaseContentAdapter, apiHandler: ApiHandler, post: Post) {
        if (isLoggedIn) {
            menuButton?.setOnClickListener { view ->
                LayoutHelper.showPostMenu(apiHandler, adapter, view, post, Runnable {
                    videoView.showQualityMenu(videoView)
                })
            }
        }
    }
}
