/*
 * Shows the posts for one hashtag in a three-column grid. newInstance stores the hashtag in the
 * arguments, and onAttach reads it back under the same key. onCreate requires the activity to
 * implement ApiClientOwner and FragmentNavigator, throwing otherwise. onCreateView starts a
 * HashtagSearchTask that fills the adapter's own item list. Its success callback then reveals the
 * items or the no-data message, and its failure callback shows the message. onDetach drops both
 * activity references.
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
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.telrero.petbar_android.R
import com.telrero.petbar_android.adapters.BaseContentAdapter
import com.telrero.petbar_android.adapters.GridAdapter
import com.telrero.petbar_android.api.HashtagSearchTask
import com.telrero.petbar_android.contracts.ApiClientOwner
import com.telrero.petbar_android.contracts.FragmentNavigator

class HashtagSummaryFragment : Fragment(), FragmentActions {
    private var apiClientOwner: ApiClientOwner? = null
    private var fragmentContainer: FragmentNavigator? = null
    private var hashtag: String? = null

    /**
     * A missing hashtag formats as an empty string.
     */
    override fun getTitle(): String = getString(R.string.text_hash_x, hashtag ?: "")

    override fun onAttach(context: Context) {
        super.onAttach(context)

        val args = arguments
        if (args != null)
            // The key must match the one used in newInstance letter for letter, or hashtag stays
            // null.
            hashtag = args.getString("hahsTag")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (activity is ApiClientOwner) {
            apiClientOwner = (activity as ApiClientOwner)
        } else {
            throw RuntimeException(context.toString() + " must implement ApiClientOwner")
        }

        if (activity is FragmentNavigator) {
            // The stored value is the navigator's getHostActivity() result, not the activity cast
            // itself.
            fragmentContainer = (activity!! as FragmentNavigator).getHostActivity()
        } else {
            throw RuntimeException(context.toString() + " must implement FragmentContainer")
        }
    }

    override fun getLayoutId(): Int = 0

    override fun getAttributeIds(): IntArray? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.activity_hashtag_summary, container, false)
        val recyclerView: RecyclerView = view.findViewById(R.id.recycler_view)
        val noDataMessage: TextView = view.findViewById(R.id.txt_no_data)
        val progressBar: ProgressBar = view.findViewById(R.id.progress_loading)
        // Without an owner the bare layout is returned: no adapter is set and no search runs.
        val apiHandler = apiClientOwner?.getAppState() ?: return view

        recyclerView.layoutManager = GridLayoutManager(context, 3)
        // Throws if the navigator or its host activity is missing.
        val mGridAdapter = GridAdapter(fragmentContainer?.getHostActivity()!!, BaseContentAdapter.ContentType.POST_GRID)

        recyclerView.adapter = mGridAdapter

        progressBar.visibility = View.VISIBLE
        val searchHashTagTask = HashtagSearchTask(
                apiHandler, hashtag, mGridAdapter.items,
                {
                    // This size is read after the task has filled the empty list, so it is the
                    // number of results. For example, 12 posts lead to notifyItemRangeInserted(0,
                    // 12).
                    val countBefore = mGridAdapter.items.size
                    if (countBefore == 0) {
                        noDataMessage.visibility = View.VISIBLE
                    } else {
                        mGridAdapter.notifyItemRangeInserted(0, countBefore)
                    }
                    progressBar.visibility = View.GONE
                },
                {
                    // A failed search shows the same no-data message as an empty result.
                    noDataMessage.visibility = View.VISIBLE
                    progressBar.visibility = View.GONE
                })
        searchHashTagTask.execute()
        return view
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so the fragment holds no activity after detaching; a later onCreateView then
        // takes the early return.
        apiClientOwner = null
        fragmentContainer = null
    }

    override fun isCollapsible(): Boolean = false

    override fun isHeaderVisible(): Boolean = false

    override fun onButtonClick(buttonId: Int, button: View) {
    }

    companion object FACTORY {
        fun newInstance(hashtag: String): HashtagSummaryFragment {
            val instance = HashtagSummaryFragment()
            val extras = Bundle()
            // onAttach reads this key.
            extras.putString("hahsTag", hashtag)
            instance.arguments = extras
            return instance
        }
    }
}
