/*
 * Shows a text post or a text share in the feed, and also a placeholder card for a deleted post.
 * bindPostDetails runs the base binding, shows the action row and then styles the text. A share's
 * original description goes on a gradient with white text and padding, while a plain post uses
 * gray text with no background. bindDeletedPost hides the action row, binds the menu, and fills in
 * the header and text itself. Because both paths call setActionsHidden, a holder reused after a
 * deleted post gets its action row back.
 */
package com.telrero.petbar_android.feed

import android.graphics.Typeface
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.res.ResourcesCompat
import com.telrero.petbar_android.ApiHandler
import com.telrero.petbar_android.R
import com.telrero.petbar_android.activity.AppContainerActivity
import com.telrero.petbar_android.adapters.BaseContentAdapter
import com.telrero.petbar_android.pojos.Post
import com.telrero.petbar_android.util.DateUtils
import com.telrero.petbar_android.view.ProfileImageView
import com.telrero.petbar_android.view.TaggableTextView

class TextFeedViewHolder(inflater: LayoutInflater, viewGroup: ViewGroup) :
    PostViewHolder(inflater.inflate(R.layout.feed_item_text, viewGroup, false)) {

    private val profileImage: ProfileImageView
    private val text: TaggableTextView

    init {
        menuButton = itemView.findViewById(R.id.item_dots)
        profileImage = itemView.findViewById(R.id.item_profile_image)
        text = itemView.findViewById(R.id.item_text)
        likeAnimation = itemView.findViewById(R.id.btn_like)
        dislikeAnimation = itemView.findViewById(R.id.btn_dis_like)
        commentIcon = itemView.findViewById(R.id.btn_comment)
        likesView = itemView.findViewById(R.id.likesCount)
        dislikesView = itemView.findViewById(R.id.disLikesCount)
        commentCountView = itemView.findViewById(R.id.commentsCount)
    }

    override fun bindPostDetails(activity: AppContainerActivity, post: Post) {
        super.bindPostDetails(activity, post)
        setActionsHidden(false)
        val postedBy = post.postedBy
        profileImage.loadProfileImage(postedBy.profilePicture, postedBy.type, false)

        var description = ""

        if ("share" == post.type) {
            // A share with no original post stops here, so the text view keeps whatever styling
            // and visibility an earlier bind gave it.
            val orig = post.originalPost ?: return
            // Only the trimmed original description is used. If it is empty, the share keeps the
            // background and colors the view already had, and the text is hidden below.
            description = orig.description?.trim() ?: ""
            if (description.isNotEmpty()) {
                // This converts 8dp to pixels: at a density of 2.625 it is int(21.0) = 21px.
                val paddingPx =
                    (8 * activity.resources.displayMetrics.density).toInt()
                contentView.background = ResourcesCompat.getDrawable(activity.resources, R.drawable.gradient_main, null)

                text.setPadding(paddingPx, paddingPx, paddingPx, paddingPx)
                text.setTextColor(ResourcesCompat.getColor(activity.resources, R.color.White, null))
                text.setLinkTextColor(ResourcesCompat.getColor(activity.resources, R.color.White, null))
            }
        } else {
            contentView.background = null
            text.setPadding(0, 0, 0, 0)
            text.setTextColor(ResourcesCompat.getColor(activity.resources, R.color.MidGray, null))
            text.setLinkTextColor(ResourcesCompat.getColor(activity.resources, R.color.PetOrangeDefault, null))
            description = post.description
        }

        // Non-empty text is passed to linkifyText, and empty text hides the view instead.
        if (description.isNotEmpty()) {
            text.visibility = View.VISIBLE
            text.linkifyText(activity, description)
        } else {
            text.visibility = View.GONE
        }
    }

    fun bindDeletedPost(
        adapter: BaseContentAdapter, apiHandler: ApiHandler,
        post: Post
    ) {
        setActionsHidden(true)
        bindMenu(adapter, apiHandler, post)
        val postedBy = post.postedBy
        profileImage.loadProfileImage(postedBy.profilePicture, postedBy.type, false)

        // The deleted-post message replaces the body, and the text view's visibility is not
        // changed here.
        text.setText(R.string.label_sorry_post_was_deleted)
        val r = apiHandler.activity.getResources()
        // The !! throws if the post has no poster.
        val profileName = post.postedBy!!.profileName
        val name = r.getString(R.string.text_shared_a_post, profileName)
        val spannableStringBuilder = SpannableString(name)
        // This bolds the first profileName.length characters, which matches the name only if
        // text_shared_a_post starts with it.
        spannableStringBuilder.setSpan(
            StyleSpan(Typeface.BOLD),
            0,
            profileName.length,
            0
        )
        usernameView.text = spannableStringBuilder
        val timePosted = post.timePosted
        val timePostedFormat = r.getString(R.string.time_posted_prefix)

        val time = DateUtils.formatTimeAgo(r, timePosted, timePostedFormat)
        // The formatted time loses its first seven characters before it goes into the shared
        // prefix, and substring throws if that text is shorter than seven.
        datePostedView.text = r.getString(R.string.time_shared_prefix, time.substring(7))
    }

    /**
     * Hides or shows the like, comment and view-count controls together with their counts, and
     * leaves the dislike views as they are.
     */
    private fun setActionsHidden(hidden: Boolean) {
        val mode = if (hidden) View.GONE else View.VISIBLE
        likeAnimation?.visibility = mode
        likesView?.visibility = mode
        commentIcon?.visibility = mode
        commentCountView?.visibility = mode
        viewCountView.visibility = mode
    }
}
