/*
 * Builds the profile settings screen: three text links plus a vertical list of profiles from a
 * ProfileListAdapter. onCreate requires the activity to be an ApiClientOwner and a
 * FragmentNavigator and keeps the navigator's host activity in container. onCreateView uses that
 * host to open the privacy screen, a change-password dialog or the block list. onResume reloads
 * the list, and onDetach drops the host reference.
 */
package com.telrero.petbar_android.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.telrero.petbar_android.LayoutHelper
import com.telrero.petbar_android.R
import com.telrero.petbar_android.activity.AppContainerActivity
import com.telrero.petbar_android.adapters.ProfileListAdapter
import com.telrero.petbar_android.contracts.ApiClientOwner
import com.telrero.petbar_android.contracts.FragmentNavigator
import com.telrero.petbar_android.ApiHandler

class ProfileSettingsFragment : Fragment(), FragmentActions {
    companion object
    /**
     * Set in onCreate and cleared in onDetach; when it is null, onCreateView skips all wiring.
     */
    private var container: FragmentNavigator? = null
    /**
     * Created in onCreateView; it stays null if no host was available, and onResume's reload is
     * then skipped.
     */
    private var adapter: ProfileListAdapter? = null

    /**
     * Made visible before the change-password dialog opens and handed to the dialog helper along
     * with the activity.
     */
    private lateinit var blindsImage: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws a RuntimeException unless both contracts are implemented; ApiClientOwner is
        // checked first, so an activity missing both reports that one.
        if (activity is ApiClientOwner) {
            val apiClientOwner = activity as ApiClientOwner
            if (activity is FragmentNavigator) {
                container = (activity as FragmentNavigator).hostActivity
            } else throw RuntimeException(context?.toString() + " must implement FragmentContainer")
        } else {
            throw RuntimeException(context?.toString() + " must implement ApiClientOwner")
        }
    }

    override fun onDetach() {
        super.onDetach()
        container = null
    }

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(com.telrero.petbar_android.R.layout.activity_profile_settings, parent, false)
        blindsImage = view.findViewById(R.id.blind_over_profile_settings)
        val editProfilePrivacyLink: TextView = view.findViewById(com.telrero.petbar_android.R.id.text_link_edit_profile_privacy)
        val changePasswordLink: TextView = view.findViewById(com.telrero.petbar_android.R.id.text_link_change_password)
        val blockListLink: TextView = view.findViewById(com.telrero.petbar_android.R.id.text_link_block_list)
        val profileListView: RecyclerView = view.findViewById(R.id.rv_profile_settings)
        // Without a host, the inflated layout is returned with no click listeners and no adapter.
        val activity: AppContainerActivity = container?.hostActivity ?: return view
        editProfilePrivacyLink.setOnClickListener {
            activity.showFragment(ProfileUpdatePrivacyFragment.newInstance())
        }
        changePasswordLink.setOnClickListener {
            blindsImage.visibility = View.VISIBLE
            LayoutHelper.showChangePasswordDialog(activity, blindsImage)
        }
        blockListLink.setOnClickListener {
            // If no current profile is known, the tap does nothing.
            val currentProfile = ApiHandler.getCurrentProfile() ?: return@setOnClickListener
            activity.showFragment(UserListFragment.newInstance(UserListFragment.ListType.BLOCK_LIST, currentProfile))
        }
        adapter = ProfileListAdapter(activity)
        profileListView.adapter = adapter
        profileListView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        return view
    }

    override fun onResume() {
        super.onResume()
        // onResume runs after onCreateView, so the list loads on first display and again each time
        // the screen is resumed.
        adapter?.reloadProfiles()
    }

    override fun getTitle(): String {
        return resources.getString(R.string.title_profile_settings)
    }

    override fun getAttributeIds(): IntArray? {
        return null
    }

    override fun getLayoutId(): Int {
        return 0
    }

    override fun isHeaderVisible(): Boolean {
        return false
    }

    override fun isCollapsible(): Boolean {
        return false
    }

    override fun onButtonClick(buttonId: Int, button: View) {
    }
}
