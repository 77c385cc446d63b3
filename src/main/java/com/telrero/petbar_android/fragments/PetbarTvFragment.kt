/*
 * Shows a paged feed of posts in a RecyclerView, with a search overlay, an announcement banner and
 * a one-time promo screen after sign-up. onCreate takes the API owner and navigator from the host
 * activity, and onCreateView builds the adapter, scroll tracking, search wiring and banner
 * request. onResume and downward flings call loadMorePosts, which keys each request on the last
 * loaded post; onPostsFetched appends the results and sets the end-of-feed flag. The loading and
 * endReached flags are shared by these paths and stop duplicate or useless requests.
 */
package com.telrero.petbar_android.fragments

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.AsyncTask
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.telrero.petbar_android.ApiHandler
import com.telrero.petbar_android.AppPreferences
import com.telrero.petbar_android.R
import com.telrero.petbar_android.SearcherView
import com.telrero.petbar_android.VideoPlayerHolder
import com.telrero.petbar_android.activity.promos.PetflairPromoActivity
import com.telrero.petbar_android.activity.promos.PetwineryPromoActivity
import com.telrero.petbar_android.adapters.BaseContentAdapter
import com.telrero.petbar_android.adapters.PostAdapter
import com.telrero.petbar_android.api.AnnouncementBannerTask
import com.telrero.petbar_android.contracts.ApiClientOwner
import com.telrero.petbar_android.contracts.FragmentNavigator
import com.telrero.petbar_android.pojos.AnnouncementBanner
import com.telrero.petbar_android.pojos.Post
import com.telrero.petbar_android.util.logging.Logger
import com.telrero.petbar_android.util.PostSeenTracker

class PetbarTvFragment : Fragment(), FragmentActions {
    /**
     * Set from the "justSignedUp" argument written by newInstance; it is cleared once the promo
     * check in onResume has run with feature flags available.
     */
    private var justSignedUp = false
    /**
     * True while a page request is outstanding; loadMorePosts returns early while it is set.
     */
    private var loading = false
    /**
     * Set when a fetch returns null or no posts, which stops any further paging.
     */
    private var endReached = false
    private var apiOwner: ApiClientOwner? = null
    private var container: FragmentNavigator? = null
    private lateinit var scrollListener: PostSeenTracker
    private lateinit var adapter: PostAdapter
    private lateinit var recyclerView: RecyclerView
    private lateinit var greyCover: ImageView
    private lateinit var searchBox: LinearLayout
    private lateinit var searchInput: EditText
    private lateinit var closeTheSearchButton: ImageButton
    private lateinit var searcherView: SearcherView
    private var swipeRefresh: SwipeRefreshLayout? = null

    override fun getTitle(): String = resources.getString(R.string.title_petbar_tv)

    /**
     * The host activity must implement both ApiClientOwner and FragmentNavigator, or this throws a
     * RuntimeException before any view is built.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (activity is ApiClientOwner) {
            this.apiOwner = activity as ApiClientOwner
            val navigator = activity as? FragmentNavigator
            if (navigator != null) {
                this.container = navigator.hostActivity
                arguments?.let {
                    justSignedUp = it.getBoolean("justSignedUp")
                }
            } else {
                throw RuntimeException("$context must implement FragmentContainer")
            }
        } else {
            throw RuntimeException("$context must implement ApiClientOwner")
        }
    }

    /**
     * The adapter and the scroll tracker are only created when apiOwner is set, so onCreate must
     * have succeeded first. The banner request runs only when a login token exists.
     */
    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.activity_tv, parent, false)
        val connectionExists = ApiHandler.getCurrentLoginToken() != null
        greyCover = view.findViewById(R.id.tv_grey_cover)
        searchBox = view.findViewById(R.id.tv_search_box)
        searchInput = view.findViewById(R.id.tv_search_input)
        closeTheSearchButton = view.findViewById(R.id.tv_close_search_btn)
        recyclerView = view.findViewById(R.id.recycler_view)
        searcherView = view.findViewById(R.id.lyt_search_results)
        swipeRefresh = view.findViewById(R.id.swipe_refresh_tv)

        apiOwner?.apply {
            adapter = PostAdapter(
                BaseContentAdapter.ContentType.CONTENT_PETBAR_TV,
                appState
            )
            scrollListener = PostSeenTracker(appState, adapter)
            container?.hostActivity?.apply {
                recyclerView.let {
                    // The adapter supplies its own layout manager, so the list layout is
                    // controlled through the adapter.
                    it.layoutManager = adapter.scrollToggle
                    it.addOnScrollListener(scrollListener)
                    it.adapter = adapter
                }
                searcherView.attach(this, adapter)
            }
        }

        if (connectionExists) {
            apiOwner?.apply {
                container?.hostActivity?.apply {
                    // The task runs on the shared thread pool. On success the listener saves and
                    // shows the banner; on failure the handler falls back to the last saved
                    // banner.
                    AnnouncementBannerTask(ApiHandler(this), AnnouncementBannerListener(appState.sessionStore, this@PetbarTvFragment), BannerFailureHandler(appState.sessionStore, this@PetbarTvFragment)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                }
            }
        }

        closeTheSearchButton.setOnClickListener {
            // Clear the search input and results.
            searchInput.setText("")
            searcherView.clear()
        }

        greyCover.setOnClickListener {
            hideSearch()
        }

        // The query is trimmed of leading and trailing characters at or below a space, and a
        // search runs only when at least 3 characters remain.
        searchInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                var startPos = 0
                var endPos = s.length - 1

                var scanFromStart = true

                // Scans inward from the start until it finds a visible character, then inward from
                // the end. For "  cat " startPos stops at 2 and endPos at 4, which gives "cat", so
                // the search runs. An all-blank input leaves startPos past endPos and gives an
                // empty string.
                while (startPos <= endPos) {
                    val cursor = if (scanFromStart) startPos else endPos
                    val codeIsEmpty = (s[cursor] <= '\u0020')

                    if (scanFromStart) {
                        if (codeIsEmpty) {
                            startPos++
                        } else {
                            scanFromStart = false
                        }
                    } else {
                        if (codeIsEmpty) {
                            endPos--
                        } else {
                            break
                        }
                    }
                }

                val trimmed = s.subSequence(startPos, endPos + 1).toString()

                if (trimmed.length >= 3) {
                    searcherView.search(trimmed)
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                // Do nothing.
            }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Do nothing.
            }
        })

        attachKeyboardListener()

        // Loads the next page only on a downward fling when the feed has not ended, no request is
        // pending and the list cannot scroll any further down.
        recyclerView.setOnFlingListener(object: RecyclerView.OnFlingListener() {
            override fun onFling(velocityX: Int, velocityY: Int): Boolean {
                // If the scroll was down and should load more.
                if (velocityY > 0) {
                    if (!this@PetbarTvFragment.endReached) {
                        if (!this@PetbarTvFragment.loading) {
                            if (!recyclerView.canScrollVertically(1)) {
                                this@PetbarTvFragment.loadMorePosts()
                            }
                        }
                    }
                }

                // Let the default fling handling run regardless.
                return false
            }
        })

        // Pull-to-refresh gestures are turned off; the spinner is still driven by isRefreshing
        // while a page loads.
        swipeRefresh?.isEnabled = false

        return view
    }

    override fun onDetach() {
        super.onDetach()
        this.apiOwner = null
        this.container = null
    }

    /**
     * Releases the shared video player and cancels the app state's current task, so no request
     * finishes while the fragment is paused.
     */
    override fun onPause() {
        super.onPause()
        VideoPlayerHolder.release()
        this.apiOwner?.apply {
            appState?.cancelCurrentTask()
        }
    }

    override fun onResume() {
        super.onResume()
        // Resets seen-post tracking against the current list before paging starts again.
        this.scrollListener.reset(this.recyclerView)
        this.apiOwner?.apply {
            appState?.cancelCurrentTask()
        }
        // Clears the loading flag because a request cancelled in onPause never reaches
        // onPostsFetched; without this, loadMorePosts would stay blocked.
        this.loading = false
        this.swipeRefresh?.isRefreshing = false
        loadMorePosts()

        // Only the first enabled flag in this order launches a promo. If feature flags are not
        // available yet, justSignedUp stays true and the check runs again on the next resume.
        if (ApiHandler.getCurrentLoginToken() != null && this.justSignedUp) {
            val flags = apiOwner?.appState?.featureFlags
            if (flags != null) {
                if (flags.isEnabled("petwinery-registration-popup-t1554")) {
                    val intent = Intent(context, PetwineryPromoActivity::class.java)
                    container?.hostActivity?.startActivity(intent)
                } else if (flags.isEnabled("petflair-registration-popup-t1644")) {
                    val intent = Intent(context, PetflairPromoActivity::class.java)
                    container?.hostActivity?.startActivity(intent)
                }
                this.justSignedUp = false
            }
        }
    }

    /**
     * Sets loading and starts the spinner before the request, so repeated flings or resumes cannot
     * start a second request for the same page.
     */
    private fun loadMorePosts() {
        if (this.loading) return
        if (this.endReached) return

        this.loading = true
        swipeRefresh?.isRefreshing = true

        // Paging key: an empty list starts from 0; otherwise the next page follows the last item's
        // petbarTvOrder. Every item in adapter.items must be a Post, or the cast throws.
        val postCount = adapter.itemCount
        if (postCount == 0) {
            apiOwner?.appState?.loadPostPage(0, this::onPostsFetched)
        } else {
            apiOwner?.appState?.apply {
                val lastPost = adapter.items.get(postCount - 1) as Post
                loadPostPage(
                    lastPost.petbarTvOrder,
                    this@PetbarTvFragment::onPostsFetched
                )
            }
        }
    }

    /**
     * Clears loading on every callback, including a null result. The old size is read before
     * addAll so the insertion range is correct: with 20 items and 10 new posts, the adapter is
     * told about 10 items inserted at position 20.
     */
    private fun onPostsFetched(posts: List<Post>?) {
        this.loading = false
        swipeRefresh?.isRefreshing = false // Stop the animation.

        val originalIndex = adapter.items.size
        val postCount = posts?.size ?: 0
        this.endReached = postCount == 0

        if (posts != null) {
            this.adapter.items.addAll(posts)
            this.adapter.notifyItemRangeInserted(originalIndex, postCount)
        }

        // Runs after every fetch, including an empty one.
        adapter.maybeShowSurvey()
    }

    /**
     * Registers the keyboard listener on the first child of the fragment's root view, only if the
     * root is a ViewGroup that has a child.
     */
    private fun attachKeyboardListener() {
        (view as? ViewGroup)?.apply {
            getChildAt(0)?.run {
                viewTreeObserver.addOnGlobalLayoutListener(
                    KeyboardVisibilityListener(this)
                )
            }
        }
    }

    override fun isCollapsible(): Boolean = false

    /**
     * Fades the grey cover from transparent to 0.75 alpha over 250 ms and shows the search box
     * above it.
     */
    private fun showSearch() {
        greyCover.alpha = 0f
        greyCover.visibility = View.VISIBLE
        greyCover.animate().alpha(0.75f).duration = 250
        searchBox.visibility = View.VISIBLE
    }

    /**
     * INVISIBLE keeps the views' layout space. The keyboard is closed using the search input's
     * window token.
     */
    private fun hideSearch() {
        greyCover.visibility = View.INVISIBLE
        searchBox.visibility = View.INVISIBLE
        searcherView.clear()

        // Hide the keyboard (if open).
        val inputService = (container?.hostActivity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?)

        inputService?.apply {
            val focusedView = searchInput.windowToken
            hideSoftInputFromWindow(focusedView, 0)
        }
    }

    /**
     * Any header button index opens the search overlay.
     */
    override fun onButtonClick(index: Int, source: View) = showSearch()

    /**
     * Treats the keyboard as visible when the root view height exceeds the visible window frame
     * height by at least the threshold. From Lollipop on, the threshold is 148 dp, otherwise 100
     * dp.
     */
    private class KeyboardVisibilityListener(val parentView: View) : ViewTreeObserver.OnGlobalLayoutListener {
        private var keyboardVisible = false
        private val baseThresholdDp = 100
        private val thresholdDp: Int = baseThresholdDp + if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) 48 else 0

        private val visibleFrame = Rect()

        // At density 2, 148 dp is 296 px. A 1920 px root with a visible frame from 0 to 1100 gives
        // a difference of 820, so the keyboard counts as visible. The threshold is recomputed on
        // each layout pass.
        override fun onGlobalLayout() {
            val threshold = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                thresholdDp.toFloat(),
                parentView.resources.displayMetrics).toInt()

            parentView.getWindowVisibleDisplayFrame(visibleFrame)
            val heightDifference = parentView.rootView.height - (visibleFrame.bottom - visibleFrame.top)
            val isVisible = (heightDifference >= threshold)

            // Only a change in state is stored; repeated layouts in the same state are logged and
            // skipped.
            if (isVisible == keyboardVisible) {
                Log.i("Keyboard state", "Ignoring global layout change...")
                return
            }

            keyboardVisible = isVisible
        }
    }

    override fun getLayoutId(): Int = 1

    override fun getAttributeIds(): IntArray {
        // Returns the search icon drawable as the fragment's only header attribute.
        return intArrayOf(R.drawable.searchwhite)
    }

    override fun isHeaderVisible(): Boolean = true

    companion object Factory {
        /**
         * Stores the sign-up flag under the same "justSignedUp" key that onCreate reads.
         */
        fun newInstance(signedUp: Boolean): PetbarTvFragment {
            val fragment = PetbarTvFragment()

            val args = Bundle()
            args.putBoolean("justSignedUp", signedUp)
            fragment.arguments = args

            return fragment
        }
    }

    /**
     * Runs when the banner request fails. It shows the last saved banner, but only if a URL was
     * saved earlier and the user has not hidden banners.
     */
    private class BannerFailureHandler(val prefs: AppPreferences, val fragment: PetbarTvFragment) : Runnable {
        override fun run() {
            Logger.logWithPriority(6, "ANN_BANN", "Failed to fetch announcement banner!")

            val lastUrl = prefs.lastBannerUrl
            if (lastUrl.isNotEmpty()) {
                if (!this.prefs.isBannerHidden) {
                    this.fragment.adapter.setBanner(
                        AnnouncementBanner(
                            lastUrl,
                            prefs.lastBannerDest,
                            prefs.lastBannerWidth, prefs.lastBannerHeight)
                    )
                }
            }
        }
    }

    /**
     * Saves the banner when none is stored yet or when its URL differs from the saved one, so an
     * unchanged banner is not written again. It is shown unless the user has hidden banners.
     */
    private class AnnouncementBannerListener(val prefs: AppPreferences, val fragment: PetbarTvFragment) : AnnouncementBannerTask.BannerCallback {
        override fun onBanner(banner: AnnouncementBanner) {
            // Save it.
            if (prefs.lastBannerUrl.isEmpty()) {
                this.prefs.saveBanner(banner)
            } else if (prefs.lastBannerUrl != banner.url) {
                this.prefs.saveBanner(banner)
            }

            if (!this.prefs.isBannerHidden) {
                this.fragment.adapter.setBanner(banner)
            }
        }
    }
}
