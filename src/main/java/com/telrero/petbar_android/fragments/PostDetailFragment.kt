/*
 * Shows one post in detail: the author header or share bubble, the description, an image or video
 * child fragment, like and comment counts with their buttons, a comment list with an input for new
 * comments, and two grids of related and recommended posts that load in pages. onAttach reads the
 * post from the arguments and registers a command receiver, onCreate finds the host interfaces,
 * and onCreateView binds the views and builds the header and content. Each onResume fetches the
 * post again, and the first one also starts the combined feed load. The paged loads share the
 * loading flag, the end flags and pageNumber, and check hands incoming commands to the main
 * looper.
 */
package com.telrero.petbar_android.fragments

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.telrero.petbar_android.ApiHandler
import com.telrero.petbar_android.LayoutHelper
import com.telrero.petbar_android.R
import com.telrero.petbar_android.ResultCallback
import com.telrero.petbar_android.VideoPlayerHolder
import com.telrero.petbar_android.activity.AppContainerActivity
import com.telrero.petbar_android.activity.BaseActivity
import com.telrero.petbar_android.api.PostFetchTask
import com.telrero.petbar_android.api.PostCommentTask
import com.telrero.petbar_android.api.CombinedPostsTask
import com.telrero.petbar_android.contracts.ApiClientOwner
import com.telrero.petbar_android.contracts.BackPressHandler
import com.telrero.petbar_android.contracts.FragmentContainer
import com.telrero.petbar_android.permissions.ContentProvider
import com.telrero.petbar_android.pojos.Comment
import com.telrero.petbar_android.pojos.Post
import com.telrero.petbar_android.pojos.Profile
import com.telrero.petbar_android.adapters.CommentAdapter2
import com.telrero.petbar_android.adapters.GridAdapter
import com.telrero.petbar_android.adapters.BaseContentAdapter
import com.telrero.petbar_android.util.CommandReceiver
import com.telrero.petbar_android.util.FragmentCommand
import com.telrero.petbar_android.util.InputCheck
import com.telrero.petbar_android.util.TagAndHashLookupView
import com.telrero.petbar_android.util.UploadablePhotoTag
import com.telrero.petbar_android.util.DateUtils
import com.telrero.petbar_android.view.ImageOverlayController
import com.telrero.petbar_android.view.NestedScrollerWithGestures
import com.telrero.petbar_android.view.PinchableImageWithTags
import com.telrero.petbar_android.view.ProfileImageView
import com.telrero.petbar_android.view.ShareBubbleView
import com.telrero.petbar_android.view.TaggableTextView

/**
 * Shows a single post in detail together with its comments, the like and comment buttons
 * and the related and recommended posts of its author.
 */
class PostDetailFragment : Fragment(), FragmentActions, InputCheck, ContentProvider, BackPressHandler {
    /**
     * The host activity cast to ApiClientOwner; its appState carries out every network call here.
     * It is cleared in onDetach, so later callbacks that reach it through ?. do nothing.
     */
    private var apiClientOwner: ApiClientOwner? = null
    /**
     * Navigation host used to push fragments and to hide the toolbar and navigation. It is set in
     * onCreate and cleared in onDetach.
     */
    private var fragmentContainer: FragmentContainer? = null
    /**
     * The post on screen. It starts from the arguments and is replaced by fetched or broadcast
     * versions. For a share, counts and likes are taken from its originalPost.
     */
    private var detailPost: Post? = null
    /**
     * When true, onCreateView pushes the comments screen on top of this fragment right away.
     */
    private var openComments = false
    /**
     * One guard shared by the initial combined load and both paged loads, so only one of them runs
     * at a time. Every result path sets it back to false.
     */
    private var loading = false
    /**
     * Once true, updateLoadMoreButtons hides the related "show more" button. It is set from
     * totals, empty pages or hideLoadingIndicators.
     */
    private var relatedEndReached = false
    /**
     * Once true, the recommended "show more" button is hidden and loadRecommended does nothing.
     */
    private var recommendedEndReached = false
    /**
     * Page index sent with each recommended request. The initial load raises it to 1, and each
     * recommended page then raises it by one, whether or not that page had posts.
     */
    private var pageNumber = 0
    private var relatedAdapter: GridAdapter? = null
    private var recommendedAdapter: GridAdapter? = null
    private lateinit var profileImage: ProfileImageView
    private lateinit var username: TextView
    private lateinit var usernameLayout: ViewGroup
    private lateinit var viewCount: TextView
    private lateinit var dateMessage: TextView
    private lateinit var backgroundImage: ImageView
    private lateinit var pinchImage: PinchableImageWithTags
    private lateinit var commentsRecyclerView: RecyclerView
    private lateinit var commentInput: TagAndHashLookupView
    private lateinit var commentInputImageContainer: FrameLayout
    private lateinit var scrollView: NestedScrollerWithGestures
    private lateinit var initialLoadingIndicator: ProgressBar
    private lateinit var relatedProgressBar: ProgressBar
    private lateinit var recommendedProgressBar: ProgressBar
    private lateinit var placeWithin: ViewGroup
    private lateinit var descriptionText: TaggableTextView
    private lateinit var descriptionContainer: ViewGroup
    private lateinit var relatedLayout: LinearLayout
    private lateinit var recommendedLayout: LinearLayout
    private lateinit var showMoreRelatedButton: TextView
    private lateinit var showMoreRecommendedButton: TextView
    private lateinit var showAllButton: View
    private lateinit var mainLayout: ConstraintLayout
    private var commentAdapter: CommentAdapter2? = null
    private lateinit var toggleTagsButton: LottieAnimationView
    private lateinit var likesCount: TextView
    private lateinit var dislikesCount: TextView
    private lateinit var commentsCount: TextView
    private lateinit var likeButton: LottieAnimationView
    private lateinit var dislikeButton: LottieAnimationView
    private lateinit var commentButton: ImageView
    private var pinchController: ImageOverlayController? = null
    private var contentReceiver: CommandReceiver? = null
    /**
     * Cleared when the combined load starts, so later resumes only fetch the post again.
     */
    private var initialLoadPending = true

    /**
     * The current user's avatar shown next to the comment input.
     */
    private lateinit var userProfileImage: ProfileImageView

    /**
     * Opens the original post of a shared post in its own detail view.
     */
    private inner class OpenPostClickListener(
        private val post: Post
    ) : View.OnClickListener {
        override fun onClick(view: View) {
            // Pushes the original post as a new detail fragment with the comments closed. The !!
            // needs the fragment to be attached when the bubble is tapped.
            fragmentContainer!!.addFragment(
                newInstance(
                    post,
                    false
                )
            )
        }

    }

    override fun getTitle(): String {
        // A post with no type gets an empty title, as do types other than "text" and "share".
        return when (detailPost?.type ?: return "") {
            "text" -> resources.getString(R.string.title_text_post)
            "share" -> resources.getString(R.string.title_shared_post)
            else -> ""
        }
    }

    /**
     * Applies an updated version of the post received through a command.
     */
    private inner class PostUpdateRunnable(
        private val post: Post
    ) : Runnable {
        override fun run() {
            // Runs the same refresh sequence as the loadPostDetails callback. check posts it to
            // the main looper.
            detailPost = post
            updateLikeState()
            updateCounts()
            setupButtons()
            bindComments()
        }
    }

    /**
     * Second callback of the initial feed load; hides the loading indicators.
     */
    private inner class ReloadRunnable : Runnable {
        override fun run() {
            // hideLoadingIndicators also marks the related section as finished. Only the
            // recommended section keeps its own end flag from the initial callback.
            hideLoadingIndicators()
        }

    }

    /**
     * Receives the related and recommended posts of the initial feed load.
     */
    private inner class InitialPostsCallback : CombinedPostsTask.CombinedPostsCallback {
        override fun onCombinedPostsLoaded(
            relatedPosts: List<Post>?,
            recommendedPosts: List<Post>?,
            relatedTotalNum: Int,
            recommendedTotalNum: Int
        ) {

            // Passes the lists and server totals on unchanged. The end flags are worked out there
            // from these totals.
            onInitialPostsLoaded(
                relatedPosts,
                recommendedPosts,
                relatedTotalNum,
                recommendedTotalNum
            )
        }

    }

    /**
     * Puts a withdrawn comment back into the comment input.
     */
    private inner class CommentWithdrawRunnable(
        private val comment: Comment
    ) : Runnable {
        override fun run() {
            // prefillComment removes the comment from the list before returning its text to the
            // input.
            prefillComment(comment)
        }

    }

    /**
     * Submits the text of the comment input as a new comment.
     */
    private inner class CommentSubmitListener(
        private val loggedIn: Boolean,
        private val adapter: CommentAdapter2
    ) : TextView.OnEditorActionListener {
        override fun onEditorAction(textView: TextView, action: Int, event: KeyEvent?): Boolean {
            // Without a host activity no dialog or toast can be shown, so the action is consumed
            // and nothing happens.
            val activity: AppContainerActivity = fragmentContainer?.getHostActivity() ?: return true
            // Trimmed so that input of only whitespace counts as empty in the check below.
            val currentComment = commentInput.getTextForJson().toString().trim()
            // Logged-out users get a sign-up dialog instead. OK opens the sign-in screen and "not
            // now" only dismisses it.
            if (!loggedIn) {
                LayoutHelper.showTwoButtonDialog(
                    activity,
                    getString(R.string.text_sign_up_question),
                    getString(R.string.text_need_signing_for_commenting),
                    getString(R.string.btn_ok),
                    getString(R.string.btn_not_now),
                    SignInDialogListener(activity),
                    NoOpDialogListener
                )
                // Returning true consumes the editor action, so the keyboard action goes no
                // further.
                return true
            }
            if (currentComment == "") {
                LayoutHelper.showToastById(R.string.error_no_comment_entered, activity)
                return true
            }
            // The input is cleared and navigation hidden before the comment is added to the list.
            commentInput.setText("")
            fragmentContainer?.hideNavigation()
            // Local placeholder with id 0, the current time and the current profile. It shows at
            // once, and CommentPostCallback later swaps it for the server's copy or marks it
            // failed.
            val newComment = Comment(
                0,
                currentComment,
                DateUtils.formatNow(),
                ApiHandler.getCurrentProfile()
            )
            val currentPost = detailPost ?: return true
            // The count goes up before the server answers, for example 4 to 5. It goes back down
            // in CommentPostCallback if posting fails.
            currentPost.commentCount = currentPost.commentCount + 1
            adapter.addComment(newComment)
            updateCounts()
            // Makes the list visible and sets the hint, even when this is the post's first
            // comment.
            updateCommentSection(true)
            val tokenToUse: String = ApiHandler.getCurrentLoginToken() ?: ""
            // A request is sent only when a login token exists. The callback keeps the post and
            // placeholder so it can undo the change.
            if (tokenToUse.isNotEmpty()) {
                apiClientOwner?.appState?.postComment(
                    tokenToUse,
                    currentPost.id,
                    currentComment,
                    CommentPostCallback(currentPost, newComment)
                )
            }
            return true
        }

        /**
         * Opens the sign-in screen from the sign-up dialog.
         */
        private inner class SignInDialogListener(
            private val activity: AppContainerActivity
        ) : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                // Hides navigation and then starts BaseActivity from the host activity.
                fragmentContainer?.hideNavigation()
                val intent = Intent(activity, BaseActivity::class.java)
                startActivity(intent)
            }
        }

        /**
         * Replaces the locally added comment with the one returned by the server, or
         * marks it as failed and reverts the comment count.
         */
        private inner class CommentPostCallback(
            private val post: Post,
            private val comment: Comment
        ) : PostCommentTask.CommentPostedCallback {
            override fun onComplete(newComment: Comment?) {
                // A null result means the post failed. Example: a count raised from 4 to 5 drops
                // back to 4 and the placeholder is flagged.
                if (newComment != null) {
                    adapter.replaceComment(newComment)
                } else {
                    adapter.markCommentFailed(comment)
                    // Changes the post captured at submit time. This may not be detailPost any
                    // more if a fetch replaced it in the meantime.
                    post.commentCount = post.commentCount - 1
                    updateCounts()
                }
            }
        }

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The keys match those written by newInstance. A missing openComments key reads as false.
        if (arguments != null) {
            // as? leaves detailPost null if the value is not a Post, and most bind methods then
            // return early.
            detailPost = requireArguments().getSerializable("detailPost") as? Post
            openComments = requireArguments().getBoolean("openComments")
        }
        // Registered on LocalBroadcastManager here and unregistered in onDetach. check below
        // handles the UPDATE_COMMENTS and WITHDRAW_COMMENT commands.
        contentReceiver = CommandReceiver(this)
        val manager: LocalBroadcastManager = LocalBroadcastManager.getInstance(context)
        manager.registerReceiver(contentReceiver!!, contentReceiver!!.intentFilter)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws if the host does not implement ApiClientOwner, so this fragment can only run
        // inside such an activity.
        apiClientOwner = activity as? ApiClientOwner
            ?: throw RuntimeException("$context must implement ApiClientOwner")
        // Stores the result of the host's getHostActivity() as the container. That result must
        // itself be a FragmentContainer.
        fragmentContainer = (activity as? FragmentContainer
            ?: throw RuntimeException("$context must implement FragmentContainer")).getHostActivity()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.activity_post_detail, container, false)
        val relatedContent = rootView.findViewById<RecyclerView>(R.id.recycler_view_related)
        val recommendedContent = rootView.findViewById<RecyclerView>(R.id.recycler_view_recommended)
        val moreByAuthor = rootView.findViewById<TextView>(R.id.txt_more_by_user)
        profileImage = rootView.findViewById(R.id.item_profile_image)
        username = rootView.findViewById(R.id.item_username)
        usernameLayout = rootView.findViewById(R.id.toolbar_content)
        viewCount = rootView.findViewById(R.id.item_view_count)
        dateMessage = rootView.findViewById(R.id.item_date_posted)
        backgroundImage = rootView.findViewById(R.id.fullscreen_background)
        pinchImage = rootView.findViewById(R.id.pinchable_image)
        userProfileImage = rootView.findViewById(R.id.comment_input_profile_image)
        val profileImageContainer: View = rootView.findViewById(R.id.item_profile_image_container)
        showAllButton = rootView.findViewById(R.id.txt_show_all_comments)
        commentsRecyclerView = rootView.findViewById(R.id.lyt_comments_list)
        commentInput = rootView.findViewById(R.id.comment_input)
        commentInputImageContainer = rootView.findViewById(R.id.lyt_image_padding)
        mainLayout = rootView.findViewById(R.id.pinch_image_container)
        scrollView = rootView.findViewById(R.id.scroll_view)
        initialLoadingIndicator = rootView.findViewById(R.id.progress_pre_loaded)
        relatedProgressBar = rootView.findViewById(R.id.progress_related)
        recommendedProgressBar = rootView.findViewById(R.id.progress_recommended)
        placeWithin = rootView.findViewById(R.id.lyt_share_bubble_holder)
        descriptionText = rootView.findViewById(R.id.item_title)
        descriptionContainer = rootView.findViewById(R.id.lyt_content)
        relatedLayout = rootView.findViewById(R.id.lyt_related_content)
        recommendedLayout = rootView.findViewById(R.id.lyt_recommended_content)
        showMoreRelatedButton = rootView.findViewById(R.id.btn_show_more_related)
        showMoreRecommendedButton = rootView.findViewById(R.id.btn_show_more_recommended)
        toggleTagsButton = rootView.findViewById(R.id.toggle_tags_in_pinchable_image)
        likesCount = rootView.findViewById(R.id.likesCount)
        dislikesCount = rootView.findViewById(R.id.disLikesCount)
        commentsCount = rootView.findViewById(R.id.commentsCount)
        likeButton = rootView.findViewById(R.id.btn_like)
        dislikeButton = rootView.findViewById(R.id.btn_dis_like)
        commentButton = rootView.findViewById(R.id.btn_comment)
        // The grid adapters are created only when a host activity exists. Otherwise they stay null
        // and updateLoadMoreButtons hides both sections.
        val hostActivity = fragmentContainer?.getHostActivity()
        if (hostActivity != null) {
            relatedAdapter = GridAdapter(hostActivity, BaseContentAdapter.ContentType.CONTENT_POST_DETAIL)
            recommendedAdapter =
                GridAdapter(hostActivity, BaseContentAdapter.ContentType.CONTENT_POST_DETAIL)
            // Both grids use three columns.
            relatedContent.layoutManager = GridLayoutManager(
                context, 3
            )
            relatedContent.setAdapter(relatedAdapter)
            // Nested scrolling is off so the grids move with the outer scroll view instead of
            // scrolling on their own.
            ViewCompat.setNestedScrollingEnabled(relatedContent, false)
            recommendedContent.layoutManager = GridLayoutManager(
                context, 3
            )
            recommendedContent.setAdapter(recommendedAdapter)
            ViewCompat.setNestedScrollingEnabled(recommendedContent, false)
        }
        // The header also sets like state, counts and buttons. showContentFragment then adds the
        // image or video child fragment.
        bindUserHeader()
        bindDateAndViews()
        showContentFragment()

        // Opens the full comments screen above this one when the fragment was created with
        // comments open.
        if (openComments) {
            val post = detailPost
            if (post != null) {
                fragmentContainer?.addFragment(CommentsFragment.newInstance(post))
            }
        }

        // Falls back to an empty name when there is no author.
        val userName = detailPost?.postedBy?.profileName ?: ""
        moreByAuthor.text = getString(R.string.text_more_posts_from_user, userName)

        return rootView
    }

    private fun bindUserHeader() {
        // Login is judged here by the number of stored profiles, while the comment and button code
        // checks getCurrentProfile instead.
        val userLoggedIn = ApiHandler.getProfiles().size > 0
        val localPost: Post = detailPost ?: return
        val postAuthor: Profile = localPost.postedBy ?: return
        if (userLoggedIn) {
            // Only logged-in users can open the author's profile from the header.
            usernameLayout.setOnClickListener {
                fragmentContainer
                    ?.addFragment(ProfileDetailFragment.newInstance(postAuthor))
            }
        }
        profileImage.loadProfileImage(postAuthor.profilePicture, postAuthor.type, false)
        // Posts with an original post get the "shared" header text. Other posts show the author's
        // name.
        if (detailPost?.originalPost != null) {
            username.text = buildSharedByText()
        } else {
            username.text = postAuthor.profileName
        }
        // A share shows a bubble. If the original is gone it shows a deleted placeholder;
        // otherwise the bubble is bound to the original and opens it on tap.
        if (detailPost?.type == "share") {
            val context = fragmentContainer?.getHostActivity()
            if (context != null) {
                val view = ShareBubbleView(context)
                if (detailPost?.originalPost == null) {
                    view.showDeletedPost(context)
                } else {
                    val originalPost = detailPost!!.originalPost!!
                    view.bindPost(context, originalPost)
                    view.setOnClickListener(OpenPostClickListener(originalPost))
                }
                placeWithin.addView(view)
            }
        }
        updateLikeState()
        updateCounts()
        setupButtons()
    }

    /**
     * Connects the comment input to the API when logged in and lets it submit comments.
     */
    private fun setupCommentInput(adapter: CommentAdapter2) {
        // The input is connected to the API only when logged in. The submit listener is always
        // installed, so a logged-out submit shows the sign-up dialog.
        val userLoggedIn = ApiHandler.getCurrentProfile() != null
        if (userLoggedIn) {
            apiClientOwner?.appState?.let { commentInput.attachApi(it) }
        }
        commentInput.setOnEditorActionListener(CommentSubmitListener(userLoggedIn, adapter))
    }

    /**
     * Shows or hides the comment list and sets the input hint depending on the login state
     * and on whether there are comments.
     */
    private fun updateCommentSection(hasComments: Boolean) {
        // Three states: logged out, where the list is hidden whatever the comments; comments
        // present; and no comments, where the hint invites a first comment.
        var showComments = hasComments
        val loggedOut = ApiHandler.getCurrentProfile() == null
        withContext(context) { ctx ->
            if (loggedOut) {
                showComments = false
                showAllButton.visibility = View.GONE
                commentInput.setHint(ctx.getString(R.string.hint_log_in_to_comment))
                commentsRecyclerView.visibility = View.GONE
            } else if (showComments) {
                showAllButton.visibility = View.VISIBLE
                commentInput.setHint(ctx.getString(R.string.hint_add_comment))
                commentsRecyclerView.visibility = View.VISIBLE
                if (detailPost != null) {
                    // The listener reads detailPost with !! when tapped, so it opens whatever post
                    // is current at that time.
                    showAllButton.setOnClickListener {
                        fragmentContainer?.addFragment(CommentsFragment.newInstance(detailPost!!))
                    }
                }
            } else {
                showAllButton.visibility = View.GONE
                commentInput.setHint(ctx.getString(R.string.hint_be_first_comment))
                commentsRecyclerView.visibility = View.GONE
            }
            // The input row gets extra top padding only when the list is hidden. With comments
            // shown the margin is 0.
            var topMargin = 0
            if (!showComments) {
                topMargin = resources.getDimensionPixelSize(R.dimen.slightlyLessGenerousPadding)
            }
            val layoutParams = commentInputImageContainer.layoutParams as ConstraintLayout.LayoutParams
            // The layout params are changed in place.
            layoutParams.topMargin = topMargin
        }
    }

    /**
     * Puts the text of a withdrawn comment back into the comment input.
     *
     * @param comment
     */
    private fun prefillComment(comment: Comment) {
        // removeComment returns the comment's text. A null result means nothing was removed, and
        // then nothing changes.
        val text = commentAdapter?.removeComment(comment) ?: return
        commentInput.setText(text)
        // When the last comment has been taken back, the section switches to the "be the first"
        // state.
        if ((commentAdapter?.itemCount ?: 0) == 0) {
            updateCommentSection(false)
        }
    }

    /**
     * Fills the comment list with the comments of the post.
     */
    private fun bindComments() {
        val comments: List<Comment>? = detailPost?.comments
        // A null or empty list counts as having no comments.
        val hasComments = (comments?.size ?: 0) > 0
        if (comments != null) {
            val activity = fragmentContainer?.getHostActivity()
            if (activity != null) {
                // Each bind makes a new adapter and a new submit listener. prefillComment uses
                // this field, while the listener keeps the adapter it was given.
                commentAdapter = CommentAdapter2(activity, comments)
                commentsRecyclerView.layoutManager = LinearLayoutManager(context)
                commentsRecyclerView.adapter = commentAdapter
                setupCommentInput(commentAdapter!!)
            }
        }
        updateCommentSection(hasComments)
    }

    override fun onDetach() {
        super.onDetach()
        apiClientOwner = null
        fragmentContainer = null
        // Unregisters the receiver that onAttach registered.
        if (contentReceiver != null && context != null) {
            val manager: LocalBroadcastManager = LocalBroadcastManager.getInstance(context!!)
            manager.unregisterReceiver(contentReceiver!!)
            contentReceiver = null
        }
    }


    override fun onButtonClick(buttonId: Int, button: View) {
        // With no app state, no menu is shown.
        val state: ApiHandler = apiClientOwner?.appState ?: return
        LayoutHelper.showPostMenu(
            state,
            relatedAdapter,
            button,
            detailPost, null
        )
    }

    /**
     * Refreshes the post and, on the first resume, loads the related and recommended posts.
     */
    override fun onResume() {
        super.onResume()
        // Fetches the post on every resume, so counts and comments are current after coming back
        // from another screen.
        loadPostDetails()
        // Runs once, and only when no other load holds the loading flag.
        if (initialLoadPending && !loading) {
            val _detailPost = detailPost
            if (_detailPost != null) {
                initialLoadPending = false
                loading = true
                initialLoadingIndicator.visibility = View.VISIBLE
                val appState = apiClientOwner?.appState
                if (appState != null) {
                    // Gets two callbacks: InitialPostsCallback for the posts and totals, and
                    // ReloadRunnable, which hides the indicators and marks the related section
                    // finished.
                    appState.loadCombinedPosts(
                        _detailPost.id,
                        _detailPost.postedBy.id,
                        InitialPostsCallback(),
                        ReloadRunnable()
                    )
                    // Marks the post as seen once the first feed load starts.
                    appState.markPostSeen(detailPost)
                }
            }
        }
        loadUserAvatar()
        // Resumes the most recently added child fragment, which is the image or video detail when
        // there is one.
        val pagerFragments = childFragmentManager.fragments
        val fragmentCount = pagerFragments.size
        if (fragmentCount > 0) {
            val lastFragment = pagerFragments[fragmentCount - 1]
            lastFragment.onResume()
        }
    }

    override fun onPause() {
        super.onPause()
        // Frees the shared video player whenever this fragment pauses.
        VideoPlayerHolder.release()
    }

    private fun hideLoadingIndicators() {
        loading = false
        initialLoadingIndicator.visibility = View.GONE
        relatedProgressBar.visibility = View.GONE
        recommendedProgressBar.visibility = View.GONE
        // The related section is marked finished here whatever was loaded, so its "show more"
        // button is hidden.
        relatedEndReached = true
        updateLoadMoreButtons(true, recommendedEndReached)
    }

    /**
     * Shows the view count and the time the post was posted or shared.
     */
    private fun bindDateAndViews() {
        val localPost: Post = detailPost ?: return
        // Shares hide the view count and use the "shared" time prefix. Other posts show the views
        // and the "posted" prefix.
        if (localPost.type == "share") {
            viewCount.visibility = View.GONE
            dateMessage.text = DateUtils.formatTimeAgo(
                resources,
                localPost.timePosted, getString(R.string.time_shared_ago_prefix)
            )
        } else {
            viewCount.text = getString(R.string.text_number_seen, localPost.views)
            dateMessage.text = DateUtils.formatTimeAgo(
                resources,
                localPost.timePosted, getString(R.string.time_posted_prefix)
            )
        }
    }

    private fun loadRecommended() {
        // Skipped while any load is running or after the recommended end has been reached.
        if (!loading && !recommendedEndReached) {
            loading = true
            recommendedProgressBar.visibility = View.VISIBLE
            val associatedPost: Post = detailPost ?: return
            // Requests the page in pageNumber for the author and post. The result is appended in
            // onRecommendedPostsLoaded.
            apiClientOwner?.appState?.loadRecommendedPosts(
                associatedPost.postedBy.id,
                associatedPost.id,
                this.pageNumber,
                object : ResultCallback<List<Post>> {
                    override fun accept(result: List<Post>?) {
                        onRecommendedPostsLoaded(result)
                    }
                })
        }
    }

    // Loads the posts that follow the last related post already shown
    private fun loadRelated() {
        // Uses the same shared guard as loadRecommended, so a related page and a recommended page
        // never load at the same time.
        if (!loading && !relatedEndReached) {
            loading = true
            relatedProgressBar.visibility = View.VISIBLE
            val count = relatedAdapter?.itemCount ?: return
            val associatedPost: Post = detailPost ?: return
            // The id of the last related item shown is sent as the cursor for the next page.
            apiClientOwner?.appState?.loadRelatedPosts(
                false,
                associatedPost.postedBy.id,
                associatedPost.id,
                relatedAdapter!!.items[count - 1].id,
                "all",
                object : ResultCallback<List<Post>> {
                    override fun accept(result: List<Post>?) {
                        onRelatedPostsLoaded(result)
                    }
                })
        }
    }

    /**
     * Shows the current user's avatar next to the comment input.
     */
    private fun loadUserAvatar() {
        val currentProfile: Profile = ApiHandler.getCurrentProfile() ?: return
        // Does nothing when no profile is signed in, leaving the avatar as it is.
        userProfileImage.loadProfileImage(
            currentProfile.profilePicture,
            currentProfile.type,
            true
        )
    }

    // Fetches the latest version of the post
    private fun loadPostDetails() {
        val localPost: Post = detailPost ?: return
        apiClientOwner
            ?.appState
            ?.let {
                PostFetchTask(it, localPost.id, object : PostFetchTask.PostCallback {
                    // Replaces detailPost only when a post comes back. The UI is refreshed either
                    // way from whatever detailPost holds.
                    override fun onPost(post: Post?) {
                        if (post != null) {
                            detailPost = post
                        }
                        updateLikeState()
                        updateCounts()
                        setupButtons()
                        bindComments()
                    }
                }).execute()
            }
    }

    /**
     * Builds the "shared by" header text, with the part after the sharer's name in gray.
     *
     * @return
     */
    private fun buildSharedByText(): SpannableStringBuilder {
        var message = SpannableStringBuilder()
        withContext(context) { ctx ->
            val sharedType: String? = detailPost!!.originalPost.getUIFriendlyType(ctx.resources)
            val userSharer: String = detailPost!!.postedBy.profileName
            val text: String = getString(R.string.text_shared_type_only, userSharer, sharedType)
            val color = ResourcesCompat.getColor(ctx.resources, R.color.MidGray, null)
            val messageEnding: ForegroundColorSpan = ForegroundColorSpan(color)
            message = SpannableStringBuilder(text)
            // Grays everything after the sharer's name, so the string resource has to start with
            // that name. Example: name "Ana" (3 chars) in "Ana shared a photo" (18 chars) makes
            // chars 3 to 18 gray.
            message.setSpan(messageEnding, userSharer.length, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return message
    }

    /**
     * Shows the description and, for images and videos, adds the matching content fragment.
     */
    private fun showContentFragment() {
        val currentPost: Post = detailPost ?: return
        // A post with no type shows no content.
        val type: String = currentPost.type ?: return
        var postType: String = type
        // A share shows the content type of its original, or "delete" when the original is
        // missing. The text is the share's own description.
        if (type == "share") {
            postType = detailPost!!.originalPost?.type ?: "delete"
            showContentFor(postType, detailPost!!.description.trim(), null)
        } else {
            showContentFor(postType, null, null)
        }
    }

    private fun showContentFor(postType: String, text: String?, content: Fragment?) {
        // A null text means the default for the type: the description for text posts and the title
        // for images and videos.
        var text: String? = text
        var content: Fragment? = content
        when (postType) {
            "text" -> {
                if (text == null) {
                    text = detailPost!!.description.trim()
                }
                showDescription(text)
            }
            "image" -> {
                if (text == null) {
                    text = detailPost!!.title.trim()
                }
                showDescription(text)
                content = ImageDetailFragment.newInstance(detailPost!!)
            }
            "video" -> {
                if (text == null) {
                    text = detailPost!!.title.trim()
                }
                showDescription(text)
                content = VideoDetailFragment.newInstance(detailPost!!)
                // Auto-scrolling is turned off for videos. updateLoadMoreButtons turns it back on
                // once a feed result arrives.
                scrollView.autoScrollingEnabled = false
            }
            "delete" -> {
                // A deleted original shows only the share's own text.
                showDescription(text)
            }
            else -> {}
        }
        // Called for every type, even ones with no child content.
        fragmentContainer?.showFragment(this)
        if (content != null) {
            // Only images and videos have a child fragment, and it is added to fragment_holder.
            getChildFragmentManager().beginTransaction()
                .add(R.id.fragment_holder, content)
                .commit()
        }
    }

    /**
     * Simple method to assign the counter values for each of the elements
     */
    private fun updateCounts() {
        // Likes and dislikes of a share come from the original post. The comment count is the
        // share's own, and it falls back to 0 when detailPost is null.
        val post: Post = (if (detailPost?.type == "share") detailPost!!.originalPost else detailPost) ?: return
        likesCount.text = Post.getAbbreviatedCount(post.likes)
        dislikesCount.text = Post.getAbbreviatedCount(post.dislikes)
        commentsCount.text = Post.getAbbreviatedCount(detailPost?.commentCount ?: 0)
    }

    /**
     * Shows the like button as active when the user has liked the post.
     */
    private fun updateLikeState() {
        val currentPost: Post = detailPost ?: return
        // Reaction 1 means liked. Progress 1 shows the finished like animation and 0 shows the
        // idle one.
        if (currentPost.reaction == 1) {
            likeButton.setProgress(1f)
        } else {
            likeButton.setProgress(0f)
        }
    }

    /**
     * Sets up the like and comment buttons for a logged in user.
     */
    private fun setupButtons() {
        if (ApiHandler.getCurrentProfile() == null) {
            return  // No buttons to show if we're not logged in
        }

        // Runs after a reaction call so the displayed counts follow the change.
        val callback = Runnable { updateCounts() }
        // Likes of a shared post go to the original post
        val task: Post = (if (detailPost?.type == "share") detailPost!!.originalPost else detailPost) ?: return

        // Toggles the like: a liked post has its reaction cleared, any other reaction is set to
        // like. The target post is captured when the buttons are set up, and setupButtons runs
        // again on each refresh.
        likeButton.setOnClickListener {
            apiClientOwner?.appState?.let {
                if (task.reaction == 1) {
                    it.clearReaction(task, callback, likeButton, dislikeButton)
                } else {
                    it.setLikeReaction(task, callback, likeButton, dislikeButton)
                }
            }
        }
        commentButton.setOnClickListener {
            // Opens the comments screen for the current post, reading detailPost with !! when
            // tapped.
            fragmentContainer?.addFragment(CommentsFragment.newInstance(detailPost!!))
        }
    }

    /**
     * Shows an image in the pinchable overlay, with a tag toggle when tags are given.
     *
     * @param url
     * @param tags
     * @param width
     * @param height
     */
    fun showPinchImage(url: String, tags: List<UploadablePhotoTag>?, width: Int, height: Int) {
        // The overlay controller is built once. Whether it gets the tag toggle button depends only
        // on the tags of the first call.
        if (pinchController == null) {
            val activity: AppContainerActivity? = fragmentContainer?.getHostActivity()
            if (activity != null) {
                pinchController = ImageOverlayController(
                    activity,
                    backgroundImage,
                    pinchImage,
                    if (tags != null) toggleTagsButton else null,
                    scrollView
                )
            }
        }
        // Shows the image in the overlay and hides the toolbar. handleBackPress closes the
        // overlay.
        pinchController?.show(url, tags, mainLayout, width, height)
        fragmentContainer?.hideToolbar()
    }

    /**
     * Shows the related and recommended sections when they have posts, and their
     * "show more" buttons while more posts can be loaded.
     */
    private fun updateLoadMoreButtons(relatedLoaded: Boolean, recommendedLoaded: Boolean) {
        // A section is shown only when its adapter has posts. The button is hidden when the
        // section is loaded and otherwise shown with a listener that loads the next page.
        if ((relatedAdapter?.itemCount ?: 0) > 0) {
            relatedLayout.visibility = View.VISIBLE
            if (relatedLoaded) {
                showMoreRelatedButton.visibility = View.GONE
                showMoreRelatedButton.setOnClickListener(null)
            } else {
                showMoreRelatedButton.visibility = View.VISIBLE
                showMoreRelatedButton.setOnClickListener{ loadRelated() }
            }
        } else {
            relatedLayout.visibility = View.GONE
        }
        if ((recommendedAdapter?.itemCount ?: 0) > 0) {
            recommendedLayout.visibility = View.VISIBLE
            if (recommendedLoaded) {
                showMoreRecommendedButton.visibility = View.GONE
                showMoreRecommendedButton.setOnClickListener(null)
            } else {
                showMoreRecommendedButton.visibility = View.VISIBLE
                showMoreRecommendedButton.setOnClickListener{ loadRecommended() }
            }
        } else {
            recommendedLayout.visibility = View.GONE
        }
        // Turns auto-scrolling back on after showContentFor turned it off for videos.
        scrollView.autoScrollingEnabled = true
    }

    /**
     * Appends a page of related posts.
     *
     * @param additionalPosts
     */
    private fun onRelatedPostsLoaded(additionalPosts: List<Post>?) {
        loading = false
        relatedProgressBar.visibility = View.GONE
        // If the adapter was never created, the method stops after clearing the loading flag and
        // progress bar.
        val appendAt = relatedAdapter?.items?.size ?: return
        val extraPostCount = additionalPosts?.size ?: 0
        // A null or empty page ends related paging. A full page keeps the button shown.
        relatedEndReached = (additionalPosts == null) || additionalPosts.isEmpty()
        if (additionalPosts != null) {
            relatedAdapter!!.items.addAll(additionalPosts)
            // Tells the grid about only the new range. Example: 9 items plus 6 more inserts at 9
            // with count 6.
            relatedAdapter!!.notifyItemRangeInserted(appendAt, extraPostCount)
        }
        updateLoadMoreButtons(relatedEndReached, recommendedEndReached)
    }

    /**
     * Appends a page of recommended posts.
     *
     * @param additionalPosts
     */
    private fun onRecommendedPostsLoaded(additionalPosts: List<Post>?) {
        loading = false
        recommendedProgressBar.visibility = View.GONE
        // Raised before the result is checked, so an empty page still moves the index forward.
        pageNumber++

        // The end is assumed to be reached when nothing was loaded.
        recommendedEndReached = (additionalPosts == null) || additionalPosts.isEmpty()
        // If the adapter was never created, the end flag and page number are still updated, but
        // nothing is appended.
        val appendAt: Int = recommendedAdapter?.items?.size ?: return
        val insertCount = additionalPosts?.size ?: 0
        if (additionalPosts != null) {
            recommendedAdapter!!.items.addAll(additionalPosts)
            recommendedAdapter!!.notifyItemRangeInserted(appendAt, insertCount)
        }
        updateLoadMoreButtons(relatedEndReached, recommendedEndReached)
    }

    /**
     * Shows the related and recommended posts of the initial feed load.
     */
    private fun onInitialPostsLoaded(
        relatedPosts: List<Post>?,
        recommendedPosts: List<Post>?,
        relatedTotalNum: Int,
        recommendedTotalNum: Int
    ) {
        loading = false
        // After the initial load, the first paged recommended request asks for page 1.
        pageNumber++
        initialLoadingIndicator.visibility = View.GONE
        relatedProgressBar.visibility = View.GONE
        recommendedProgressBar.visibility = View.GONE
        // The initial end flags come from comparing the returned counts with the totals passed
        // back by the server, not from an empty result as in the paged callbacks.
        relatedEndReached = (relatedPosts?.size ?: 0) >= relatedTotalNum
        recommendedEndReached = (recommendedPosts?.size ?: 0) >= recommendedTotalNum
        // If the related adapter is missing, the method returns before recommended posts are added
        // or the buttons are updated.
        var startCount = relatedAdapter?.items?.size ?: return
        if (relatedPosts != null) {
            relatedAdapter!!.items.addAll(relatedPosts)
            relatedAdapter!!.notifyItemRangeInserted(startCount, relatedPosts.size)
        }
        startCount = recommendedAdapter?.items?.size ?: return
        if (recommendedPosts != null) {
            recommendedAdapter!!.items.addAll(recommendedPosts)
            recommendedAdapter!!.notifyItemRangeInserted(startCount, recommendedPosts.size)
        }
        updateLoadMoreButtons(relatedEndReached, recommendedEndReached)
    }

    private fun showDescription(text: String?) {
        // Without a host activity the description is neither shown nor hidden.
        val hostActivity = fragmentContainer?.getHostActivity() ?: return
        if ((text?.length ?: 0) > 0) {
            // Linkifies the text through the host activity when there is any. Empty or null text
            // hides the whole description area, and nothing here shows it again.
            descriptionText.linkifyText(hostActivity, text!!)
        } else {

            // Hide the description area
            descriptionContainer.visibility = View.GONE
        }
    }

    /**
     * Gives one drawable resource id as the attribute list.
     */
    override fun getAttributeIds(): IntArray = intArrayOf(
            R.drawable.white_dots
        )

    override fun getLayoutId(): Int {
        // Returns 1 when a login token exists and 0 otherwise.
        return if (ApiHandler.getCurrentLoginToken() != null) 1 else 0
    }

    override fun isHeaderVisible(): Boolean {
        return false
    }

    override fun isCollapsible(): Boolean {
        // Resolves shares the same way as showContentFragment. Only image and video content is
        // collapsible, and a post with no type is not.
        val type: String = detailPost?.type ?: return false
        val postType = if (type == "share") detailPost!!.originalPost?.type
            ?: "delete" else type
        return postType == "image" || postType == "video"
    }

    override fun getContent(): BaseContentAdapter {
        // The !! throws if the grid adapters were never created because there was no host
        // activity.
        return relatedAdapter!!
    }

    override fun handleBackPress(): Boolean {
        // Back closes an open image overlay first. Otherwise it returns false and lets the host
        // handle it.
        val overlay = pinchController ?: return false
        return if (overlay.isOverlayShown) {
            overlay.hide()
            true
        } else {
            false
        }
    }

    override fun check(command: FragmentCommand): Boolean {
        // Returns true for both known command types even when the parameter has the wrong type.
        // Work is posted to the main looper so the UI changes run there.
        if (command.command == FragmentCommand.CommandType.UPDATE_COMMENTS) {
            val post = command.param as? Post
            if (post != null) {
                // The broadcast post replaces detailPost and the whole like, count, button and
                // comment binding runs again.
                Handler(Looper.getMainLooper()).post(PostUpdateRunnable(post))
            }
            return true
        }
        if (command.command == FragmentCommand.CommandType.WITHDRAW_COMMENT) {
            val comment = command.param as? Comment
            if (comment != null) {
                // The withdrawn comment is removed from the list and its text is put back into the
                // input.
                Handler(Looper.getMainLooper()).post(CommentWithdrawRunnable(comment))
            }
            return true
        }
        return false
    }

    fun addScrollListener(onScale: Runnable, boundsDimen: Float) {
        // Scale gestures call onScale only while the view is scrolled above the bound. Example: a
        // bound of 120.7 becomes 120, so scrollY 100 runs it and 150 does not.
        scrollView.enableScaleGestures(Runnable {
            if (scrollView.scrollY < boundsDimen.toInt()) {
                onScale.run()
            }
        })
    }

    /**
     * Static helper method for fragment creation
     *
     * @param post
     * @param openToComments
     * @return
     */
    companion object Companion {
        /**
         * The argument keys must match the ones onAttach reads. The post must be Serializable to
         * go into the Bundle.
         */
        fun newInstance(post: Post, openToComments: Boolean): PostDetailFragment {
            val fragment = PostDetailFragment()
            val args = Bundle()
            args.putSerializable("detailPost", post)
            args.putBoolean("openComments", openToComments)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Dismisses the sign-up dialog without further action.
     */
    private object NoOpDialogListener : DialogInterface.OnClickListener {
        /**
         * Does nothing; the dialog closes on its own after the click.
         */
        override fun onClick(dialog: DialogInterface, which: Int) {}
    }
}
