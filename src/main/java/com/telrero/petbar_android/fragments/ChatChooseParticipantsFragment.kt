/*
 * Lets the user pick friends, either to start a chat or to add them to an existing one. On each
 * resume the app state loads suggested friends into a ChatMemberAdapter. Then updateView removes
 * people who are already members (for an existing chat), applies the search text and switches
 * between the list and an empty-state message. A button click collects the selected profiles: for
 * an existing chat it calls addChatMembers and appends ChatUser entries to the shared chatMembers
 * list; otherwise it asks for a chat matching those participants and opens it. The host activity
 * must implement AppStateProvider and FragmentNavigator.
 */
package com.telrero.petbar_android.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.telrero.petbar_android.LayoutHelper
import com.telrero.petbar_android.ApiHandler
import com.telrero.petbar_android.R
import com.telrero.petbar_android.ResultCallback
import com.telrero.petbar_android.adapters.ChatMemberAdapter
import com.telrero.petbar_android.adapters.ChatMemberAdapter.SelectableProfile
import com.telrero.petbar_android.chat.ChatListItem
import com.telrero.petbar_android.chat.ChatUser
import com.telrero.petbar_android.contracts.AppStateProvider
import com.telrero.petbar_android.contracts.FragmentNavigator
import com.telrero.petbar_android.pojos.Profile

/**
 * Fragment which allows a user to select the participants
 * they wish to send this message to.
 */
class ChatChooseParticipantsFragment : Fragment(), FragmentActions {
    /**
     * Holds the navigator's hostActivity rather than the activity itself. It is cleared in
     * onDetach, so late callbacks do nothing through their ?. calls.
     */
    private var fragmentContainer: FragmentNavigator? = null
    private var apiClientOwner: AppStateProvider? = null

    private lateinit var noFriendsLayout: LinearLayout
    private lateinit var searchBox: ViewGroup

    private lateinit var noFriendsMessage: TextView
    private lateinit var noFriendsSubtext: TextView

    private lateinit var recyclerView: RecyclerView
    /**
     * Comes from the fragment arguments in onAttach. An id above 0 marks an existing chat; with no
     * chat the id is treated as 0 or -1, depending on the check.
     */
    private var chat: ChatListItem? = null
    /**
     * Built in onCreateView only when chat, apiClientOwner and fragmentContainer are all non-null;
     * otherwise it stays null and every use of it is skipped.
     */
    private var friendsAdapter: ChatMemberAdapter? = null

    private lateinit var loadingImage: ProgressBar
    private lateinit var friendSearch: EditText

    /** Limit the list to available friends. */
    private fun updateView() {
        // The elvis binds before the comparison, so this reads (chat?.id ?: 0) > 0. A missing chat
        // or an id of 0 skips member filtering.
        if (chat?.id?:0 > 0) {
            // Entries are removed from the returned list in place while it is being walked.
            val friendList = friendsAdapter?.getSourceList(5)
            val existingMembers = apiClientOwner?.appState?.chatMembers
            if (friendList != null && existingMembers != null) {
                // Removing at an index shifts the next entry into the same slot, so the index is
                // decremented before the shared increment. For [A, B, C] with A a member: A is
                // removed, the index goes 0 → -1 → 0, and B is checked next.
                var indexInFriendList = 0
                while(indexInFriendList < friendList.size) {
                    val friend = friendList[indexInFriendList]
                    if (friend is SelectableProfile) {
                        var foundFriendInMembers = false
                        // We need to remove them, so iterate over the collection
                        for (existingMember in existingMembers) {
                            if (friend.profile.id == existingMember.userId) {
                                foundFriendInMembers = true
                                break
                            }
                        }
                        // Only keep friends who don't belong in the group chat.
                        if (foundFriendInMembers) {
                            friendList.removeAt(indexInFriendList)
                            indexInFriendList--
                        }
                    } else {
                        // Any entry that is not a SelectableProfile stops filtering, asks the
                        // navigator to replace this fragment and leaves the views untouched.
                        fragmentContainer?.replaceFragment(this)
                        return
                    }
                    indexInFriendList++
                }
            } else {
                // If either list is unavailable, the method returns before any visibility change
                // or redraw.
                return
            }
        }


        // Reapplies the current search text, because the list may have just changed.
        if (friendsAdapter?.selectable == true) {
            friendsAdapter?.filterByName(friendSearch.text.toString())
        }

        // The loading spinner is hidden in both branches. Only the empty case swaps the message
        // and hides the search box; the message depends on whether the chat already exists.
        if ((friendsAdapter?.itemCount ?: 0) > 0) {
            loadingImage.visibility = View.INVISIBLE
            noFriendsLayout.visibility = View.GONE
        } else {
            if (chat?.id?:0 > 0) {
                noFriendsMessage.setText(R.string.error_no_friends_not_already_in_chat)
                noFriendsSubtext.visibility = View.GONE
            } else {
                noFriendsMessage.setText(R.string.error_no_chats_in_chat)
                noFriendsSubtext.visibility = View.VISIBLE
            }
            searchBox.visibility = View.INVISIBLE
            noFriendsLayout.visibility = View.VISIBLE
            loadingImage.visibility = View.INVISIBLE
        }

        // Redraws after the in-place edits above.
        this.friendsAdapter?.notifyDataSetChanged()
    }

    private fun addSelectedFriends() {
        var currentProfile: Profile
        // This check defaults to -1, unlike the others. A null chat gets the current profile,
        // while an id of 0 goes through findChatProfile and falls back to the current profile when
        // that returns null.
        if ((chat?.id?:-1) < 0) {
            currentProfile = ApiHandler.getCurrentProfile()
        } else {
            currentProfile = ApiHandler.findChatProfile() ?: ApiHandler.getCurrentProfile()
        }

        val selectedFriends = mutableListOf<Any>()
        // Selection is read from getDisplayList, not the source list used in updateView.
        friendsAdapter?.getDisplayList(5)?.let { friendList ->
            for (friend in friendList) {
                if (friend is SelectableProfile && friend.selected) {
                    selectedFriends.add(friend)
                }
            }
        }

        // With nothing selected, the user sees a toast and no request is made.
        if (selectedFriends.size == 0) {
            Toast.makeText(context, this.resources.getString(R.string.error_must_choose_friends_open_chat), Toast.LENGTH_SHORT).show()
        } else {
            // If this chat is already open in the backend...
            if ((chat?.id ?: 0) > 0) {
                // ... then just add users to the chat.
                val selectedChatFriends = Array(selectedFriends.size) { index -> selectedFriends[index] as SelectableProfile }
                // The cast cannot fail, since only SelectableProfile entries were collected.
                // chat!! holds because this branch needs a positive id.
                apiClientOwner?.appState?.addChatMembers(chat!!.id, currentProfile, selectedChatFriends, ResultCallback { success ->
                    if (success == true) {
                        withContext(context) { context ->
                            fragmentContainer?.hostActivity?.let { activity ->
                                LayoutHelper.showToast(
                                    context.resources.getString(R.string.toast_friends_added),
                                    activity
                                )
                            }

                            // Only add new friends.
                            for (selectedFriend in selectedChatFriends) {
                                if (selectedFriend != null) {
                                    // Appends to the shared chatMembers list with -1 as the last
                                    // field, so a later updateView also filters these people out.
                                    apiClientOwner?.appState?.chatMembers?.add(
                                        ChatUser(
                                            selectedFriend.profile.id,
                                            selectedFriend.profile.profileName,
                                            selectedFriend.profile.profilePicture,
                                            -1
                                        )
                                    )
                                }
                            }

                            fragmentContainer?.replaceFragment(this@ChatChooseParticipantsFragment)
                        }
                    }
                })
            } else {
                // Otherwise, build a list of participants and look for appropriate chat.

                val chatParticipants = Array(selectedFriends.size) { index -> (selectedFriends[index] as SelectableProfile).profile }
                apiClientOwner?.appState?.loadExistingChat(
                    chatParticipants,
                    PrivateConsumerCallback<ChatListItem> {
                        // Replaced when the result arrives, so openChat still has the container.
                        fragmentContainer?.replaceFragment(this@ChatChooseParticipantsFragment)
                        openChat(it)
                    }
                )
            }
        }
    }

    override fun getTitle(): String {
        // Any id below 1, including a missing chat, counts as a new chat.
        return if (chat?.id?:0 < 1) {
            getString(R.string.title_new_chat)
        } else {
            getString(R.string.title_add_friends)
        }
    }

    override fun isCollapsible(): Boolean {
            return false
        }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        arguments?.let {
            // The safe cast leaves chat null when the argument is missing or of another type,
            // which in turn leaves the adapter unbuilt.
            val chatArg = it.getSerializable("chatToAddTo") as? ChatListItem
            this.chat = chatArg
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both interfaces are required, and a missing one throws. The navigator check only runs
        // once AppStateProvider has passed.
        if (activity as? AppStateProvider != null) {
            apiClientOwner = activity as AppStateProvider
            fragmentContainer = ((activity as? FragmentNavigator)
                ?: throw RuntimeException("$context must implement FragmentContainer")).hostActivity
        } else {
            throw RuntimeException("$context must implement ApiClientOwner")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.activity_chat_choose_participants_activity, container, false)

        loadingImage = view.findViewById(R.id.chat_new_message_loading_image)
        recyclerView = view.findViewById(R.id.chat_new_message_recycler_view)
        friendSearch = view.findViewById(R.id.edit_find_friends)

        noFriendsLayout = view.findViewById(R.id.chat_new_message_error_no_friends)
        noFriendsMessage = view.findViewById(R.id.chat_warn_no_friends)
        noFriendsSubtext = view.findViewById(R.id.chat_warn_no_friends_subtext)
        searchBox = view.findViewById(R.id.lyt_new_chat_friend_search)

        chat?.let {chat ->
            apiClientOwner?.let { apiClientOwner ->
                fragmentContainer?.let { fragmentContainer ->
                    friendsAdapter = ChatMemberAdapter(fragmentContainer, apiClientOwner, chat.id, 5)
                    // Selectable mode is what makes updateView apply the search filter.
                    friendsAdapter?.setSelectable(true)
                    recyclerView.layoutManager = friendsAdapter?.layoutManager
                    recyclerView.adapter = friendsAdapter

                    // Filters on every key event. Returning false lets the EditText still receive
                    // the key.
                    friendSearch.setOnKeyListener { _, _, _ ->
                        friendsAdapter?.filterByName(friendSearch.text.toString())
                        return@setOnKeyListener false
                    }

                    // Returning true consumes the editor action after filtering.
                    friendSearch.setOnEditorActionListener { _, _, _ ->
                        friendsAdapter?.filterByName(friendSearch.text.toString())
                        return@setOnEditorActionListener true
                    }
                }
            }
        }

        return view
    }

    override fun onDetach() {
        super.onDetach()
        apiClientOwner = null
        fragmentContainer = null
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, so returning to this screen reloads suggestions. updateView runs
        // once loading completes.
        apiClientOwner?.appState?.loadSuggestedFriends(5, friendsAdapter) {
            updateView()
        }
    }

    override fun onButtonClick(buttonId: Int, v: View) {
        // Every button id leads to the same action.
        addSelectedFriends()
    }

    companion object Factory {
        /**
         * Create a fragment for choosing the participants of a chat.
         *
         * @param chatToAddTo The chat to change. Can be a new chat or an existing chat.
         */
        fun newInstance(chatToAddTo: ChatListItem): ChatChooseParticipantsFragment {
            val fragment = ChatChooseParticipantsFragment()

            // Put the chat to add to in the fragment parameters.
            val arguments = Bundle()
            // The key must match the one read in onAttach.
            arguments.putSerializable("chatToAddTo", chatToAddTo)

            fragment.arguments = arguments
            return fragment
        }
    }

    private fun openChat(chatItem: ChatListItem?) {
        if (chatItem != null) {
            // A null result only shows a fixed toast.
            fragmentContainer?.showFragment(ChatDetailFragment.newInstance(chatItem))
        } else {
            fragmentContainer?.hostActivity?.let { LayoutHelper.showToast("Could not find a chat!", it) }
        }
    }

    override fun getLayoutId(): Int = 1

    override fun isHeaderVisible(): Boolean = false

    override fun getAttributeIds(): IntArray = intArrayOf(R.drawable.confirmwhite)
}
