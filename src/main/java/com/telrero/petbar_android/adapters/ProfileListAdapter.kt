/*
 * Shows the account's profiles in a RecyclerView, followed by one extra row for adding a pet.
 * reloadProfiles fetches the list from ApiHandler and redraws everything. The extra row sits at
 * index profiles.size and is marked by view type 1, which decides which holder is created. Tapping
 * a profile row opens ProfileUpdateFragment through the container activity. Tapping the extra row
 * starts AddPetActivity.
 */
package com.telrero.petbar_android.adapters

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.telrero.petbar_android.ApiHandler
import com.telrero.petbar_android.R
import com.telrero.petbar_android.activity.AddPetActivity
import com.telrero.petbar_android.activity.AppContainerActivity
import com.telrero.petbar_android.fragments.ProfileUpdateFragment
import com.telrero.petbar_android.pojos.Profile
import com.telrero.petbar_android.view.ProfileImageView

/**
 * containerActivity supplies the layout inflater, hosts the update fragment and is the context
 * used to start AddPetActivity.
 */
class ProfileListAdapter(private val containerActivity: AppContainerActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Starts empty, so until reloadProfiles runs the list shows only the add-pet row.
     */
    private var profiles: List<Profile> = ArrayList()

    /**
     * Type 1 marks the trailing add-pet row. With 3 profiles, position 3 is type 1 and positions 0
     * to 2 are type 0.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == profiles.size) {
            1
        } else {
            0
        }
    }

    /**
     * Replaces the whole list and redraws every row with no item diffing, so call it after any
     * profile is added or edited.
     */
    fun reloadProfiles() {
        this.profiles = ApiHandler.getProfiles()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = profiles.size + 1 // Add 1 for adding a new pet
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = containerActivity.layoutInflater
        // Both branches inflate user_item; only the holder class differs, and that holder is what
        // makes the last row act as the add button.
        return if (viewType != 1) {
            val view: View = layoutInflater.inflate(R.layout.user_item, parent, false)
            ProfileViewHolder(view)
        } else {
            val view: View = layoutInflater.inflate(R.layout.user_item, parent, false)
            AddPetViewHolder(view)
        }
    }

    /**
     * AddPetViewHolder sets itself up in init, so only profile rows need binding. Their positions
     * are always below profiles.size, which keeps the index in range.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ProfileViewHolder) {
            val profile = profiles[position]
            holder.bind(profile)
        }
    }

    private inner class ProfileViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val avatarView: ProfileImageView = itemView.findViewById(R.id.item_profile_image)
        private val nameView: TextView = itemView.findViewById(R.id.item_username)
        private val typeView: TextView = itemView.findViewById(R.id.item_profile_type)

        /**
         * Runs on every reuse of the holder, so the click listener is replaced and always captures
         * the profile currently shown.
         */
        fun bind(profile: Profile) {
            // Open the item for editing if clicked.
            itemView.setOnClickListener {
                // Load the profile update fragment.
                val updateDialog = ProfileUpdateFragment.newInstance(profile)
                containerActivity.showFragment(updateDialog)
            }

            // Type 1 is personal, 2 is pet and 3 is business. Any other value shows the caution
            // drawable and leaves the type text empty.
            val type = profile.type
            val imageResource: Int
            // A builder lets the account-owner label follow the type label. For example, a master
            // pet profile shows the pet label and then the owner label.
            var profileType: StringBuilder = StringBuilder()
            when (type) {
                1 -> {
                    imageResource = R.drawable.owner_pic_round
                    profileType.append(itemView.resources.getString(R.string.profile_type_personal))
                }

                2 -> {
                    imageResource = R.drawable.pet_pic_round
                    profileType.append(itemView.resources.getString(R.string.profile_type_pet))
                }

                3 -> {
                    imageResource = R.drawable.business_pic_small
                    profileType.append(itemView.resources.getString(R.string.profile_type_business))
                }

                else -> {
                    imageResource = R.drawable.cautionsign
                }
            }
            if (profile.isMaster) {
                profileType.append(itemView.resources.getString(R.string.profile_type_account_owner))
            }

            nameView.text = profile.profileName
            typeView.visibility = View.VISIBLE
            typeView.text = profileType
            avatarView.visibility = View.VISIBLE
            // The per-type drawable is set first, and then loadProfileImage is called with the
            // stored picture and type.
            avatarView.setImageDrawable(ResourcesCompat.getDrawable(itemView.resources, imageResource, null))
            avatarView.loadProfileImage(profile.profilePicture, profile.type, false)
        }
    }

    private inner class AddPetViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val avatarView: ImageView = itemView.findViewById(R.id.item_profile_image)
        private val nameView: TextView = itemView.findViewById(R.id.item_username)

        /**
         * The add row always looks the same, so it is set up once when the holder is created
         * rather than in onBindViewHolder.
         */
        init {
            avatarView.setBackgroundResource(R.drawable.tiny_add_button)
            nameView.setText(R.string.text_add_pet_profile)
            itemView.setOnClickListener {
                val addPetIntent = Intent(containerActivity, AddPetActivity::class.java)
                containerActivity.startActivity(addPetIntent)
            }
        }
    }

}
