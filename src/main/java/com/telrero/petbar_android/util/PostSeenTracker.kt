/*
 * Scroll listener that plays video for the most visible post. It also reports user posts to the
 * API as seen once they stay in the visible range for two seconds. Each scroll compares the
 * adapter's most visible position and visible range with the previous ones. A changed range
 * cancels the pending batch and queues a new one on a Handler, and a changed first post id also
 * cancels it. seenIds keeps the ids already sent so that later batches skip them.
 */
package com.telrero.petbar_android.util

import com.telrero.petbar_android.util.logging.Logger
import android.os.Handler
import android.os.SystemClock
import android.util.Log
import androidx.recyclerview.widget.RecyclerView
import com.telrero.petbar_android.ApiHandler
import com.telrero.petbar_android.adapters.PostAdapter
import com.telrero.petbar_android.pojos.Post

class PostSeenTracker(private val apiHandler: ApiHandler, private val adapter: PostAdapter): RecyclerView.OnScrollListener() {

    private var lastRange = SelectionIndices()
    private val seenIds = HashSet<String>()
    /**
     * The no-argument Handler posts to the looper of the thread that builds the tracker, so
     * batches run on that thread.
     */
    private val handler = Handler()
    /**
     * -1 means no position has been handled yet; reset sets it back and re-runs onScrolled with
     * zero deltas, so video plays again for the current position.
     */
    private var currentPosition = -1

    /**
     * Holds the id of the post at index 0, or -1 when the list is empty.
     */
    private var lastPostId: Int

    init {
        val firstItem = if(adapter.itemCount > 0) {
            adapter.items[0] as Post?
        } else {
            null
        }
        lastPostId = firstItem?.id ?: -1
    }

    fun reset(recyclerView: RecyclerView) {
        currentPosition = -1;
        onScrolled(recyclerView, 0, 0)
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)

        val pos = adapter.getMostVisiblePosition()
        // Video starts only when the most visible position changes; a negative position is just
        // recorded.
        if(currentPosition != pos) {
            if(pos >= 0) {
                // findViewHolderForAdapterPosition returns null when no holder is laid out for
                // that position, and the result goes to playVideo as returned.
                val view = recyclerView.findViewHolderForAdapterPosition(pos)
                val post = adapter.items[pos] as Post
                adapter.playVideo(view, post)
            }
            currentPosition = pos
        }

        // Any exception below, such as an item failing its cast to Post, is logged. lastRange then
        // keeps its old values, so the next scroll compares against them.
        try {
            val firstItem = if(adapter.itemCount > 0) {
                adapter.items[0] as Post?
            } else {
                null
            }

            val firstPostId = firstItem?.id
            if(firstPostId != null) {
                val currentId = firstPostId
                // A new first post cancels any pending batch without queueing another; only a
                // range change below queues one.
                if (currentId != lastPostId) {
                    handler.removeCallbacksAndMessages(null)
                }
                lastPostId = currentId
            }

            val visibleRange = adapter.trackVisibleItems(recyclerView)
            // Moving from 0..2 to 1..3 cancels the batch for 0..2 and queues the unseen qualifying
            // posts at 1, 2 and 3. Posts passed during a fast scroll are never sent, because each
            // new range cancels the previous batch.
            if(visibleRange.startIndex != lastRange.startIndex || visibleRange.endIndex != lastRange.endIndex) {
                handler.removeCallbacksAndMessages(null)

                // pick out the posts that are newly visible to send to the API
                val visiblePosts = mutableListOf<Post>()
                // The range is inclusive; indices below zero are skipped.
                for (i in visibleRange.startIndex .. visibleRange.endIndex) {
                    if (i >= 0) {
                        var post = adapter.items[i] as Post
                        if (post.isUserPost) {

                            // When originalPost is set it replaces the post, so the original's id
                            // is the one checked and sent.
                            post = post.originalPost ?: post

                            val id = post.id.toString()
                            if (!seenIds.contains(id)) {
                                val userRef = post.postedBy
                                // Posts are queued only when ApiHandler.hasProfileWithId is false
                                // for the poster's id.
                                val hasProfile = ApiHandler.hasProfileWithId(userRef.id)
                                if (!hasProfile) {
                                    visiblePosts.add(post)
                                    Log.d("SEENIFY", "Queued ${post.id}")
                                }
                            }
                        }
                    }
                }

                if (visiblePosts.size > 0) {
                    // postAtTime on the uptime clock runs the batch 2000 ms after queueing, unless
                    // a later scroll or a new first post cancels it first.
                    handler.postAtTime({
                        for (post in visiblePosts) {
                            try {
                                // Ids are recorded only when the batch runs, so a cancelled batch
                                // can be queued again. An id is recorded after its send returns,
                                // so a send that throws can be queued again, and the rest of that
                                // batch is still sent.
                                apiHandler.markPostSeen(post)
                                seenIds.add(post.id.toString())

                                Log.d("SEENIFY", "Sent ${post.id}")
                            } catch(e: Exception) {
                                Logger.logWithPriority(Log.INFO, "ERROR", e.toString())
                            }
                        }

                    }, SystemClock.uptimeMillis() + 2000)
                }
            }
            // Updating lastRange on every pass means an unchanged range on later scrolls never
            // queues the same batch again.
            lastRange.startIndex = visibleRange.startIndex
            lastRange.endIndex = visibleRange.endIndex

        } catch(e: Exception) {
            Logger.logWithPriority(Log.INFO, "ERROR", e.toString())
        }
    }
}
