/*
 * Shows notifications in a paged RecyclerView: older pages are requested from the app state using
 * the adapter's lastId, and newer ones are requested when a local broadcast command reaches check.
 * The host activity must implement both ApiClientOwner and FragmentContainer, and the command
 * receiver is registered in onAttach and removed in onDetach. Every request first goes through
 * showLoadingState, which sets isLoading. The callbacks applyNotifications and
 * insertNewNotifications act only while isLoading is still set, and they clear it. FlingListener
 * reads listEmpty, endReached, recyclerView and recyclerAdapter and calls showLoadingState and
 * applyNotifications to request further pages.
 */
package com.telrero.petbar_android.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.telrero.petbar_android.R
import com.telrero.petbar_android.adapters.NotificationAdapter
import com.telrero.petbar_android.contracts.ApiClientOwner
import com.telrero.petbar_android.contracts.FragmentContainer
import com.telrero.petbar_android.pojos.NotificationListing
import com.telrero.petbar_android.util.CommandReceiver
import com.telrero.petbar_android.util.FragmentCommand
import com.telrero.petbar_android.util.InputCheck

class NotificationsFragment(

) : Fragment(), FragmentActions, InputCheck {

    companion object Factory {
        fun create(): NotificationsFragment = NotificationsFragment()
    }

    private var apiClient: ApiClientOwner? = null
    private var fragmentContainer: FragmentContainer? = null

    override fun getTitle(): String {
        return getResources().getString(R.string.title_notifications)
    }


    /**
     * Stays true from showLoadingState until a load callback runs. It blocks new loads started
     * from this class, and a callback that arrives after it is cleared changes nothing.
     */
    private var isLoading = false
    /**
     * Set when a page comes back empty while the adapter already holds items. After that
     * FlingListener no longer asks for more.
     */
    var listEmpty = false
    var endReached = false
    /**
     * Ensures confirmNotifications is sent at most once per fragment instance, after the first
     * result that leaves the list non-empty.
     */
    private var prefetchDone = false

    /**
     * Public so FlingListener can test whether the list can scroll further.
     */
    lateinit var recyclerView: RecyclerView
    private lateinit var loadingImage: ProgressBar
    private lateinit var noNotificationsMessage: TextView
    /**
     * Assigned in onCreateView, and only when apiClient is present. FlingListener reads its lastId
     * to page.
     */
    lateinit var recyclerAdapter: NotificationAdapter

    private lateinit var layoutManager: LinearLayoutManager

    private var commandReceiver: CommandReceiver? = null

    /**
     * The receiver is tied to this fragment's attachment, so commands arrive only between onAttach
     * and onDetach.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        val receiver = CommandReceiver(this)
        this.commandReceiver = receiver
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, receiver.intentFilter)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The host must provide both interfaces, otherwise creation fails at this point rather
        // than at the first load.
        if (activity is ApiClientOwner) {
            apiClient = activity as ApiClientOwner
        } else {
            throw RuntimeException(this.context.toString() + " must implement ApiClientOwner")
        }

        val container = activity as? FragmentContainer
        fragmentContainer = activity as FragmentContainer
        if (container == null) {
            throw RuntimeException(this.context.toString() + " must implement FragmentContainer")
        }

    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated with attachToRoot false, because the fragment manager adds the view to
        // container itself.
        val view = inflater.inflate(R.layout.activity_notifications, container, false)

        this.loadingImage = view.findViewById(R.id.notification_loading_image)
        this.noNotificationsMessage = view.findViewById(R.id.note_no_notifications)

        this.recyclerView = view.findViewById(R.id.notification_recycler_view) as RecyclerView
        // Copied into a local so the null check holds for the whole block, since the property is
        // mutable.
        val apiClient = this.apiClient
        if (apiClient != null) {
            this.recyclerAdapter = NotificationAdapter(fragmentContainer?.getHostActivity())
            recyclerAdapter!!.setActivity(this.fragmentContainer?.getHostActivity())
            layoutManager = LinearLayoutManager(this.context)
            recyclerView!!.layoutManager = layoutManager
            // The listener shares this fragment's apiClient and calls back into the fragment to
            // show loading and apply results.
            val flingListener =
                FlingListener(apiClient, this)
            recyclerView!!.setOnFlingListener(flingListener)
            recyclerView!!.adapter = recyclerAdapter
        }

        return view
    }


    /**
     * Drops the host references so later callbacks find apiClient null and start no new loads.
     */
    override fun onDetach() {
        super.onDetach()

        apiClient = null
        fragmentContainer = null

        val receiver = commandReceiver
        if (receiver != null) {
            val ctx = context
            if (ctx != null) {
                LocalBroadcastManager.getInstance(ctx).unregisterReceiver(receiver)
                commandReceiver = null
            }
        }
    }

    /**
     * Loads the first page only while the adapter is empty, so returning to the fragment keeps the
     * list already loaded.
     */
    override fun onResume() {
        super.onResume()

        if (recyclerAdapter.itemCount == 0)
            loadOlderNotifications()
    }

    /**
     * Passes 0 where loadOlderNotifications passes lastId. The results are merged at the top by
     * insertNewNotifications instead of being appended.
     */
    private fun loadNewerNotifications() {
        if (isLoading) return

        // Only fetch newer items once the first page has been loaded.
        if (recyclerAdapter.itemCount <= 0) return

        // Does nothing when detached, because onDetach clears apiClient.
        val appState = apiClient?.getAppState() ?: return

        showLoadingState()
        appState.loadNotifications(0, { insertNewNotifications(it) })
    }

    /**
     * Pages from the adapter's lastId. applyNotifications hands the result to the adapter and
     * updates the empty-state views.
     */
    private fun loadOlderNotifications() {
        if (isLoading) return

        val appState = apiClient?.getAppState() ?: return

        showLoadingState()
        appState.loadNotifications(
            recyclerAdapter.lastId, { applyNotifications(it) })
    }

    /**
     * Public because FlingListener calls it. Repeated calls while a load is pending do nothing,
     * and the no-notifications message is hidden while the spinner shows.
     */
    fun showLoadingState() {
        if (!isLoading) {
            isLoading = true
            loadingImage.visibility = View.VISIBLE
            noNotificationsMessage.visibility = View.INVISIBLE
        }
    }

    private fun insertNewNotifications(notifications: List<NotificationListing>?) {
        // A null result is treated as an empty list, which ends the pending load without inserting
        // anything.
        var notifications = notifications
        if (notifications == null) {
            notifications = ArrayList<NotificationListing>()
        }

        if (isLoading) {
            loadingImage.visibility = View.INVISIBLE
            isLoading = false

            // Check if we're already at the top before adding notifications
            val layoutManager = layoutManager
            // Measured before inserting, because inserting at index 0 shifts every position.
            val wasAtTop = layoutManager.findFirstVisibleItemPosition() == 0

            // Filter out notifications that already exist in the recycler view
            val existingNotifications = recyclerAdapter.notifications

            // Keeps only incoming items whose id is not already in the adapter, checked pairwise.
            // For example, with existing ids 5, 4, 3 and incoming 7, 6, 5, only 7 and 6 are
            // inserted at index 0, followed by notifyItemRangeInserted(0, 2).
            val filteredNotifications = ArrayList<NotificationListing>()
            for (notification in notifications) {
                var exists = false
                for (existing in existingNotifications) {
                    if (existing!!.id == notification.id) {
                        exists = true
                        break
                    }
                }
                if (!exists) {
                    filteredNotifications.add(notification)
                }
            }

            // Add the filtered notifications at the beginning
            if (!filteredNotifications.isEmpty()) {
                recyclerAdapter.notifications
                    .addAll(0, filteredNotifications)
                recyclerAdapter.notifyItemRangeInserted(
                    0, filteredNotifications.size
                )

                // If we were at the top before adding, scroll to the top to show new items
                if (wasAtTop) {
                    // Brings the inserted items into view only if the user was already viewing the
                    // first item. Otherwise the scroll position is left alone.
                    recyclerView.scrollToPosition(0)
                }
            }
        }
    }

    /**
     * Handles only UPDATE_NOTIFICATION_LIST and returns true for it. Every other command returns
     * false.
     */
    override fun check(command: FragmentCommand): Boolean {
        if (command.command == FragmentCommand.CommandType.UPDATE_NOTIFICATION_LIST) {
            loadNewerNotifications()
            return true
        }
        return false
    }

    /**
     * The callback for first and older pages, whether they come from loadOlderNotifications or
     * from FlingListener.
     */
    fun applyNotifications(notifications: List<NotificationListing>?) {
        var notifications = notifications
        if (notifications == null) {
            notifications = ArrayList<NotificationListing>()
        }

        if (isLoading) {
            loadingImage.visibility = View.INVISIBLE
            isLoading = false

            recyclerAdapter.addNotifications(
                notifications
            )
            // The adapter count is checked after adding, so an empty first page shows the
            // no-notifications message instead of the list.
            if (recyclerAdapter.itemCount == 0) {
                recyclerView.visibility = View.INVISIBLE
                noNotificationsMessage.visibility = View.VISIBLE
            } else {
                recyclerView.visibility = View.VISIBLE
                noNotificationsMessage.visibility = View.GONE

                // An empty page added to a non-empty list marks the list as exhausted for
                // FlingListener.
                if (notifications.isEmpty()) {
                    listEmpty = true
                }

                // Prefetch only once per fragment, not per page.
                if (!prefetchDone) {
                    // Runs after the first result that leaves items in the list, whether or not
                    // that page itself added any.
                    apiClient?.getAppState()?.confirmNotifications()
                    prefetchDone = true
                }
            }
        }
    }


    /**
     * Implementations of FragmentActions abstract / interface methods
     * onButtonClick() implements
     *
     * @param buttonIndex          : The index of the button that was clicked
     * @param button               : A reference to the button as a full view
     */
    override fun onButtonClick(buttonIndex: Int, button: View){
        // No buttons yet.
        return
    }

    /**
     * The FragmentActions defaults for this screen are no header, no attribute ids, not
     * collapsible and layout id 0.
     */
    override fun isHeaderVisible(): Boolean {
        return false
    }

    override fun getAttributeIds(): IntArray? {
        return null
    }

    override fun isCollapsible(): Boolean {
        return false
    }

    override fun getLayoutId(): Int {
        return 0
    }
}
