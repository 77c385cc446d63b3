/*
 * Shows a paged feed of posts in a RecyclerView and keeps it filled from the app's API handler.
 * Older pages load when a downward fling reaches the bottom and on every resume; newer posts load
 * on swipe-to-refresh. The `fetching` and `endReached` flags control both paths, and each success
 * or failure callback resets them. The creation arguments can also start a pending upload with a
 * progress display, or begin a two-step app-rating dialog flow after a status post. An
 * announcement banner is fetched as well, and the last one is kept in the session store as a
 * fallback when the fetch fails.
 */
package com.telrero.petbar_android.fragments

import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.text.format.DateUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.telrero.petbar_android.ApiHandler
import com.telrero.petbar_android.LayoutHelper
import com.telrero.petbar_android.R
import com.telrero.petbar_android.ResultCallback
import com.telrero.petbar_android.VideoPlayerHolder
import com.telrero.petbar_android.adapters.BaseContentAdapter
import com.telrero.petbar_android.adapters.PostAdapter
import com.telrero.petbar_android.api.AnnouncementBannerTask
import com.telrero.petbar_android.contracts.ApiClientOwner
import com.telrero.petbar_android.contracts.FragmentContainer
import com.telrero.petbar_android.permissions.ContentProvider
import com.telrero.petbar_android.pojos.AnnouncementBanner
import com.telrero.petbar_android.pojos.Post
import com.telrero.petbar_android.ui.composeSupportEmail
import com.telrero.petbar_android.util.logging.Logger
import com.telrero.petbar_android.util.PostSeenTracker
import java.util.Date

class FeedFragment : Fragment(), FragmentActions, ContentProvider {

    private var apiClientOwner: ApiClientOwner? = null
    private var fragmentContainer: FragmentContainer? = null
    /**
     * Read from the "uploadFlag" argument and cleared once onCreateView starts the upload, so a
     * recreated view does not start it again.
     */
    private var uploadPending: Boolean = false
    /**
     * Read from the "statusJustPosted" argument and consumed on the first onResume, so the rating
     * check runs at most once per fragment instance.
     */
    private var statusJustPosted: Boolean = false
    /**
     * True from a loadFeedPage request until its success or failure callback runs; both load
     * methods return early while it is set, so only one page request is in flight at a time.
     */
    private var fetching: Boolean = false
    /**
     * Set when an older-page request returns nothing or any fetch fails; it blocks
     * loadOlderPostsInternal but not loadNewerPostsInternal.
     */
    private var endReached: Boolean = false
    private lateinit var uploadProgressBar: ProgressBar
    private lateinit var uploadProgressText: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: PostAdapter
    private lateinit var scrollListener: PostSeenTracker
    private lateinit var swipeRefresher: SwipeRefreshLayout

    /**
     * Second step after the user says they enjoy the app; either button sets
     * "haveBeenAskedForRatings", so maybeShowRatingPrompt never starts the flow again.
     */
    private fun showRatingPrompt() {
        fragmentContainer?.getHostActivity()?.let {
            AlertDialog.Builder(it).apply {
                setMessage(R.string.text_mind_rating_app)
                setPositiveButton(R.string.btn_sure) { _, _ ->
                    openStoreForReviewInternal()
                    apiClientOwner?.getAppState()?.sessionStore?.setFlag("haveBeenAskedForRatings", true)
                }
                setNegativeButton(R.string.btn_no_thanks) { _, _ ->
                    apiClientOwner?.getAppState()?.sessionStore?.setFlag("haveBeenAskedForRatings", true)
                }
            }
                .create().show()
        }
    }

    /**
     * Runs several gates in order, and the first one that fails returns silently. The current time
     * is stored as the last upload time before any check, so each call refreshes it. Example: with
     * a stored time 3 days old the check passes; with one 10 days old it returns, but a call 2
     * days later passes because the stored time is now only 2 days old.
     */
    private fun maybeShowRatingPrompt() {
        apiClientOwner?.getAppState()?.let {
            val sharedPrefs = it.sessionStore

            val lastUploadTime = sharedPrefs.getLastUploadTime()
            val currentTime = Date().time
            sharedPrefs.setLastUploadTime(currentTime)

            // 7 * DAY_IN_MILLIS is 604,800,000 ms; a larger gap since the previous recorded upload
            // means there was no recent upload.
            if (currentTime - lastUploadTime > 7 * DateUtils.DAY_IN_MILLIS) {
                // Recent uploads trigger this dialog. Don't prompt without a recently recorded upload.
                return
            }

            if (sharedPrefs.getFlag("haveBeenAskedForRatings")) {
                // We've already asked the user for reviews.
                return
            }

            val featureFlags = it.featureFlags
            if (featureFlags != null) {
                // Comparing with `!= true` treats a missing key the same as a false value, so the
                // prompt needs the flag to be present and true.
                if (featureFlags.featureFlags.get("request-app-reviews-t1421") != true) {
                    // App-rating was not enabled by feature flag
                    return
                }
            } else {
                // Without feature flags set, the prompt stays disabled.
                return
            }

            // Neither button here sets the asked flag. Only the buttons of the follow-up dialogs
            // do, so a dialog closed without a button can appear again on a later call.
            fragmentContainer?.getHostActivity()?.let { activity ->
                AlertDialog.Builder(activity).apply {
                    setMessage(R.string.text_enjoying_petbar_q)
                    setPositiveButton(R.string.btn_yes) { _, _ ->
                        showRatingPrompt()
                    }
                    setNegativeButton(R.string.btn_no) { _, _ ->
                        showNegativeFeedbackPrompt()
                    }
                }
                    .create().show()
            }

        }
    }

    private fun showNegativeFeedbackPrompt() {
        fragmentContainer?.getHostActivity()?.let {
            AlertDialog.Builder(it).apply {
                setMessage(R.string.text_mind_telling_why_no_like)
                setPositiveButton(R.string.btn_sure) { _, _ ->
                    activity?.let {
                        it.composeSupportEmail()
                        apiClientOwner?.getAppState()?.sessionStore?.setFlag("haveBeenAskedForRatings", true)
                    }
                }
                setNegativeButton(R.string.btn_no_thanks) { _, _ ->
                    apiClientOwner?.getAppState()?.sessionStore?.setFlag("haveBeenAskedForRatings", true)
                }
            }
                .create().show()
        }
    }

    /**
     * Requests posts newer than the adapter's first post and prepends them; the `true` argument is
     * the only difference from the older-page request.
     */
    private fun loadNewerPostsInternal() {
        if (fetching) return

        fetching = true
        swipeRefresher.isRefreshing = true

        val mostRecentPostId = adapter.firstPostId
        apiClientOwner?.getAppState()?.loadFeedPage(
            mostRecentPostId,
            true,
            { posts -> prependPosts(posts) },
            { onFetchFailedInternal() }
        )
    }

    /**
     * Uses the id of the last loaded post as the cursor, or 0 when the list is empty, so the first
     * call on an empty feed fetches the first page.
     */
    private fun loadOlderPostsInternal() {
        if (fetching || endReached) return

        fetching = true
        swipeRefresher.isRefreshing = true

        val itemCount = adapter.itemCount
        apiClientOwner?.getAppState()?.let { apiHandler ->
            if (itemCount == 0) {
                apiHandler.loadFeedPage(
                    0,
                    false,
                    { posts -> appendPosts(posts) },
                    { onFetchFailedInternal() }
                )
            } else {
                // Example: with 20 posts loaded, the cursor is items[19].id.
                apiHandler.loadFeedPage(
                    adapter.items[itemCount - 1].id,
                    false,
                    { posts -> appendPosts(posts) },
                    { onFetchFailedInternal() }
                )
            }
        }
    }

    /**
     * Requires apiClientOwner to be set. Without it, adapter and scrollListener stay
     * uninitialized, and the later lateinit reads in onResume and the callbacks throw.
     */
    private fun setupRecyclerView() {
        apiClientOwner?.let { owner ->
            val apiHandler = owner.getAppState()
            adapter = PostAdapter(BaseContentAdapter.ContentType.CONTENT_FEED, apiHandler)
            adapter.requestSurvey()

            scrollListener = PostSeenTracker(apiHandler, adapter)

            // The adapter supplies the layout manager, so it must be created before this
            // assignment.
            recyclerView.layoutManager = adapter.scrollToggle
            recyclerView.adapter = adapter
            recyclerView.addOnScrollListener(scrollListener)

            // A positive velocityY is a fling toward the end of the list, and
            // canScrollVertically(1) is false once the bottom is reached. Returning false lets
            // RecyclerView still perform the fling itself.
            recyclerView.onFlingListener = object : RecyclerView.OnFlingListener() {
                override fun onFling(velocityX: Int, velocityY: Int): Boolean {
                    if (velocityY > 0) {
                        if (!endReached && !fetching && !recyclerView.canScrollVertically(1)) {
                            loadOlderPostsInternal()
                        }
                    }
                    return false
                }
            }

            swipeRefresher.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh() {
                    loadNewerPostsInternal()
                }
            })
        }
    }

    /**
     * Shared failure path for both directions, so a failed refresh also stops further older-page
     * loading.
     */
    private fun onFetchFailedInternal() {
        fetching = false
        swipeRefresher.isRefreshing = false
        endReached = true
        adapter.maybeShowSurvey()
    }

    /**
     * Picks a store-specific URI from the installer package and returns after starting it. If the
     * installer matches neither store, or the launch throws, it falls through to the Play web URL.
     */
    private fun openStoreForReviewInternal() {
        val packageName = context?.packageName
        if (packageName != null) {
            val installerId = context?.packageManager?.getInstallerPackageName(packageName)
            val installedFromPlay = installerId == "com.android.vending"
            val installedFromAmazon = installerId == "com.amazon.venezia"

            Logger.logWithPriority(Log.INFO, className, "App installed from package: $packageName")
            try {
                // try a playstore launch with the market:// intent
                if (installedFromPlay) {
                    context?.let {
                        it.startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(String.format("market://details?id=%s", packageName))
                            )
                        )
                    }
                    return
                }
                if (installedFromAmazon) {
                    context?.let {
                        it.startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(String.format("amzn://apps/android?p=%s", packageName))
                            )
                        )
                    }
                    return
                }
            } catch (ex: Exception) {
                Logger.logWithPriority(Log.ERROR, className, "Failed launching store for review")
            }
            // Reached when the installer matched neither store or when the store launch threw.
            try {
                // try a playstore launch with a web intent
                context?.let {
                    it.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(
                                String.format(
                                    "http://play.google.com/store/apps/details?id=%s",
                                    packageName
                                )
                            )
                        )
                    )
                }
            } catch (ex: Exception) {
                Logger.logWithPriority(Log.ERROR, className, "Failed launching browser for review")
            }
        }
    }

    override fun getTitle(): String {
        return resources.getString(R.string.title_loggedin_feed)
    }

    /**
     * The host activity must implement both ApiClientOwner and FragmentContainer; all later API
     * and dialog calls go through these two references.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val owner = activity as? ApiClientOwner
        apiClientOwner = activity as ApiClientOwner
        if (owner == null) {
            throw RuntimeException("${context} must implement OnFragmentInteractionListener")
        }

        val container = activity as? FragmentContainer
        fragmentContainer = activity as FragmentContainer
        if (container == null) {
            throw RuntimeException("${context} must implement FragmentContainer")
        }

        // These keys must match the ones written by the newInstance factories in the companion
        // object.
        arguments?.let { args ->
            uploadPending = args.getBoolean("uploadFlag", false)
            statusJustPosted = args.getBoolean("statusJustPosted", false)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The views must be looked up before setupRecyclerView and fetchAnnouncementBanner run,
        // because both use recyclerView, swipeRefresher or the adapter.
        return inflater.inflate(R.layout.activity_feed_auth, container, false).also { view ->
            uploadProgressBar = view.findViewById(R.id.uploadProgress)
            uploadProgressText = view.findViewById(R.id.uploadProgressText)
            recyclerView = view.findViewById(R.id.recycler_view)
            swipeRefresher = view.findViewById(R.id.swipe_refresh_feed)

            setupRecyclerView()
            fetchAnnouncementBanner()

            // Show the upload progress while a pending upload is sent
            val apiClient = apiClientOwner
            if (uploadPending && apiClient != null) {
                uploadProgressBar.visibility = View.VISIBLE
                uploadProgressText.visibility = View.VISIBLE
                observeUploads(apiClient.getAppState())
                uploadPending = false
            } else {
                uploadProgressBar.visibility = View.INVISIBLE
                uploadProgressText.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Clearing both references makes the `?.` chains in later callbacks skip their work instead of
     * reaching a detached activity.
     */
    override fun onDetach() {
        super.onDetach()
        apiClientOwner = null
        fragmentContainer = null
    }

    /**
     * Releases the shared video player and cancels the in-flight API task. This is why onResume
     * clears `fetching` itself instead of waiting for a callback from the cancelled request.
     */
    override fun onPause() {
        super.onPause()
        VideoPlayerHolder.release()

        apiClientOwner?.getAppState()?.cancelCurrentTask()
    }

    /**
     * Resets the seen-post tracker, cancels any leftover task, clears the in-flight state and asks
     * for the next older page. On the first resume the adapter is empty, so this loads the first
     * page with cursor 0.
     */
    override fun onResume() {
        super.onResume()
        if (statusJustPosted) {
            statusJustPosted = false
            maybeShowRatingPrompt()
        }

        scrollListener.reset(recyclerView)

        apiClientOwner?.getAppState()?.cancelCurrentTask()
        fetching = false
        swipeRefresher.isRefreshing = false
        loadOlderPostsInternal()
    }

    /**
     * Returns the lateinit adapter, so this throws if called before setupRecyclerView has run.
     */
    override fun getContent(): BaseContentAdapter? = adapter

    companion object {

        /**
         * Used as the log tag in this class.
         */
        private val className = FeedFragment::class.java.getName()

        fun newInstance(): FeedFragment {
            return FeedFragment()
        }

        /**
         * Passes the flag that makes onResume run the rating check once.
         */
        fun newInstanceJustPosted(): FeedFragment {
            return FeedFragment().apply {
                arguments = Bundle().apply { putBoolean("statusJustPosted", true) }
            }
        }

        /**
         * Passes the flag that makes onCreateView show progress and start the pending upload.
         */
        fun newInstanceWithUpload(): FeedFragment {
            return FeedFragment().apply {
                arguments = Bundle().apply { putBoolean("uploadFlag", true) }
            }
        }
    }

    /**
     * A null list counts as zero posts, which sets endReached. Example: with 3 posts loaded and 10
     * returned, the list grows to 13 and items 3 to 12 are announced as inserted.
     */
    private fun appendPosts(posts: List<Post>?) {
        fetching = false
        swipeRefresher.isRefreshing = false

        val oldItemsCount = adapter.items.size
        val newItemsCount = posts?.size ?: 0
        endReached = newItemsCount == 0
        if (posts != null) {
            adapter.items.addAll(posts)
            adapter.notifyItemRangeInserted(oldItemsCount, newItemsCount)
        }

        adapter.maybeShowSurvey()
    }

    /**
     * Inserts the new posts at the top and leaves endReached unchanged. The toast depends on the
     * count: one post shows the singular message, more show the count, and zero shows nothing.
     */
    private fun prependPosts(posts: List<Post>?) {
        fetching = false

        val newItemsCount = posts?.size ?: 0
        if (posts != null) {
            adapter.items.addAll(0, posts)
            adapter.notifyItemRangeInserted(0, newItemsCount)
        }

        swipeRefresher.isRefreshing = false

        fragmentContainer?.getHostActivity()?.let { activity ->
            withContext(context) {
                when {
                    newItemsCount == 1 -> LayoutHelper.showToastById(R.string.toast_one_new_post, activity)
                    newItemsCount > 1 -> LayoutHelper.showToast(
                        getString(R.string.toast_new_posts, newItemsCount),
                        activity
                    )
                    else -> {
                    }
                }
            }
        }
    }

    /**
     * Registers a static ApiHandler callback that reports the upload result, then starts the
     * pending upload. The rating check runs right away and records the current time as the last
     * upload. Any exception is only logged.
     */
    private fun observeUploads(apiHandler: ApiHandler) {
        try {
            ApiHandler.setLoginCallback(object : ResultCallback<Boolean> {
                override fun accept(t: Boolean?) {
                    showUploadResult(t)
                }
            })
            apiHandler.uploadPendingPost()
            maybeShowRatingPrompt()

        } catch (ex: Exception) {
            Logger.logWithPriority(Log.INFO, "INFO", ex.toString())
        }
    }

    /**
     * Hides the progress views whether the upload succeeds or fails, and treats a null result as
     * failure. It returns without touching the views if the host activity is gone.
     */
    private fun showUploadResult(success: Boolean?) {
        try {
            val activity = fragmentContainer?.getHostActivity() ?: return
            if (success == true) {
                uploadProgressBar.visibility = View.INVISIBLE
                uploadProgressText.visibility = View.INVISIBLE

                LayoutHelper.showToastById(R.string.text_upload_completed, activity)
            } else {
                uploadProgressBar.visibility = View.INVISIBLE
                uploadProgressText.visibility = View.INVISIBLE

                LayoutHelper.showToastById(R.string.text_upload_failed, activity)
            }
        } catch (ex: Exception) {
            Logger.logWithPriority(Log.INFO, className, "Error: $ex")
        }
    }

    /**
     * Fetches the banner on the thread pool. On success it saves the banner when no URL is stored
     * or the URL has changed, then shows it unless it is hidden. On failure it rebuilds the banner
     * from the stored fields, if a URL was stored.
     */
    private fun fetchAnnouncementBanner() {
        apiClientOwner?.let { apiClientOwner ->
            val prefs = apiClientOwner.getAppState().sessionStore
            AnnouncementBannerTask(
                apiClientOwner.getAppState(),
                object : AnnouncementBannerTask.BannerCallback {
                    override fun onBanner(banner: AnnouncementBanner) {
                        val lastUrl = prefs.getLastBannerUrl()
                        if (lastUrl.isNotEmpty()) {
                            // A banner with the same URL is not saved again, so the stored values
                            // stay as they were.
                            if (lastUrl != banner.url) {
                                prefs.saveBanner(banner)
                            }
                        } else {
                            prefs.saveBanner(banner)
                        }
                        if (!prefs.isBannerHidden()) {
                            adapter.setBanner(banner)
                        }
                    }
                },
                Runnable {
                    Logger.logWithPriority(Log.ERROR, className, "Failed to fetch announcement banner!")
                    val lastUrl = prefs.getLastBannerUrl()
                    if (lastUrl.isNotEmpty()) {
                        if (!prefs.isBannerHidden()) {
                            val banner = AnnouncementBanner(
                                lastUrl,
                                prefs.getLastBannerDest(),
                                prefs.getLastBannerWidth(),
                                prefs.getLastBannerHeight()
                            )
                            adapter.setBanner(banner)
                        }
                    }
                }
            ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    /**
     * FragmentActions settings for this screen: button clicks are ignored, the header is shown,
     * the screen cannot collapse, and there are no attribute ids and no layout id.
     */
    override fun onButtonClick(buttonId: Int, btn: View) {
    }

    override fun isHeaderVisible(): Boolean {
        return true
    }

    override fun isCollapsible(): Boolean {
        return false
    }

    override fun getAttributeIds(): IntArray? {
        return null
    }

    override fun getLayoutId(): Int {
        return 0
    }

}
