/*
 * Shows the posts the user liked in a three-column grid, with a loading spinner and an empty-state
 * animation and message. onCreate takes the API client and navigator from the host activity.
 * onCreateView builds the GridAdapter, and each onResume asks appState.loadLikedPosts to fill that
 * adapter, then calls updateViews to switch between the grid and the empty state. Both activity
 * references are cleared in onDetach.
 */
package com.telrero.petbar_android.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.telrero.petbar_android.R
import com.telrero.petbar_android.adapters.BaseContentAdapter
import com.telrero.petbar_android.adapters.GridAdapter
import com.telrero.petbar_android.contracts.ApiClientOwner
import com.telrero.petbar_android.contracts.FragmentNavigator

class LikeHistoryFragment : Fragment(), FragmentActions {
    private lateinit var loadingImage: ProgressBar
    private lateinit var noLikesImage: LottieAnimationView
    private lateinit var noLikesMessage: TextView
    private lateinit var recyclerView: RecyclerView
    private var apiClient: ApiClientOwner? = null
    private var navigator: FragmentNavigator? = null
    private var adapter: GridAdapter? = null

    companion object

    /**
     * Does nothing when the adapter was never built, which leaves the spinner showing. Whenever
     * items exist, the grid fades in from alpha 0 over 200 ms.
     */
    private fun updateViews() {
        adapter?.let {
            it.notifyDataSetChanged()
            loadingImage.visibility = View.INVISIBLE
            if (it.items.isNotEmpty()) {
                noLikesImage.visibility = View.INVISIBLE
                noLikesMessage.visibility = View.INVISIBLE
                recyclerView.visibility = View.VISIBLE
                recyclerView.alpha = 0f
                recyclerView.animate().alpha(1f).setDuration(200)
            }
            else {
                noLikesImage.visibility = View.VISIBLE
                noLikesMessage.visibility = View.VISIBLE
                recyclerView.visibility = View.INVISIBLE
            }
        }
    }

    private fun loadLikes() {
        showLoading()
        apiClient?.let{
            // Views switch only in the completion callback, so the loading spinner stays until
            // loadLikedPosts calls back.
            it.appState?.loadLikedPosts( adapter, Runnable { updateViews() })
        }
    }

    /**
     * The recycler view's visibility is left alone, so a grid already on screen stays visible
     * under the spinner during a reload.
     */
    private fun showLoading() {
        loadingImage.visibility = View.VISIBLE
        noLikesImage.visibility = View.INVISIBLE
        noLikesMessage.visibility = View.INVISIBLE
    }

    override fun getTitle(): String {
        return resources.getString(R.string.title_like_history)
    }

    /**
     * These FragmentActions answers give no header, no custom layout or attributes and no
     * collapsing. Button clicks are ignored.
     */
    override fun isHeaderVisible(): Boolean = false

    override fun getLayoutId(): Int = 0

    override fun getAttributeIds(): IntArray? = null

    override fun isCollapsible(): Boolean = false

    override fun onButtonClick(buttonId: Int, button: View) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both interface checks throw before anything is assigned, so the host activity must
        // implement both.
        if (activity !is ApiClientOwner) throw RuntimeException(context.toString() + " must implement ApiClientOwner")
        apiClient = activity as? ApiClientOwner
        if (activity !is FragmentNavigator) throw RuntimeException(context.toString() + " must implement FragmentContainer")
        // The navigator kept is whatever getHostActivity returns, not the activity itself.
        navigator = (activity as? FragmentNavigator)?.getHostActivity()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.activity_like_history, container, false)
        // The lateinit views are only set here, so updateViews and showLoading must not run before
        // onCreateView.
        loadingImage = root.findViewById(R.id.loading_like_history)
        noLikesImage = root.findViewById(R.id.no_likes_in_history_image)
        noLikesMessage = root.findViewById(R.id.note_no_likes_in_history)
        recyclerView = root.findViewById(R.id.like_history_recycler_view)
        this.navigator?.getHostActivity()?.let {
            // The adapter exists only when the navigator yields a host activity; otherwise the
            // grid has no adapter.
            adapter = GridAdapter(it, BaseContentAdapter.ContentType.POST_GRID)
            recyclerView.setAdapter(adapter)
            // The number of Columns, if you wish to know what it is
            recyclerView.layoutManager = GridLayoutManager(context, 3)
        }
        return root
    }

    override fun onDetach() {
        super.onDetach()
        // Once these are null, a later loadLikes shows the spinner but never calls back.
        this.apiClient = null
        this.navigator = null
    }

    override fun onResume() {
        super.onResume()
        // Every resume fetches the liked posts again rather than keeping the earlier list.
        loadLikes()
    }
}
