package com.telrero.petbar_android.contracts

import androidx.fragment.app.Fragment

import com.telrero.petbar_android.activity.AppContainerActivity

/**
 * Implemented by the host activity. Fragments use it for navigation and for showing or hiding the
 * navigation menu and toolbar.
 */
interface FragmentNavigator {

    /**
     * Shows the fragment.
     * @param fragment The target fragment
     */
    fun showFragment(fragment: Fragment)

    /**
     * Adds the specified fragment to the navigation backstack
     *
     * @param fragment The fragment
     */
    fun addFragment(fragment: Fragment)

    /**
     * Replaces the currently visible fragment with the specified one.
     *
     * @param fragment The fragment
     */
    fun replaceFragment(fragment: Fragment)

    /**
     * Removes the currently visible fragment from the back stack.
     */
    fun popFragment()

    /**
     * Hides the navigation menu.
     */
    fun hideNavigation()

    /**
     * Shows the navigation menu.
     */
    fun showNavigation()

    /**
     * Hides the toolbar
     */
    fun hideToolbar()

    /**
     * Shows the toolbar
     */
    fun showToolbar()

    /**
     * Gets the host activity
     */
    fun getHostActivity(): AppContainerActivity
}
