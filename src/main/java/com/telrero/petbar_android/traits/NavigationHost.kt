/*
 * Gives an Activity host navigation through the controller of the nav host view named by
 * getNavHostId. Every call goes through getNavController, which yields null when the implementer
 * is not an Activity, so navigation then does nothing and navigateUp returns false.
 */
package com.telrero.petbar_android.traits

import android.app.Activity
import android.os.Bundle
import android.util.Log
import androidx.navigation.NavController
import androidx.navigation.NavDirections
import androidx.navigation.findNavController

interface NavigationHost {
    fun getNavHostId(): Int

    fun navigateUp(): Boolean = getNavController()?.navigateUp() ?: false

    fun navigateTo(destinationId: Int, args: Bundle? = null) {
        // An unknown destination or action makes navigate throw IllegalArgumentException, which is
        // logged instead of crashing.
        try {
            getNavController()?.navigate(destinationId, args)
        } catch (e: IllegalArgumentException) {
            Log.e("NavigationHost", e.toString())
        }
    }

    fun navigateToDirections(directions: NavDirections) {
        try {
            getNavController()?.navigate(directions)
        } catch (e: IllegalArgumentException) {
            Log.e("NavigationHost", e.toString())
        }
    }

    fun getCurrentDestinationId(): Int? = getNavController()?.currentDestination?.id

    // Only an Activity host has a nav host view to look the controller up in.
    private fun getNavController(): NavController? = (this as? Activity)?.let {
                it.findNavController(getNavHostId())
            }
}
