/*
 * Shows one post and its share link, and lets the user copy that link to the clipboard. onCreate
 * reads the post from the arguments and keeps the host activity's interfaces. onCreateView shows
 * the post in a one-item list and asks the app state to load the link, which LinkTextCallback
 * writes into the text field. The copy handler reads the host reference when it is clicked, so
 * after onDetach clears that reference a click does nothing.
 */
package com.telrero.petbar_android.fragments

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.telrero.petbar_android.LayoutHelper
import com.telrero.petbar_android.ApiHandler
import com.telrero.petbar_android.R
import com.telrero.petbar_android.VideoPlayerHolder
import com.telrero.petbar_android.adapters.BaseContentAdapter
import com.telrero.petbar_android.adapters.PostAdapter
import com.telrero.petbar_android.contracts.ApiClientOwner
import com.telrero.petbar_android.contracts.FragmentContainer
import com.telrero.petbar_android.pojos.Post

/**
 * Shows the post to share together with its share link, which can be copied to the clipboard.
 */
class ShareLinkFragment : Fragment(), FragmentActions
{
	companion object
	{
		/**
		 * Creates a fragment that shares the given post.
		 */
		fun newInstance(postToShare : Post) =
			ShareLinkFragment().also { fragment ->
				fragment.arguments = Bundle().also {
					// The post is stored under the same key that onCreate reads back, so the two
					// must stay in step.
					it.putSerializable("sharePost", postToShare)
				}
			}
	}

	private var apiClientOwner : ApiClientOwner? = null
	private var fragmentContainer : FragmentContainer? = null
	private var adapter : PostAdapter? = null
	private var sharePost : Post? = null


	override fun getTitle(): String = resources.getString(R.string.title_share_post)

	override fun getLayoutId(): Int = 0

	override fun getAttributeIds(): IntArray? = null

	override fun isHeaderVisible(): Boolean = false

	override fun isCollapsible(): Boolean = false

	override fun onCreate(savedInstanceState: Bundle?)
	{
		super.onCreate(savedInstanceState)

		// Both interfaces are required, and either one missing throws at creation instead of
		// failing later in the view code.
		if(activity is ApiClientOwner)
		{
			apiClientOwner = activity as ApiClientOwner

			val container = activity

			if(container is FragmentContainer)
			{
				fragmentContainer = container.hostActivity
				val arguments = arguments

				if(arguments != null)
				{
					// The safe cast leaves sharePost null if the argument is missing or is not a
					// Post; onCreateView handles that case.
					sharePost = arguments.getSerializable("sharePost") as? Post
				}
			}
			else
			{
				throw RuntimeException("$context must implement FragmentContainer")
			}
		}
		else
		{
			throw RuntimeException("$context must implement ApiClientOwner")
		}

	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
						   savedInstanceState: Bundle?): View?
	{
		// Without a post the fragment shows an error toast, asks the container to replace it, and
		// returns no view.
		if(sharePost == null)
		{
			val manager = fragmentContainer

			if(manager != null)
			{
				LayoutHelper.showToastById(R.string.error_generally_not_helpful, manager.hostActivity)
				manager.replaceFragment(this)
			}

			return null
		}

		val view : View = inflater.inflate(R.layout.activity_share_link, container, false)

		val recycler = view.findViewById<RecyclerView>(R.id.recycler_show_post_to_share_via_link)
		val text = view.findViewById<EditText>(R.id.edit_share_show_link)
		val textHint = view.findViewById<TextView>(R.id.text_share_link_hint)
		val button = view.findViewById<ImageButton>(R.id.btn_copy_link)

		if(sharePost != null && apiClientOwner != null)
		{
			val appState = apiClientOwner!!.appState
			// The adapter is rebuilt on each view creation and holds just this one post.
			this.adapter = PostAdapter(BaseContentAdapter.ContentType.CONTENT_FEED, appState)

			val adapter = this.adapter!!
			recycler.layoutManager = LinearLayoutManager(context)
			recycler.adapter = adapter
			adapter.items.add(sharePost!!)
			// The post is the list's only item, so it is announced as inserted at position 0.
			adapter.notifyItemInserted(0)
			// The link loads asynchronously, so the field stays empty until the callback sets its
			// text.
			appState.loadWebViewUrl(sharePost!!.id, LinkTextCallback(this, recycler, text, textHint, button))

			// The hint text and the copy button share this handler, so both behave the same.
			val copyLink = View.OnClickListener { _ ->
				val container = fragmentContainer

				if(container != null)
				{
					container.hostActivity?.let { activity ->
						val text = text.text.toString()

						// Text shorter than 12 characters is not copied, so an empty field (length
						// 0) before the link loads only gives the error toast.
						if(text.length < 12)
						{
							LayoutHelper.showToastById(R.string.error_text_not_copied_clipboard, activity)
						}
						else
						{
							// The clipboard service is read with a nullable cast, so a missing
							// service gives the same error toast as short text.
							val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?

							if(clipboard == null)
							{
								LayoutHelper.showToastById(R.string.error_text_not_copied_clipboard, activity)
							}
							else
							{
								clipboard.setPrimaryClip(ClipData.newPlainText("Petbar", text))
								LayoutHelper.showToastById(R.string.text_text_copied_clipboard, activity)
							}
						}
					}
				}
			}

			textHint.setOnClickListener(copyLink)
			button.setOnClickListener(copyLink)
		}

		return view
	}

	override fun onButtonClick(buttonId: Int, button: View) {}

	override fun onDetach()
	{
		super.onDetach()
		// Clearing these references makes later clicks on the copy handler do nothing, because it
		// checks for null.
		apiClientOwner = null
		fragmentContainer = null
	}

	override fun onPause()
	{
		super.onPause()
		// The shared video player is released whenever this screen pauses.
		VideoPlayerHolder.release()
	}

	/**
	 * Puts the loaded share link into the link text field.
	 */
	private class LinkTextCallback(fragment: ShareLinkFragment, recycler: RecyclerView?,
								   val text: EditText, textHint: TextView?, button: ImageButton?) : ApiHandler.StringTask.Callback
	{
		override fun onResult(postText: String?)
		{
			text.setText(postText)
		}
	}
}
