/*
 * Shows a post's comments in a list that fills from the bottom, loads them in pages from the
 * host's app state, and lets the user post, swipe-delete with undo, and switch the posting
 * profile. onCreate takes the ApiClientOwner and FragmentContainer from the host activity and the
 * post from the arguments. onCreateView then wires the views, requests the first page, and
 * installs the click, scroll and swipe handlers. The comments list is handed to the adapter and
 * grown before each insert notification. It is also assigned to post.comments after every load or
 * post, and the loading and hasMore flags gate the scroll listener's page requests.
 */
package com.telrero.petbar_android.fragments

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.telrero.petbar_android.ApiHandler
import com.telrero.petbar_android.BlurBuilder
import com.telrero.petbar_android.LayoutHelper
import com.telrero.petbar_android.R
import com.telrero.petbar_android.ResultCallback
import com.telrero.petbar_android.SwipeTouchCallback
import com.telrero.petbar_android.activity.AppContainerActivity
import com.telrero.petbar_android.adapters.CommentAdapter
import com.telrero.petbar_android.api.PostCommentTask
import com.telrero.petbar_android.contracts.ApiClientOwner
import com.telrero.petbar_android.contracts.FragmentContainer
import com.telrero.petbar_android.pojos.Comment
import com.telrero.petbar_android.pojos.Post
import com.telrero.petbar_android.pojos.Profile
import com.telrero.petbar_android.util.FragmentCommand
import com.telrero.petbar_android.util.FragmentCommandBroadcaster
import com.telrero.petbar_android.util.TagAndHashLookupView
import com.telrero.petbar_android.view.ProfileImageView

class CommentsFragment : Fragment(), FragmentActions, SwipeTouchCallback.SwipeListener {

    /**
     * [newInstance] method to instantiate proper Fragment instance
     */
    companion object {

        /**
         * Stores the post under "postItem"; onCreate reads that key back with a safe cast, so a
         * missing or non-Post value leaves post null and onCreateView skips all loading and
         * posting setup.
         */
        fun newInstance(post: Post): CommentsFragment {

            val fragment = CommentsFragment()
            val bundle = Bundle()
            bundle.putSerializable("postItem", post)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Set in onCreate and cleared in onDetach; the swipe handler copies it at swipe time for the
     * later delete request.
     */
    private var appStateProvider: ApiClientOwner? = null
    /**
     * Holds the container's hostActivity rather than the activity itself, and is used for the
     * profile switcher and for hiding the keyboard.
     */
    private var navigator: FragmentContainer? = null

    /**
     * [post] of these Comments
     */
    private var post: Post? = null

    /**
     * True while the blurred overlay is shown; only toggleBlur flips it.
     */
    private var blurred = false
    /**
     * Set by showLoading and cleared by updateCommentsState; the scroll listener ignores scrolls
     * while it is true, so only one older-page request runs at a time.
     */
    private var loading = false
    private var adapter: CommentAdapter? = null
    /**
     * Becomes false the first time any load returns null or an empty list, after which scrolling
     * up no longer requests pages.
     */
    private var hasMore: Boolean = true
    private lateinit var recyclerView: RecyclerView
    private lateinit var noCommentsImage: ImageView
    private lateinit var noCommentsText: TextView
    private lateinit var loadingIndicator: ProgressBar
    private lateinit var profileImage: ProfileImageView
    private lateinit var blurredImage: ImageView

    /**
     * [comments] of [post]
     */
    private val comments = mutableListOf<Comment>()

    /**
     * [profile] from the current user
     */
    private var profile: Profile? = ApiHandler.getCurrentProfile()

    /**
     * [updateCommentsState] update state when data has loaded (or failed to load)
     */
    private fun updateCommentsState() {

        // Called from every load and post callback, whether or not data arrived, so it always ends
        // the loading state.
        loading = false
        loadingIndicator.visibility = View.INVISIBLE

        // Keeps the post's comments in step with what is shown, so the UPDATE_COMMENTS command
        // sent from onDetach carries them.
        post?.comments = comments

        if (comments.isEmpty()) {
            noCommentsImage.visibility = View.VISIBLE
            noCommentsText.visibility = View.VISIBLE

        } else {
            noCommentsImage.visibility = View.GONE
            noCommentsText.visibility = View.GONE
        }
    }

    /**
     * [bindProfileImage] bind image of the current profile
     */
    private fun bindProfileImage() {

        // With no profile, nothing is drawn and the overlay is left as it is.
        profile?.let {
            profileImage.loadProfileImage(it.profilePicture, it.type, false)
            // After a profile is picked from the switcher, this closes the blur overlay.
            updateBlurIfVisible()
        }
    }

    /**
     * [toggleBlur] show a blurred background, and show the profile select as well
     */
    private fun toggleBlur() {

        // Closing only hides the image; the switcher is not dismissed here.
        if(blurred) {

            blurred = false
            blurredImage.visibility = View.INVISIBLE

        } else {

            // The flag is set even when blurring returns no bitmap, so the next toggle still
            // counts as closing.
            blurred = true
            val bitmap = BlurBuilder.blur(recyclerView, false)

            if (bitmap != null) {

                blurredImage.setImageBitmap(bitmap)
                blurredImage.alpha = 0f
                blurredImage.visibility = View.VISIBLE

                // Fades the blurred copy in over 500 ms.
                blurredImage.animate()
                    .alpha(1f)
                    .duration = 500
            }

            // Reads the current profile from ApiHandler, not the field, and passes its id to the
            // switcher.
            val profile = ApiHandler.getCurrentProfile()
            profile?.let {

                // The result callback stores the chosen profile in the field whose loginToken is
                // used for posting; the Runnable only closes the blur.
                navigator?.hostActivity?.let { activity ->
                    LayoutHelper.showProfileSwitcher(activity, ApiHandler.getProfiles(), mutableListOf(), it.id, ResultCallback {

                        this@CommentsFragment.profile = it
                        bindProfileImage()

                    }, Runnable {

                        updateBlurIfVisible()
                    })
                }
            }
        }
    }

    /**
     * [updateBlurIfVisible] hide blur if it is visible
     */
    private fun updateBlurIfVisible() {

        // Only ever closes the overlay; it never opens it.
        if (blurred) {
            toggleBlur()
        }
    }

    /**
     * [showLoading] update state on when comments are being loaded
     */
    private fun showLoading() {

        // Hides the empty placeholder so it does not show under the spinner.
        loading = true
        loadingIndicator.visibility = View.VISIBLE
        noCommentsImage.visibility = View.INVISIBLE
        noCommentsText.visibility = View.INVISIBLE
    }

    /**
     * [getTitle] return the title
     */
    override fun getTitle(): String {
        return resources.getString(R.string.title_comments)
    }

    /**
     * [isCollapsible] whether this fragment is collapsible
     */
    override fun isCollapsible(): Boolean {
        return false
    }

    /**
     * [getLayoutId] return the layout id
     */
    override fun getLayoutId(): Int {
        //Has no layout
        return 0
    }

    /**
     * [getAttributeIds] return the attribute ids
     */
    override fun getAttributeIds(): IntArray? {
        //Has no attribute bindings
        return null
    }

    /**
     * [onCreate] the fragment to set the attributes
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        activity?.let {

            // A host activity that is not an ApiClientOwner, or a null activity, fails here at
            // once.
            if (it !is ApiClientOwner) {
                throw RuntimeException("$context must implement ApiClientOwner")
            }
            appStateProvider = it

        } ?: throw RuntimeException("$context must implement ApiClientOwner")

        activity?.let {

            if (it !is FragmentContainer) {
                throw RuntimeException("$context must implement FragmentContainer")
            }

            // Stores the container's hostActivity, not the activity that implements
            // FragmentContainer.
            navigator = it.hostActivity

        } ?: throw RuntimeException("$context must implement FragmentContainer")

        arguments?.let {

            // A missing or wrongly typed argument leaves post null.
            this.post = it.getSerializable("postItem") as? Post
        }
    }

    /**
     * [onCreateView] create the layout
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        //Create view from layout XML file
        val view = inflater.inflate(R.layout.activity_comments, container, false)

        val commentButton = view.findViewById<Button>(R.id.btn_comment)
        val commentEditText = view.findViewById<TagAndHashLookupView>(R.id.edt_comment)

        noCommentsImage = view.findViewById(R.id.comments_no_comments_image)
        noCommentsText = view.findViewById(R.id.comments_error_no_comments)
        loadingIndicator = view.findViewById(R.id.comments_loading_image)
        profileImage = view.findViewById(R.id.btn_comments_show_current_profile)
        blurredImage = view.findViewById(R.id.image_of_blurred_comments)

        recyclerView = view.findViewById(R.id.recycler_view_comments)

        // Setup needs both post and appStateProvider. If the activity is not an
        // AppContainerActivity, the early return also skips the swipe helper and profile image
        // below. A null post only skips this block.
        post?.let { thisPost ->

            this@CommentsFragment.appStateProvider?.let { appStateProvider ->

                val activity = activity as? AppContainerActivity
                activity?: return view

                // Lets the comment field resolve tags and hashes through the app state.
                commentEditText.attachApi(appStateProvider.appState)

                //Show the comments of the post. Initially, no comments
                showLoading()

                // Created after showLoading so the first load callback can notify it.
                adapter = CommentAdapter(comments, activity)

                //Set comments, if any loaded
                appStateProvider.appState.loadComments(thisPost.id, 0, object : ResultCallback<List<Comment>?> {

                        // The first page is requested with 0 as the id; results are appended to
                        // the end.
                        override fun accept(result: List<Comment>?) {

                            if (result != null && result.isNotEmpty()) {

                                // Size is taken before addAll so the insert range starts at the
                                // old end: with 0 existing and 20 returned, positions 0 to 19 are
                                // inserted.
                                val size = comments.size
                                comments.addAll(result)

                                this@CommentsFragment.adapter?.notifyItemRangeInserted(size, result.size)

                            } else {

                                //If there is no data, set more to false
                                hasMore = false
                            }

                            updateCommentsState()
                        }
                    })

                //Create LinearLayoutManager
                val linearLayoutManager = LinearLayoutManager(context)

                // Older pages are inserted at index 0 and new posts appended, so the list runs
                // oldest to newest and starts at the bottom.
                linearLayoutManager.setStackFromEnd(true)

                //Apply the LayoutManager for the RecyclerView
                recyclerView.setLayoutManager(linearLayoutManager)

                //Set the Adapter
                recyclerView.setAdapter(adapter)

                commentButton.setOnClickListener(object : View.OnClickListener {

                    override fun onClick(view: View) {

                        // Sends the getTextForJson form of the input, trimmed.
                        val comment = commentEditText.getTextForJson().toString()
                        val commentTrimmed = comment.trim()

                        // Without a profile or token the empty string fails the check below, so
                        // nothing is sent.
                        val loginToken = profile?.loginToken ?: ""

                        if (commentTrimmed.isNotEmpty() && loginToken.isNotEmpty()) {

                        //Request to post a comment
                        appStateProvider.appState.postComment(loginToken, thisPost.id, commentTrimmed, object : PostCommentTask.CommentPostedCallback {

                            // On success the new comment is appended and scrolled to. On a null
                            // result the trimmed text goes back into the field, since it was
                            // cleared when the request went out.
                            override fun onComplete(callback: Comment?) {

                                if (callback != null) {

                                    val size = comments.size
                                    comments.add(callback)
                                    adapter?.notifyItemRangeInserted(size, 1)

                                    // size is the index of the new comment: with 5 comments, it
                                    // lands at index 5.
                                    recyclerView.scrollToPosition(size)

                                } else {

                                    commentEditText.setText(commentTrimmed)
                                }

                                updateCommentsState()
                            }
                        })

                        // Clears the field right after sending, before any response arrives.
                        commentEditText.setText("")
                        }
                    }
                })

                // Loads older pages when the user drags up at the top of the list.
                recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener()  {

                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {

                        super.onScrolled(recyclerView, dx, dy)

                        // Prevents a second request while one is running.
                        if (loading) {
                            return
                        }

                        //Check for scroll up
                        val scrollUp = dy < 0 && !recyclerView.canScrollVertically(RecyclerView.NO_POSITION)

                        // canScrollVertically(NO_POSITION) asks whether the list can move further
                        // up. For example, dy of -8 with the list already at the top makes
                        // scrollUp true.
                        if (hasMore && scrollUp && comments.isNotEmpty()) {

                            //Get the oldest loaded comment id
                            val oldestId = comments[0].id

                            //Show the loading state
                            showLoading()

                            // The first, oldest loaded comment's id is sent as the cursor for the
                            // next older page.
                            appStateProvider.appState.loadComments(thisPost.id, oldestId, object : ResultCallback<List<Comment>?> {

                                override fun accept(result: List<Comment>?) {

                                    if (result != null && result.isNotEmpty()) {

                                        // Prepends the older page: with 20 loaded and 10 returned,
                                        // the new ones take positions 0 to 9 and the rest shift to
                                        // 10 to 29.
                                        comments.addAll(0, result)
                                        adapter?.notifyItemRangeInserted(0, result.size)

                                    } else {

                                        //If there is no data, set more to false
                                        hasMore = false
                                    }

                                    updateCommentsState()
                                }
                            })
                        }
                    }
                })
            }
        }

        //Swipe to delete
        val swipeTouchCallback = SwipeTouchCallback(
            0, ItemTouchHelper.LEFT,
            this
        )

        // Left swipes only; this fragment is the listener, so they arrive in onSwiped.
        val itemTouchHelper = ItemTouchHelper(swipeTouchCallback)
        itemTouchHelper.attachToRecyclerView(recyclerView)

        //Bind profile image
        bindProfileImage()

        // Tapping the profile image opens or closes the blur overlay and profile switcher.
        profileImage.setOnClickListener(object : View.OnClickListener {

            override fun onClick(view: View) {

                toggleBlur()
            }
        })

        return view
    }

    /**
     * [onDetach] remove references
     */
    override fun onDetach() {
        // Clears host references, then reports the post with its current comments to listeners,
        // but only while a context is still available.
        super.onDetach()

        appStateProvider = null
        navigator = null

        context?.let {

            FragmentCommandBroadcaster.sendCommand(it, FragmentCommand(FragmentCommand.CommandType.UPDATE_COMMENTS, post))
        }
    }

    override fun onPause() {
        super.onPause()

        // Hides the soft keyboard whenever the fragment leaves the foreground.
        hideKeyboard()
    }

    /**
     * [onSwiped] the swipe gesture performed on the comments
     */
    override fun onSwiped(holder: RecyclerView.ViewHolder, direction: Int, position: Int) {

        // Swipes on any other holder type are ignored.
        if (holder !is CommentAdapter.CommentViewHolder) {
            return
        }

        // Position and comment are captured before removal so undo can restore the same item at
        // the same index.
        val deletedPosition = holder.adapterPosition
        val deleted = comments[deletedPosition]
        val deletedText = deleted.comment

        // Removal goes through the adapter; the server is not touched until the snackbar closes.
        val adapter = recyclerView.adapter as CommentAdapter
        adapter.removeComment(holder.adapterPosition)
        val provider = appStateProvider

        //Initiates an undo action
        val snackbar = Snackbar.make(recyclerView, getString(R.string.text_deleted_something,
            deletedText), Snackbar.LENGTH_LONG)

        snackbar.setAction(getString(R.string.btn_undo), object : View.OnClickListener {

            override fun onClick(view: View) {

                // Undo reinserts the captured comment at its old position.
                adapter.addComment(deleted, deletedPosition)
            }
        })

        snackbar.setActionTextColor(Color.YELLOW)
        snackbar.addCallback(object : Snackbar.Callback() {

            override fun onDismissed(snackbar: Snackbar, event: Int) {

                // The delete request is sent only when the snackbar is dismissed and the adapter
                // reports its last change was a removal. It uses the provider read at swipe time,
                // even if onDetach has cleared the field since.
                if (adapter.lastChangeWasRemoval!!) {
                    provider?.appState?.deleteComment(deleted.id!!.toString())
                }
            }

            override fun onShown(snackbar: Snackbar) {
            }
        })
        snackbar.show()
    }

    /**
     * Header buttons are not used by this fragment.
     */
    override fun onButtonClick(btnId: Int, target: View) {}

    override fun isHeaderVisible(): Boolean {
        return false
    }

    /**
     * [hideKeyboard] hide keyboard when this fragment is paused
     */
    private fun hideKeyboard() {

        navigator?.hostActivity?.let {

            // Returns quietly if the input service cannot be obtained as an InputMethodManager.
            val imm = it.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?: return

            // Falls back to a new View when nothing has focus, so there is always a view whose
            // window token can be passed.
            var view = it.currentFocus
            if (view == null) {
                view = View(it)
            }

            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }
}
