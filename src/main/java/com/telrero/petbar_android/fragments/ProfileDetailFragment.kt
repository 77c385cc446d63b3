/*
 * Shows one profile's header and a paged grid of its posts, and drives the follow actions on that
 * profile. onCreate reads a Profile or a username from the arguments. onCreateView binds the
 * views, draws any passed Profile at once with its counts hidden, and asks appState.loadProfile
 * for a fresh copy. onProfileFetched then redraws with counts, attaches the PostAdapter and starts
 * paging through loadPosts and onFetchComplete. The follow button opens a popup whose main item
 * runs one of four Runnable actions picked from toFollowRelationship, and each action updates the
 * shared profile field and calls updateFollowIcon when the server reports success.
 */
package com.telrero.petbar_android.fragments

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.telrero.petbar_android.ApiHandler
import com.telrero.petbar_android.LayoutHelper
import com.telrero.petbar_android.R
import com.telrero.petbar_android.ResultCallback
import com.telrero.petbar_android.VideoPlayerHolder
import com.telrero.petbar_android.adapters.BaseContentAdapter
import com.telrero.petbar_android.adapters.PostAdapter
import com.telrero.petbar_android.contracts.ApiClientOwner
import com.telrero.petbar_android.contracts.FragmentContainer
import com.telrero.petbar_android.permissions.ContentProvider
import com.telrero.petbar_android.pojos.ApiStatusIndicator
import com.telrero.petbar_android.pojos.Post
import com.telrero.petbar_android.pojos.Profile
import com.telrero.petbar_android.util.VideoScrollListener
import com.telrero.petbar_android.view.ProfileImageView
import com.telrero.petbar_android.view.TaggableTextView
import java.util.Locale

/**
 * Implements FragmentActions and ContentProvider, so the host can ask for the title, the layout
 * flag and the header and collapse settings, and can reach the post adapter through getContent.
 */
class ProfileDetailFragment : Fragment(), FragmentActions, ContentProvider {

    private var fragmentContainer: FragmentContainer? = null
    private var apiClient: ApiClientOwner? = null
    /**
     * The profile being shown; it starts as the one passed in the arguments, is replaced by the
     * fetched copy, and its relationship fields and follower count are changed in place by the
     * follow actions and the popup menu.
     */
    private var profile: Profile? = null
    /**
     * Used only when no Profile was passed, as the key for loading the profile by name; getTitle
     * also falls back to it.
     */
    private var username: String? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var postAdapter: PostAdapter
    /**
     * Set while a page request is in flight so that repeated scroll callbacks don't start a second
     * request; onFetchComplete clears it.
     */
    private var loadingPosts = false
    /**
     * Becomes true once a page comes back empty or null, and after that loadPosts does nothing for
     * the life of this view.
     */
    private var reachedEnd = false

    private lateinit var usernameView: TextView
    private lateinit var profileImageView: ProfileImageView
    private lateinit var bioView: TaggableTextView

    private lateinit var messageLayout: ViewGroup
    private lateinit var privacyWarningView: ViewGroup
    private lateinit var befriendButton: ImageButton
    private lateinit var noPostMessage: TextView
    private lateinit var noPostsSubtext: TextView

    private lateinit var postCountView: TextView
    private lateinit var followerCountView: TextView
    private lateinit var followingCountView: TextView

    private lateinit var postCountContainer: ViewGroup
    private lateinit var followerCountContainer: ViewGroup
    private lateinit var followingCountContainer: ViewGroup

    private lateinit var knowPetsButton: Button

    private lateinit var myOwnerButton: LinearLayout
    private lateinit var myOwnerProfileImage: ProfileImageView
    private lateinit var myOwnerUsername: TextView

    private lateinit var nestedScroller: NestedScrollView

    private lateinit var progressBar: ProgressBar
    private lateinit var profileActionRow: ViewGroup
    private lateinit var allCountsContainer: ViewGroup

    /**
     * Decides whether counts, bio and posts are shown; it stays true until onProfileFetched
     * computes it from the fetched profile.
     */
    private var canViewPosts = true

    /**
     * Returns 1 when the shown profile's id passes ApiHandler.hasProfileWithId and 0 otherwise;
     * with no profile yet, id 0 is checked.
     */
    override fun getLayoutId(): Int {
        val profileId = profile?.id ?: 0
        return if (ApiHandler.hasProfileWithId(profileId)) 1 else 0
    }

    /**
     * Prefers the profile name, then the username argument, and falls back to an empty string when
     * neither is known.
     */
    override fun getTitle(): String {
        val profileName = profile?.profileName
        return profileName ?: username ?: ""
    }

    /**
     * Callback for loadRelatedPosts; it always clears the loading flag and spinner first, so a
     * failed fetch doesn't leave paging blocked.
     */
    private fun onFetchComplete(posts: List<Post>?) {
        loadingPosts = false
        progressBar.visibility = View.GONE

        // Example: with 12 posts already shown and 6 arriving, the insert is reported at index 12
        // with a count of 6, and reachedEnd stays false.
        val oldLastIndex = postAdapter.items.size
        val newLength = posts?.size ?: 0
        // A null list counts as an empty page, so a failed request also ends paging.
        reachedEnd = newLength == 0

        if (posts != null) {
            postAdapter.items.addAll(posts)
            postAdapter.notifyItemRangeInserted(oldLastIndex, newLength)
        }

        // The empty-state message appears only when nothing at all has loaded; an empty later page
        // just stops paging and leaves the grid as it is.
        if (newLength == 0 && postAdapter.items.isEmpty()) {
            messageLayout.visibility = View.VISIBLE
            val profileId = profile?.id

            // The own-profile test picks the message and decides whether the extra hint under it
            // is shown.
            if (ApiHandler.hasProfileWithId(profileId ?: 0)) {
                noPostMessage.setText(R.string.error_your_profile_is_no_posts)
                noPostsSubtext.visibility = View.VISIBLE
            } else {
                noPostMessage.setText(R.string.error_that_profile_is_no_posts)
                noPostsSubtext.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Requests the next page of the profile's posts, using the last shown post's id as the cursor.
     */
    private fun loadPosts() {
        if (loadingPosts) {
            return
        }

        if (reachedEnd) {
            return
        }

        loadingPosts = true
        progressBar.visibility = View.VISIBLE

        val length = postAdapter.itemCount

        // The first page passes 0 as the cursor; later pages pass the id of the last adapter item,
        // which is cast to Post, so every adapter item must be a Post.
        if (length == 0) {
            apiClient?.appState?.loadRelatedPosts(false, profile?.id ?: 0, 0, 0, "all", ::onFetchComplete)

        } else {
            val lastPost = postAdapter.items[length - 1] as Post
            val lastPostId = lastPost.id

            apiClient?.appState?.loadRelatedPosts(false, profile?.id ?: 0, 0, lastPostId, "all", ::onFetchComplete)
        }
    }

    /**
     * Both arguments are ignored; any button routed here opens the profile editor.
     */
    override fun onButtonClick(id: Int, button: View) {
        openProfileEditor()
    }

    /**
     * Handles the result of loadProfile. On null it shows an error toast and calls replaceFragment
     * on the container; otherwise it stores the fresh profile, redraws it with counts, wires the
     * post grid and starts paging.
     */
    private fun onProfileFetched(profile: Profile?) {
        if (profile == null) {
            val container = fragmentContainer

            if (container != null) {
                LayoutHelper.showToastById(
                    R.string.error_profile_not_viewed,
                    container.hostActivity
                )

                container.replaceFragment(this)
            }

            return
        }

        this.profile = profile

        // Posts may be viewed when the profile is public, when toFollowRelationship is 1, or when
        // the own-profile test passes; a pending request (2) does not grant access.
        canViewPosts = !profile.isPrivate || this.profile!!.toFollowRelationship == 1 || ApiHandler.hasProfileWithId(
            profile.id
        )

        fragmentContainer?.addFragment(this)
        // Passing true lets renderProfile fill in the real counts and bio instead of question
        // marks.
        renderProfile(this.profile!!, true)
        // The adapter and its layout manager are attached only once the profile is known, so a
        // failed profile fetch never shows the grid.
        recyclerView.layoutManager = postAdapter.scrollToggle
        recyclerView.adapter = postAdapter

        // Nested scrolling is turned off so the outer NestedScrollView does the scrolling, and its
        // scroll listener, given loadPosts as a callback, drives paging instead of the
        // RecyclerView.
        ViewCompat.setNestedScrollingEnabled(recyclerView, false)

        val scrollListener = VideoScrollListener(postAdapter, recyclerView) { loadPosts() }
        nestedScroller.setOnScrollChangeListener(scrollListener)


        // For a private profile the viewer can't access, no page is ever requested and the privacy
        // warning is shown instead.
        if (canViewPosts) {
            loadPosts()
        } else {
            privacyWarningView.visibility = View.VISIBLE
        }
    }

    /**
     * Draws the header for a profile and rewires every header click listener, replacing any set by
     * an earlier call. It runs twice per view: from onCreateView with countsLoaded false, and
     * again from onProfileFetched with true.
     */
    private fun renderProfile(profile: Profile, countsLoaded: Boolean) {
        this.profile = profile

        profileImageView.loadProfileImage(profile.profilePicture, profile.type, false)

        // Counts, bio and full name are shown only after the fetch and only when posts are
        // viewable; otherwise the counts read as question marks, the bio is hidden and the profile
        // name stands in for the full name.
        if (canViewPosts && countsLoaded) {
            postCountView.text = String.format(Locale.ENGLISH, "%d", profile.postCount)
            followerCountView.text = String.format(Locale.ENGLISH, "%d", profile.followerCount)
            followingCountView.text = String.format(Locale.ENGLISH, "%d", profile.followingCount)

            // The bio is linkified against the host activity; if the activity is gone, the bio
            // keeps its previous visibility.
            if (profile.bio != null && profile.bio.isNotEmpty()) {
                val hostActivity = fragmentContainer?.hostActivity
                hostActivity?.let {
                    bioView.linkifyText(it, profile.bio ?: "")

                    bioView.visibility = View.VISIBLE
                }
            } else {
                bioView.visibility = View.GONE
            }

            usernameView.text = profile.fullName

        } else {
            postCountView.setText(R.string.text_question_mark)
            followerCountView.setText(R.string.text_question_mark)
            followingCountView.setText(R.string.text_question_mark)
            bioView.visibility = View.GONE
            usernameView.text = profile.profileName
        }

        // Runs before the branches below so the follow icon also reflects the current
        // relationship.
        updateFollowIcon()

        // The branches are checked in order: profile id 1 first, then business profiles, then any
        // type other than 2, and last type 2, which is the only case that can show the owner
        // button.
        val systemProfile = (profile.id == 1)

        if (systemProfile) {
            knowPetsButton.setText(R.string.text_stories_and_news)
            knowPetsButton.setOnClickListener {
                fragmentContainer?.showFragment(BlogListFragment.newInstance())
            }

            myOwnerButton.visibility = View.GONE

            // Let the counters wrap their content and space them apart

            allCountsContainer.layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT

            postCountContainer.layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT


            followingCountContainer.layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT

            val horizontalSpacing = context?.resources?.getDimensionPixelSize(R.dimen.generousPadding) ?: 0
            postCountContainer.setPadding(0, 0, horizontalSpacing, 0)
            followingCountContainer.setPadding(horizontalSpacing, 0, 0, 0)

        } else if (profile.isBusiness) {
            knowPetsButton.setText(R.string.text_contact_us)
            knowPetsButton.setOnClickListener {
                val currentFragmentContainer = fragmentContainer
                currentFragmentContainer?.showFragment(
                    BusinessContactUsFragment.newInstance(
                        profile
                    )
                )
            }
            myOwnerButton.visibility = View.GONE
        } else if (profile.type != 2) {
            knowPetsButton.setText(R.string.text_know_pets)
            knowPetsButton.setOnClickListener {
                fragmentContainer?.showFragment(
                    UserListFragment.newInstance(
                        UserListFragment.ListType.PET_LIST,
                        profile
                    )
                )
            }
            myOwnerButton.visibility = View.GONE
        } else {
            knowPetsButton.setText(R.string.btn_know_me_more)
            knowPetsButton.setOnClickListener {
                fragmentContainer?.showFragment(PetInfoFragment.newInstance(profile))
            }

            // The owner row is shown only when the profile carries an owner, and tapping it opens
            // a new instance of this fragment for that owner.
            val myOwnerProfile = profile.owner

            myOwnerButton.let { button ->
                if (myOwnerProfile != null) {
                    myOwnerUsername.text = myOwnerProfile.profileName
                    myOwnerProfileImage.loadProfileImage(
                        myOwnerProfile.profilePicture,
                        myOwnerProfile.type,
                        true
                    )

                    button.visibility = View.VISIBLE

                    button.setOnClickListener {
                        fragmentContainer?.showFragment(FACTORY.newInstance(myOwnerProfile))
                    }
                } else {
                    button.visibility = View.GONE
                }
            }
        }

        // The own-profile test is repeated here because canViewPosts alone doesn't tell own and
        // other profiles apart.
        val isMyProfile = ApiHandler.hasProfileWithId(profile.id)

        profileImageView.visibility = View.VISIBLE

        // When the profile is neither the viewer's own nor viewable, no count listeners are set by
        // this call, so the counters can't be tapped into.
        if (isMyProfile || canViewPosts) {
            if (systemProfile) {
                followerCountContainer.visibility = View.GONE

            } else if (isMyProfile) {
                // Own profile: the follower counter opens the MY_FOLLOWERS list; for others it
                // opens OTHER_USERS_FOLLOWERS.
                followerCountContainer.setOnClickListener {
                    val currentFragmentContainer = fragmentContainer
                    currentFragmentContainer?.showFragment(
                        UserListFragment.newInstance(
                            UserListFragment.ListType.MY_FOLLOWERS,
                            profile
                        )
                    )
                }
            } else {
                followerCountContainer.setOnClickListener {
                    val currentFragmentContainer = fragmentContainer
                    currentFragmentContainer?.showFragment(
                        UserListFragment.newInstance(
                            UserListFragment.ListType.OTHER_USERS_FOLLOWERS,
                            profile
                        )
                    )
                }
            }

            followingCountContainer.setOnClickListener {
                val currentFragmentContainer = fragmentContainer
                currentFragmentContainer?.showFragment(
                    UserListFragment.newInstance(
                        UserListFragment.ListType.FOLLOWING,
                        profile
                    )
                )
            }
        }

        // On the viewer's own profile the follow button opens a chat screen; on any other profile
        // it opens the follow popup through updateFollowButton.
        if (isMyProfile) {
            befriendButton.setOnClickListener {
                fragmentContainer?.showFragment(ChatFragment.create(true))
            }
        } else {
            befriendButton.setOnClickListener {
                updateFollowButton()
            }
        }
    }


    /**
     * Requires the host activity to implement both ApiClientOwner and FragmentContainer and throws
     * a RuntimeException otherwise. It then reads the arguments written by the FACTORY methods.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (activity is ApiClientOwner) {
            apiClient = activity as ApiClientOwner
        } else {
            throw RuntimeException("" + context + " must implement ApiClientOwner")
        }

        if (activity is FragmentContainer) {
            fragmentContainer = (activity as FragmentContainer).hostActivity
        } else {
            throw RuntimeException("" + context + " must implement FragmentContainer")
        }

        val bundle = arguments

        if (bundle != null) {
            // A serialized Profile takes priority; the username key is read only when no Profile
            // could be read.
            profile = bundle.getSerializable("profile") as? Profile
            if (profile == null) {
                username = bundle.getString("username")
            }
        }
    }

    /**
     * Binds every view, builds a fresh adapter, draws any cached profile at once and starts the
     * profile fetch whose callback finishes the setup.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view =
            inflater.inflate(R.layout.activity_profile_detail, container, false)

        recyclerView = view.findViewById(R.id.recycler_view)
        messageLayout = view.findViewById(R.id.lyt_no_post_message)
        privacyWarningView = view.findViewById(R.id.lyt_private_warning)
        val apiStatusView = view.findViewById<ApiStatusIndicator>(R.id.profile_api_status)

        befriendButton = view.findViewById(R.id.btn_friend_or_follow)
        usernameView = view.findViewById(R.id.profile_username)
        profileImageView = view.findViewById(R.id.item_profile_image)
        bioView = view.findViewById(R.id.profile_bio)
        postCountView = view.findViewById(R.id.posts_count)
        followerCountView = view.findViewById(R.id.followers_count)
        followingCountView = view.findViewById(R.id.following_count)

        postCountContainer = view.findViewById(R.id.posts_count_container)
        followerCountContainer = view.findViewById(R.id.followers_count_container)
        followingCountContainer = view.findViewById(R.id.following_count_container)

        knowPetsButton = view.findViewById(R.id.btnKnowPets)

        val postCountTitle = view.findViewById<TextView>(R.id.posts_title)
        val followingCountTitle = view.findViewById<TextView>(R.id.following_title)
        val followerCountTitle = view.findViewById<TextView>(R.id.followers_title)

        myOwnerButton = view.findViewById(R.id.lyt_goto_my_owner)
        myOwnerProfileImage = view.findViewById(R.id.img_goto_my_owner_profile)
        myOwnerUsername = view.findViewById(R.id.txt_goto_my_owner_profile)

        val rootLayout = view.findViewById<ConstraintLayout>(R.id.lyt_profile_detail_root)

        nestedScroller = view.findViewById(R.id.nested_scroller)
        noPostMessage = view.findViewById(R.id.txt_there_is_no_posts)
        noPostsSubtext = view.findViewById(R.id.txt_how_to_make_posts)

        progressBar = view.findViewById(R.id.prog_bar)
        profileActionRow = view.findViewById(R.id.profile_action_row)

        allCountsContainer = view.findViewById(R.id.counters_container)

        // The adapter needs appState, so a missing api client fails here with a
        // NullPointerException instead of later.
        postAdapter =
            PostAdapter(BaseContentAdapter.ContentType.POST_GRID, apiClient?.appState ?: throw NullPointerException())
        // Both paging flags are reset because each new view gets a new, empty adapter.
        loadingPosts = false
        reachedEnd = false

        val isMyProfile = ApiHandler.hasProfileWithId(profile?.id ?: 0)

        // Video playback in the grid is turned on only for the viewer's own profile; with no
        // profile yet, id 0 is checked.
        postAdapter.setPlaybackEnabled(isMyProfile)

        // A passed profile is drawn immediately with counts hidden, so the header isn't empty
        // while the fetch is running.
        if (profile != null) {
            renderProfile(profile!!, false)
        }

        fragmentContainer?.addFragment(this)

        // Loads by id when a profile object exists and by username otherwise; both paths end in
        // onProfileFetched.
        apiClient?.appState?.let { appState ->
            val profile = profile
            if (profile != null) {
                appState.loadProfile(profile.id, ::onProfileFetched)
            } else {
                appState.loadProfile(username ?: "", ::onProfileFetched)
            }
        }

        return view
    }

    /**
     * Clearing the host references lets late network callbacks see null and skip toasts and
     * follow-up calls.
     */
    override fun onDetach() {
        super.onDetach()
        apiClient = null
        fragmentContainer = null
    }

    /**
     * Picks the follow-button drawable and sizes it. Own profile gets one fixed icon; otherwise
     * any nonzero toFollowRelationship counts as following, so a pending request (2) also gets the
     * following icon.
     */
    private fun updateFollowIcon() {
        val profile: Profile? = profile

        if (profile != null) {
            val imageResource: Int

            if (ApiHandler.hasProfileWithId(profile.id)) {
                imageResource = R.drawable.people_hugging

            } else if (profile.isBusiness) {
                imageResource =
                    if (profile.toFollowRelationship != 0) R.drawable.following_business_tick else R.drawable.not_following_business

            } else {
                imageResource =
                    if (profile.toFollowRelationship != 0) R.drawable.following_profile else R.drawable.not_following_profile
            }

            // Tick icons are wider by followButtonTickExtraWidth; non-tick icons add that width as
            // right padding on the action row instead, so the row keeps the same width either way.
            // Example: with a size of 40 and an extra width of 8, a tick icon is 40 + 8 = 48 wide
            // with no padding, and any other icon is 40 wide with 8 of padding.
            withContext(context) {
                befriendButton.background = AppCompatResources.getDrawable(it, imageResource)

                val hasTick =
                    imageResource == R.drawable.following_profile || imageResource == R.drawable.following_business_tick


                val normalSize = it.resources.getDimensionPixelSize(R.dimen.followButtonSize)
                val tickExtraSize = it.resources.getDimensionPixelSize(R.dimen.followButtonTickExtraWidth)

                val tickIconSize = normalSize + tickExtraSize
                val size = if (hasTick) tickIconSize else normalSize
                befriendButton.layoutParams.width = size

                val hspace2 = if (!hasTick) tickExtraSize else 0
                profileActionRow.setPadding(0, 0, hspace2, 0)
            }
        }
    }

    /**
     * Picks the popup's main label and the matching action from toFollowRelationship: 0 gives a
     * follow request for private profiles or a plain follow for public ones, 2 gives cancel
     * request, and any other value, including 1, gives unfollow.
     */
    private fun updateFollowButton() {
        val profile: Profile = profile ?: return
        val res = resources
        val label: String
        val action: Runnable

        when (profile.toFollowRelationship) {
            0 -> when (profile.isPrivate) {
                true -> {
                    label = res.getString(R.string.action_request_follow)
                    action = SendFollowRequestAction(profile, this)
                }

                else -> {
                    label = res.getString(R.string.action_follow)
                    action = FollowAction(profile, this)
                }
            }

            2 -> {
                label = res.getString(R.string.action_cancel_follow_request)
                action = CancelFollowRequestAction(profile, this)
            }

            else -> {
                label = res.getString(R.string.action_unfollow)
                action = UnfollowAction(profile, this)
            }
        }

        // The menu is shown only while the fragment is still attached to a host.
        if (fragmentContainer?.hostActivity != null) {
            showFollowMenu(label, action)
        }
    }

    /**
     * Sends a follow request; on success it shows a toast when a host activity is still reachable
     * and marks the relationship as pending (2). Counts are left alone because nothing is followed
     * yet.
     */
    private class SendFollowRequestAction(
        private val profile: Profile,
        private val fragment: ProfileDetailFragment
    ) : Runnable {
        override fun run() {
            fragment.apiClient?.appState?.sendFollowRequest(profile, object : ResultCallback<Boolean?> {
                override fun accept(item: Boolean?) {
                    if (item == true) {
                        val container: FragmentContainer? = fragment.fragmentContainer

                        if (container != null) {
                            val hostActivity: Activity? = container.hostActivity

                            if (hostActivity != null) {
                                LayoutHelper.showToastById(
                                    R.string.response_follow_request_sent,
                                    hostActivity
                                )
                            }
                        }

                        profile.toFollowRelationship = 2
                        fragment.updateFollowIcon()
                    }
                }
            })
        }
    }

    /**
     * Unfollows; on success it sets the relationship to 0 and lowers the local follower count by
     * one. The counter text is refreshed only for public profiles, since private ones show
     * question marks unless the viewer may see posts.
     */
    private class UnfollowAction(
        private val profile: Profile,
        private val fragment: ProfileDetailFragment
    ) : Runnable {
        override fun run() {
            fragment.apiClient?.appState?.unfollowProfile(profile, object : ResultCallback<Boolean?> {
                override fun accept(item: Boolean?) {
                    if (item == true) {
                        val container: FragmentContainer? = fragment.fragmentContainer

                        if (container != null) {
                            val hostActivity: Activity? = container.hostActivity

                            if (hostActivity != null) {
                                LayoutHelper.showToast(
                                    hostActivity.getString(
                                        R.string.response_no_longer_following,
                                        profile.profileName
                                    ), hostActivity
                                )
                            }
                        }

                        profile.toFollowRelationship = 0
                        --profile.followerCount
                        fragment.updateFollowIcon()

                        if (!profile.isPrivate) {
                            fragment.followerCountView.text =
                                String.format(Locale.ENGLISH, "%d", profile.followerCount)
                        }
                    }
                }
            })
        }
    }

    /**
     * Withdraws a pending follow request; on success the relationship goes back to 0 without
     * touching the counts.
     */
    private class CancelFollowRequestAction(
        private val profile: Profile,
        private val fragment: ProfileDetailFragment
    ) : Runnable {
        override fun run() {
            fragment.apiClient?.appState?.cancelFollowRequest(profile, object : ResultCallback<Boolean?> {
                override fun accept(item: Boolean?) {
                    if (item == true) {
                        val container: FragmentContainer? = fragment.fragmentContainer

                        if (container != null) {
                            val hostActivity: Activity? = container.hostActivity

                            if (hostActivity != null) {
                                LayoutHelper.showToastById(
                                    R.string.response_follow_request_cancelled,
                                    hostActivity
                                )
                            }
                        }

                        profile.toFollowRelationship = 0
                        fragment.updateFollowIcon()
                    }
                }
            })
        }
    }

    /**
     * Follows a public profile; on success it sets the relationship to 1, raises the local
     * follower count by one and refreshes the counter for public profiles, which mirrors
     * UnfollowAction.
     */
    private class FollowAction(private val profile: Profile, private val fragment: ProfileDetailFragment) :
        Runnable {
        override fun run() {
            fragment.apiClient?.appState?.followProfile(profile, object : ResultCallback<Boolean?> {
                override fun accept(item: Boolean?) {
                    if (item == true) {
                        val container: FragmentContainer? = fragment.fragmentContainer

                        if (container != null) {
                            val hostActivity: Activity? = container.hostActivity

                            if (hostActivity != null) {
                                LayoutHelper.showToast(
                                    hostActivity.getString(
                                        R.string.response_now_following,
                                        profile.profileName
                                    ), hostActivity
                                )
                            }
                        }

                        profile.toFollowRelationship = 1
                        ++profile.followerCount
                        fragment.updateFollowIcon()

                        if (!profile.isPrivate) {
                            fragment.followerCountView.text =
                                String.format(Locale.ENGLISH, "%d", profile.followerCount)
                        }
                    }
                }
            })
        }
    }

    override fun isHeaderVisible(): Boolean {
        return false
    }

    override fun isCollapsible(): Boolean {
        return false
    }

    /**
     * Returns a single drawable id to the host, the rename icon.
     */
    override fun getAttributeIds(): IntArray {
        return intArrayOf(R.drawable.rename)
    }

    /**
     * Both builders store under the keys that onCreate reads, "username" and "profile", so the two
     * sides must change together.
     */
    companion object FACTORY {
        fun newInstance(username: String): ProfileDetailFragment {
            val fragment = ProfileDetailFragment()
            val arguments = Bundle()

            arguments.putString("username", username)
            fragment.arguments = arguments

            return fragment
        }

        fun newInstance(profile: Profile): ProfileDetailFragment {
            val fragment = ProfileDetailFragment()
            val arguments = Bundle()

            arguments.putSerializable("profile", profile)
            fragment.arguments = arguments

            return fragment
        }
    }

    /**
     * The adapter is lateinit, so calling this before onCreateView throws
     * UninitializedPropertyAccessException.
     */
    override fun getContent(): BaseContentAdapter {
        return postAdapter
    }

    /**
     * Opens the editor only for the viewer's own profile, and passes the copy found by
     * ApiHandler.findProfileById rather than the shown profile; nothing happens if that lookup
     * returns null.
     */
    private fun openProfileEditor() {
        val hostedProfileId = profile?.id ?: return
        val isMyProfile = ApiHandler.hasProfileWithId(hostedProfileId)

        if (isMyProfile) {
            hostedProfileId.let { id ->
                val myProfile = ApiHandler.findProfileById(id)

                if (myProfile != null) {
                    val fragmentContainer = fragmentContainer

                    if (fragmentContainer != null) {
                        val hostActivity = fragmentContainer.hostActivity

                        hostActivity?.showFragment(ProfileUpdateFragment.newInstance(myProfile))
                    }
                }
            }
        }
    }

    /**
     * Calls VideoPlayerHolder.release every time the fragment pauses.
     */
    override fun onPause() {
        super.onPause()
        VideoPlayerHolder.release()
    }

    /**
     * Builds the follow popup: the main item is retitled with the given label, and the other items
     * are shown from fromFollowRelationship, so value 1 offers removing the follower on someone
     * else's profile and value 2 offers accepting or rejecting a request.
     */
    private fun showFollowMenu(label: String, action: Runnable) {
        val context = context ?: return
        if (profile == null) return

        val menu = PopupMenu(context, befriendButton)

        menu.menuInflater.inflate(R.menu.making_friends, menu.menu)

        val followMenuItem = menu.menu.findItem(R.id.menu_follow)
        followMenuItem.title = label

        val isMyProfile = ApiHandler.hasProfileWithId(this.profile?.id ?: 0)
        val hasIncomingRequest = this.profile?.let { it.fromFollowRelationship == 1 } ?: false
        val hasOutgoingRequest = this.profile?.let { it.fromFollowRelationship == 2 } ?: false

        val removeFollowItem = menu.menu.findItem(R.id.menu_remove_follow)
        removeFollowItem.isVisible = !isMyProfile && hasIncomingRequest

        val acceptRequestItem = menu.menu.findItem(R.id.menu_accept_request)
        acceptRequestItem.isVisible = hasOutgoingRequest

        val rejectRequestItem = menu.menu.findItem(R.id.menu_reject_request)
        rejectRequestItem.isVisible = hasOutgoingRequest

        menu.show()

        // Every handled item returns true to consume the click; unknown ids return false.
        menu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                when (item.itemId) {
                    R.id.menu_follow -> {
                        action.run()
                        return true
                    }

                    R.id.menu_remove_follow -> {
                        val profile = profile

                        if (profile != null) {
                            // The result is ignored, so the local relationship fields and counts
                            // stay as they were after a removal.
                            apiClient?.appState?.removeFollower(profile, ResultCallback<Boolean?> { })
                        }

                        return true
                    }

                    // Accepting needs the current profile's id as the responder; if it or the
                    // shown profile is missing the click is consumed and nothing is sent.
                    R.id.menu_accept_request -> {
                        val me = ApiHandler.getCurrentProfile()

                        if (profile == null || me == null) {
                            return true
                        }

                        // On success only fromFollowRelationship changes to 1; the icon and
                        // counters are not redrawn here.
                        apiClient?.appState?.respondToFollowRequest(me.id, profile!!, true, object : ResultCallback<Boolean?> {
                            override fun accept(ok: Boolean?) {
                                val profile = profile
                                if (ok == true) {
                                    profile?.fromFollowRelationship = 1
                                }
                            }
                        })

                        return true
                    }

                    R.id.menu_reject_request -> {
                        val me = ApiHandler.getCurrentProfile()

                        if (profile == null || me == null) {
                            return true
                        }

                        // Rejecting mirrors accepting, but on success fromFollowRelationship drops
                        // to 0.
                        apiClient?.appState?.respondToFollowRequest(me.id, profile!!, false, object : ResultCallback<Boolean?> {
                            override fun accept(ok: Boolean?) {
                                val profile = profile
                                if (ok == true) {
                                    profile?.fromFollowRelationship = 0
                                }
                            }
                        })
                        return true
                    }

                    else -> return false
                }
            }
        })
    }
}
