/*
 * Shows one kind of user or pet list for a profile, with the kind and the profile id passed as
 * fragment arguments. newInstance stores the list kind as its enum ordinal along with the profile
 * id. After that, onAttach decodes them, onCreate takes the app state owner and navigator from the
 * host activity, onCreateView picks the empty-list message and builds the adapter, and onResume
 * asks the app state to load the list into that adapter and the empty-message layout. getTitle and
 * the empty texts both depend on the list kind, so onAttach must have run first.
 */
package com.telrero.petbar_android.fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.telrero.petbar_android.ApiHandler
import com.telrero.petbar_android.R
import com.telrero.petbar_android.activity.AddPetActivity
import com.telrero.petbar_android.adapters.UserListAdapter
import com.telrero.petbar_android.contracts.AppStateProvider
import com.telrero.petbar_android.contracts.FragmentNavigator
import com.telrero.petbar_android.pojos.Profile

/**
 * A fragment showing a list of users or pets, chosen by [ListType].
 *
 * Activities containing this fragment MUST implement [AppStateProvider] and
 * [FragmentNavigator].
 */
class UserListFragment : Fragment(), FragmentActions {
    /**
     * Set in onCreate and cleared in onDetach; onCreateView uses its host activity to build the
     * adapter and to launch AddPetActivity.
     */
    private var fragmentContainer: FragmentNavigator? = null
    private var apiClientOwner: AppStateProvider? = null
    private var emptyMessageLayout: LinearLayout? = null
    private var adapter: UserListAdapter? = null
    /**
     * Null until onAttach reads the arguments; while null, getTitle returns an empty string and no
     * empty-message text is set.
     */
    private var listType: ListType? = null
    private var profileId: Int = 0
    override fun getAttributeIds(): IntArray? {
        return null
    }

    override fun getTitle(): String {
        return when (listType) {
            ListType.FOLLOWING -> getString(R.string.title_following)
            ListType.MY_FOLLOWERS,
            ListType.OTHER_USERS_FOLLOWERS -> getString(R.string.title_followers)
            ListType.MY_FOLLOW_REQUESTS -> {
                // Follow-request titles include the profile's name, or an empty name when
                // ApiHandler has no profile with this id.
                var listName = ApiHandler.findProfileById(profileId)?.profileName ?: ""
                getString(R.string.title_list_follow_requests, listName)
            }
            ListType.PET_LIST -> getString(R.string.title_my_pets)
            ListType.BLOCK_LIST -> getString(R.string.title_block_list)
            else -> ""
        }
    }

    override fun getLayoutId(): Int {
        return 0
    }

    override fun onButtonClick(buttonId: Int, button: View) {
    }

    override fun isHeaderVisible(): Boolean {
        return false
    }

    override fun isCollapsible(): Boolean {
        return false
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        val args = arguments
        if (args != null) {
            // The list kind travels as an ordinal. With the current order, PET_LIST is stored as 4
            // and values()[4] restores it, so reordering ListType changes what stored arguments
            // mean, and an index outside 0..5 throws. A bundle without the key yields 0, which is
            // MY_FOLLOW_REQUESTS.
            val listTypeIndex: Int = args.getInt(ARG_LIST_TYPE!!)
            listType = ListType.values()[listTypeIndex]
            profileId = args.getInt(ARG_PROFILE_ID!!)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The host must be both an AppStateProvider and a FragmentNavigator; otherwise creation
        // fails with a RuntimeException instead of going on without them.
        if (getActivity() is AppStateProvider) {
            apiClientOwner = getActivity() as AppStateProvider
            val navigator = getActivity() as? FragmentNavigator
            if (navigator != null) {
                fragmentContainer = navigator.getHostActivity()
            } else {
                throw RuntimeException(context.toString() + " must implement FragmentContainer")
            }
        } else {
            throw RuntimeException(context.toString() + " must implement ApiClientOwner")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.activity_user_list, container, false)
        emptyMessageLayout = view.findViewById(R.id.lyt_no_users_msg)
        val emptyMessageTextView = view.findViewById<TextView>(R.id.no_users_msg)
        val addPetLayout = view.findViewById<LinearLayout>(R.id.lyt_add_pet)
        val userRecyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
        // Whether ApiHandler knows this profile id decides between the add-pet row and a no-pets
        // message, and between the two following messages.
        val hasProfile = ApiHandler.hasProfileWithId(profileId)

        // set appropriate empty message text
        when (listType) {
            ListType.MY_FOLLOW_REQUESTS -> emptyMessageTextView.setText(R.string.error_no_follow_requests)
            // For a known profile the message text is hidden and a tappable add-pet row is shown;
            // a click starts AddPetActivity with the current login token as the "token" extra.
            ListType.PET_LIST -> {
                if (hasProfile) {
                    emptyMessageTextView.visibility = View.GONE
                    addPetLayout.visibility = View.VISIBLE
                    addPetLayout.setOnClickListener {
                        val intent =
                            Intent(context, AddPetActivity::class.java).also {
                                it.putExtra(
                                    "token",
                                    ApiHandler.getCurrentLoginToken()
                                )
                            }
                        fragmentContainer?.getHostActivity()?.startActivity(intent)
                    }
                } else {
                    emptyMessageTextView.setText(R.string.error_no_pets_of_the_user)
                }
            }
            ListType.MY_FOLLOWERS -> emptyMessageTextView.setText(R.string.error_you_have_no_followers)
            ListType.OTHER_USERS_FOLLOWERS -> emptyMessageTextView.setText(R.string.error_no_followers)
            ListType.FOLLOWING -> if (hasProfile) {
                emptyMessageTextView.setText(R.string.error_you_not_following)
            } else {
                emptyMessageTextView.setText(R.string.error_not_following)
            }
            ListType.BLOCK_LIST -> emptyMessageTextView.setText(R.string.error_not_blocking_any)
            else -> {
            }
        }
        // The adapter and recycler are only set up when both the app state owner and the host
        // activity are available; otherwise adapter stays null and the recycler keeps its layout
        // visibility.
        apiClientOwner?.let { owner ->
            fragmentContainer?.getHostActivity()?.let { hostActivity ->
                adapter = UserListAdapter(
                        hostActivity,
                        owner.getAppState(), listType, userRecyclerView, profileId
                )
                userRecyclerView.adapter = adapter
                userRecyclerView.layoutManager = LinearLayoutManager(context)
                userRecyclerView.visibility = View.VISIBLE
            }
        }
        return view
    }

    /**
     * Drops the activity references so the detached fragment no longer holds them; onCreate
     * assigns them again the next time the fragment is created.
     */
    override fun onDetach() {
        super.onDetach()
        apiClientOwner = null
        fragmentContainer = null
    }

    override fun onResume() {
        super.onResume()
        // Loading runs on every resume, so the list is fetched again when the user comes back to
        // this screen, for example from AddPetActivity; adapter may still be null here if
        // onCreateView did not create one.
        apiClientOwner?.getAppState()?.loadUserList(listType, profileId, adapter, emptyMessageLayout)
    }

    /**
     * Each entry selects a title and an empty message; PET_LIST is the only kind that offers an
     * add-pet row.
     */
    enum class ListType {
        MY_FOLLOW_REQUESTS,
        MY_FOLLOWERS,
        OTHER_USERS_FOLLOWERS,
        FOLLOWING,
        PET_LIST,
        BLOCK_LIST
    }

    companion object {
        /**
         * Fragment argument keys for the list type and the profile the list belongs to.
         */
        const val ARG_LIST_TYPE = "listType"
        const val ARG_PROFILE_ID = "profileId"

        /**
         * Creates the fragment with the given list type and profile as arguments.
         */
        fun newInstance(listType: ListType, profile: Profile): UserListFragment {
            val fragment = UserListFragment()
            val args = Bundle()
            args.putInt(ARG_LIST_TYPE, listType.ordinal)
            // Only the profile id is kept, not the Profile itself; getTitle and onCreateView look
            // it up again through ApiHandler.
            args.putInt(ARG_PROFILE_ID, profile.id)
            fragment.arguments = args
            return fragment
        }
    }
}
