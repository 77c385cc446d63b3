/*
 * Shows a two-tab chat screen, with chat threads on one tab and suggested members on the other, in
 * a single RecyclerView whose adapter is swapped when the tab changes. A tab click calls
 * setTabsActive, which restyles both buttons and then calls loadCurrentTab. That method cancels
 * any pending request, shows the loading indicator and starts a load through the owner's app
 * state, and each load's callback ends in refreshView. The search field filters the member adapter
 * at once and also starts a user search whose result is applied only if the text is unchanged. A
 * local broadcast receiver lives from onAttach to onDetach and re-runs onResume when a chat-thread
 * update command arrives.
 */
package com.telrero.petbar_android.fragments

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.telrero.petbar_android.R
import com.telrero.petbar_android.ApiHandler
import com.telrero.petbar_android.adapters.ChatMemberAdapter
import com.telrero.petbar_android.adapters.ChatSummaryAdapter
import com.telrero.petbar_android.api.ApiRequestTask
import com.telrero.petbar_android.chat.ChatGroup
import com.telrero.petbar_android.chat.ChatListItem
import com.telrero.petbar_android.contracts.ApiClientOwner
import com.telrero.petbar_android.contracts.FragmentContainer
import com.telrero.petbar_android.permissions.FragmentPermissionListener
import com.telrero.petbar_android.pojos.Profile
import com.telrero.petbar_android.util.CommandReceiver
import com.telrero.petbar_android.util.FragmentCommand
import com.telrero.petbar_android.util.InputCheck

/**
 * The host activity must implement both ApiClientOwner and FragmentContainer, because onCreate
 * throws a RuntimeException otherwise.
 */
class ChatFragment : Fragment(), FragmentActions, InputCheck, FragmentPermissionListener {
    private var apiClientOwner: ApiClientOwner? = null
    private var fragmentContainer: FragmentContainer? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var messagesTab: Button
    private lateinit var recommendedTab: Button
    private lateinit var loadingImage: ProgressBar
    private lateinit var noPostsMessage: LinearLayout
    /**
     * Gate for refreshView: showLoading and the search watcher set it, and refreshView clears it,
     * so a refresh only takes effect after a load was started.
     */
    private var isLoading = false
    private lateinit var friendSearchInput: EditText
    private lateinit var lytSearchFriends: LinearLayout
    /**
     * Read from the fragment arguments in onCreate and consumed once in onResume, which then
     * resets it to false.
     */
    private var directToRecommended = false

    private lateinit var chatThreadsAdapter: ChatSummaryAdapter
    private lateinit var friendsListAdapter: ChatMemberAdapter

    /**
     * Holds the in-flight request so the next tab load can cancel it before starting another.
     */
    private var pendingTask: ApiRequestTask<String, String, *>? = null

    private var commandReceiver: CommandReceiver? = null

    /**
     * Ends the loading state and shows either the list or the empty message. It is a no-op while
     * isLoading is false, so duplicate callbacks for one load change nothing.
     */
    private fun refreshView() {
        if (isLoading) {
            loadingImage.clearAnimation()
            loadingImage.visibility = View.INVISIBLE
            loadingImage.animate().cancel()
            loadingImage.alpha = 1f
            isLoading = false

            // In search mode the current text filter is reapplied before the item count is read,
            // so the empty check sees the filtered list.
            if (tabMode == 6) {
                val search = friendSearchInput.text.toString()
                friendsListAdapter.filterByName(search)
                lytSearchFriends.visibility = View.VISIBLE
            }

            // A missing adapter counts as zero items. On tab 1 an empty list hides the no-posts
            // message as well, while tabs 6 and 7 show it.
            if ((recyclerView.adapter?.itemCount ?: 0) == 0) {
                recyclerView.visibility = View.INVISIBLE
                noPostsMessage.visibility = if (tabMode == 1) View.GONE else View.VISIBLE
            } else {
                recyclerView.visibility = View.VISIBLE
                noPostsMessage.visibility = View.GONE

                // Fades the list in from fully transparent to opaque over 500 ms.
                recyclerView.alpha = 0f
                recyclerView.animate().alpha(1f).duration = 500

                recyclerView.adapter?.notifyDataSetChanged()
            }
        }
    }

    // 1 = chat threads, 6 = friend search, 7 = recommended
    private var tabMode = 1
    /**
     * Starts the load for the current tabMode, and every path that reaches a request finishes in
     * refreshView. If the owner, app state or container is null, it returns after showLoading, so
     * the indicator stays visible.
     */
    private fun loadCurrentTab() {
        // Cancels the previous request before it is replaced, so it is no longer held in
        // pendingTask.
        pendingTask?.cancel(true)
        pendingTask = null

        showLoading()

        if (tabMode != 6) {
            lytSearchFriends.visibility = View.GONE
        }

        val owner = apiClientOwner ?: return
        val appState = owner.appState ?: return

        if (tabMode == 1) {
            val container = fragmentContainer ?: return
            pendingTask = appState.loadChatList(container.hostActivity, Runnable {
                refreshView()
            })
        } else {
            // Sets the adapter's list type for this mode and clears its items, display list and
            // source list before the new load refills them.
            friendsListAdapter.setListType(tabMode)
            friendsListAdapter.clearAll()
            friendsListAdapter.getDisplayList(tabMode).clear()
            friendsListAdapter.getSourceList(tabMode).clear()
            if (tabMode == 6) {
                pendingTask = appState.loadSuggestedFriends(tabMode, friendsListAdapter, Runnable {
                    pendingTask = null
                    refreshView()
                })
            } else if (tabMode == 7) {
                // For tab 7, contacts are requested only after the suggestions arrive. The same
                // requestContacts call runs again with true from onPermissionGranted.
                pendingTask = appState.loadSuggestedFriends(tabMode, friendsListAdapter, Runnable {
                    pendingTask = null
                    friendsListAdapter.requestContacts(this, this, false, Runnable {
                        refreshView()
                    })
                })
            }
        }
    }

    /**
     * Messages Click
     */
    private fun showMessages() {
        // Swaps the adapter only when coming from a member tab, because tab 1 already uses
        // chatThreadsAdapter.
        if (tabMode == 6 || tabMode == 7) {
            recyclerView.adapter = chatThreadsAdapter
        }
        tabMode = 1
        // The button of the tab being shown goes in as disabledTab, so it becomes unclickable, and
        // the other tab's button becomes clickable.
        setTabsActive(messagesTab, recommendedTab)
    }

    /**
     * Recommended Click
     */
    private fun showRecommended() {
        if (tabMode == 1) {
            recyclerView.adapter = friendsListAdapter
        }

        tabMode = 7
        setTabsActive(recommendedTab, messagesTab)
    }

    /**
     * Only the first call after a refresh changes the views, and later calls do nothing until
     * refreshView clears isLoading.
     */
    private fun showLoading() {
        if (!isLoading) {
            isLoading = true
            loadingImage.visibility = View.VISIBLE
            noPostsMessage.visibility = View.INVISIBLE
        }
    }


    /**
     * Opens the participant chooser with a new ChatGroup whose id is 0. onButtonClick calls this
     * for any request code.
     */
    private fun openParticipantChooser() {
        val newChatThread = ChatGroup()
        newChatThread.id = 0
        val container = fragmentContainer
        if (container != null) {
            val participantFragment = ChatChooseParticipantsFragment.newInstance(newChatThread)
            container.showFragment(participantFragment)
        }
    }

    override fun getTitle(): String {
        return resources.getString(R.string.title_chat)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The receiver is registered with the attaching context and stays registered until
        // onDetach.
        commandReceiver = CommandReceiver(this)
        LocalBroadcastManager.getInstance(context)
            .registerReceiver(commandReceiver!!, commandReceiver!!.intentFilter)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Throws when the host activity lacks either interface, so the code below can assume both
        // references are non-null.
        if (activity is ApiClientOwner) {
            apiClientOwner = activity as ApiClientOwner
        } else {
            throw RuntimeException("$context must implement ApiClientOwner")
        }

        fragmentContainer = (activity as? FragmentContainer)
                ?: throw RuntimeException("$context must implement FragmentContainer")


        arguments?.let {
            directToRecommended = it.getBoolean("directToRecommended")
        }

        // Both adapters are built here, so onCreateView, which uses them right away, must run
        // after onCreate. The thread adapter is built from ApiHandler.chats.
        val apiClientOwner = apiClientOwner
        if (apiClientOwner != null) {
            val fragmentContainer = fragmentContainer
            if (fragmentContainer != null) {
                val chats: List<ChatListItem> = ApiHandler.chats

                val hostActivity = fragmentContainer.hostActivity
                chatThreadsAdapter = ChatSummaryAdapter(chats, hostActivity, 0)

                friendsListAdapter =
                    ChatMemberAdapter(fragmentContainer, apiClientOwner, 0, 6)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val parent = inflater.inflate(R.layout.activity_chat, container, false)
        messagesTab = parent.findViewById(R.id.btn_tab_messages)
        recommendedTab = parent.findViewById(R.id.btn_tab_recommended)
        lytSearchFriends = parent.findViewById(R.id.friend_search_box)
        recyclerView = parent.findViewById(R.id.chat_recycler_view)
        loadingImage = parent.findViewById(R.id.chat_loading_image)
        noPostsMessage = parent.findViewById(R.id.chat_error_no_posts)
        friendSearchInput = parent.findViewById(R.id.friend_search_input)
        val closeBtn = parent.findViewById<ImageView>(R.id.friend_close_search_btn)

        messagesTab.setOnClickListener {
            showMessages()
        }
        recommendedTab.setOnClickListener {
            showRecommended()
        }

        // Each new view starts on tab 1 with the thread adapter, whatever tab was shown before.
        friendsListAdapter.selectable = false
        recyclerView.layoutManager = LinearLayoutManager(context)
        tabMode = 1
        recyclerView.adapter = chatThreadsAdapter

        closeBtn.setOnClickListener {
            friendSearchInput.setText("")
        }

        // Filters the member adapter on every edit and starts a user search with the trimmed,
        // URI-encoded text.
        friendSearchInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {
                val name = editable.toString().trim { it <= ' ' }

                // Setting isLoading here is what lets the refreshView in the success callback take
                // effect.
                isLoading = true
                friendsListAdapter.filterByName(name)

                val profiles = ArrayList<Any>()

                val owner = apiClientOwner ?: return
                val appState = owner.appState ?: return
                appState.searchUsers(profiles, Uri.encode(name), Runnable {
                    // Drops stale responses. For example, if the user types "ab" and then "abc", a
                    // late reply for "ab" finds "abc" in the field and is ignored.
                    if (friendSearchInput.text.toString().trim { it <= ' ' } != name) return@Runnable
                    friendsListAdapter.replaceItems(profiles)
                    refreshView()
                }, Runnable {
                    // The second callback only clears isLoading, without updating the list.
                    isLoading = false
                })
            }

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {}

        })

        return parent
    }

    /**
     * Drops the host references and unregisters the receiver, but only while a context is still
     * available to get the LocalBroadcastManager.
     */
    override fun onDetach() {
        super.onDetach()
        apiClientOwner = null
        fragmentContainer = null
        if (commandReceiver != null && context != null) {
            LocalBroadcastManager.getInstance(context!!).unregisterReceiver(commandReceiver!!)
            commandReceiver = null
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        context?.let { FragmentPermissionListener.FragmentPermissionHelper.handlePermissionResult(this, it, requestCode, permissions, grantResults) }
    }

    override fun onResume() {
        super.onResume()

        // Clears the shared chatMembers before choosing a tab.
        apiClientOwner?.let { owner ->
            owner.appState?.let { appState ->
                appState.chatMembers.clear()

                // On the first resume after create(true), it switches to recommended, which loads
                // by itself through setTabsActive. Otherwise it reloads the current tab, except
                // tab 7.
                if (directToRecommended) {
                    directToRecommended = false
                    showRecommended()
                } else if (tabMode != 7) {
                    loadCurrentTab()
                }
            }
        }
    }

    override fun onPermissionGranted(requestCode: Int) {
        // Only request code 64206 is handled. On a grant, the contacts request runs again with
        // true and then refreshes.
        if (requestCode == 64206) {
            friendsListAdapter.requestContacts(this, this, true, Runnable {
                refreshView()
            })
        }
    }

    override fun onPermissionDenied(requestCode: Int) {
        // On a denial, only the data already loaded is shown.
        if (requestCode == 64206) {
            refreshView()
        }
    }

    override fun onButtonClick(requestCode: Int, button: View) {
        openParticipantChooser()
    }

    /**
     * Handles only UPDATE_CHAT_THREADS and returns true to mark it as handled. onResume is posted
     * to the main looper instead of being run inside this call.
     */
    override fun check(command: FragmentCommand): Boolean {
        if (command.command == FragmentCommand.CommandType.UPDATE_CHAT_THREADS) {
            Handler(Looper.getMainLooper()).post { onResume() }
            return true
        }

        return false
    }

    private fun setTabsActive(disabledTab: TextView, enabledTab: TextView) {
        // Starts a ten-second fade of the indicator, which refreshView cancels before restoring
        // alpha to 1.
        loadingImage.visibility = View.VISIBLE
        loadingImage.animate().alpha(0f).setDuration(10000)

        withContext(context) { ctx ->
            val activeFilter = ResourcesCompat.getDrawable(ctx.resources, R.drawable.rounded_btn_active, null)
            val colorAccent = ResourcesCompat.getColor(ctx.resources, R.color.PetPinkDefault, null)

            disabledTab.isEnabled = false
            disabledTab.background =
                ResourcesCompat.getDrawable(ctx.resources, R.drawable.rounded_btn_inactive, null)
            disabledTab.setTextColor(ResourcesCompat.getColor(ctx.resources, R.color.White, null))
            disabledTab.typeface = ResourcesCompat.getFont(ctx, R.font.quicksand_bold)

            enabledTab.isEnabled = true
            enabledTab.background = activeFilter
            enabledTab.setTextColor(colorAccent)
            enabledTab.typeface = ResourcesCompat.getFont(ctx, R.font.quicksand_regular)
        }

        // The load runs after the restyling, whether or not withContext ran its block.
        loadCurrentTab()
    }

    override fun isCollapsible(): Boolean {
        return false
    }

    override fun getLayoutId(): Int {
        return 1
    }

    override fun getAttributeIds(): IntArray {
        return intArrayOf(R.drawable.newmessage)
    }

    override fun isHeaderVisible(): Boolean {
        return true
    }

    companion object {
        /**
         * Stores the flag under the key that onCreate reads back into directToRecommended.
         */
        fun create(directToRecommended: Boolean): ChatFragment {
            val result = ChatFragment()

            val args = Bundle()
            args.putBoolean("directToRecommended", directToRecommended)

            result.arguments = args
            return result
        }
    }
}
