package com.telrero.petbar_android.traits

import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.navigation.NavDirections

/**
 * Lightweight navigation host for fragment-scoped navigation. Delegates to the
 * fragment's activity when it implements [NavigationHost].
 */
interface FragmentNavigationHost {
    fun navigateTo(destinationId: Int, args: Bundle? = null) {
        (this as? Fragment)?.activity.let {
            (it as? NavigationHost)?.navigateTo(destinationId, args)
        }
    }

    fun navigateToDirections(directions: NavDirections) {
        (this as? Fragment)?.activity.let {
            (it as? NavigationHost)?.navigateToDirections(directions)
        }
    }

    /**
     * Registers a back-button callback that runs [onBackPressed] when the user
     * presses Back while [fragment] is active.
     */
    fun registerBackCallback(
        fragment: Fragment,
        onBackPressed: () -> Unit,
    ): OnBackPressedCallback {
        val activity = fragment.requireActivity()
        val callback =
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed(): Unit {
                    onBackPressed()
                }
            }
        activity.onBackPressedDispatcher.addCallback(fragment, callback)
        return callback
    }

    /**
     * Registers a back-button callback that runs [onBackPressed], removes itself
     * and then passes the Back press on to the activity's own handling.
     */
    fun registerBackCallbackAndExit(
        fragment: Fragment,
        onBackPressed: () -> Unit,
    ): OnBackPressedCallback {
        val activity = fragment.requireActivity()
        val callback =
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed(): Unit {
                    onBackPressed()
                    remove()
                    activity.onBackPressed()
                }
            }
        activity.onBackPressedDispatcher.addCallback(fragment, callback)
        return callback
    }
}
