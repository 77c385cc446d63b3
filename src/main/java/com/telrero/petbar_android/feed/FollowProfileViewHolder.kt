/*
 * Shows one suggested profile in a list, with a follow toggle, a remove button and a cell that
 * opens the profile. bind fills the row and sets the button's state from toFollowRelationship. The
 * click handlers do not restyle the button themselves; they report a pending state and then the
 * request's outcome to the host ChooseProfilesToFollowActivity through onProfileChanged. If the
 * host is some other activity, those reports are dropped but the network requests still go out.
 * setFollowState restyles the button only when the state actually changes.
 */
package com.telrero.petbar_android.feed

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.telrero.petbar_android.ApiHandler
import com.telrero.petbar_android.R
import com.telrero.petbar_android.ResultCallback
import com.telrero.petbar_android.activity.AppContainerActivity
import com.telrero.petbar_android.activity.ChooseProfilesToFollowActivity
import com.telrero.petbar_android.adapters.CategoryProfilesAdapter
import com.telrero.petbar_android.pojos.Profile
import com.telrero.petbar_android.view.ProfileImageView

class FollowProfileViewHolder(private val apiHandler: ApiHandler, private val adapter: CategoryProfilesAdapter) :
    RecyclerView.ViewHolder(View.inflate(apiHandler.activity, R.layout.view_categorised_profile, null)) {
    /**
     * Starts at READY_TO_FOLLOW. Because setFollowState ignores an unchanged state, a first bind
     * to READY_TO_FOLLOW leaves the button with the style it has in the layout.
     */
    private var followState = FollowStatus.READY_TO_FOLLOW
    private val profileImage: ProfileImageView?
    private val username: TextView?
    private val followButton: Button?
    private val removeButton: ImageButton?
    private val userCell: ViewGroup?
    private val activity: ChooseProfilesToFollowActivity?

    init {
        // Inflating with a null parent leaves the root without layout params, so full width and
        // wrap-content height are set here.
        itemView.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        profileImage = itemView.findViewById(R.id.item_profile_image) as ProfileImageView
        username = itemView.findViewById(R.id.item_username) as TextView
        followButton = itemView.findViewById(R.id.btn_follow) as Button
        removeButton = itemView.findViewById(R.id.btn_remove) as ImageButton
        userCell = itemView.findViewById(R.id.user_cell)
        // The safe cast gives null instead of throwing when the activity is another type, and
        // every onProfileChanged call then does nothing.
        activity = apiHandler.activity as? ChooseProfilesToFollowActivity
    }

    fun bind(user: Profile) {
        profileImage!!.loadThumbnail(user.profilePicture, user.type)
        username!!.text = user.profileName
        // Only a value of exactly 1 counts as followed; any other value shows the follow style.
        if (user.toFollowRelationship == 1) {
            setFollowState(FollowStatus.FOLLOWED)
        } else {
            setFollowState(FollowStatus.READY_TO_FOLLOW)
        }

        // followState is read at click time; in FOLLOW_RQED or UNFOLLOW_RQED neither branch
        // matches, so the tap does nothing.
        followButton!!.setOnClickListener {
            if (followState == FollowStatus.READY_TO_FOLLOW) {
                // Reports the pending state before sending. The callback reports FOLLOWED on true,
                // or rolls back to READY_TO_FOLLOW on false or null.
                activity?.onProfileChanged(user, FollowStatus.FOLLOW_RQED)
                apiHandler.sendFollowRequest(user, object : ResultCallback<Boolean> {
                    override fun accept(success: Boolean?) {
                        if (success == true) {
                            activity?.onProfileChanged(user, FollowStatus.FOLLOWED)
                        } else {
                            activity?.onProfileChanged(user, FollowStatus.READY_TO_FOLLOW)
                        }
                    }
                })
            } else if (followState == FollowStatus.FOLLOWED) {
                // Same pattern in reverse: the pending state is reported first, READY_TO_FOLLOW is
                // reported on success, and FOLLOWED is restored on failure or null.
                activity?.onProfileChanged(user, FollowStatus.UNFOLLOW_RQED)
                apiHandler.unfollowProfile(user, object : ResultCallback<Boolean> {
                    override fun accept(success: Boolean?) {
                        if (success == true) {
                            activity?.onProfileChanged(user, FollowStatus.READY_TO_FOLLOW)
                        } else {
                            activity?.onProfileChanged(user, FollowStatus.FOLLOWED)
                        }
                    }
                })
            }

        }
        // Removes this profile from the adapter's list; no request is sent.
        removeButton!!.setOnClickListener {
            adapter.removeFromList(user)
        }
        // Builds the profile intent through AppContainerActivity and starts it from the handler's
        // activity.
        userCell!!.setOnClickListener {
            val intent = AppContainerActivity.profileDetailIntent(apiHandler.activity, user, false)
            apiHandler.activity.startActivity(intent)
        }
    }

    /**
     * Pending states take the look of the expected outcome: FOLLOW_RQED already shows the outlined
     * "unfollow" button, and UNFOLLOW_RQED shows the filled "follow" one.
     */
    public fun setFollowState(newState: FollowStatus) {
        if (followState != newState) {
            followState = newState
            when (followState) {
                FollowStatus.READY_TO_FOLLOW, FollowStatus.UNFOLLOW_RQED -> {
                    applyButtonStyle(followButton!!, false, R.string.action_follow)
                }
                FollowStatus.FOLLOWED, FollowStatus.FOLLOW_RQED -> {
                    applyButtonStyle(followButton!!, true, R.string.action_unfollow)
                }
                else -> {
                }
            }
        }
    }

    /**
     * true gives an outlined pink capsule with pink text; false gives a filled pink capsule with
     * white text. The label comes from textId in both cases.
     */
    private fun applyButtonStyle(button: Button, isFollowed: Boolean, textId: Int) {
        val res = apiHandler.activity.resources
        if (isFollowed) {
            button.background = ResourcesCompat.getDrawable(res, R.drawable.pink_capsule_outline, null)
            button.setTextColor(ResourcesCompat.getColor(res, R.color.PetPinkDefault, null))
            button.setText(textId)
        } else {
            button.background = ResourcesCompat.getDrawable(res, R.drawable.pink_capsule, null)
            button.setTextColor(ResourcesCompat.getColor(res, R.color.White, null))
            button.setText(textId)
        }
    }
}
