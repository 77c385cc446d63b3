/*
 * Shows blog posts in a horizontally scrolling two-row grid, split into three sections chosen by
 * tab buttons, and loads them page by page from the API. selectSection restyles the tabs, then
 * calls loadSection with reset, which clears the shared posts list, stores the section on the
 * adapter's listener, builds the page query and runs BlogPostsTask. The task's callback appends
 * the results and calls hideProgress. Scrolling to the right end calls loadNextPage, which reuses
 * the section stored on the adapter. isLoading and endReached gate each load, so only one request
 * runs at a time and paging stops after a null result.
 */
package com.telrero.petbar_android.fragments

import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.telrero.petbar_android.R
import com.telrero.petbar_android.api.BlogPostsTask
import com.telrero.petbar_android.adapters.BlogListAdapter
import com.telrero.petbar_android.contracts.ApiClientOwner
import com.telrero.petbar_android.contracts.FragmentNavigator
import com.telrero.petbar_android.ResultCallback
import com.telrero.petbar_android.pojos.BlogPost

class BlogListFragment : Fragment(), FragmentActions {
    /**
     * Set in onCreate and cleared in onDetach; loadSection sends no request while it is null.
     */
    private var apiClientOwner: ApiClientOwner? = null
    private var fragmentContainer: FragmentNavigator? = null
    /**
     * True from the start of loadSection until hideProgress runs in the request callback; while it
     * is true, tab taps and scroll loads are ignored.
     */
    private var isLoading = false
    /**
     * Set when the callback receives a null list, which blocks further scroll loads until
     * selectSection clears it.
     */
    private var endReached = false
    override fun getLayoutId(): Int = 0
    override fun isHeaderVisible(): Boolean = false
    override fun isCollapsible(): Boolean = false
    override fun getAttributeIds(): IntArray? = null
    override fun getTitle(): String {
            return resources.getString(R.string.text_stories_and_news)
        }

    private lateinit var meetFansButton: Button
    private lateinit var interviewsButton: Button
    private lateinit var blogPostsButton: Button
    private lateinit var blogSectionBlurb: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var progressIndicator: ProgressBar

    private var adapter: BlogListAdapter? = null
    /**
     * Makes onResume select the first section only once per fragment instance.
     */
    private var firstLoad = true
    /**
     * Page number sent in the query; it is reset to 1 on a section change and raised by one for
     * each further page.
     */
    private var page = 1

    /**
     * Backing list handed to the adapter. It is cleared and appended here, and the adapter is told
     * each changed range.
     */
    private val posts = ArrayList<BlogPost>()

    override fun onButtonClick(buttonId: Int, button: View) {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws when the activity lacks the interface, so a wrong host fails at creation instead
        // of at the first load.
        if (activity is ApiClientOwner) {
            apiClientOwner = activity as ApiClientOwner?
        } else {
            throw RuntimeException("$context must implement ApiClientOwner")
        }
        if (activity is FragmentNavigator) {
            fragmentContainer = (activity as FragmentNavigator?)!!.getHostActivity()
        } else {
            throw RuntimeException("$context must implement FragmentContainer")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.activity_blog_list, container, false)
        meetFansButton = rootView.findViewById(R.id.btn_tab_meet_fans)
        interviewsButton = rootView.findViewById(R.id.btn_tab_interviews)
        blogPostsButton = rootView.findViewById(R.id.btn_tab_blog_posts)
        blogSectionBlurb = rootView.findViewById(R.id.txt_blurb)
        recyclerView = rootView.findViewById(R.id.blog_recycler_view)
        progressIndicator = rootView.findViewById(R.id.blog_loading_indicator)
        meetFansButton.setOnClickListener { selectSection(Section.MEET_FANS) }
        interviewsButton.setOnClickListener { selectSection(Section.INTERVIEWS) }
        blogPostsButton.setOnClickListener { selectSection(Section.BLOG_POSTS) }
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Load the next page once the list is scrolled to its right end
                if (dx > 0) {
                    if (!recyclerView.canScrollHorizontally(1)) {
                        loadNextPage()
                    }
                }
            }
        })
        // Two rows laid out horizontally fill column by column, so the end of the list is its
        // right edge, which matches the scroll check above.
        val layoutManager = GridLayoutManager(context, 2, GridLayoutManager.HORIZONTAL, false)
        // The adapter, layout manager and tint are set up only when a host activity is available.
        // Otherwise adapter stays null and the adapter calls below are skipped.
        if (fragmentContainer != null && fragmentContainer!!.getHostActivity() != null) {
            adapter = BlogListAdapter(fragmentContainer!!.getHostActivity()!!, posts)
            recyclerView.setLayoutManager(layoutManager)
            recyclerView.setAdapter(adapter)
            progressIndicator.getIndeterminateDrawable().setColorFilter(ResourcesCompat.getColor(resources, R.color.White, null), PorterDuff.Mode.SRC_IN)
        }
        return rootView
    }

    private fun loadNextPage() {
        // The listener holds the section stored by the last reset load. It is null before any
        // section loads, so nothing happens then.
        adapter?.listener?.let { loadSection(it, false) }
    }

    override fun onDetach() {
        super.onDetach()
        apiClientOwner = null
        fragmentContainer = null
    }

    override fun onResume() {
        super.onResume()
        if (firstLoad) {
            selectSection(Section.MEET_FANS)
            firstLoad = false
        }
    }

    /**
     * Returns early while a request is running, so the tabs cannot switch sections mid-load.
     */
    private fun selectSection(section: Section) {
        if (isLoading) {
            return
        }
        var buttonToSelect: Button? = null
        val blurbId: Int
        when (section) {
            Section.MEET_FANS -> {
                blurbId = R.string.text_blog_meet_fans_blurb
                buttonToSelect = meetFansButton
            }
            Section.INTERVIEWS -> {
                blurbId = R.string.text_blog_interviews_blurb
                buttonToSelect = interviewsButton
            }
            Section.BLOG_POSTS -> {
                blurbId = R.string.text_blog_posts_blurb
                buttonToSelect = blogPostsButton
            }
        }
        val buttonList = arrayOf(meetFansButton, interviewsButton, blogPostsButton)
        for (button in buttonList) {
            // The chosen tab is activated and disabled so tapping it again does nothing. The other
            // two tabs are re-enabled.
            if (button == buttonToSelect) {
                button.setActivated(true)
                button.setEnabled(false)
                button.setTextColor(ResourcesCompat.getColor(resources, R.color.PetOrangeDefault, null))
            } else {
                button.setActivated(false)
                button.setEnabled(true)
                button.setTextColor(ResourcesCompat.getColor(resources, R.color.White, null))
            }
        }
        blogSectionBlurb.setText(blurbId)
        // Clears the end flag so a section that ran out earlier can load again from page 1.
        endReached = false
        loadSection(section, true)
    }

    private fun loadSection(section: Section, reset: Boolean) {
        if (isLoading || endReached) {
            return
        }
        isLoading = true
        // Example: switching sections after 30 posts have loaded sets page to 1, removes 30 items
        // in one notification, and stores the new section for later scroll loads.
        if (reset) {
            page = 1
            var sizeToRemove = 0
            synchronized(posts) {
                sizeToRemove = posts.size
                posts.clear()
                adapter?.notifyItemRangeRemoved(0, sizeToRemove)
            }
            adapter?.listener = section
        } else {
            page += 1
        }
        // The indicator starts transparent and fades in over 200 ms.
        progressIndicator.setAlpha(0f)
        progressIndicator.setVisibility(View.VISIBLE)
        progressIndicator.animate().alpha(1f).setDuration(200)
        // Each section maps to a fixed category in the query; the page is the value just computed,
        // so the first scroll load asks for page=2.
        val appendQuery = when (section) {
            Section.MEET_FANS -> {
                "posts?page=${page}&categories=606115746"
            }
            Section.INTERVIEWS -> {
                "posts?page=${page}&categories=831"
            }
            Section.BLOG_POSTS -> {
                "posts?page=${page}&categories=9796"
            }
        }
        apiClientOwner?.getAppState()?.let { appState ->
            val request = BlogPostsTask(appState, appendQuery, object: ResultCallback<List<BlogPost>> {
                override fun accept(item: List<BlogPost>?) {
                    if (item != null) {
                        // Example: with 10 posts present and 10 arriving, items 10 to 19 are
                        // reported as inserted.
                        val startPos = posts.size
                        posts.addAll(item)
                        adapter?.notifyItemRangeInserted(startPos, item.size)
                    }
                    else endReached = true
                    hideProgress()
                }
            })
            request.execute()
        }
    }

    private fun hideProgress() {
        // The flag is cleared before the fade, so the next tap or scroll load can start at once.
        isLoading = false
        progressIndicator.setAlpha(1f)
        progressIndicator.animate().alpha(0f).setDuration(200)
            .withEndAction(object : Runnable {
                override fun run() {
                    progressIndicator.setVisibility(View.GONE)
                }
            })
    }

    companion object {
        /**
         * Creates the fragment with no arguments; all of its state is built in the lifecycle
         * methods.
         */
        fun newInstance(): BlogListFragment {
            val result = BlogListFragment()
            return result
        }
    }

    /**
     * One value per tab; selectSection maps each value to a blurb and a button, and loadSection
     * maps it to a query.
     */
    enum class Section {
        MEET_FANS,
        INTERVIEWS,
        BLOG_POSTS
    }
}
