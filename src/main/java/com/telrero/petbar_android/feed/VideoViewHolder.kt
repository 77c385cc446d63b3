/*
 * Binds a video post card on top of PostViewHolder. bindPostDetails runs the base binding, then
 * loads the poster's profile image. It takes the title and preview image from the post itself, or
 * from the original post when the type is "share", and styles the caption to match. The preview is
 * loaded with Glide. Tapping the player opens PostDetailFragment for the post. bindMenu attaches
 * the post menu only for logged-in users and passes a runnable that opens the video quality menu.
 * init turns off the player's built-in controller.
 */
package com.telrero.petbar_android.feed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import com.bumptech.glide.Glide
import com.google.android.exoplayer2.ui.SimpleExoPlayerView
import com.telrero.petbar_android.ApiHandler
import com.telrero.petbar_android.LayoutHelper
import com.telrero.petbar_android.R
import com.telrero.petbar_android.activity.AppContainerActivity
import com.telrero.petbar_android.adapters.BaseContentAdapter
import com.telrero.petbar_android.fragments.PostDetailFragment
import com.telrero.petbar_android.pojos.Post
import com.telrero.petbar_android.view.ProfileImageView
import com.telrero.petbar_android.view.TaggableTextView
import com.telrero.petbar_android.view.VideoPlayerView

class VideoViewHolder(inflater: LayoutInflater, viewGroup: ViewGroup) : PostViewHolder(inflater.inflate(R.layout.feed_item_video, viewGroup, false)) {
    private val profileImage: ProfileImageView
    private val titleText: TaggableTextView
    val playerView: SimpleExoPlayerView
    val timeRemainingView: TextView
    private val previewImage: ImageView
    private val videoView: VideoPlayerView

    init {
        profileImage = itemView.findViewById(R.id.item_profile_image)
        titleText = itemView.findViewById(R.id.item_title)
        // ID_TIME_REMAINING_VIEW
        timeRemainingView = itemView.findViewById(267254478)
        // ID_PLAYER_VIEW
        playerView = itemView.findViewById(267188958)
        previewImage = itemView.findViewById(R.id.item_image)
        videoView = itemView.findViewById(R.id.video_view)

        // These fields are not declared in this class; they are filled here from this layout's
        // views.
        menuButton = itemView.findViewById(R.id.item_dots)
        likeAnimation = itemView.findViewById(R.id.btn_like)
        dislikeAnimation = itemView.findViewById(R.id.btn_dis_like)
        commentIcon = itemView.findViewById(R.id.btn_comment)
        likesView = itemView.findViewById(R.id.likesCount)
        dislikesView = itemView.findViewById(R.id.disLikesCount)
        commentCountView = itemView.findViewById(R.id.commentsCount)

        // Hides the player's built-in playback controls.
        playerView.useController = false
    }

    /**
     * The base binding runs first, then this layer adds the video-specific views.
     */
    override fun bindPostDetails(activity: AppContainerActivity, post: Post) {
        super.bindPostDetails(activity, post)

        val l2Container = post.postedBy
        profileImage.loadProfileImage(l2Container.profilePicture, l2Container.type, false)

        var title: String
        var coverImage: String

        // For a shared post, the caption and cover come from the original post rather than the
        // share.
        if (post.type == "share") {
            val sharedPost = post.getOriginalPost()

            val originalVideo = sharedPost?.getVideo()
            // A missing original video or preview URL becomes an empty string passed to Glide.
            coverImage = originalVideo?.previewImageUrl ?: ""

            val density = activity.resources.displayMetrics.density
            // Converts 8dp to pixels, truncating: at a density of 2.0 this gives 16px, and at
            // 2.625 it gives 21px.
            val padding = (density * 8).toInt()
            title = post.getOriginalPost().getTitle()?.trim() ?: ""

            val hasTitle = title.isNotEmpty()
            // The title was trimmed, so a whitespace-only shared caption counts as empty and gets
            // the plain style and a hidden title.
            if (hasTitle) {
                // Show the shared post's caption on a gradient background
                contentView.background = ResourcesCompat.getDrawable(activity.resources, R.drawable.gradient_main, null)
                titleText.setPadding(padding, padding, padding, padding)
                titleText.setTextColor(ResourcesCompat.getColor(activity.resources, R.color.White, null))
                titleText.setLinkTextColor(ResourcesCompat.getColor(activity.resources, R.color.White, null))
            }
            else {
                contentView.background = null
                titleText.setPadding(0, 0, 0, 0)
                titleText.setTextColor(ResourcesCompat.getColor(activity.resources, R.color.MidGray, null))
                titleText.setLinkTextColor(ResourcesCompat.getColor(activity.resources, R.color.PetOrangeDefault, null))
            }
        }
        else {
            // This title is not trimmed, so a whitespace-only caption still counts as present and
            // is shown.
            title = post.getTitle()
            coverImage = post.getVideo()?.previewImageUrl ?: ""

            // Every branch resets background, padding and colours because holders are recycled;
            // otherwise a shared post's gradient and white text would carry over to a plain post.
            contentView.background = null

            titleText.setPadding(0, 0, 0, 0)
            titleText.setTextColor(ResourcesCompat.getColor(activity.resources, R.color.MidGray, null))
            titleText.setLinkTextColor(ResourcesCompat.getColor(activity.resources, R.color.PetOrangeDefault, null))
        }

        // The title view is hidden entirely when empty rather than left as blank space.
        val hasTitleText = title.isNotEmpty()
        if (hasTitleText) {
            titleText.visibility = View.VISIBLE
            titleText.linkifyText(activity, title)
        }
        else {
            titleText.visibility = View.GONE
        }

        // A new listener is attached on each bind so it always holds the current post.
        playerView.setOnClickListener(VideoPostClickListener(activity, post))

        Glide.with(activity).load(coverImage).into(previewImage)

        // Reset the video view's minimum height
        videoView.resetHeightMinimum()
    }

    /**
     * The menu listener is attached only when isLoggedIn is true; otherwise nothing is set here.
     */
    override fun bindMenu(adapter: BaseContentAdapter, apiHandler: ApiHandler, post: Post) {
        val loggedIn = isLoggedIn

        if (loggedIn) {
            menuButton?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // LayoutHelper.showPostMenu receives this runnable and decides when to run it;
                    // running it opens videoView's quality menu.
                    val runnable = object : Runnable {
                        override fun run() {
                            videoView.showQualityMenu(videoView)
                        }
                    }
                    LayoutHelper.showPostMenu(apiHandler, adapter, v, post, runnable)
                }
            })
        }
    }

    /**
     * Opens the post's detail screen with openToComments false, through the activity's
     * showFragment.
     */
    private class VideoPostClickListener(
        private val activity: AppContainerActivity,
        private val post: Post) : View.OnClickListener {

        override fun onClick(view: View) {
            val fragment = PostDetailFragment.newInstance(post, openToComments = false)
            activity.showFragment(fragment)
        }
    }
}
