/*
 * Shows one chat thread's messages and sends new ones from a text box, picking its load and send
 * paths by the runtime type of the ChatListItem passed in through newInstance. onAttach reads that
 * item and registers a CommandReceiver, onCreate insists the host implements ApiClientOwner and
 * FragmentContainer, and onCreateView binds the views before applyChatState starts a load. Load
 * results arrive as an Int in onMessagesLoaded, which calls updateLoadingState and then adjusts
 * the shared adapter. Sends end in onChatStarted for a not-yet-created ChatGroup, or in
 * onMessageAdded otherwise. The flags loadingShown, awaitingMessages, refreshDisabled, firstLoad
 * and blurVisible are shared between these callbacks and the swipe and click listeners.
 */
package com.telrero.petbar_android.fragments

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.telrero.petbar_android.ApiHandler
import com.telrero.petbar_android.BlurBuilder
import com.telrero.petbar_android.LayoutHelper
import com.telrero.petbar_android.R
import com.telrero.petbar_android.ResultCallback
import com.telrero.petbar_android.activity.BaseActivity
import com.telrero.petbar_android.adapters.MessageListAdapter
import com.telrero.petbar_android.chat.GroupChatSummary
import com.telrero.petbar_android.chat.ChatGroup
import com.telrero.petbar_android.chat.ChatItem
import com.telrero.petbar_android.chat.ChatListItem
import com.telrero.petbar_android.chat.ChatMessageCommand
import com.telrero.petbar_android.chat.PrivateChatSummary
import com.telrero.petbar_android.chat.ChatRenameCommand
import com.telrero.petbar_android.chat.ChatUser
import com.telrero.petbar_android.chat.UserChatMessage
import com.telrero.petbar_android.contracts.ApiClientOwner
import com.telrero.petbar_android.contracts.FragmentContainer
import com.telrero.petbar_android.pojos.Profile
import com.telrero.petbar_android.util.CommandReceiver
import com.telrero.petbar_android.util.DateUtils
import com.telrero.petbar_android.util.FragmentCommand
import com.telrero.petbar_android.util.logging.Logger
import com.telrero.petbar_android.view.ProfileImageView

/**
 * check receives FragmentCommand values and reports through its Boolean whether the command was
 * taken; the CommandReceiver is built with this fragment as its argument.
 */
class ChatDetailFragment : androidx.fragment.app.Fragment(), FragmentActions, com.telrero.petbar_android.util.InputCheck {

    // Properties
    private lateinit var recyclerView: RecyclerView
    /**
     * Every lateinit view here is bound in onCreateView; a callback that reaches one before then
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var loadingImage: ProgressBar
    private lateinit var chatInput: EditText
    private lateinit var profileImage: ProfileImageView
    private lateinit var noMessagesMessage: TextView
    private lateinit var swipeRefresher: SwipeRefreshLayout
    private lateinit var layout: ConstraintLayout
    private lateinit var blurredImage: ImageView

    /**
     * Set to null in onDetach, so later callbacks that go through apiClient?. or container?. do
     * nothing.
     */
    private var apiClient: ApiClientOwner? = null
    private var container: FragmentContainer? = null

    /**
     * Its subtype (GroupChatSummary, PrivateChatSummary or ChatGroup) selects the branch in
     * applyChatState and in the send listener; REQUEST_UPDATED_CHAT and updateChatAndAddMessage
     * replace it.
     */
    private var chat: ChatListItem? = null
    /**
     * Taken from appState.chatUiHelper, so it is the same object that onMessageAdded updates and
     * notifies.
     */
    private var adapter: MessageListAdapter? = null
    private var broadcastReceiver: CommandReceiver? = null
    private var profile: Profile? = null
    /**
     * Set by disableRefresh or by the ChatGroup branch; while true the swipe listener returns at
     * once.
     */
    private var refreshDisabled = false
    /**
     * True from the start of an applyChatState load until onMessagesLoaded gets a count of 0 or
     * more; it also blocks swipe refreshes.
     */
    private var awaitingMessages = false

    /**
     * -1 while the chat has no server thread; the ChatGroup branch sets it back to -1.
     */
    private var chatId = -1
    /**
     * Makes showLoading change the views only once, and makes updateLoadingState reset the spinner
     * only when a load showed it.
     */
    private var loadingShown = false
    /**
     * The profile membership check in updateLoadingState runs only on its first call.
     */
    private var firstLoad = true
    /**
     * True while the blurred overlay and profile switcher are open.
     */
    private var blurVisible = false

    companion object {
        private val TAG = ChatDetailFragment::class.java.name

        /**
         * Stores the chat as a Serializable under "chatObject"; onAttach reads it back under the
         * same key.
         */
        fun newInstance(chatObject: ChatListItem): ChatDetailFragment {
            val fragment = ChatDetailFragment()
            val args = Bundle()
            args.putSerializable("chatObject", chatObject)
            fragment.arguments = args
            return fragment
        }
    }


    // Methods

    override fun onAttach(context: android.content.Context) {
        super.onAttach(context)
        // Registered here and unregistered in onDetach, so commands reach check only while the
        // fragment is attached.
        broadcastReceiver = CommandReceiver(this)
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context)
            .registerReceiver(broadcastReceiver!!, broadcastReceiver!!.intentFilter)

        // The safe cast leaves chat null if the argument has another type, and applyChatState then
        // takes its error-logging branch.
        arguments?.let {
            chat = it.getSerializable("chatObject") as? ChatListItem
        }
    }

    /**
     * Throws a RuntimeException when the host lacks either interface, so later code can depend on
     * both being present.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (activity !is ApiClientOwner) {
            throw RuntimeException("$context must implement ApiClientOwner")
        }
        apiClient = activity as? ApiClientOwner
        if (activity !is FragmentContainer) {
            throw RuntimeException("$context must implement FragmentContainer")
        }
        container = (activity as? FragmentContainer)?.hostActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val result = inflater.inflate(R.layout.activity_chat_detail, container, false)

        // Getting references to all UI elements and storing them
        loadingImage = result.findViewById(R.id.chat_msg_loading_image)
        recyclerView = result.findViewById(R.id.chat_msg_recycler_view)
        profileImage = result.findViewById(R.id.btn_chat_show_current_profile)
        chatInput = result.findViewById(R.id.txt_new_chat_msg)
        noMessagesMessage = result.findViewById(R.id.chat_msg_error_no_posts)
        swipeRefresher = result.findViewById(R.id.chat_pull_refresher)
        layout = result.findViewById(R.id.lyt_chat_detail_parent)
        blurredImage = result.findViewById(R.id.image_of_blurred_chats)

        profile = ApiHandler.getCurrentProfile()
        // Ignored while refresh is disabled or the first load is pending. loadingShown is set so
        // that updateLoadingState stops the spinner when the result arrives.
        swipeRefresher.setOnRefreshListener {
            if (refreshDisabled || awaitingMessages)
                return@setOnRefreshListener
            loadingShown = true

            // The member-load result goes to the same onMessagesLoaded as the first load, so a
            // count below 20 also ends refreshing here.
            apiClient?.appState?.loadChatMembers(chatId, object : ResultCallback<Int> {
                override fun accept(result: Int?) {
                    onMessagesLoaded(result)
                }
            })
        }
        setupProfileClick()
        // This is the shared adapter and is not created here; it is null when apiClient is null.
        adapter = apiClient?.appState?.chatUiHelper
        
        // clicking the send button in the done action of the keyboard will trigger this
        chatInput.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {

                // Getting the user input
                var messageText = chatInput.text.toString()
                // Whitespace-only input only shows a toast; the text stays in the box.
                if(messageText.trim().isEmpty()) {
                    this@ChatDetailFragment.container?.hostActivity?.let {
                        LayoutHelper.showToastById(R.string.error_nothing_entered, it)
                    }
                } else {
                    val client = apiClient
                    if(client != null) {
                        // A ChatGroup has no thread yet, so the message goes with its friendsToAdd
                        // list and onChatStarted receives the created chat.
                        if(chat is ChatGroup) {
                            val newGroup = chat as ChatGroup
                            messageText = chatInput.text.toString()
                            // Input stays disabled until the callback enables it again, so a
                            // second send cannot start while one is pending.
                            chatInput.isEnabled = false
                            client.appState.sendChatMessage(
                                profile,
                                newGroup.friendsToAdd,
                                messageText,
                                this@ChatDetailFragment::onChatStarted
                            )
                        } else {
                            // A member posts straight to the existing thread under chat.id.
                            if(isCurrentUserInChat()) {
                                chat?.let {
                                    messageText = chatInput.text.toString()
                                    chatInput.isEnabled = false
                                    client.appState.sendMessage(
                                        profile,
                                        it.id,
                                        messageText,
                                        this@ChatDetailFragment::onMessageAdded
                                    )
                                }
                            } else {
                                // A non-member is first added with the profile from
                                // findChatProfile, and the message goes along with that call.
                                val profile = ApiHandler.findChatProfile()
                                if(profile != null) {
                                    messageText = chatInput.text.toString()
                                    chatInput.isEnabled = false
                                    client.appState.addChatMember(
                                        profile,
                                        this@ChatDetailFragment.profile,
                                        chatId,
                                        messageText,
                                        this@ChatDetailFragment::onMessageAdded
                                    )
                                } else {
                                    this@ChatDetailFragment.container?.let {
                                        LayoutHelper.showToastById(R.string.placeholder_user_not_in_chat, it.hostActivity)
                                    }
                                }
                            }
                        }
                    }
                }
                return true
            }
        })
        // stackFromEnd anchors the list to the bottom, so short threads sit next to the input box.
        val manager = LinearLayoutManager(context)
        manager.setStackFromEnd(true)
        recyclerView.layoutManager = manager
        recyclerView.adapter = adapter

        // Runs last, after the views and adapter are wired, because its loading branches touch
        // loadingImage and the adapter.
        applyChatState()
        return result
    }

    /**
     * The receiver is unregistered and cleared only when context is non-null; apiClient and
     * container are always cleared.
     */
    override fun onDetach() {
        super.onDetach()
        apiClient = null
        container = null
        broadcastReceiver?.let {
            context?.let { ctx ->
                androidx.localbroadcastmanager.content.LocalBroadcastManager
                    .getInstance(ctx)
                    .unregisterReceiver(it)
                broadcastReceiver = null
            }
        }
    }

    
    /**
     * A null chat gives an empty title; longer names go through ellipsize with a limit of 30.
     */
    override fun getTitle(): String {
        val title = chat?.chatName ?: ""
        return LayoutHelper.ellipsize(title, 30)
    }

    override fun isHeaderVisible(): Boolean {
        return false
    }

    override fun getLayoutId(): Int = 1
    override fun isCollapsible(): Boolean = false

    /**
     * A single header button; onButtonClick ignores its index and always opens the member list.
     */
    override fun getAttributeIds(): IntArray {

        return intArrayOf(
            R.drawable.settingswhite
        )
    }

    override fun onButtonClick(buttonIndex: Int, button: View) {
        showChatMembers()
    }

    /**
     * NEW_CHAT_MESSAGE returns true only for this chat, for example chatThreadId 5 while chat.id
     * is 5; for any other thread it falls through to false. The other three handled types return
     * true even when the id does not match.
     */
    override fun check(command: FragmentCommand): Boolean {
        when(command.command) {
            FragmentCommand.CommandType.NEW_CHAT_MESSAGE -> {
                val messageInfo = command.param as? ChatMessageCommand
                if (messageInfo != null && chat?.id == messageInfo.chatThreadId) {
                    // Posts the notification and the reload to the main looper.
                    Handler(Looper.getMainLooper()).post {
                        ApiHandler.addChatNotification(
                            messageInfo.profileName,
                            messageInfo.message
                        )
                        applyChatState()
                    }
                    return true
                }
            }
            FragmentCommand.CommandType.REQUEST_UPDATED_CHAT -> {
                if (command.param is ChatListItem) {
                    // Takes the pushed chat object and reloads using its subtype.
                    chat = command.param as ChatListItem
                    applyChatState()
                }
                return true
            }
            FragmentCommand.CommandType.RELOAD_CHAT -> {
                val id = command.param as? Int
                if (id != null && chat?.id == id) {
                    applyChatState()
                }
                return true
            }
            FragmentCommand.CommandType.UPDATE_CHAT_NAME -> {
                val renameInfo = command.param as? ChatRenameCommand
                if (renameInfo != null && chat?.id == renameInfo.chatThreadId) {
                    // The name is changed on the chat object first, so getTitle returns the new
                    // name when the fragment is given to container.addFragment again.
                    chat?.chatName = renameInfo.newName
                    container?.addFragment(this)
                }
                return true
            }
            else -> {}
        }

        return false
    }

    /**
     * chatId changes only when newChat is non-null, but chat is replaced even by null.
     */
    private fun updateChatAndAddMessage(newChat: ChatListItem?, message: UserChatMessage?) {
        newChat?.let {
            chatId = it.id
        }
        chat = newChat
        adapter?.addMessage(message)
    }

    /**
     * Only ever closes the switcher and never opens it, so it is safe to call as a dismiss
     * callback.
     */
    private fun hideProfileList() {
        if(blurVisible) toggleProfileList()
    }

    private fun applyChatState() {
        // Group and private chats load the same way. Only a group chat also refreshes the unread
        // totals and the container's badges after loading. awaitingMessages stays true until
        // onMessagesLoaded sees a count of 0 or more.
        if(chat is GroupChatSummary) {
            val groupChat = chat as GroupChatSummary
            chatId = groupChat.id
            awaitingMessages = true
            showLoading()
            apiClient?.let {
                it.appState.loadUnreadCount(chatId, object :
                        ResultCallback<Int> {
                    override fun accept(result: Int?) {
                        onMessagesLoaded(result)
                        // Badges are updated only after refreshUnreadTotals runs its Runnable.
                        it.appState.refreshUnreadTotals(Runnable{
                            container?.hostActivity?.updateBadges()
                        })
                    }
                })

                // The shared adapter is given the current host activity on each reload.
                container?.let { cont ->
                    adapter?.let { adap ->
                        adap.setActivity(cont.hostActivity)
                    }
                }
            }
        } else if(chat is PrivateChatSummary) {
            val privateChat = chat as PrivateChatSummary
            chatId = privateChat.id
            awaitingMessages = true
            showLoading()
            apiClient?.let {
                it.appState.loadUnreadCount(chatId, object :
                        ResultCallback<Int> {
                    override fun accept(result: Int?) {
                        onMessagesLoaded(result)
                    }
                })

                container?.let { cont ->
                    adapter?.let { adap ->
                        adap.setActivity(cont.hostActivity)
                    }
                }
            }
        } else if(chat is ChatGroup) {
            // A new chat has nothing to load. Refresh is turned off, cached data is cleared and
            // the input profile is shown. awaitingMessages is not set, so no spinner is left
            // waiting.
            refreshDisabled = true
            apiClient?.let {
                it.appState.clearCachedData()
                container?.let { cont ->
                    adapter?.let { adap ->
                        adap.setActivity(cont.hostActivity)
                    }
                }
            }
            chatId = -1
            profile?.let {
                showNewProfile(it)
            }
        } else {
            // Reached when chat is null or of another ChatListItem type.
            Logger.logWithPriority(Log.ERROR, TAG, "Intent returned invalid ChatListable!")
        }
    }

    private fun scrollToTop() {
        // Position 0 is the newest message, which is where onMessageAdded inserts into
        // ApiHandler.chatMessages.
        recyclerView.scrollToPosition(0)
    }

    /**
     * Besides setting the flag, this stops any spinner in progress and turns off the pull gesture
     * entirely.
     */
    private fun disableRefresh() {
        refreshDisabled = true
        swipeRefresher.isRefreshing = false
        swipeRefresher.isEnabled = false
    }

    /**
     * Becomes the profile used for sending; it is also the callback that the profile switcher
     * calls on selection.
     */
    private fun showNewProfile(profile: Profile) {
        this.profile = profile
        profileImage.loadProfileImage(profile.profilePicture, profile.type, true)
        hideProfileList()
    }

    private fun setupProfileClick() {
        profileImage.setOnClickListener {
            toggleProfileList()
        }
    }

    private fun showLoading() {
        if (!loadingShown) {
            loadingShown = true
            loadingImage.visibility = View.VISIBLE
            noMessagesMessage.visibility = View.INVISIBLE
        }
    }

    /**
     * Opening takes a blurred snapshot of the message list and fades it in over 500 ms. If blur
     * returns null, the overlay stays hidden but the switcher still opens, with the member list
     * and the current profile id (0 when none).
     */
    private fun toggleProfileList() {
        if(blurVisible) {
            blurVisible = false
            blurredImage.visibility = View.INVISIBLE
        } else {
            blurVisible = true
            val blurred = BlurBuilder.blur(recyclerView, false)

            blurred?.let { bmp ->
                blurredImage.setImageBitmap(bmp)
                blurredImage.alpha = 0f
                blurredImage.visibility = View.VISIBLE
                blurredImage.animate().alpha(1f).duration = 500
            }

            container?.hostActivity?.let {
                LayoutHelper.showProfileSwitcher(
                    it,
                    ApiHandler.getProfiles(),
                    adapter?.members,
                    profile?.id ?: 0,
                    this::showNewProfile,
                    this::hideProfileList
                )
            }
        }
    }

    /**
     * False when the adapter or its members are null, or when no member's userId equals the
     * profile id.
     */
    private fun isCurrentUserInChat(): Boolean {
        return adapter?.members?.any { p -> profile?.id == p.userId } ?: false
    }

    /**
     * On the first call, a profile with id above 0 is checked against ApiHandler.chatMembers. If
     * it is missing, the first own profile found in the members is used instead. For example, own
     * profiles with ids 3 and 9 and member userIds 9 and 12 switch to 9. If none match, a toast is
     * shown and the fragment is replaced.
     */
    private fun updateLoadingState() {
        if (firstLoad) {
            firstLoad = false

            val profileId = profile?.id ?: 0
            val users = ApiHandler.chatMembers
            if(profileId > 0) {
                var foundProfile = users.any { p -> p.userId == profileId }
                if(foundProfile) {
                    profile?.let {
                        showNewProfile(it)
                    }
                } else {
                    container?.hostActivity?.let { cont ->
                        val profiles = ApiHandler.getProfiles()
                        // Switch to the first own profile that is a member of this chat
                        withContext(context) { ctx ->
                            for (profile in profiles) {
                                for (part in users) {
                                    if (profile.id == part.userId) {
                                        this@ChatDetailFragment.profile = profile
                                        LayoutHelper.showToast(
                                            ctx.resources.getString(
                                                R.string.toast_switched_profile_for_chat,
                                                profile.profileName
                                            ), cont
                                        )
                                        foundProfile = true
                                        // Leaves both loops at the first match, so profile order
                                        // decides which profile wins.
                                        return@withContext
                                    }
                                }
                            }
                        }
                        if (!foundProfile) {
                            LayoutHelper.showToastById(R.string.placeholder_user_not_in_chat, cont)
                            container?.replaceFragment(this@ChatDetailFragment)
                        } else {
                            profile?.let {
                                showNewProfile(it)
                            }
                        }
                    }

                }
            }
        }

        // The click listener is set again after each load for a new ChatGroup.
        if(chat is ChatGroup) {
            setupProfileClick()
        }

        // Reached only after showLoading or a swipe set loadingShown. The spinner is hidden
        // directly and also through a ConstraintSet cloned from the current layout.
        if (loadingShown) {
            loadingImage.clearAnimation()
            loadingImage.visibility = View.INVISIBLE
            swipeRefresher.isRefreshing = false
            loadingShown = false

            val empty = ConstraintSet()
            empty.clone(layout)
            empty.setVisibility(R.id.chat_msg_loading_image, ConstraintSet.INVISIBLE)
            empty.applyTo(layout)

            container?.addFragment(this)

            // An empty adapter hides the list and shows the no-messages text; any item reverses
            // this.
            if((adapter?.itemCount ?: 0) == 0) {
                recyclerView.visibility = View.INVISIBLE
                noMessagesMessage.visibility = View.VISIBLE
            } else {
                recyclerView.visibility = View.VISIBLE
                noMessagesMessage.visibility = View.GONE
            }
        }
    }

    private fun hideNoMessages() {
        noMessagesMessage.visibility = View.GONE
    }

    private fun showChatMembers() {
        chat?.let {
            container?.showFragment(ChatMembersListFragment.newInstance(it))
        }
    }

    /**
     * Runs when sending in a new group returns. A non-null f rebuilds ApiHandler.chatMembers from
     * the current profile and friendsToAdd, each with -1 as the last field, and then echoes the
     * sent text locally.
     */
    private fun onChatStarted(f: ChatListItem?) {
        updateLoadingState()

        // Read before updateChatAndAddMessage replaces chat with the started one. This cast
        // depends on chat still being a not-started ChatGroup here.
        val friends = (chat as ChatGroup).friendsToAdd
        chatInput.isEnabled = true
        if(f != null) {
            ApiHandler.chatMembers.clear()
            ApiHandler.getCurrentProfile()?.let { self ->
                ApiHandler.chatMembers.add(ChatUser(self.id, self.profileName, self.profilePicture, -1))
            }
            for (friend in friends) {
                ApiHandler.chatMembers.add(ChatUser(friend.id, friend.profileName, friend.profilePicture, -1))
            }
            val messageText = chatInput.text.toString()

            chatInput.setText("")
            val date = DateUtils.formatNow()
            // The local message gets the id of the first stored message when that is a
            // UserChatMessage, otherwise -1.
            val startingId = if(ApiHandler.chatMessages[0] is UserChatMessage) {
                (ApiHandler.chatMessages[0] as ChatItem).id
            } else {
                -1
            }
            // Replacing chat with f and taking chatId from it means the next send no longer takes
            // the ChatGroup branch.
            updateChatAndAddMessage(f, UserChatMessage(startingId, messageText, ApiHandler.getCurrentProfile().id, date))
        } else {
            // On failure the typed text stays in the box, because it is cleared only on success.
            withContext(context) { ctx ->
                Toast.makeText(
                    ctx,
                    getString(R.string.error_could_not_post_msg),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Results of 0 or more are successes. For example, v=25 with 30 items only notifies, and
     * refresh stays enabled. v=5 with 5 items turns refresh off, scrolls to the top and notifies.
     * v=0 also turns refresh off, and the no-messages text stays as updateLoadingState set it.
     */
    private fun onMessagesLoaded(v: Int?) {
        updateLoadingState()
        if(v != null && v >= 0) {
            adapter?.updateGroupingFlags()
            if (v > 0) {
                hideNoMessages()
            }

            awaitingMessages = false
            if(v < 20) {
                disableRefresh()
            }

            if (v < (adapter?.itemCount ?: 0)) {
                adapter?.notifyDataSetChanged()
            } else {
                scrollToTop()
                adapter?.notifyDataSetChanged()
            }
        } else {
            // -2 restarts BaseActivity in a fresh task with the old one cleared; every failure
            // then hands this fragment to replaceFragment.
            if(v != null && v == -2) {
                val intent = Intent(context, BaseActivity::class.java)
                intent.setFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TASK
                            or Intent.FLAG_ACTIVITY_NEW_TASK
                )
                startActivity(intent)
            }

            container?.replaceFragment(this)
        }
    }

    /**
     * The input is re-enabled on success and on failure. On success, the text is read before
     * clearing and inserted at index 0 with id -1 under the active profile. On failure, the text
     * stays in the box.
     */
    private fun onMessageAdded(success: Boolean?) {
        chatInput.isEnabled = true
        if(success == true) {
            val messageText = chatInput.text.toString()
            chatInput.setText("")
            val date = DateUtils.formatNow()
            profile?.let { currProfile ->
                ApiHandler.chatMessages.add(0, UserChatMessage(-1, messageText, currProfile.id, date))

                apiClient?.appState?.let {
                    // Grouping flags are recomputed before notifying, so the inserted message
                    // groups correctly with its neighbours.
                    it.chatUiHelper.updateGroupingFlags()
                    it.chatUiHelper.notifyDataSetChanged()
                }
            }
        } else {
            withContext(context) { ctx ->
                Toast.makeText(
                    ctx,
                    getString(R.string.error_could_not_post_msg),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }
}
