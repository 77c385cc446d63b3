package com.telrero.petbar_android.contracts;

import androidx.fragment.app.Fragment;

import com.telrero.petbar_android.activity.AppContainerActivity;

/**
 * Implemented by the host activity. Fragments use it for navigation and for showing or hiding the
 * navigation menu and toolbar.
 * Declared in Java so Kotlin callers may use both getHostActivity() and hostActivity.
 */
public interface FragmentNavigator {

    /**
     * Shows the fragment.
     * @param fragment The target fragment
     */
    void showFragment(Fragment fragment);

    /**
     * Adds the specified fragment to the navigation backstack
     *
     * @param fragment The fragment
     */
    void addFragment(Fragment fragment);

    /**
     * Replaces the currently visible fragment with the specified one.
     *
     * @param fragment The fragment
     */
    void replaceFragment(Fragment fragment);

    /**
     * Removes the currently visible fragment from the back stack.
     */
    void popFragment();

    /**
     * Hides the navigation menu.
     */
    void hideNavigation();

    /**
     * Shows the navigation menu.
     */
    void showNavigation();

    /**
     * Hides the toolbar
     */
    void hideToolbar();

    /**
     * Shows the toolbar
     */
    void showToolbar();

    /**
     * Gets the host activity
     */
    AppContainerActivity getHostActivity();
}
