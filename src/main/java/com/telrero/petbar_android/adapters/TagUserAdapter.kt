/*
 * Lists candidate profiles in a photo-tag lookup. The profile list is fixed at construction.
 * Tapping a row passes its profile to the lookup view's onProfileChosen callback and then hides
 * the lookup view's parent if that parent is a FrameLayout. All rows use the tag_username_item
 * layout.
 */
package com.telrero.petbar_android.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.telrero.petbar_android.ApiHandler
import com.telrero.petbar_android.R
import com.telrero.petbar_android.pojos.Profile
import com.telrero.petbar_android.view.PhotoTagLookupView
import com.telrero.petbar_android.view.ProfileImageView

class TagUserAdapter(
    apiHandler: ApiHandler,
    private val lookupView: PhotoTagLookupView,
    private val profiles: List<Profile>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int = profiles.size
    /**
     * The view type is the profile id, so profiles with different ids get different types even
     * though onCreateViewHolder builds the same holder for each. A position past the end gives 0.
     */
    override fun getItemViewType(position: Int): Int = if (profiles.size > position) profiles[position].id else 0
    /**
     * The inner holder reaches the lookup view through this getter to fire the callback and hide
     * its container.
     */
    fun getLookupView(): PhotoTagLookupView = lookupView

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.tag_username_item, viewGroup, false)
        return TagUserViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? TagUserViewHolder)?.bind(profiles[position])
    }

    private inner class TagUserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val avatarView: ProfileImageView = itemView.findViewById(R.id.prof_image)
        private val userNameView: TextView = itemView.findViewById(R.id.user_name)
        private val fullNameView: TextView = itemView.findViewById(R.id.full_name)

        /**
         * Accepts Any and does nothing for items that are not a Profile.
         */
        fun bind(item: Any) {
            if (item is Profile) {
                userNameView.text = item.profileName
                fullNameView.text = item.fullName
                avatarView.loadProfileImage(item.profilePicture, item.type, false)
                itemView.setOnClickListener {
                    // onProfileChosen is nullable, so when no callback is set the tap still hides
                    // the FrameLayout parent.
                    getLookupView().onProfileChosen?.invoke(item)
                    (getLookupView().parent as? FrameLayout)?.visibility = View.GONE
                }
            }
        }
    }
}
