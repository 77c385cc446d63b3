/*
 * Shows posts in a three-column grid. Each cell is a third of the screen width, after one standard
 * margin is taken off each side. Every holder is built on a plain FrameLayout and given that
 * width. Text, image and video types get post holders, and every other type gets a placeholder
 * that binding leaves untouched.
 */
package com.telrero.petbar_android.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.telrero.petbar_android.R
import com.telrero.petbar_android.activity.AppContainerActivity
import com.telrero.petbar_android.feed.AbstractPostViewHolder
import com.telrero.petbar_android.feed.ImagePostViewHolder
import com.telrero.petbar_android.feed.SharePostViewHolder
import com.telrero.petbar_android.feed.TextPostViewHolder

class GridAdapter constructor(
        private val hostActivity: AppContainerActivity,
        contentType: ContentType
) : BaseContentAdapter(contentType) {
    private var itemWidth: Int

    init {
        val dimensions = hostActivity.getResources().getDisplayMetrics()
        // Example: a 1080px screen with a 16px margin gives (1080 - 32) / 3 = 349px, because
        // integer division drops the remainder.
        itemWidth =
                (dimensions.widthPixels - hostActivity.getResources()
                        .getDimensionPixelSize(R.dimen.standardMargin) * 2) /
                        3
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val post = itemsInternal.get(position)
        // Placeholder holders fail this check and stay empty.
        if (viewHolder is AbstractPostViewHolder) {
            // clearContent runs before bind every time a recycled holder is bound again.
            viewHolder.clearContent()
            viewHolder.bind(post)
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView: FrameLayout = FrameLayout(viewGroup.context)
        return when {
            viewType == textType -> TextPostViewHolder(itemView, hostActivity, itemWidth)
            viewType == imageType -> ImagePostViewHolder(itemView, hostActivity, itemWidth)
            viewType == videoType -> SharePostViewHolder(itemView, hostActivity, itemWidth)
            else -> {
                PlaceholderViewHolder(itemView, itemView)
            }
        }
    }

    class PlaceholderViewHolder(layout: FrameLayout, itemView: View) :
            RecyclerView.ViewHolder(itemView)

}
