package com.telrero.petbar_android.traits

import android.view.View
import android.view.ViewGroup
import com.telrero.petbar_android.ui.animateHeight
import com.telrero.petbar_android.ui.fadeIn
import com.telrero.petbar_android.ui.fadeOut

/**
 * Interface for hosts of a collapsible header banner
 */
interface ExpandableHeaderHost {
    
    /**
     * The current screen state
     */
    var screenState: ScreenState
    
    /**
     * Set whether the header is currently expanded or collapsed
     */
    fun setHeaderExpanded(expanded: Boolean)
    
    /**
     * Get the header banner container view
     */
    fun getBannerContainer(): ViewGroup?
    
    /**
     * Get the main content container view
     */
    fun getContentLayout(): ViewGroup?
    
    /**
     * Get the banner height
     */
    fun getBannerHeight(): Int
    
    /**
     * Get the header layout view
     */
    fun getHeaderLayout(): ViewGroup?
    
    /**
     * Collapse the header to show only the banner and fade the content in
     */
    fun collapseToHeaderBanner() {
        // Runs only from FULL_SCREEN_CONTENT.
        if (screenState != ScreenState.FULL_SCREEN_CONTENT) return
        
        // Update state first
        screenState = ScreenState.HEADER_BANNER

        // The state is already updated, so a missing view leaves the new state without any
        // animation.
        val headerContainer = getBannerContainer() ?: return
        val headerLayout = getHeaderLayout() ?: return
        val contentLayout = getContentLayout() ?: return

        // Show content immediately with fade-in animation
        contentLayout.alpha = 0f
        // Alpha is set to 0 first so the fade always starts from invisible.
        contentLayout.fadeIn()

        // Calculate dynamic height to show only top part of banner
        val bannerHeight = headerContainer.measuredHeight
        // For example, a 1000 px banner gives a 200 px header.
        val targetHeight = bannerHeight / 5  // Show 20% of banner

        // Animate header back to banner size
        headerLayout.animateHeight(0, targetHeight, duration = 500L)

        // Fade the banner image back in
        (headerLayout.getChildAt(0) as? ViewGroup)?.getChildAt(0)?.also {
            // This fades in the first child of the header's first child.
            it.fadeIn(duration = 250)
        }

    }
    
    /**
     * Show just the header banner (collapsed) without full content
     */
    fun showHeaderBanner() {
        // Runs only from FULL_SCREEN_SPLASH.
        if (screenState == ScreenState.HEADER_BANNER ||
            screenState == ScreenState.FULL_SCREEN_CONTENT) return
        
        // Update state first
        screenState = ScreenState.HEADER_BANNER

        // Stops if the banner container is absent, even though only the header is resized.
        getBannerContainer() ?: return
        val headerLayout = getHeaderLayout() ?: return

        // Shrink the header to a fifth of its current height
        val currentHeight = headerLayout.measuredHeight
        // For example, a 1500 px header shrinks to 300 px.
        val targetHeight = currentHeight / 5

        // Animate from current position to banner position
        headerLayout.animateHeight(
            currentHeight, targetHeight, duration = 500L,
            onEnd = { setHeaderExpanded(false) })

        // Hide the second view inside the header
        (headerLayout.getChildAt(0) as? ViewGroup)?.getChildAt(1)?.also { v -> v.fadeOut(View.GONE, duration = 250) }

    }

    /**
     * Calculate the available height for the expanded header
     */
    fun getAvailableHeaderHeight(): Int {
        val headerLayout = getHeaderLayout() ?: return 0
        val displayMetrics = headerLayout.resources.displayMetrics
        val screenHeight = displayMetrics.heightPixels
        val headerTop = headerLayout.paddingTop
        // Screen height minus top padding, for example 2000 - 100 = 1900 px. Returns 0 when there
        // is no header.
        return screenHeight - headerTop
    }
    
    /**
     * Expand header to full screen, hide banner, and update state
     */
    fun expandToFullScreen() {
        // Runs from either of the other two states.
        if (screenState == ScreenState.FULL_SCREEN_CONTENT) return
        
        // Update state first
        screenState = ScreenState.FULL_SCREEN_CONTENT

        getBannerContainer() ?: return
        val headerLayout = getHeaderLayout() ?: return
        val contentLayout = getContentLayout() ?: return

        // Animate from the current height down to the top padding
        val startHeight = headerLayout.measuredHeight
        // The header shrinks until only its top padding remains.
        val endHeight = headerLayout.paddingTop

        // Reset to invisible so the fade starts from 0 even if the content was showing.
        contentLayout.alpha = 0f
        contentLayout.fadeIn()

        // Animate header height
        headerLayout.animateHeight(startHeight, endHeight, duration = 500L)

        // Hide banner image
        (headerLayout.getChildAt(0) as? ViewGroup)?.getChildAt(0)?.also { v -> v.fadeOut(View.GONE, duration = 250) }
    }
}
