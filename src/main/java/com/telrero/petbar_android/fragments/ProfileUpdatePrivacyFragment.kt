/*
 * Shows a vertical list of profiles through a ProfileAdapter for editing their privacy. onCreate
 * requires the activity to be an ApiClientOwner and a FragmentNavigator; it keeps the first as
 * apiClientOwner and the navigator's host as container. onCreateView passes both to the adapter,
 * onResume loads the profiles, and onDetach drops both references.
 */
package com.telrero.petbar_android.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.telrero.petbar_android.R
import com.telrero.petbar_android.activity.AppContainerActivity
import com.telrero.petbar_android.adapters.ProfileAdapter
import com.telrero.petbar_android.contracts.ApiClientOwner
import com.telrero.petbar_android.contracts.FragmentNavigator

class ProfileUpdatePrivacyFragment : Fragment(), FragmentActions {
    companion object {
        fun newInstance(): ProfileUpdatePrivacyFragment = ProfileUpdatePrivacyFragment()
    }

    /**
     * Non-null from onCreate until onDetach; onCreateView runs between the two and relies on this
     * with !!.
     */
    private var apiClientOwner: ApiClientOwner? = null
    private var container: FragmentNavigator? = null
    private var adapter: ProfileAdapter? = null

    /**
     * Like the settings screen, this reports no attribute ids, layout id 0, no header and not
     * collapsible to its FragmentActions host.
     */
    override fun getAttributeIds(): IntArray? {
        return null
    }

    override fun getLayoutId(): Int {
        return 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (activity is ApiClientOwner) {
            apiClientOwner = activity as ApiClientOwner
            if (activity is FragmentNavigator) {
                container = (activity as FragmentNavigator).hostActivity
            } else throw RuntimeException(context?.toString() + " must implement FragmentContainer")
        } else {
            throw RuntimeException(context?.toString() + " must implement ApiClientOwner")
        }
    }

    override fun onDetach() {
        super.onDetach()
        apiClientOwner = null
        container = null
    }

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.activity_profile_update_privacy, parent, false)
        val profileListView: RecyclerView = view.findViewById(R.id.rv_privvacy)
        // With no host, the view is returned without an adapter, and onResume then loads nothing.
        val activity: AppContainerActivity = container?.hostActivity ?: return view
        adapter = ProfileAdapter(activity, apiClientOwner!!)
        profileListView.adapter = adapter
        profileListView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        return view
    }

    override fun onResume() {
        super.onResume()
        // Loads on every resume, so the list is fetched again each time the screen comes back into
        // view.
        adapter?.loadProfiles()
    }

    override fun getTitle(): String {
        return resources.getString(R.string.title_profile_privacy)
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
