package com.telrero.petbar_android.activity

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.appbar.AppBarLayout
import com.telrero.petbar_android.ApiHandler
import com.telrero.petbar_android.R
import com.telrero.petbar_android.chat.ChatListItem
import com.telrero.petbar_android.contracts.ApiClientOwner
import com.telrero.petbar_android.contracts.AppStateProvider
import com.telrero.petbar_android.contracts.BackPressHandler
import com.telrero.petbar_android.contracts.FragmentContainer
import com.telrero.petbar_android.contracts.FragmentNavigator
import com.telrero.petbar_android.fragments.ChatDetailFragment
import com.telrero.petbar_android.fragments.ChatFragment
import com.telrero.petbar_android.fragments.FeedFragment
import com.telrero.petbar_android.fragments.FragmentActions
import com.telrero.petbar_android.fragments.MerchantFragment
import com.telrero.petbar_android.fragments.NotificationsFragment
import com.telrero.petbar_android.fragments.PetbarTvFragment
import com.telrero.petbar_android.fragments.ProfileDetailFragment
import com.telrero.petbar_android.fragments.UploadFragment
import com.telrero.petbar_android.fragments.UserListFragment
import com.telrero.petbar_android.permissions.FragmentPermissionListener
import com.telrero.petbar_android.pojos.Profile
import com.telrero.petbar_android.util.CommandReceiver
import com.telrero.petbar_android.util.FragmentCommand
import com.telrero.petbar_android.util.InputCheck
import java.io.Serializable

/**
 * The logged-in host. It shows one root fragment per tab of the bottom navigation, stacks detail
 * fragments above it, and dresses its toolbar from the FragmentActions of the fragment on screen.
 * The feed is the bottom of the back stack; every other tab sits one entry above it.
 */
class AppContainerActivity : AppCompatActivity(), FragmentNavigator, FragmentContainer,
    ApiClientOwner, AppStateProvider, InputCheck {

    private lateinit var apiHandler: ApiHandler
    private lateinit var appBar: AppBarLayout
    private lateinit var toolbar: Toolbar
    private lateinit var toolbarButtons: Array<ImageButton>
    private lateinit var navigation: View
    private lateinit var notificationsBadge: TextView
    private lateinit var chatBadge: TextView
    private var backIcon: Drawable? = null
    private var commandReceiver: CommandReceiver? = null
    private val handler = Handler(Looper.getMainLooper())
    /** A change of the shown fragment is committed and may not have run yet (see showFragment). */
    private var changePending = false

    private val fragmentWatcher = object : FragmentManager.FragmentLifecycleCallbacks() {
        override fun onFragmentResumed(fm: FragmentManager, f: Fragment) {
            if (f.id == R.id.container_fragment) {
                currentFragmentClass = f.javaClass
                applyFragmentActions(f)
            }
        }

        override fun onFragmentPaused(fm: FragmentManager, f: Fragment) {
            // Paused with the activity too, so a backgrounded screen does not count as shown. A
            // fragment paused below a new one, or popped off the top, is no longer the shown one.
            if (f === currentFragment() && currentFragmentClass == f.javaClass) {
                currentFragmentClass = null
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Restored fragments ask for the app state while super.onCreate runs, so it comes first.
        ApiHandler.init(this)
        apiHandler = ApiHandler(this)
        val loggedIn = ApiHandler.getCurrentProfile() != null || apiHandler.restoreProfiles()
        super.onCreate(if (loggedIn) savedInstanceState else null)
        if (!loggedIn) {
            // No stored profile: back to the log-in, as ApiHandler.logout does.
            val intent = Intent(this, BaseActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
            return
        }

        setContentView(R.layout.activity_app_container)
        supportActionBar?.hide()
        appBar = findViewById(R.id.container_app_bar)
        toolbar = findViewById(R.id.container_toolbar)
        backIcon = toolbar.navigationIcon
        toolbar.setNavigationOnClickListener { onBackPressed() }
        toolbar.inflateMenu(R.menu.app_container)
        toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.container_menu_settings ->
                    startActivityForResult(Intent(this, SettingsActivity::class.java), REQUEST_SETTINGS)
                R.id.container_menu_reminders ->
                    startActivity(Intent(this, ReminderListActivity::class.java))
                else -> return@setOnMenuItemClickListener false
            }
            true
        }
        toolbarButtons = arrayOf(
            findViewById(R.id.container_toolbar_button_0),
            findViewById(R.id.container_toolbar_button_1)
        )
        toolbarButtons.forEachIndexed { index, button ->
            // The index is the position of the button's drawable in getAttributeIds.
            button.setOnClickListener { view ->
                (currentFragment() as? FragmentActions)?.onButtonClick(index, view)
            }
        }

        navigation = findViewById(R.id.container_navigation)
        notificationsBadge = findViewById(R.id.container_badge_alerts)
        chatBadge = findViewById(R.id.container_badge_chat)
        val tabButtons = intArrayOf(
            R.id.container_tab_feed, R.id.container_tab_tv, R.id.container_tab_post,
            R.id.container_tab_places, R.id.container_tab_alerts, R.id.container_tab_chat,
            R.id.container_tab_profile
        )
        tabButtons.forEachIndexed { tab, id ->
            findViewById<View>(id).setOnClickListener { selectTab(tab) }
        }

        supportFragmentManager.registerFragmentLifecycleCallbacks(fragmentWatcher, false)

        val receiver = CommandReceiver(this)
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, receiver.intentFilter)
        commandReceiver = receiver

        if (savedInstanceState == null) {
            // The feed is the default screen; a feed intent brings its own.
            if (intent.getSerializableExtra(EXTRA_FEED_HINT) == null) {
                supportFragmentManager.beginTransaction()
                    .replace(R.id.container_fragment, FeedFragment.newInstance())
                    .commit()
                markChangePending()
            }
            handleIntent(intent)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        updateBadges()
        apiHandler.refreshUnreadTotals(Runnable { updateBadges() })
    }

    override fun onDestroy() {
        commandReceiver?.let { LocalBroadcastManager.getInstance(this).unregisterReceiver(it) }
        commandReceiver = null
        super.onDestroy()
    }

    override fun onBackPressed() {
        val fragment = currentFragment()
        if (fragment is BackPressHandler && fragment.handleBackPress()) {
            return
        }
        super.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_SETTINGS || resultCode != RESULT_OK || data == null) return
        // SettingsActivity hands back the class of what it wants opened.
        (data.getSerializableExtra("ActToLaunch") as? Class<*>)?.let {
            startActivity(Intent(this, it))
        }
        (data.getSerializableExtra("FragToLaunch") as? Class<*>)?.let {
            showFragment(instantiate(it))
        }
    }

    /**
     * Shows what a ContainerIntents intent asks for. An intent without those extras leaves the
     * screen as it is.
     */
    private fun handleIntent(intent: Intent) {
        val feedHint = intent.getSerializableExtra(EXTRA_FEED_HINT) as? ContainerIntents.FeedHint
        when {
            feedHint != null -> showTab(TAB_FEED, when (feedHint) {
                ContainerIntents.FeedHint.FEED_HINT_UPLOAD_POST -> FeedFragment.newInstanceWithUpload()
                ContainerIntents.FeedHint.FEED_HINT_STATUS_JUST_POSTED -> FeedFragment.newInstanceJustPosted()
                ContainerIntents.FeedHint.FEED_HINT_JUST_LOGGED_IN,
                ContainerIntents.FeedHint.FEED_NO_HINTS -> FeedFragment.newInstance()
            })
            intent.hasExtra(EXTRA_TV_SIGNED_UP) ->
                showTab(TAB_TV, PetbarTvFragment.newInstance(intent.getBooleanExtra(EXTRA_TV_SIGNED_UP, false)))
            intent.hasExtra(EXTRA_TAB_CLASS) -> {
                selectTab(intent.getIntExtra(EXTRA_TAB_INDEX, TAB_FEED))
                (intent.getSerializableExtra(EXTRA_TAB_CLASS) as? Class<*>)?.let { showFragment(instantiate(it)) }
            }
            intent.hasExtra(EXTRA_PROFILE) -> {
                val profile = intent.getSerializableExtra(EXTRA_PROFILE) as? Profile ?: return
                val fragment = ProfileDetailFragment.newInstance(profile)
                if (intent.getBooleanExtra(EXTRA_PROFILE_AS_TAB, false)) showTab(TAB_PROFILE, fragment)
                else showFragment(fragment)
            }
            intent.hasExtra(EXTRA_CHAT) -> {
                selectTab(TAB_CHAT)
                (intent.getSerializableExtra(EXTRA_CHAT) as? ChatListItem)?.let {
                    showFragment(ChatDetailFragment.newInstance(it))
                }
            }
            intent.hasExtra(EXTRA_USER_LIST) -> {
                val listType = intent.getSerializableExtra(EXTRA_USER_LIST) as? UserListFragment.ListType ?: return
                val profile = intent.getSerializableExtra(EXTRA_USER_LIST_PROFILE) as? Profile ?: return
                showFragment(UserListFragment.newInstance(listType, profile))
            }
        }
    }

    private fun instantiate(fragmentClass: Class<*>): Fragment =
        supportFragmentManager.fragmentFactory.instantiate(classLoader, fragmentClass.name)

    /**
     * Opens the root fragment of a tab; the own-profile tab needs a current profile.
     */
    private fun selectTab(tab: Int) {
        val fragment: Fragment = when (tab) {
            TAB_TV -> PetbarTvFragment.newInstance(false)
            TAB_POST -> UploadFragment.newInstance()
            TAB_PLACES -> MerchantFragment.newInstance()
            TAB_NOTIFICATIONS -> NotificationsFragment.create()
            TAB_CHAT -> ChatFragment.create(false)
            TAB_PROFILE -> ProfileDetailFragment.newInstance(ApiHandler.getCurrentProfile() ?: return)
            else -> {
                // The feed is the root that stays below the stack.
                popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                return
            }
        }
        showTab(tab, fragment)
    }

    /**
     * Clears the stack and shows the fragment as the tab's root. A new feed replaces the bottom of
     * the stack; any other tab is stacked over the kept feed (showFragment), so back shows the feed
     * as it was.
     */
    private fun showTab(tab: Int, fragment: Fragment) {
        popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        if (tab != TAB_FEED) return showFragment(fragment)
        supportFragmentManager.beginTransaction().replace(R.id.container_fragment, fragment).commitAllowingStateLoss()
        markChangePending()
    }

    private fun currentFragment(): Fragment? =
        supportFragmentManager.findFragmentById(R.id.container_fragment)

    /**
     * Dresses the toolbar for the fragment on screen. The layout id is the toolbar variant, the
     * number of button slots filled from getAttributeIds. Each shown fragment starts with the
     * navigation visible.
     */
    private fun applyFragmentActions(fragment: Fragment) {
        navigation.visibility = View.VISIBLE
        updateBadges()
        val actions = fragment as? FragmentActions
        toolbar.title = actions?.getTitle() ?: ""
        // Top-level screens show the header; the others get a back button instead.
        toolbar.navigationIcon = if (actions?.isHeaderVisible() == false) backIcon else null
        val icons = actions?.getAttributeIds()
        val slots = actions?.getLayoutId() ?: 0
        toolbarButtons.forEachIndexed { index, button ->
            if (icons != null && index < slots && index < icons.size) {
                button.setImageResource(icons[index])
                button.visibility = View.VISIBLE
            } else {
                button.visibility = View.GONE
            }
        }
        val params = toolbar.layoutParams as AppBarLayout.LayoutParams
        params.scrollFlags = if (actions?.isCollapsible() == true)
            AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS
        else 0
        toolbar.layoutParams = params
        appBar.setExpanded(true, false)
    }

    fun updateBadges() {
        showCount(notificationsBadge, ApiHandler.getNotificationCursor())
        showCount(chatBadge, ApiHandler.getUnreadMessages())
    }

    private fun showCount(badge: TextView, count: Int) {
        badge.text = count.toString()
        badge.visibility = if (count > 0) View.VISIBLE else View.GONE
    }

    /**
     * Push messages send UPDATE_UNREADS; the badges are refreshed from the server.
     */
    override fun check(command: FragmentCommand): Boolean {
        if (command.command != FragmentCommand.CommandType.UPDATE_UNREADS) return false
        apiHandler.refreshUnreadTotals(Runnable { updateBadges() })
        return true
    }

    /**
     * Stacks the fragment over the shown one, which is hidden and paused but keeps its view, so
     * Back shows it again as it was. The entry is named by the fragment's tag (see replaceFragment).
     */
    override fun showFragment(fragment: Fragment) {
        // A fragment already in the container (one passing itself) stays where it is.
        if (fragment.isAdded) return addFragment(fragment)
        // A change asked for just before (a pop, a tab, another fragment) runs first, so the
        // fragment goes over the screen that it shows.
        if (changePending) {
            handler.post { if (!supportFragmentManager.isDestroyed) showFragment(fragment) }
            return
        }
        val tag = Integer.toHexString(System.identityHashCode(fragment))
        val transaction = supportFragmentManager.beginTransaction()
        currentFragment()?.let { shown ->
            transaction.hide(shown).setMaxLifecycle(shown, Lifecycle.State.STARTED)
        }
        transaction.add(R.id.container_fragment, fragment, tag)
            .addToBackStack(tag)
            .commitAllowingStateLoss()
        markChangePending()
    }

    /**
     * A fragment already in the container (it passes itself once its title changes) only has the
     * toolbar read again; any other is pushed like showFragment.
     */
    override fun addFragment(fragment: Fragment) {
        if (fragment.isAdded) {
            if (fragment === currentFragment()) applyFragmentActions(fragment)
        } else {
            showFragment(fragment)
        }
    }

    /**
     * The visible fragment is dropped without being kept. When it is the fragment passed in (a
     * fragment that is done passes itself), it leaves with any entry above it (a dialog's), and the
     * screen below comes back, built again so that it shows what the finished fragment changed.
     */
    override fun replaceFragment(fragment: Fragment) {
        val tag = fragment.tag
        if (fragment === currentFragment() && tag != null) {
            popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            handler.post {
                currentFragment()?.let {
                    supportFragmentManager.beginTransaction().detach(it).attach(it).commitAllowingStateLoss()
                }
            }
            return
        }
        val shown = currentFragment()
        popFragment()
        if (fragment !== shown) showFragment(fragment)
    }

    override fun popFragment() {
        popBackStack(null, 0)
    }

    private fun popBackStack(name: String?, flags: Int) {
        if (supportFragmentManager.isStateSaved) return
        supportFragmentManager.popBackStack(name, flags)
        markChangePending()
    }

    /** The fragment manager runs the committed change first, then the flag is cleared. */
    private fun markChangePending() {
        changePending = true
        handler.post { changePending = false }
    }

    override fun removeFragment(fragment: Fragment) {
        if (fragment === currentFragment()) {
            popFragment()
        } else {
            supportFragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss()
        }
    }

    override fun hideNavigation() {
        navigation.visibility = View.GONE
    }

    override fun showNavigation() {
        navigation.visibility = View.VISIBLE
    }

    /**
     * Clears the bar's title and back arrow; the bar stays, so the screen's header actions stay
     * shown and working.
     */
    override fun hideToolbar() {
        toolbar.title = ""
        toolbar.navigationIcon = null
    }

    override fun showToolbar() {
        toolbar.title = (currentFragment() as? FragmentActions)?.getTitle() ?: ""
    }

    /**
     * Brings the title back with the back button, as after the image overlay hid them.
     */
    fun showBackButton() {
        showToolbar()
        toolbar.navigationIcon = backIcon
    }

    /**
     * Asks for the permissions through the fragment, so the answer is delivered to it. A
     * FragmentPermissionListener is told at once when they are already granted.
     */
    fun requestPermissions(fragment: Fragment, requestCode: Int, permissions: Array<out String>) {
        if (fragment is FragmentPermissionListener) {
            FragmentPermissionListener.FragmentPermissionHelper.requestPermissions(
                fragment, fragment, requestCode, permissions
            )
        } else {
            fragment.requestPermissions(permissions, requestCode)
        }
    }

    override fun getHostActivity(): AppContainerActivity = this

    override fun getAppState(): ApiHandler = apiHandler

    /**
     * Intents that open the container on a tab or a screen. Each is read back in onCreate and
     * onNewIntent; CLEAR_TOP with SINGLE_TOP brings a running container forward.
     */
    object ContainerIntents {

        enum class FeedHint {
            FEED_NO_HINTS,
            FEED_HINT_UPLOAD_POST,
            FEED_HINT_JUST_LOGGED_IN,
            FEED_HINT_STATUS_JUST_POSTED
        }

        private fun containerIntent(context: Context): Intent =
            Intent(context, AppContainerActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)

        @JvmStatic
        fun feedIntent(context: Context, hint: FeedHint): Intent =
            containerIntent(context).putExtra(EXTRA_FEED_HINT, hint)

        @JvmStatic
        fun petbarTvIntent(context: Context, justSignedUp: Boolean): Intent =
            containerIntent(context).putExtra(EXTRA_TV_SIGNED_UP, justSignedUp)

        /**
         * Opens the tab at tabIndex and shows a new fragment of the class above it.
         */
        @JvmStatic
        fun tabButtonIntent(context: Context, fragmentClass: Class<out Fragment>, tabIndex: Int): Intent =
            containerIntent(context)
                .putExtra(EXTRA_TAB_CLASS, fragmentClass)
                .putExtra(EXTRA_TAB_INDEX, tabIndex)

        /**
         * Shows the profile above the current tab, or as the root of the profile tab when asTab.
         */
        @JvmStatic
        fun profileDetailIntent(context: Context, profile: Profile, asTab: Boolean): Intent =
            containerIntent(context)
                .putExtra(EXTRA_PROFILE, profile as Serializable)
                .putExtra(EXTRA_PROFILE_AS_TAB, asTab)

        /**
         * Opens the chat tab and, when the extra is a chat, that chat above it.
         */
        @JvmStatic
        fun chatDetailIntent(context: Context, chat: Serializable?): Intent =
            containerIntent(context).putExtra(EXTRA_CHAT, chat)

        @JvmStatic
        fun userListIntent(context: Context, profile: Profile, listType: UserListFragment.ListType): Intent =
            containerIntent(context)
                .putExtra(EXTRA_USER_LIST, listType)
                .putExtra(EXTRA_USER_LIST_PROFILE, profile as Serializable)
    }

    companion object {
        const val TAB_FEED = 0
        const val TAB_TV = 1
        const val TAB_POST = 2
        const val TAB_PLACES = 3
        const val TAB_NOTIFICATIONS = 4
        const val TAB_CHAT = 5
        const val TAB_PROFILE = 6

        private const val REQUEST_SETTINGS = 1
        private const val EXTRA_FEED_HINT = "feedHint"
        private const val EXTRA_TV_SIGNED_UP = "tvJustSignedUp"
        private const val EXTRA_TAB_CLASS = "tabClass"
        private const val EXTRA_TAB_INDEX = "tabIndex"
        private const val EXTRA_PROFILE = "profile"
        private const val EXTRA_PROFILE_AS_TAB = "profileAsTab"
        private const val EXTRA_CHAT = "chat"
        private const val EXTRA_USER_LIST = "userListType"
        private const val EXTRA_USER_LIST_PROFILE = "userListProfile"

        /**
         * The class of the fragment on screen, or null while none is resumed. Static because the
         * push service asks from its own thread, with no reference to the activity.
         */
        @Volatile
        private var currentFragmentClass: Class<*>? = null

        @JvmStatic
        fun isCurrentFragmentClass(fragmentClass: Class<*>): Boolean =
            currentFragmentClass == fragmentClass

        @JvmStatic
        fun profileDetailIntent(context: Context, profile: Profile, asTab: Boolean): Intent =
            ContainerIntents.profileDetailIntent(context, profile, asTab)
    }
}
