/*
 * Starts loading the next page of notifications when the user flings down while the list is
 * already at its bottom, unless the fragment has marked the list empty or ended.
 */
package com.telrero.petbar_android.fragments

import androidx.recyclerview.widget.RecyclerView
import com.telrero.petbar_android.contracts.ApiClientOwner

class FlingListener internal constructor(
    private val apiClient: ApiClientOwner,
    private val fragment: NotificationsFragment,
) : RecyclerView.OnFlingListener() {
    override fun onFling(velocityX: Int, velocityY: Int): Boolean {

        // A positive vertical velocity is a fling toward content further down, and
        // canScrollVertically(1) being false means nothing is left below.
        if (velocityY > 0) {
            if (!fragment.listEmpty && !fragment.endReached) {
                if (!fragment.recyclerView.canScrollVertically(1)) {

                    fragment.showLoadingState()
                    apiClient.getAppState().loadNotifications(
                        fragment.recyclerAdapter.lastId, { fragment.applyNotifications(it) })
                }
            }
        }

        // Returning false leaves the fling itself to RecyclerView.
        return false
    }
}
