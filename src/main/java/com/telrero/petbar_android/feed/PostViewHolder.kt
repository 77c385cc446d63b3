/*
 * Binds a feed post's header, date, view count, share caption, reactions and menu into a
 * RecyclerView row; subclasses supply the content views and assign the nullable reaction and menu
 * views. bindPostDetails fills the text and wires taps to the profile and detail pages.
 * bindReactions sets the Lottie state from post.reaction, wires like, dislike and comment taps,
 * then fills the counts. Like and dislike taps hand both animations and a count-refreshing
 * Runnable to ApiHandler. isLoggedIn is read once per holder and gates the profile and menu
 * listeners.
 */
package com.telrero.petbar_android.feed

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.telrero.petbar_android.ApiHandler
import com.telrero.petbar_android.LayoutHelper
import com.telrero.petbar_android.R
import com.telrero.petbar_android.VideoPlayerHolder
import com.telrero.petbar_android.activity.AppContainerActivity
import com.telrero.petbar_android.adapters.BaseContentAdapter
import com.telrero.petbar_android.fragments.CommentsFragment
import com.telrero.petbar_android.fragments.PostDetailFragment
import com.telrero.petbar_android.fragments.ProfileDetailFragment
import com.telrero.petbar_android.pojos.Post
import com.telrero.petbar_android.pojos.Profile
import com.telrero.petbar_android.util.DateUtils
import com.telrero.petbar_android.view.TaggableTextView

abstract class PostViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val contentView: ViewGroup = itemView.findViewById(R.id.item_content)
    private val usernameHeader: LinearLayout = itemView.findViewById(R.id.username_header_holder)
    val usernameView: TextView = itemView.findViewById(R.id.item_username)
    /**
     * findViewById returns null when a layout lacks these ids, so both are nullable and every use
     * is guarded.
     */
    private val shareTextView: TaggableTextView? = itemView.findViewById(R.id.item_share_text)
    private val shareCaptionFrame: ViewGroup? = itemView.findViewById(R.id.lyt_share_caption_frame)
    val viewCountView: TextView = itemView.findViewById(R.id.item_view_count)
    val datePostedView: TextView = itemView.findViewById(R.id.item_date_posted)

    var menuButton: View? = null

    /**
     * Evaluated once when the holder is constructed, so a recycled holder keeps this value even if
     * the login state changes later.
     */
    val isLoggedIn = ApiHandler.getCurrentProfile() != null

    open fun bindPostDetails(activity: AppContainerActivity, post: Post) {
        val resources = activity.resources
        val profile = post.postedBy
        if (isLoggedIn) {
            usernameHeader.setOnClickListener(ProfileClickListener(activity, profile))
        }
        val timePosted = post.timePosted
        val prefix = resources.getString(R.string.time_posted_prefix)
        datePostedView.text = DateUtils.formatTimeAgo(resources, timePosted, prefix)
        // Share posts show "sharer / original poster" in the header with two gray spans instead of
        // the plain profile name.
        if (post.type == "share") {
            val sharedByName = post.postedBy.profileName
            val sharedFromName = post.originalPost.postedBy.profileName
            val text = resources.getString(R.string.text_shared, sharedByName, sharedFromName)
            val color = ResourcesCompat.getColor(activity.resources, R.color.MidGray, null)
            val colorByName = ForegroundColorSpan(color)
            val colorFromName = ForegroundColorSpan(color)
            // Span offsets come only from name lengths: with sharedByName "Rex" (3) and
            // sharedFromName "Bella" (5), the first span covers 3 to 11 and the second runs from
            // 16 to the end of text. setSpan throws if an offset passes the text length.
            val byNameEnd = 8 + sharedByName.length
            val styledText = SpannableStringBuilder(text)
            styledText.setSpan(colorByName, sharedByName.length, byNameEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            styledText.setSpan(
                colorFromName,
                byNameEnd + sharedFromName.length,
                text.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            usernameView.text = styledText
            // A null description becomes "" through orEmpty, and a whitespace-only caption trims
            // to "", so both count as no caption. That hides the share text and shows the share's
            // own views rather than the original's.
            val caption = post.description?.trim()?.toString().orEmpty()
            viewCountView.text = resources.getString(
                R.string.text_number_seen,
                if (caption.isNotEmpty()) post.originalPost.views else post.views
            )
            if (shareTextView != null) {
                if (caption.isNotEmpty()) {
                    shareTextView.visibility = View.VISIBLE
                    shareTextView.linkifyText(activity, caption)

                    viewCountView.text = resources.getString(R.string.text_number_seen, post.originalPost.views)
                } else {
                    shareTextView.visibility = View.GONE
                }
            }
        } else {
            usernameView.text = post.postedBy.profileName
            // Hidden here so that a recycled row that last showed a share caption does not keep it
            // for a plain post.
            shareTextView?.let { it.visibility = View.GONE }
            val views = post.views
            viewCountView.text = resources.getString(R.string.text_number_seen, views)
        }
        // The content area and the caption frame lead to the same detail page, and openPostDetail
        // decides whether anything opens.
        contentView.setOnClickListener {
            openPostDetail(activity, post)
        }
        shareCaptionFrame?.setOnClickListener {
            openPostDetail(activity, post)
        }
    }

    private fun openPostDetail(activity: AppContainerActivity, post: Post) {
        // Only text, image, share and video posts open the detail page; quiz shares don't.
        when (post.type) {
            "text", "image", "share", "video" -> {}
            else -> return
        }
        // The safe call lets posts with no originalPost pass this check.
        if (post.originalPost?.type == "quizShare") return
        // Release the shared player before opening the detail page.
        if (VideoPlayerHolder.getPlayer() != null) {
            VideoPlayerHolder.release()
        }
        activity.showFragment(PostDetailFragment.newInstance(post, false))
    }

    // Reaction buttons
    var likeAnimation: LottieAnimationView? = null
    var dislikeAnimation: LottieAnimationView? = null
    /**
     * bindReactions checks only the two animations and commentIcon, but bindCounts dereferences
     * these three count views with !!. A subclass that assigns the first three must assign these
     * too.
     */
    var likesView: TextView? = null
    var dislikesView: TextView? = null
    var commentIcon: ImageView? = null
    var commentCountView: TextView? = null

    /**
     * Binds like/dislike/comment UI state + click handlers for [post].
     * Safe to call multiple times (rebinds views from [post]).
     *
     * Precondition: like/dislike/comment views must be assigned by the subclass
     * before the first call. If they're null, this method silently no-ops
     * (bail at the top).
     */
    fun bindReactions(apiHandler: ApiHandler, post: Post) {
        if (likeAnimation == null || dislikeAnimation == null || commentIcon == null) return
        // Order: the animation state is set first, then listeners bound to this post, then the
        // counts.
        updateReactionState(post)
        likeAnimation!!.setOnClickListener(LikeClickListener(post, apiHandler))
        dislikeAnimation!!.setOnClickListener(DislikeClickListener(post, apiHandler))
        commentIcon!!.setOnClickListener(CommentClickListener(post, apiHandler))
        bindCounts(post)
    }

    /**
     * Reaction 1 shows the like animation at its last frame, 2 the dislike one, and any other
     * value resets both to frame 0. For example, reaction 2 gives like 0f and dislike 1f. Callers
     * must ensure both animations are non-null.
     */
    protected fun updateReactionState(post: Post) {
        when (post.reaction) {
            1 -> {
                likeAnimation!!.progress = 1f
                dislikeAnimation!!.progress = 0f
            }
            2 -> {
                likeAnimation!!.progress = 0f
                dislikeAnimation!!.progress = 1f
            }
            else -> {
                likeAnimation!!.progress = 0f
                dislikeAnimation!!.progress = 0f
            }
        }
    }

    /**
     * Reads the counts from the post at call time, so it is also rerun by the reaction callbacks
     * after ApiHandler has run.
     */
    protected fun bindCounts(post: Post) {
        likesView!!.text = Post.getAbbreviatedCount(post.likes)
        dislikesView!!.text = Post.getAbbreviatedCount(post.dislikes)
        commentCountView!!.text = Post.getAbbreviatedCount(post.commentCount)
    }

    /**
     * Binds the post menu button click. Click listener is bound to the [post]
     * passed in here, not to whatever happens to be at its position at click time.
     *
     * Does nothing when there is no menu button or the user is logged out.
     */
    open fun bindMenu(adapter: BaseContentAdapter, apiHandler: ApiHandler, post: Post) {
        // The listener captures the post passed here, so a later rebind replaces it with the new
        // post.
        if (menuButton != null && isLoggedIn) {
            menuButton!!.setOnClickListener(PostMenuClickListener(apiHandler, adapter, post))
        }
    }

    /**
     * Holds the profile captured at bind time, not the one shown at click time.
     */
    private class ProfileClickListener(private val activity: AppContainerActivity, private val profile: Profile) :
        View.OnClickListener {
        override fun onClick(view: View) {
            activity.showFragment(ProfileDetailFragment.FACTORY.newInstance(profile))
        }
    }

    private class PostMenuClickListener(
        private val apiHandler: ApiHandler, private val adapter: BaseContentAdapter, private val post: Post
    ) : View.OnClickListener {
        override fun onClick(view: View) {
            LayoutHelper.showPostMenu(apiHandler, adapter, view, post, null)
        }
    }

    /**
     * Inner so it can pass the holder's current animation fields to ApiHandler and reach
     * bindCounts. Reaction 1 clears the like; reaction 0 or 2 sets it.
     */
    private inner class LikeClickListener(private val post: Post, private val apiHandler: ApiHandler) :
        View.OnClickListener {
        override fun onClick(view: View) {
            if (post.reaction == 1) {
                apiHandler.clearReaction(post, LikeAddedRunnable(), likeAnimation, dislikeAnimation)
            } else {
                apiHandler.setLikeReaction(post, LikeRemovedRunnable(), likeAnimation, dislikeAnimation)
            }
        }

        /**
         * Both callbacks only refresh the three counts from the post captured by this listener.
         */
        private inner class LikeRemovedRunnable : Runnable {
            override fun run() {
                bindCounts(post)
            }
        }

        private inner class LikeAddedRunnable : Runnable {
            override fun run() {
                bindCounts(post)
            }
        }
    }

    /**
     * Mirrors the like listener with reaction code 2: a disliked post is cleared, any other is set
     * to dislike.
     */
    private inner class DislikeClickListener(private val post: Post, private val apiHandler: ApiHandler) :
        View.OnClickListener {
        override fun onClick(view: View) {
            if (post.reaction == 2) {
                apiHandler.clearReaction(post, DislikeAddedRunnable(), likeAnimation, dislikeAnimation)
            } else {
                apiHandler.setDislikeReaction(post, DislikeRemovedRunnable(), likeAnimation, dislikeAnimation)
            }
        }

        private inner class DislikeRemovedRunnable : Runnable {
            override fun run() {
                bindCounts(post)
            }
        }

        private inner class DislikeAddedRunnable : Runnable {
            override fun run() {
                bindCounts(post)
            }
        }
    }

    /**
     * Nested rather than inner, so it holds no holder reference. Ids of zero or below show a
     * warning toast. Otherwise comments open only when apiHandler.activity is an
     * AppContainerActivity, and nothing happens for other activities.
     */
    private class CommentClickListener(private val post: Post, private val apiHandler: ApiHandler) :
        View.OnClickListener {
        override fun onClick(view: View) {
            if (post.id <= 0) {
                LayoutHelper.showToastById(R.string.warn_post_id_not_available, apiHandler.activity)
            } else {
                val activity = apiHandler.activity
                if (activity is AppContainerActivity) {
                    activity.showFragment(CommentsFragment.newInstance(post))
                }
            }
        }
    }
}
