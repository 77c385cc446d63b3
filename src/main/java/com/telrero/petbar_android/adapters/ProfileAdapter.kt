/*
 * Lists the stored profiles, each row with a name, an avatar and a privacy toggle. Nothing shows
 * until loadProfiles runs, because profiles stays null and the count stays zero. Flipping a toggle
 * sends a privacy request through the app state. The toggle stays disabled until the request
 * succeeds or fails, and is then reset to the profile's stored value. On success, the new value is
 * written to the profile and persisted.
 */
package com.telrero.petbar_android.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import android.widget.ToggleButton
import androidx.recyclerview.widget.RecyclerView
import com.telrero.petbar_android.ApiHandler
import com.telrero.petbar_android.R
import com.telrero.petbar_android.activity.AppContainerActivity
import com.telrero.petbar_android.contracts.AppStateProvider
import com.telrero.petbar_android.pojos.Profile
import com.telrero.petbar_android.view.ProfileImageView

class ProfileAdapter constructor(
        private val containerActivity: AppContainerActivity,
        private val apiOwner: AppStateProvider
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Null until loadProfiles runs. getItemCount and onBindViewHolder treat null as an empty list.
     */
    private var profiles: List<Profile>? = null

    fun loadProfiles() {
        profiles = ApiHandler.getProfiles()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return if (profiles != null) profiles!!.size else 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val userView = containerActivity.layoutInflater.inflate(R.layout.user_item_with_toggley_bit, parent, false)

        return ProfileViewHolder(userView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (profiles != null) {
            if (holder is ProfileViewHolder) {
                val profile: Profile = profiles!!.get(position)
                holder.bind(profile)
            }
        }
    }

    private inner class ProfileViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val avatarView: ProfileImageView
        private val usernameView: TextView
        private val privateToggle: ToggleButton
        /**
         * These belong to the holder rather than the profile, so they follow whichever profile the
         * recycled holder last showed.
         */
        private var updating = false
        private var boundProfile: Profile? = null

        fun bind(profile: Profile) {
            // A rebind of the same profile keeps the toggle locked while its request runs.
            if (boundProfile !== profile) {
                updating = false
                privateToggle.setEnabled(true)
            }
            boundProfile = profile
            usernameView.setText(profile.getProfileName())
            val picture = profile.getProfilePicture()
            if (picture != null) {
                avatarView.setVisibility(View.VISIBLE)
                avatarView.loadProfileImage(picture, profile.getType(), false)
            } else {
                // INVISIBLE keeps the avatar's space, so rows without a picture keep the same
                // layout.
                avatarView.setVisibility(View.INVISIBLE)
            }
            // a recycled holder must not report this state change for its previous profile
            privateToggle.setOnCheckedChangeListener(null)
            privateToggle.setChecked(profile.getIsPrivate())

            privateToggle.setOnCheckedChangeListener { compoundButton: CompoundButton, checked: Boolean ->
                if (!updating) {
                    updating = true
                    privateToggle.setEnabled(false)
                    apiOwner.getAppState().setProfilePrivacy(
                            containerActivity,
                            profile.getLoginToken(),
                            checked, Runnable {
                        // The value is saved and persisted even if this holder has since moved to
                        // another profile.
                        profile.setIsPrivate(checked)
                        ApiHandler.persistProfiles(containerActivity)
                        // Only a holder still bound to this profile touches its toggle. A recycled
                        // holder was already set up by its new bind.
                        if (boundProfile === profile) {
                            privateToggle.setChecked(profile.getIsPrivate())
                            privateToggle.setEnabled(true)
                            updating = false
                        }
                    }, Runnable {
                        // On failure, the toggle returns to the stored value, which undoes the
                        // user's flip.
                        if (boundProfile === profile) {
                            privateToggle.setChecked(profile.getIsPrivate())
                            privateToggle.setEnabled(true)
                            updating = false
                        }
                    })
                }
            }
        }

        init {
            avatarView = itemView.findViewById(R.id.item_profile_image)
            usernameView = itemView.findViewById(R.id.item_username)
            privateToggle = itemView.findViewById(R.id.tgl_toggle_privvacy)
        }
    }
}
