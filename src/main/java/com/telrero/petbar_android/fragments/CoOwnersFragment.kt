package com.telrero.petbar_android.fragments

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.telrero.petbar_android.R
import com.telrero.petbar_android.SwipeTouchCallback
import com.telrero.petbar_android.adapters.CoOwnerAdapter2
import com.telrero.petbar_android.contracts.AppStateProvider
import com.telrero.petbar_android.contracts.FragmentNavigator
import com.telrero.petbar_android.pojos.Profile

/**
 * Fragment listing the friends that can become co-owners of a profile.
 */
class CoOwnersFragment : Fragment(), FragmentActions, SwipeTouchCallback.SwipeListener {

    /** The parent container for this fragment  */
    private var fragmentContainer: FragmentNavigator? = null

    /** The profile whose co-managers are being shown and assigned  */
    private var profile: Profile? = null

    /** Whether loading of the list has been started  */
    private var loadRequested = false

    /** The adapter that manages loading content for the recycler view  */
    private var adapter: CoOwnerAdapter2? = null

    /** The recycler view that will contain friends to add as co-managers  */
    private lateinit var recyclerView: RecyclerView

    /** Text indicating to the user that there are no profiles to show as co-managers  */
    private lateinit var noFriendsSubheading: TextView

    /** Text indicating to the user that there are no profiles to show as co-managers  */
    private lateinit var noFriendsHeading: TextView

    /** A loading spinner displayed in the center of the screen  */
    private lateinit var loadingIndicator: ProgressBar

    /** A ViewGroup that appears if there are no co-manager options to show  */
    private lateinit var noFriendsMessage: LinearLayout

    /** The search bar */
    private lateinit var searchBar: LinearLayout

    /** The search field inside the search bar */
    private lateinit var searchInput: EditText

    /** The button for clearing the search field */
    private lateinit var clearButton: ImageButton

    /**
     * Shows the search bar and wires the search field to the adapter's filter
     */
    private fun setupSearchListeners() {
        // The search bar only appears once loadData calls back with this method, so the search
        // field stays hidden and inert until then.
        searchBar.visibility = View.VISIBLE
        searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                // Every edit re-filters with the whole current text, so clearing the field filters
                // with an empty string.
                adapter?.filter(s.toString())
            }
        })
        clearButton.setOnClickListener {
            // The text is only reset when it is not already empty, so a tap on an empty field does
            // not run the filter again.
            if (searchInput.text.toString() != "") {
                searchInput.setText("")
            }
        }
    }

    /**
     * Hides the loading indicator and updates the no content message to appear if there are no
     * friends to show
     */
    private fun updateEmptyState() {
        loadingIndicator.visibility = View.GONE
        // A null adapter or null filteredProfiles counts as empty, so the no-friends message shows
        // whenever no list exists.
        noFriendsMessage.visibility = if (adapter?.filteredProfiles?.isEmpty() ?: true) View.VISIBLE else View.GONE
    }

    override fun getTitle(): String = resources.getString(R.string.title_co_owners)

    override fun getAttributeIds(): IntArray? = null

    override fun isHeaderVisible(): Boolean = false

    override fun getLayoutId(): Int = 0

    override fun isCollapsible(): Boolean = false

    override fun onButtonClick(index: Int, button: View) {
    }

    /**
     * Initializes the fragment container for this fragment
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // the host activity has to provide both contracts
        if (activity !is AppStateProvider) {
            // Creation fails straight away if the host activity does not implement
            // AppStateProvider.
            throw RuntimeException("$context must implement ApiClientOwner")
        }
        val container = activity as? FragmentNavigator
            ?: throw RuntimeException("$context must implement FragmentContainer")
        // This holds whatever getHostActivity returns, not the activity itself. onDetach clears it
        // again.
        fragmentContainer = container.getHostActivity()

        // grab the serializable profile sent to this fragment
        arguments?.let {
            // A missing argument or a value that is not a Profile leaves profile null, and null is
            // then passed to the strings and the adapter.
            profile = it.getSerializable("profileToCoOwn") as? Profile
        }
    }

    /**
     * Inflates the view for this fragment, and initializes the adapter, layout manager,
     * swipe touch callback, and swipe touch helper for this recycler view
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.activity_co_owners, container, false)

        // initializes the views necessary for this fragment
        recyclerView = view.findViewById(R.id.recycler_view)
        noFriendsHeading = view.findViewById(R.id.text_no_friends_heading)
        noFriendsSubheading = view.findViewById(R.id.text_no_friends_subheading)
        loadingIndicator = view.findViewById(R.id.loading_image)
        noFriendsMessage = view.findViewById(R.id.lyt_error_no_content)
        searchBar = view.findViewById(R.id.friend_search_box)
        searchInput = view.findViewById(R.id.friend_search_input)
        clearButton = view.findViewById(R.id.clear_search_btn)

        // initialize components of the recycler view
        fragmentContainer?.let { it ->
            it.getHostActivity()?.let { hostActivity ->
                val listSubheadingResId = R.string.error_no_friends_for_co_ownership_extra
                // A null profile or profileName is passed to the format string as null.
                noFriendsHeading.text = getString(R.string.error_no_friends_for_co_ownership, profile?.profileName)
                noFriendsSubheading.text = getString(listSubheadingResId, profile?.profileName)
                adapter = CoOwnerAdapter2(hostActivity, profile)
                loadRequested = false
                recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
                recyclerView.adapter = adapter
                // No drag directions and only left swipes are given, with this fragment receiving
                // onSwiped.
                val swipeTouchListener: SwipeTouchCallback = SwipeTouchCallback(0, ItemTouchHelper.LEFT, this)
                val swipeTouchHelper = ItemTouchHelper(swipeTouchListener)
                swipeTouchHelper.attachToRecyclerView(recyclerView)
            }
        }
        return view
    }

    /**
     * Removes the reference to the fragment container.
     */
    override fun onDetach() {
        super.onDetach()
        // This drops the reference so the fragment does not keep hold of the host after detaching.
        fragmentContainer = null
    }

    /**
     * On the first resume, shows the loading indicator and starts loading the adapter's data.
     */
    override fun onResume() {
        super.onResume()
        // onResume runs on every return to this screen, and this flag starts the load only once
        // per created view and adapter.
        if (!loadRequested) {
            loadRequested = true
            // The spinner stays visible until one of the first two callbacks runs
            // updateEmptyState.
            loadingIndicator.visibility = View.VISIBLE
            // Both of the first two callbacks refresh the empty state. The third one shows and
            // wires the search bar.
            adapter?.removeInvitationsOrLoad(
                { this.updateEmptyState() },
                { this.updateEmptyState() },
                { this.setupSearchListeners() }
            )
        }
    }

    /**
     * Passes a swiped item on to the adapter.
     *
     * @param viewHolder the view holder that houses the button which was swiped left
     * @param direction
     * @param position
     */
    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int, position: Int) {
        // direction and position are ignored, and the adapter works from the view holder alone.
        adapter?.onItemSwiped(viewHolder)
    }

    // FRAGMENT FACTORY ============================================================================
    // =============================================================================================

    companion object {
        /**
         * Creates a new instance of this fragment with the serializable profile attached. This profile
         * will be the profile to which co-owners are applied.
         * @param profileToCoOwn the profile being co-owned
         * @return a new instance of the fragment
         */
        fun newInstance(profileToCoOwn: Profile): CoOwnersFragment {
            val newCoOwnersFragment = CoOwnersFragment()
            // The key must match the "profileToCoOwn" key read back in onCreate.
            val args = Bundle()
            // attaches the profile to this fragment's bundle
            args.putSerializable("profileToCoOwn", profileToCoOwn)
            // sets the arguments for the fragment
            newCoOwnersFragment.setArguments(args)
            return newCoOwnersFragment
        }
    }
}
