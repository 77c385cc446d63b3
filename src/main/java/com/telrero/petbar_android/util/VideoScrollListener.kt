package com.telrero.petbar_android.util

import android.view.ViewGroup
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.telrero.petbar_android.VideoPlayerHolder
import com.telrero.petbar_android.adapters.PostAdapter

/**
 * Custom scroll listener to play videos on scroll and to fetch more data once
 * the end of the content is reached.
 */
class VideoScrollListener(
    private val adapter: PostAdapter,
    private val recyclerView: RecyclerView,
    private val fetchDataFunction: Runnable
) : NestedScrollView.OnScrollChangeListener {

    /**
     * The header's height is where the RecyclerView items begin, and child heights are summed in
     * child order, so the RecyclerView's children are taken as stacked top to bottom without gaps.
     */
    override fun onScrollChange(v: NestedScrollView?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        // The NestedScrollView has a single ViewGroup as a child. The first child of
        // that layout is a header item, whose height comes before the items of the
        // RecyclerView.
        v?.let {
            val innerVerticalLayout = it.getChildAt(0) as ViewGroup
            val headerItem = innerVerticalLayout.getChildAt(0)

            // Go from the header item down to the item at the vertical center of the
            // scroll view. Play it if it's a video, otherwise release the player.
            var currentY = headerItem.height
            // centerY is in content coordinates. For example, scrollY 1000 and a viewport 800 high
            // give centerY 1400.
            val centerY = scrollY + it.height / 2
            val childCount = recyclerView.childCount
            for (i in 0 .. childCount - 1) {
                val child = recyclerView.getChildAt(i)
                val bottomY = currentY + child.height
                // The first child whose bottom passes the center is the centered one, and the loop
                // breaks there, so at most one holder is played or released per scroll event.
                if (bottomY > centerY) {
                    val holder = recyclerView.getChildViewHolder(child)
                    val position = recyclerView.getChildAdapterPosition(child)
                    val posts = adapter.items
                    // A child with no adapter position, or one past the current items, is skipped
                    // without touching the player.
                    if (position == RecyclerView.NO_POSITION ||
                        position >= posts.size) {
                        break
                    }
                    val post = posts[position]
                    if (post.type == "video") {
                        adapter.playVideo(holder, post)
                    } else {
                        VideoPlayerHolder.release()
                    }
                    break
                }
                currentY = bottomY
            }

            // check if the data needs to be fetched again
            if (scrollY > 0 && !it.canScrollVertically(1)) {
                // scrollY > 0 keeps content that is never scrolled from fetching. The callback
                // runs on every scroll change while at the bottom.
                fetchDataFunction.run()
            }
        }
    }

}
