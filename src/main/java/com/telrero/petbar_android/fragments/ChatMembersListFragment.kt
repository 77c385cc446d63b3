/*
 * Shows the members of one chat in a list and lets the user rename the chat or open a participant
 * chooser from the two header buttons. The chat arrives as a serializable argument read in
 * onAttach, and the host activity is checked and captured in onCreate, both before onCreateView
 * builds the member adapter from them. onResume reloads the members and toggles the empty-list
 * message, and the rename dialog's callback updates the chat's name in place. When the fragment
 * detaches, it broadcasts the possibly renamed chat so other screens can refresh.
 */
package com.telrero.petbar_android.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.telrero.petbar_android.ApiHandler
import com.telrero.petbar_android.LayoutHelper
import com.telrero.petbar_android.R
import com.telrero.petbar_android.ResultCallback
import com.telrero.petbar_android.adapters.ChatMemberAdapter
import com.telrero.petbar_android.chat.ChatListItem
import com.telrero.petbar_android.contracts.ApiClientOwner
import com.telrero.petbar_android.contracts.FragmentContainer
import com.telrero.petbar_android.util.FragmentCommand
import com.telrero.petbar_android.util.FragmentCommandBroadcaster

class ChatMembersListFragment : Fragment(), FragmentActions {
    private var fragmentContainer: FragmentContainer? = null
    private var apiClientOwner: ApiClientOwner? = null

    /**
     * Restored from the "currentChat" argument that newInstance stores, and mutated by the rename
     * callback before it is broadcast in onDetach.
     */
    private var currentChat: ChatListItem? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var noMessagesMessage: LinearLayout
    private var membersAdapter: ChatMemberAdapter? = null

    override fun getLayoutId(): Int = 2
    override fun getTitle(): String = resources.getString(R.string.title_chat_members_list)

    override fun onButtonClick(index: Int, button: View) {
        // Indices follow the order of getAttributeIds: 0 is the rename icon and 1 is the
        // add/invite icon, so reordering that array changes which action each button runs.
        when (index) {
            0 ->
                showRenameDialog()
            1 ->
                openParticipantChooser()
        }
    }

    override fun getAttributeIds(): IntArray =
        intArrayOf(R.drawable.rename, R.drawable.addinvite)

    override fun isHeaderVisible(): Boolean = false
    override fun isCollapsible(): Boolean = false

    override fun onAttach(context: Context) {
        super.onAttach(context)

        arguments?.let { bundle ->
            currentChat = bundle.getSerializable("currentChat") as ChatListItem?
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Fails fast when the host lacks either contract, since the adapter, the dialogs and the
        // navigation all go through these references.
        if(activity !is ApiClientOwner) {
            throw RuntimeException("$context must implement ApiClientOwner")
        }
        apiClientOwner = activity as ApiClientOwner

        if(activity !is FragmentContainer) {
            throw RuntimeException("$context must implement FragmentContainer")
        }
        fragmentContainer = (activity as FragmentContainer).hostActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        inflater.inflate(R.layout.activity_chat_members_list, container, false).apply {
            this@ChatMembersListFragment.recyclerView =
                findViewById(R.id.chat_members_list_recycler_view)
            this@ChatMembersListFragment.noMessagesMessage =
                findViewById(R.id.chat_members_list_error_no_members)

            // Without a chat or a container, the list gets no adapter, itemCount then reads as 0
            // and onResume shows the empty message.
            if (currentChat != null && fragmentContainer != null) {
                membersAdapter = ChatMemberAdapter(
                    fragmentContainer!!, apiClientOwner,
                    currentChat!!.id, 3
                )

                recyclerView.layoutManager = LinearLayoutManager(context)
                recyclerView.adapter = membersAdapter
            }

            // Returns the inflated view itself from onCreateView, not the result of apply.
            return this
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Drops the host references so the detached fragment does not hold the activity; the chat
        // object is still sent below.
        fragmentContainer = null
        apiClientOwner = null

        // The broadcast is skipped when no context is available, and the chat sent may carry a
        // name changed by the rename dialog.
        context?.let { context ->
            FragmentCommandBroadcaster.sendCommand(
                context, FragmentCommand(
                    FragmentCommand.CommandType.REQUEST_UPDATED_CHAT, currentChat
                )
            )
        }
    }

    override fun onResume() {
        super.onResume()
        membersAdapter?.reloadMembers()
        // The message is chosen from the item count right after the reload call; for example, 0
        // items or a missing adapter gives VISIBLE, and 5 items gives GONE.
        noMessagesMessage.visibility =
            if ((membersAdapter?.itemCount ?: 0) > 0) View.GONE else View.VISIBLE
    }

    private fun showRenameDialog() {
        val chatProfile = ApiHandler.findChatProfile()
        // Prefers the login token of a found chat profile and otherwise falls back to the current
        // session token.
        val loginToken: String? =
            if (chatProfile != null) chatProfile.loginToken else ApiHandler.getCurrentLoginToken()

        apiClientOwner?.apply {
            LayoutHelper.TextEntryDialog().apply {
                val fragmentManager = this@ChatMembersListFragment.fragmentManager
                if (fragmentManager == null)
                    // Returns from showRenameDialog itself, so no dialog is configured or shown
                    // without a fragment manager.
                    return

                // A missing chat is sent as id 0.
                setChatInfo(getAppState(), loginToken, currentChat?.id ?: 0,
                    object : ResultCallback<String> {
                        override fun accept(value: String?) {
                            currentChat?.chatName = value

                            fragmentContainer?.let { fc ->
                                LayoutHelper.showToastById(
                                    R.string.toast_chat_rename_successful, fc.hostActivity
                                )
                            }
                        }
                    }
                )

                show(fragmentManager, "RENAME_CHAT")
            }
        }
    }

    private fun openParticipantChooser() {
        // Does nothing unless both the chat and the container are present.
        currentChat?.let { currentChat ->
            fragmentContainer?.let { f ->
                f.showFragment(ChatChooseParticipantsFragment.newInstance(currentChat))
            }
        }
    }

    companion object {
        fun newInstance(currentChat: ChatListItem): ChatMembersListFragment {
            val fragment = ChatMembersListFragment()
            val bundle = Bundle()
            // The key must match the one read in onAttach, or currentChat stays null and the list
            // is never populated.
            bundle.putSerializable("currentChat", currentChat)
            fragment.arguments = bundle
            return fragment
        }
    }
}
