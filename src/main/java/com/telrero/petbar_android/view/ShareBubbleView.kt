/*
 * Builds a compact preview of a shared post, with its caption, view count, posting time and the
 * poster's avatar and name. The view_share_bubble layout is inflated in init, and both public
 * methods find their child views by id inside it. bindPost fills the preview from a Post.
 * showDeletedPost instead shows an apology caption and hides the count, the date and the user row.
 */
package com.telrero.petbar_android.view

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.telrero.petbar_android.ApiHandler
import com.telrero.petbar_android.R
import com.telrero.petbar_android.activity.AppContainerActivity
import com.telrero.petbar_android.fragments.ProfileDetailFragment
import com.telrero.petbar_android.pojos.Post
import com.telrero.petbar_android.pojos.Profile
import com.telrero.petbar_android.util.DateUtils

class ShareBubbleView @JvmOverloads constructor(
    context: Context,
) : LinearLayout(context) {

    init {
        inflate(context, R.layout.view_share_bubble, this)
    }

    fun bindPost(hostActivity: AppContainerActivity, originalPost: Post) {
        val user = originalPost.postedBy
        // When the post has no postedBy, nothing is bound and every view keeps its layout
        // defaults.
        if (user != null) {
            // The poster row becomes clickable only when a current profile exists.
            val hasCurrentProfile = ApiHandler.getCurrentProfile() != null

            // Set up the caption
            val originalCaption = findViewById<TaggableTextView>(R.id.original_caption)
            // Text posts show their description and other post types show their title.
            val caption = if (originalPost.type == "text") originalPost.description else originalPost.title
            // A null or empty caption hides the caption view instead of showing an empty line.
            if (caption != null && caption.isNotEmpty()) {
                originalCaption.linkifyText(hostActivity, caption)
            } else {
                originalCaption.visibility = GONE
            }

            // Set up the view count and the posting time
            val txtViewCount = findViewById<TextView>(R.id.txt_view_count)
            txtViewCount.setText(resources.getString(R.string.text_number_seen, originalPost.views))
            val txtDatePosted = findViewById<TextView>(R.id.txt_date_posted)
            val timePosted = originalPost.timePosted
            val timePostedPrefix = resources.getString(R.string.time_posted_prefix)
            // DateUtils builds the shown time from timePosted, using the time_posted_prefix
            // string.
            val timeText = DateUtils.formatTimeAgo(resources, timePosted, timePostedPrefix)
            txtDatePosted.text = timeText

            // Set up the user's name area
            if (hasCurrentProfile) {
                findViewById<LinearLayout>(R.id.lyt_user).setOnClickListener(ProfileClickListener(hostActivity, user))
            }
            val imageView = findViewById<RoundedCornerImageView>(R.id.item_profile_image)
            imageView.loadProfileImage(user.profilePicture, user.type, false)
            val nameTextView = findViewById<TextView>(R.id.item_username)
            nameTextView.text =  user.profileName
        }
    }

    /**
     * Only hides views and sets the caption, so showing a deleted post after bindPost leaves the
     * already bound avatar and name inside the hidden lyt_user.
     */
    fun showDeletedPost(activity: AppContainerActivity) {
        val originalCaption = findViewById<TaggableTextView>(R.id.original_caption)
        val caption = activity.getString(R.string.label_sorry_post_was_deleted)
        originalCaption.linkifyText(activity, caption)
        val txtViewCount = findViewById<TextView>(R.id.txt_view_count)
        txtViewCount.visibility = GONE
        val txtDatePosted = findViewById<TextView>(R.id.txt_date_posted)
        txtDatePosted.visibility = GONE
        val userlyt = findViewById<LinearLayout>(R.id.lyt_user)
        userlyt.visibility = GONE
    }

    /**
     * Keeps the host activity and the poster's profile, so a tap opens that profile's
     * ProfileDetailFragment through the FACTORY.
     */
    private class ProfileClickListener(
        private val activity: AppContainerActivity,
        private val profile: Profile,
    ) : View.OnClickListener {

        override fun onClick(view: View?) {
            val fragment = ProfileDetailFragment.FACTORY.newInstance(profile)
            activity.showFragment(fragment)
        }
    }
}
