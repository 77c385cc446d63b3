/*
 * Lists the co-owner invites of the master profile, shows a spinner while the adapter syncs them,
 * and revokes an invite when its row is swiped left. onCreate checks the host activity and keeps
 * its container, and onCreateView builds the adapter from that container's host activity. Each
 * onResume starts a fresh sync, and its completion Runnable hides the spinner and shows the "no
 * invites" text when nothing came back. There are no header buttons, so the button hooks are
 * empty.
 */
package com.telrero.petbar_android.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.telrero.petbar_android.ApiHandler
import com.telrero.petbar_android.R
import com.telrero.petbar_android.SwipeTouchCallback
import com.telrero.petbar_android.adapters.CoOwnerAdapter
import com.telrero.petbar_android.contracts.ApiClientOwner
import com.telrero.petbar_android.contracts.FragmentContainer

class CoOwnerInviteListFragment : Fragment(), FragmentActions, SwipeTouchCallback.SwipeListener {

    private var fragmentContainer: FragmentContainer? = null

    private lateinit var loadingIndicator: ProgressBar
    private lateinit var noInvitesMessage: TextView

    private var inviteAdapter: CoOwnerAdapter? = null

    /**
     * Falls back to an empty name in the title when there is no master profile.
     */
    override fun getTitle(): String = resources.getString(R.string.title_co_owner_invites,
            ApiHandler.getMasterProfile()?.profileName ?: "")

    override fun getLayoutId(): Int = 0
    override fun isHeaderVisible(): Boolean = false
    override fun getAttributeIds(): IntArray? = null
    override fun isCollapsible(): Boolean = false

    override fun onButtonClick(index: Int, button: View) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both contracts are required even though only the container is kept in a field.
        if (activity !is ApiClientOwner) {
            throw RuntimeException("$context must implement ApiClientOwner")
        }
        val apiClientOwner: ApiClientOwner = (activity as ApiClientOwner)

        if (activity !is FragmentContainer) {
            throw RuntimeException("$context must implement FragmentContainer")
        }
        fragmentContainer = (activity as FragmentContainer).hostActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.activity_co_owner_invite_list, container, false)

        val recyclerView: RecyclerView = view.findViewById(R.id.recycler_view)
        loadingIndicator = view.findViewById(R.id.loading_image)
        noInvitesMessage = view.findViewById(R.id.text_no_invites)

        // The adapter is built only when a host activity is available; otherwise the list stays
        // empty and onResume's sync is skipped.
        fragmentContainer?.hostActivity?.let { hostActivity ->
            inviteAdapter = CoOwnerAdapter(
                hostActivity, ApiHandler.getMasterProfile()
            )

            recyclerView.layoutManager = LinearLayoutManager(
                context, LinearLayoutManager.VERTICAL, false
            )
            recyclerView.adapter = inviteAdapter
        }

        // Swiping an item left hands it to onSwiped
        val itemTouchHelper = ItemTouchHelper(
            SwipeTouchCallback(
                ItemTouchHelper.ACTION_STATE_IDLE, ItemTouchHelper.LEFT, this
            )
        )
        // Attached even when no adapter was set, which is harmless because an empty list has no
        // rows to swipe.
        itemTouchHelper.attachToRecyclerView(recyclerView)

        return view
    }

    override fun onDetach() {
        super.onDetach()
        fragmentContainer = null
    }

    override fun onResume() {
        super.onResume()

        // The spinner stays up until the sync callback runs, so it is never hidden if the adapter
        // is null.
        loadingIndicator.visibility = View.VISIBLE
        inviteAdapter?.syncProfiles(object : Runnable {
            override fun run() {
                loadingIndicator.visibility = View.GONE
                noInvitesMessage.visibility =
                    if (inviteAdapter?.profiles?.isEmpty() != false)
                        View.VISIBLE
                    else
                        View.GONE
            }
        })
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int, position: Int) {
        // Direction and position are ignored, because the adapter resolves the invite from the
        // view holder itself.
        inviteAdapter?.onItemRevoked(viewHolder)
    }

    companion object {

        fun newInstance(): CoOwnerInviteListFragment {
            return CoOwnerInviteListFragment()
        }
    }
}
