/*
 * Shows contact options for a business profile and sends each tap to a dialer, a browser or a chat
 * screen. newInstance stores the Profile in the arguments bundle, and onAttach reads it back.
 * onCreate requires the host activity to implement both ApiClientOwner and FragmentContainer and
 * keeps references to them until onDetach clears them. onCreateView builds the screen only for a
 * profile with business data; otherwise it logs an error, asks the container to remove this
 * fragment and returns no view. Every listener reaches the host through these fields, so taps
 * after detach do nothing.
 */
package com.telrero.petbar_android.fragments

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout

import androidx.fragment.app.Fragment

import com.telrero.petbar_android.LayoutHelper
import com.telrero.petbar_android.R
import com.telrero.petbar_android.chat.ChatListItem
import com.telrero.petbar_android.contracts.ApiClientOwner
import com.telrero.petbar_android.contracts.FragmentContainer
import com.telrero.petbar_android.pojos.Business
import com.telrero.petbar_android.pojos.Profile
import com.telrero.petbar_android.util.logging.Logger

class BusinessContactUsFragment : Fragment(), FragmentActions {

    private lateinit var callButton: ImageButton
    private lateinit var messageButton: ImageButton
    private lateinit var websiteButton: ImageButton
    private lateinit var locateButton: ImageButton
    private lateinit var callLayout: LinearLayout
    private lateinit var websiteLayout: LinearLayout

    private var apiOwner: ApiClientOwner? = null
    private var container: FragmentContainer? = null

    private var profile: Profile? = null

    companion object {

        /**
         * The "businessProfile" key must match the key onAttach reads, and Profile must be
         * Serializable for putSerializable.
         */
        fun newInstance(businessProfile: Profile): BusinessContactUsFragment {
            val fragment = BusinessContactUsFragment()
            val args = Bundle()
            args.putSerializable("businessProfile", businessProfile)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * These FragmentActions values give no layout id or attributes, a fixed, headerless screen,
     * and an empty title when no profile was loaded.
     */
    override fun getLayoutId(): Int = 0
    override fun getAttributeIds(): IntArray? = null
    override fun isCollapsible(): Boolean = false
    override fun getTitle(): String = profile?.getProfileName() ?: ""
    override fun isHeaderVisible(): Boolean = false

    override fun onAttach(context: Context){
        super.onAttach(context)
        arguments?.let {
            // The safe cast leaves profile null when the argument is missing or has another type,
            // which later sends onCreateView down the removal path.
            profile = it.getSerializable("businessProfile") as? Profile
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The checks are nested, so an activity lacking both interfaces reports the ApiClientOwner
        // message.
        if (activity is ApiClientOwner) {
            this.apiOwner = activity as ApiClientOwner
            if (activity is FragmentContainer) {
                container = (activity as FragmentContainer).hostActivity
            } else {
                throw RuntimeException("$context must implement FragmentContainer")
            }
        } else {
            throw RuntimeException("$context must implement ApiClientOwner")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Both checks are needed because bindButtons reads getBusiness, and isBusiness alone does
        // not show that it returns a value.
        if (profile?.isBusiness() == true && profile?.getBusiness() != null) {
            val view = inflater.inflate(R.layout.activity_business_contact_us, container, false)
            callButton = view.findViewById(R.id.btn_call_us)
            messageButton = view.findViewById(R.id.btn_message_us)
            websiteButton = view.findViewById(R.id.btn_website_us)
            locateButton = view.findViewById(R.id.btn_locate_us)
            callLayout = view.findViewById(R.id.lyt_call_us)
            val messageLayout: LinearLayout = view.findViewById(R.id.lyt_message_us)
            websiteLayout = view.findViewById(R.id.lyt_website_us)
            val locateLayout: LinearLayout = view.findViewById(R.id.lyt_locate_us)
            // bindButtons must run after every lateinit field above is assigned, or reading a
            // button throws UninitializedPropertyAccessException.
            bindButtons()
            return view
        }
        Logger.logWithPriority(
            Log.ERROR,
            "CONTACT_US",
            "Tried to access Business Contact Us with a non-business profile"
        )
        // This is the fragment's container field, not the ViewGroup parameter of the same name.
        this.container?.removeFragment(this)
        return null
    }

    /**
     * Clicks are handled by the listeners that bindButtons attaches.
     */
    override fun onButtonClick(buttonId: Int, button: View) { }

    override fun onDetach(){
        super.onDetach()
        // Nulling these drops the references to the activity, so listeners that fire later find no
        // host and skip their work.
        apiOwner = null
        container = null
    }

    private fun bindButtons(){
        profile?.getBusiness()?.let {
            // With a null or empty phone, the row drops to 30% opacity but stays clickable, and a
            // tap shows a toast instead of dialing.
            if(!it.phone.isNullOrEmpty()) {
                callButton.setOnClickListener(CallClickListener(it, this))
            } else {
                callLayout.alpha = 0.3F
                callButton.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(v: View) {
                        container?.hostActivity?.let {
                            LayoutHelper.showToastById(R.string.error_business_does_not_like_phone_calls, it)
                        }
                    }
                })
            }
            messageButton.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View) {
                    // The lookup receives a one-element array holding this profile, and its result
                    // reaches onChatLoaded through ConsumerCallback and ChatLoadedHandler.
                    profile?.let {profile ->
                        apiOwner?.appState?.loadExistingChat(arrayOf(profile), ConsumerCallback(ChatLoadedHandler(this@BusinessContactUsFragment)))
                    }
                }

            })
            // A missing website follows the same dimmed, toast-only pattern as the phone row.
            if(!it.website.isNullOrEmpty()) {
                websiteButton.setOnClickListener(WebsiteClickListener(it, this))
            } else {
                websiteLayout.alpha = 0.3F
                websiteButton.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(v: View) {
                        container?.hostActivity?.let {
                            LayoutHelper.showToastById(R.string.error_business_does_not_like_websites, it)
                        }
                    }
                })
            }
            // The locate button is always dimmed and never gets a listener.
            locateButton.alpha = 0.3F
        }
    }

    private fun onChatLoaded(chat: ChatListItem?) {
        // A null chat is ignored without any message to the user.
        if(chat != null) container?.showFragment(ChatDetailFragment.newInstance(chat))
    }

    private class WebsiteClickListener(private val business: Business, private val fragment: BusinessContactUsFragment) : View.OnClickListener {
        override fun onClick(view: View) {
            fragment.container?.hostActivity?.let {
                var url = business.getWebsite()
                if (!url.startsWith("http")) {
                    url = "http://$url"
                }
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                // resolveActivity returns null when no installed app handles the intent, so a
                // toast appears instead of startActivity throwing.
                if (browserIntent.resolveActivity(it.packageManager) != null) {
                    fragment.startActivity(browserIntent)
                } else {
                    LayoutHelper.showToastById(R.string.error_browser_none_doing, it)
                }
            }
        }
    }

    private class CallClickListener(private val business: Business, private val fragment: BusinessContactUsFragment) :
        View.OnClickListener {
        override fun onClick(view: View) {
            fragment.container?.hostActivity?.let {
                // ACTION_DIAL only opens the dialer with the number filled in and places no call.
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse("tel:${business.getPhone()}")
                if (intent.resolveActivity(it.packageManager) != null) {
                    fragment.startActivity(intent)
                } else {
                    LayoutHelper.showToastById(R.string.error_no_phone_available, it)
                }
            }
        }
    }

    /**
     * Implements the callback as a function type and forwards the result to the fragment's private
     * onChatLoaded, which a nested class may call.
     */
    private class ChatLoadedHandler(private val fragment: BusinessContactUsFragment) : (ChatListItem?) -> Unit {

        override fun invoke(chat: ChatListItem?) {
            fragment.onChatLoaded(chat)
        }
    }
}
