/*
 * Drawer panel that shows a leaderboard list and the current user's own ranking. bind supplies the
 * API provider and the DrawerLayout. The first drawer-open callback, or openLeaderboard while the
 * list has no adapter, starts a load that shows a spinner. Success installs the list adapter and
 * the user's ranking row; failure hides the spinner and shows a retry button that loads again. A
 * loading flag stops overlapping requests, and a faint shadow fades in while the list is
 * scrolling.
 */
package com.telrero.petbar_android.view

import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.View
import android.view.ViewPropertyAnimator
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.telrero.petbar_android.ApiHandler
import com.telrero.petbar_android.R
import com.telrero.petbar_android.ResultCallback
import com.telrero.petbar_android.adapters.LeaderboardAdapter
import com.telrero.petbar_android.contracts.AppStateProvider
import com.telrero.petbar_android.pojos.LeaderboardEntry
import com.telrero.petbar_android.pojos.Profile

class LeaderboardView : ConstraintLayout, DrawerLayout.DrawerListener {
    /**
     * Set only by bind; loadLeaders reads it on each call to reach the app state.
     */
    private var apiOwner: AppStateProvider? = null
    private val backButton: ImageButton
    private val leaderboardRecycler: RecyclerView
    private val pocketShadow: ImageView
    private val loadingIndicator: ProgressBar
    private val myRankingView: QuizRankingView
    private val retryButton: Button
    private var drawerLayout: DrawerLayout? = null
    /**
     * Never reset, so the drawer-open callback starts a load only the first time.
     */
    private var drawerOpened: Boolean = false
    /**
     * Set before a request and cleared in both the success and the failure callback, so a second
     * call made during a request returns at once.
     */
    private var loading: Boolean = false
    /**
     * Kept so a new fade can cancel one that is still running.
     */
    private var pocketAnimator: ViewPropertyAnimator? = null

    /**
     * All three constructors inflate the same layout into this view and look up its children,
     * because every child val must be assigned in whichever constructor runs.
     */
    constructor(context: Context?) : super(context) {
        inflate(getContext(), R.layout.leaderboard_navigation_view, this)
        backButton = findViewById(R.id.leaderboard_back_button)
        leaderboardRecycler = findViewById(R.id.recycle_leaders)
        pocketShadow = findViewById(R.id.pocket_shadow)
        loadingIndicator = findViewById(R.id.loading_leaderboard)
        myRankingView = findViewById(R.id.my_leaderboard_ranking)
        retryButton = findViewById(R.id.retry_leaderboard_button)

        // # Loading indicator
        val indicatorColor: Int = ResourcesCompat.getColor(resources, R.color.White, null)

        backButton.setOnClickListener(BackButtonClickListener(this))

        // SRC_IN paints the spinner white while keeping the drawable's own shape.
        loadingIndicator.indeterminateDrawable.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN)

        retryButton.setOnClickListener(RetryButtonClickListener(this))
    }

    constructor(context: Context?, set: AttributeSet?) : super(context, set) {
        inflate(getContext(), R.layout.leaderboard_navigation_view, this)
        this.backButton = findViewById(R.id.leaderboard_back_button)
        this.leaderboardRecycler = findViewById(R.id.recycle_leaders)
        this.pocketShadow = findViewById(R.id.pocket_shadow)
        this.loadingIndicator = findViewById(R.id.loading_leaderboard)
        this.myRankingView = findViewById(R.id.my_leaderboard_ranking)
        this.retryButton = findViewById(R.id.retry_leaderboard_button)

        // # Loading indicator
        val indicatorColor: Int = ResourcesCompat.getColor(this.getResources(), R.color.White, null)

        this.backButton.setOnClickListener(BackButtonClickListener(this))

        this.loadingIndicator.getIndeterminateDrawable().setColorFilter(
            indicatorColor,
            PorterDuff.Mode.SRC_IN)

        this.retryButton.setOnClickListener(RetryButtonClickListener(this))
    }

    constructor(context: Context?, set: AttributeSet?, defStyleAttr: Int) : super(context, set, defStyleAttr) {
        inflate(getContext(), R.layout.leaderboard_navigation_view, this)
        this.backButton = findViewById(R.id.leaderboard_back_button)
        this.leaderboardRecycler = findViewById(R.id.recycle_leaders)
        this.pocketShadow = findViewById(R.id.pocket_shadow)
        this.loadingIndicator = findViewById(R.id.loading_leaderboard)
        this.myRankingView = findViewById(R.id.my_leaderboard_ranking)
        this.retryButton = findViewById(R.id.retry_leaderboard_button)

        // # Loading indicator
        val indicatorColor: Int = ResourcesCompat.getColor(this.getResources(), R.color.White, null)

        backButton.setOnClickListener(BackButtonClickListener(this))

        this.loadingIndicator.getIndeterminateDrawable().setColorFilter(
            indicatorColor,
            PorterDuff.Mode.SRC_IN)

        this.retryButton.setOnClickListener(RetryButtonClickListener(this))
    }

    override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}

    /**
     * Cancels any running fade, sets the starting alpha, then fades over 100ms. Hiding only drops
     * the alpha to 0.01 and leaves the shadow VISIBLE.
     */
    private fun setPocketShadowVisible(visible: Boolean) {
        val animator = pocketAnimator

        animator?.cancel()

        if (visible) {
            pocketShadow.alpha = 0.01f
            pocketShadow.visibility = View.VISIBLE

            pocketAnimator = pocketShadow.animate().alpha(1.0F).setDuration(100)
        } else {
            this.pocketShadow.alpha = 1.0F
            this.pocketAnimator = this.pocketShadow.animate().alpha(0.01f).setDuration(100)
        }
    }

    override fun onDrawerStateChanged(newState: Int) {}

    override fun onDrawerOpened(drawerView: View) {
        if (drawerOpened == true) {
            return
        }

        drawerOpened = true

        // Fire up loader

        this.loadLeaders()
    }

    /**
     * Does nothing if a request is already running. Otherwise it marks loading, shows the spinner
     * and asks the provider's app state for the leaderboard, passing one callback for success and
     * one for failure.
     */
    private fun loadLeaders() {
        if (loading == true) return

        loading = true

        loadingIndicator.setVisibility(VISIBLE)

        val provider = apiOwner

        if (provider != null) {
            val client = provider.getAppState()

            // If the app state is null, no request is made.
            client?.loadLeaderboard(
                object : ResultCallback<LeaderboardEntry.GetListResponse> {
                    // Success: clears the flag, hides the spinner and fills the list from the
                    // response.
                    override fun accept(response: LeaderboardEntry.GetListResponse) {
                        loading = false

                        loadingIndicator.visibility = GONE
                        populateLeaders(response)
                    }
                }, Runnable {
                    loading = false
                    loadingIndicator.visibility = GONE
                    retryButton.visibility = VISIBLE
                })
        }
    }

    override fun onDrawerClosed(drawerView: View) {}

    /**
     * Does nothing before bind, because drawerLayout is still null.
     */
    internal class BackButtonClickListener(private val owner: LeaderboardView) : View.OnClickListener {
        override fun onClick(view: View?) {
            // 8388611 is the start gravity
            owner.drawerLayout?.closeDrawer(8388611)
        }
    }

    /**
     * Hides itself before reloading, so it shows again only if the new request also fails.
     */
    internal class RetryButtonClickListener(private val owner: LeaderboardView) : View.OnClickListener {
        override fun onClick(view: View?) {
            owner.retryButton.visibility = GONE
            owner.loadLeaders()
        }
    }

    /**
     * A null adapter means no load has succeeded yet, so this also loads. If the drawer-open
     * callback loads too, the loading flag drops the second request.
     */
    fun openLeaderboard() {
        this.drawerLayout?.openDrawer(8388611)

        if (this.leaderboardRecycler.getAdapter() == null) {
            this.loadLeaders()
        }
    }

    /**
     * Must be called before any load or back press can do anything.
     */
    fun bind(apiOwner: AppStateProvider, leaderboardDrawer: DrawerLayout
    ) {
        this.apiOwner = apiOwner
        this.drawerLayout = leaderboardDrawer
    }

    /**
     * Each call builds a new adapter and layout manager and adds one more scroll listener.
     */
    private fun populateLeaders(response: LeaderboardEntry.GetListResponse) {
        if (this.context != null) {
            val leaderboardAdapter: LeaderboardAdapter =
                LeaderboardAdapter(response.leaders)

            this.leaderboardRecycler.adapter = leaderboardAdapter
            this.leaderboardRecycler.layoutManager = LinearLayoutManager(this.context)

            this.leaderboardRecycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                private var scrolling: Boolean = false

                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    // State 0 is RecyclerView's idle state, so any other value means dragging or
                    // settling.
                    val scroll: Boolean = newState != 0

                    // Fades only when the state changes between scrolling and idle, so a change
                    // from dragging to settling does not restart the fade.
                    if (scroll != this.scrolling) {
                        setPocketShadowVisible(scroll)
                    }

                    this.scrolling = scroll
                }
            })

            // # Profile ranking

            val profile: Profile? = ApiHandler.getMasterProfile()

            // Without a master profile the ranking row stays hidden.
            if (profile != null) {
                val displayName: String =
                    this.getResources().getString(R.string.text_name_is_me, profile.getProfileName())
                val displayImage: String? = profile.getProfilePicture()

                // Score and rank fall back to 0 when the response carries no activeUser.
                this.showMyRanking(
                    LeaderboardEntry(
                        displayName,
                        displayImage,
                        if (response.activeUser != null)
                            response.activeUser.totalScore
                        else
                            0,
                        if (response.activeUser != null)
                            response.activeUser.rank
                        else
                            0))
            }
        }
    }

    /**
     * Fills the ranking row with the entry and makes it visible.
     */
    private fun showMyRanking(entry: LeaderboardEntry) {
        this.myRankingView.setData(entry)
        this.myRankingView.visibility = View.VISIBLE

    }
}
