/*
 * Shows one category's profiles in an embedded list with a show-more control. bind must be called
 * first: it stores the ApiHandler and the category, creates the adapter and decides whether the
 * show-more and empty messages appear. loadMore asks the ApiHandler for more profiles of this
 * single category and passes along the profiles the adapter already holds. The results return
 * through processMore, which appends them to the adapter. loadingMore blocks a second request
 * while one is pending.
 */
package com.telrero.petbar_android.view

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.core.view.ViewCompat
import com.telrero.petbar_android.ApiHandler
import com.telrero.petbar_android.R
import com.telrero.petbar_android.adapters.CategoryProfilesAdapter
import com.telrero.petbar_android.feed.FollowStatus
import com.telrero.petbar_android.pojos.CategoryWithProfiles
import com.telrero.petbar_android.pojos.Profile

class ProfileSetView constructor(context: Context) : LinearLayout(context) {

    /**
     * Must come before the property initializers below, since they look up views in this inflated
     * layout.
     */
    init {
        View.inflate(context, R.layout.view_profile_set_for_category, this)
    }

    private val categoryName: TextView = findViewById(R.id.txt_category_name)
    private val profilesList: RecyclerView = findViewById(R.id.rv_profiles)
    private val showMoreText: TextView = findViewById(R.id.txt_show_more)
    private val showMoreProgress: ProgressBar = findViewById(R.id.show_more_progress)
    private val showMoreLayout: ViewGroup = findViewById(R.id.lyt_show_more)
    private val noMoreProfilesText: TextView = findViewById(R.id.no_more_profiles_here)

    private var adapter: CategoryProfilesAdapter? = null
    private var categorySet: CategoryWithProfiles? = null
    private var apiHandler: ApiHandler? = null

    private var loadingMore = false

    fun hideShowMore() {
        showMoreLayout.visibility = View.GONE
    }

    fun showNoMore() {
        noMoreProfilesText.visibility = View.VISIBLE
    }

    fun bind(apiHandler: ApiHandler, categorySet: CategoryWithProfiles) {
        this.apiHandler = apiHandler
        this.categorySet = categorySet

        categoryName.text = categorySet.category

        adapter = CategoryProfilesAdapter(apiHandler, this, profilesList, categorySet)
        profilesList.layoutManager = LinearLayoutManager(apiHandler.activity)
        profilesList.adapter = adapter

        // Nested scrolling is turned off so the list does not scroll on its own inside the
        // parent's scrolling.
        ViewCompat.setNestedScrollingEnabled(profilesList, false)

        // The click listener is only attached when the server reports remaining profiles; with
        // zero, the control is hidden entirely.
        if (categorySet.remainingCount > 0) {
            showMoreText.setOnClickListener {
                loadMore()
            }
        } else {
            hideShowMore()
        }

        // A null profile list counts as zero, so the no-more message appears for both null and
        // empty lists.
        if (categorySet.profiles?.size ?: 0 == 0) {
            showNoMore()
        }
    }

    /**
     * Ignored while a request is pending or before bind has stored a category.
     */
    fun loadMore() {
        if (!loadingMore && categorySet != null) {
            loadingMore = true
            showMoreProgress.visibility = View.VISIBLE
            // The API call takes a list of categories, so this one category is wrapped in a
            // single-item list.
            val categories = ArrayList<CategoryWithProfiles>()
            categories.add(categorySet!!)
            apiHandler?.loadCategoryProfiles(categories, adapter?.allProfiles, ListResultCallback(this::processMore))
        }
    }

    /**
     * Clears the pending flag so the next tap can request another page.
     */
    private fun processMore(results: List<CategoryWithProfiles>) {
        loadingMore = false
        showMoreProgress.visibility = View.GONE
        adapter?.addProfiles(results)
    }

    fun updateProfileStatus(profile: Profile, followStatus: FollowStatus) {
        adapter?.setFollowState(profile, followStatus)
    }

}
