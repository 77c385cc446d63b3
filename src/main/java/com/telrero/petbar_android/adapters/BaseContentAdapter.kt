/*
 * Keeps the list of posts that its subclasses display, and maps each post's type string to a view
 * type code. The subclasses' onCreateViewHolder and onBindViewHolder match that code against the
 * protected constants. A post whose originalPost has a non-null type is classed by that type
 * instead of its own. Video posts get a separate code when the adapter shows the TV content.
 */
package com.telrero.petbar_android.adapters

import androidx.recyclerview.widget.RecyclerView
import com.telrero.petbar_android.pojos.Post

abstract class BaseContentAdapter constructor(private val contentType: ContentType) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    protected val textType = 1
    protected val imageType = 2
    protected val videoType = 3
    protected val announcementType = 4
    protected val quizShareType = 5
    protected val surveyType = 6
    protected val surveyPercentagesType = 7
    protected val tvVideoType = 8
    protected val shareType = 9

    enum class ContentType {
        CONTENT_FEED,
        CONTENT_PETBAR_TV,
        CONTENT_PROFILE_VIEW,
        POST_GRID,
        CONTENT_POST_DETAIL
    }

    /**
     * This list is public and mutable. itemsInternal returns this same list, so a change made
     * through either one is seen by both.
     */
    val items: ArrayList<Post> = ArrayList()
    protected val itemsInternal: ArrayList<Post>
        get() {
            return items
        }

    override final fun getItemCount(): Int {
        return items.size
    }

    override final fun getItemViewType(position: Int): Int {
        val post = items[position]
        // posts that wrap another post use the original post's type
        val type = if (post.originalPost?.type == null) {
            post.type
        } else {
            post.originalPost?.type
        }
        // A null or unknown type gives -1. No constant matches -1, so subclasses fall through to
        // their fallback holder.
        return when (type) {
            "text" -> textType
            "image" -> imageType
            "deleted_share", "share" -> shareType
            "video" -> {
                if (contentType == ContentType.CONTENT_PETBAR_TV) {
                    tvVideoType
                } else {
                    videoType
                }
            }
            "quizShare" -> quizShareType
            "survey" -> surveyType
            "surveyPercentages" -> surveyPercentagesType
            "announcementBanner" -> announcementType
            else -> -1
        }
    }

    /**
     * Returns the id of the first item whose id is positive. It returns 0 for an empty list, and
     * also when no item has a positive id.
     */
    val firstPostId: Int
        get() {
            if (itemCount == 0) {
                return 0
            } else {
                for (post in items) {
                    if (post.id > 0) {
                        return post.id
                    }
                }
                return 0
            }
        }

    /**
     * Removes only the first item with a matching id. It returns whether the list is empty
     * afterwards, including when nothing matched.
     */
    fun removePost(postItem: Post): Boolean {
        for (i in 0..(itemCount - 1)) {
            if (items[i].id == postItem.id) {
                items.removeAt(i)
                notifyItemRemoved(i)
                break
            }
        }
        return items.isEmpty()
    }
}
