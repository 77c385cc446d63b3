/*
 * Runs the main post list and builds one holder per view type. Binding is chosen by the holder's
 * class. The adapter also manages a single announcement banner item, a single survey item that can
 * be swapped for its results, and autoplay of a video at position 0. Surveys need a set order of
 * calls: requestSurvey first, then maybeShowSurvey loads one and passes it to insertSurvey,
 * replaceSurveyWithResults swaps it, and removeSurvey clears it. Visibility queries go through
 * scrollToggle, which supplies the visible positions and views.
 */
package com.telrero.petbar_android.adapters

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.ui.SimpleExoPlayerView
import com.telrero.petbar_android.ApiHandler
import com.telrero.petbar_android.VideoPlayerHolder
import com.telrero.petbar_android.activity.AppContainerActivity
import com.telrero.petbar_android.feed.BannerViewHolder
import com.telrero.petbar_android.feed.FeedTvViewHolder
import com.telrero.petbar_android.feed.ImageFeedViewHolder
import com.telrero.petbar_android.feed.PostViewHolder
import com.telrero.petbar_android.feed.QuizShareViewHolder
import com.telrero.petbar_android.feed.SurveyResultViewHolder
import com.telrero.petbar_android.feed.SurveyViewHolder
import com.telrero.petbar_android.feed.TextFeedViewHolder
import com.telrero.petbar_android.feed.VideoViewHolder
import com.telrero.petbar_android.pojos.AnnouncementBanner
import com.telrero.petbar_android.pojos.AnnouncementBannerPost
import com.telrero.petbar_android.pojos.Post
import com.telrero.petbar_android.pojos.Survey
import com.telrero.petbar_android.pojos.SurveyAnswer
import com.telrero.petbar_android.pojos.SurveyPercentagesPost
import com.telrero.petbar_android.pojos.SurveyPost
import com.telrero.petbar_android.util.LayoutManagerScrollToggle
import com.telrero.petbar_android.util.logging.Logger
import com.telrero.petbar_android.util.SelectionIndices
import kotlin.math.max
import kotlin.math.min

class PostAdapter constructor(contentType: ContentType, private val apiHandler: ApiHandler) :
        BaseContentAdapter(contentType) {
    private var banner: AnnouncementBanner? = null
    /**
     * The same object is reused by every trackVisibleItems call, so each call overwrites the
     * result returned by the previous one.
     */
    private val visibleTracker = SelectionIndices()
    val scrollToggle = LayoutManagerScrollToggle(apiHandler.activity)
    /**
     * While this is false, binding position 0 tries to play its video. Only a successful playVideo
     * sets it, and nothing here resets it.
     */
    private var videoStarted = false
    /**
     * surveyRequested gates maybeShowSurvey. surveyShown blocks a second insert until removeSurvey
     * clears it.
     */
    private var surveyRequested = false
    private var surveyShown = false

    /**
     * A new banner goes in at index 0. Passing null removes the banner's own item, wherever newer
     * posts have since put it.
     */
    fun setBanner(banner: AnnouncementBanner?) {
        synchronized(itemsInternal) {
            if (banner == null) {
                this.banner = null
                val index = itemsInternal.indexOfFirst { it is AnnouncementBannerPost }
                if (index < 0) return
                itemsInternal.removeAt(index)
                notifyItemRemoved(index)
            } else {
                val index = itemsInternal.indexOfFirst { it is AnnouncementBannerPost }
                // An existing banner item is replaced in place, so setBanner never adds a second
                // banner item.
                if (index >= 0) {
                    this.banner = banner
                    itemsInternal.set(index, AnnouncementBannerPost(banner))
                    notifyItemChanged(index)
                } else {
                    this.banner = banner
                    itemsInternal.add(0, AnnouncementBannerPost(banner))
                    notifyItemInserted(0)
                }
            }
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(viewGroup.context)

        return when {
            // Share and deleted-share posts use the text layout. onBindViewHolder then binds them
            // as deleted posts.
            viewType == textType || viewType == shareType -> TextFeedViewHolder(inflater, viewGroup)
            viewType == videoType -> VideoViewHolder(inflater, viewGroup)
            viewType == imageType -> ImageFeedViewHolder(inflater, viewGroup)
            viewType == tvVideoType -> FeedTvViewHolder(inflater, viewGroup)
            viewType == quizShareType -> QuizShareViewHolder(inflater, viewGroup)
            viewType == announcementType -> BannerViewHolder(inflater, viewGroup)
            viewType == surveyType -> SurveyViewHolder(inflater, viewGroup)
            viewType == surveyPercentagesType -> SurveyResultViewHolder(inflater, viewGroup)
            else -> EmptyViewHolder(
                    viewGroup,
                    View(viewGroup.context)
            )
        }
    }

    /**
     * Scans the layout's visible range and records the first and last positions whose views are
     * more than 80% inside the RecyclerView. If no item qualifies, the tracker keeps whatever
     * reset left.
     */
    fun trackVisibleItems(parentView: RecyclerView): SelectionIndices {
        visibleTracker.reset()
        val startPos = scrollToggle.findFirstVisibleItemPosition()
        val endPos = scrollToggle.findLastVisibleItemPosition()
        // An inverted range returns the just-reset tracker.
        if (startPos > endPos) {
            return visibleTracker
        }
        var index = startPos
        while (true) {
            // Negative positions are skipped, but the loop still counts up until it reaches
            // endPos.
            if (index >= 0) {
                val view = scrollToggle.findViewByPosition(index)
                if (view != null) {
                    val height = view.height.toFloat()
                    val top = view.top.toFloat()
                    // The view is clipped to the parent. Example: a 400px view with top at -100 in
                    // a 1000px parent gives vH 300 and vT 0, so visible is 300. That is under 320,
                    // so the view is not counted.
                    val vH = min(top + height, parentView.height.toFloat())
                    val vT = max(top, 0f)
                    val visible = vH - vT
                    // an item counts as visible when more than 80% of it is on screen
                    if (visible > height * 0.8f) {
                        // Only the first qualifying index sets startIndex, while endIndex follows
                        // the last one. A partly hidden item between two visible ones is therefore
                        // still inside the range.
                        if (visibleTracker.startIndex == -1) {
                            visibleTracker.startIndex = index
                        }
                        visibleTracker.endIndex = index
                    }
                }
            }
            if (index == endPos) {
                break
            }
            index++
        }
        return visibleTracker
    }

    /**
     * Walks the views from the first visible one, summing heights from its decorated top. It
     * returns the first position whose bottom passes a target line, which is the layout's middle
     * except at either end of the list.
     */
    fun getMostVisiblePosition(): Int {
        var startPos = scrollToggle.findFirstVisibleItemPosition()
        val endPos = scrollToggle.findLastVisibleItemPosition()
        if (startPos == endPos) {
            return startPos
        }
        // The !! throws if no view is found for startPos.
        val firstView = scrollToggle.findViewByPosition(startPos)!!
        var curY = scrollToggle.getDecoratedTop(firstView)
        var target = scrollToggle.height / 2
        if (startPos == 0) {
            // at the top, move the target from the top edge towards the middle as the first item scrolls away
            val shown = -curY.toFloat()
            val firstHeight = firstView.height.toFloat()
            // Once the first item has scrolled fully off, the target stays at the middle.
            if (shown < firstHeight) {
                // Example: with height at 1000 the target is 500. A 400px first item scrolled up by
                // 100 gives 100 * 500 / 400 = 125.
                target = (shown * target / firstHeight).toInt()
            }
        } else if (endPos == itemsInternal.size - 1) {
            // At the end of the list, the target moves toward the bottom edge as the last item
            // comes into view. Example: with height 1000, a 400px last item whose bottom is 100px
            // past the edge gives 1000 - 100 * 500 / 400 = 875.
            val bottomView = scrollToggle.findViewByPosition(endPos)
            if (bottomView != null) {
                val shown = (scrollToggle.getDecoratedBottom(bottomView) - scrollToggle.height).toFloat()
                val lastHeight = bottomView.height.toFloat()
                if (shown < lastHeight) {
                    target = scrollToggle.height - (shown * target / lastHeight).toInt()
                }
            }
        }
        var index = startPos
        while (index <= endPos) {
            // A missing view ends the search with -1.
            val view = scrollToggle.findViewByPosition(index) ?: return -1
            // Raw view heights are summed, so decoration space between items is not added to curY.
            val bottomY = curY + view.height
            if (bottomY > target) {
                return index
            }
            curY += view.height
            index++
        }
        // If no bottom passes the target, the last visible position wins.
        return endPos
    }

    /**
     * This only sets the flag. The survey itself is loaded later by maybeShowSurvey.
     */
    fun requestSurvey() {
        surveyRequested = true
    }

    /**
     * Removes only the first survey or results item. It clears surveyShown so that insertSurvey
     * can add a survey again.
     */
    fun removeSurvey() {
        for (i in 0 until itemsInternal.size) {
            if (itemsInternal[i] is SurveyPost || itemsInternal[i] is SurveyPercentagesPost) {
                itemsInternal.removeAt(i)
                notifyItemRemoved(i)
                surveyShown = false
                break;
            }
        }
    }

    fun maybeShowSurvey() {
        // Nothing loads until requestSurvey has run, and only while no survey is shown and a
        // current profile exists.
        if (!surveyRequested || surveyShown || ApiHandler.getCurrentProfile() == null) {
            return
        }
        // The result, possibly null, goes to insertSurvey. That method ignores null and checks
        // surveyShown again, so a load that finishes after another insert adds nothing.
        apiHandler.loadAvailableSurvey(object : Survey.WithSurvey {
            override fun invoke(survey: Survey?) {
                insertSurvey(survey)
            }
        })
    }

    /**
     * Each special holder returns early. If the holder and the post type don't match, the holder
     * is left unbound.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val post = itemsInternal[position]
        if (viewHolder is BannerViewHolder) {
            if (post is AnnouncementBannerPost) {
                val banner: AnnouncementBanner = post.banner
                viewHolder.bind(apiHandler, this, banner)
            }
            return
        }
        if (viewHolder is SurveyViewHolder) {
            if (post is SurveyPost) {
                viewHolder.bind(apiHandler, this, post.survey)
            }
            return
        }
        if (viewHolder is SurveyResultViewHolder) {
            if (post is SurveyPercentagesPost) {
                viewHolder.bind(
                        apiHandler.activity,
                        this,
                        post.survey,
                        post.surveyAnswers,
                        post.userResponses
                )
            }
            return
        }
        if (viewHolder is QuizShareViewHolder) {
            viewHolder.bindMenu(this, apiHandler, post)
            viewHolder.bindReactions(this.apiHandler, post)
            if (apiHandler.activity is AppContainerActivity) {
                viewHolder.bindPostDetails(
                        apiHandler
                        .activity as AppContainerActivity, post
                )
            }
            return
        }
        if (viewHolder is PostViewHolder) {
            // Share and deleted-share posts are bound only as deleted posts, without menu,
            // reactions or details.
            if (getItemViewType(position) == shareType) {
                if (viewHolder is TextFeedViewHolder) {
                    viewHolder.bindDeletedPost(this, apiHandler, post)
                }
            } else {
                viewHolder.bindMenu(this, apiHandler, post)
                viewHolder.bindReactions(apiHandler, post)
                if (apiHandler.activity is AppContainerActivity) {
                    viewHolder.bindPostDetails(
                            apiHandler
                            .activity as AppContainerActivity, post
                    )
                }
            }
            // Until a video has started, binding position 0 tries to play it. If there is no video
            // or no player, playVideo releases the player and videoStarted stays false, so later
            // binds of position 0 try again.
            if (!videoStarted && position == 0) {

                val item = itemsInternal.get(0);
                playVideo(viewHolder, item);
            }
            return
        }
        // Reached by EmptyViewHolder and by any holder not handled above.
        Logger.logWithPriority(Log.INFO, "INFO", "Item not bound: ${post.type} post to $viewHolder")
    }

    fun insertSurvey(survey: Survey?) {
        if (survey == null) {
            return
        }
        if (surveyShown) {
            return
        }
        // random position after the first item, within the first ten
        val pos = min(itemCount - 1, 9)
        // An empty list gets no survey and surveyShown stays false, so a later call can try again.
        if (itemCount > 0) {
            // With 20 items, pos is 9 and newPos falls between 1 and 9. With one item, pos is 0
            // and newPos is always 1, the end of the list.
            val newPos = ((pos).toDouble() * Math.random()).toInt() + 1
            itemsInternal.add(newPos, SurveyPost(survey))
            notifyItemInserted(newPos)
            surveyShown = true
        }
    }

    fun replaceSurveyWithResults(
            survey: Survey,
            answersList: List<SurveyAnswer>,
            userResponses: List<Int>
    ) {
        // Swaps the first SurveyPost for a results item at the same index. It reports a change
        // rather than a removal, so the item keeps its position.
        for (i in 0 until itemsInternal.size) {
            if (itemsInternal[i] is SurveyPost) {
                itemsInternal.removeAt(i)
                val newItem = SurveyPercentagesPost(survey, answersList, userResponses)
                itemsInternal.add(i, newItem)
                notifyItemChanged(i)
                break
            }
        }
    }

    fun setPlaybackEnabled(enable: Boolean) {
    }

    /**
     * Plays the post's video, or the wrapped original post's video when the post has none, in the
     * holder's player view. Every path that does not start playback ends in
     * VideoPlayerHolder.release().
     */
    fun playVideo(viewHolder: RecyclerView.ViewHolder?, post: Post?) {
        run {
            if (viewHolder != null && post != null) {
                var video = post.video
                val originalPost = post.originalPost
                if (video == null && originalPost != null) {
                    video = originalPost.video
                }
                if (video != null) {
                    val pv: SimpleExoPlayerView
                    val tr: TextView
                    val url: String
                    try {
                        if (viewHolder is VideoViewHolder) {
                            pv = viewHolder.playerView
                            tr = viewHolder.timeRemainingView
                            url = video.unprefixedUrl
                        }else if (viewHolder is  FeedTvViewHolder) {
                            pv = viewHolder.playerView
                            tr = viewHolder.timeRemainingView
                            url = video.unprefixedUrl
                        }
                        else {
                            // Throwing sends any other holder to the catch, which logs the error
                            // and falls through to release.
                            throw Exception("Trying to play video from a view that doesn't have a player")
                        }
                        tr.visibility = if (post.hasStickers) View.INVISIBLE else View.VISIBLE
                        pv.alpha = 1f
                        VideoPlayerHolder.play(apiHandler.activity, pv, url, tr, false)
                        pv.controllerShowTimeoutMs = 1000
                        // Setting this stops onBindViewHolder from autoplaying position 0.
                        videoStarted = true
                        // run is inline, so this return leaves playVideo itself and skips the
                        // release below.
                        return
                    } catch (e: Exception) {
                        Logger.logWithPriority(Log.INFO, "INFO", "Error " + e.toString())
                    }
                }
                // no video was started, release the player
            }

            VideoPlayerHolder.release()
        }
    }

    class EmptyViewHolder(parent: ViewGroup, itemView: View) :
            RecyclerView.ViewHolder(itemView)
}
