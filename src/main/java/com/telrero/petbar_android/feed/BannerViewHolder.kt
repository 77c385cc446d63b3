/*
 * Shows an announcement banner inside the feed list and wires up its two buttons. bind sizes the
 * image to the screen width minus margins while keeping the banner's aspect ratio, has Glide load
 * the picture, and attaches one listener to each view. Tapping the image navigates through the
 * banner only when the host activity is an AppContainerActivity. The dismiss button first marks
 * the banner hidden in the session store and then clears it from the adapter.
 */
package com.telrero.petbar_android.feed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.telrero.petbar_android.ApiHandler
import com.telrero.petbar_android.R
import com.telrero.petbar_android.activity.AppContainerActivity
import com.telrero.petbar_android.adapters.PostAdapter
import com.telrero.petbar_android.pojos.AnnouncementBanner

class BannerViewHolder(inflater: LayoutInflater, viewGroup: ViewGroup) : RecyclerView.ViewHolder(
        inflater.inflate(R.layout.banner_item, viewGroup, false)) {

    private val bannerImage : ImageView = itemView.findViewById(R.id.banner_image)
    private val dismissButton : ImageButton = itemView.findViewById(R.id.dismiss_banner_button)

    fun bind(apiHandler: ApiHandler, adapter: PostAdapter, banner: AnnouncementBanner) {
        val padding = apiHandler.activity.resources.getDimensionPixelSize(R.dimen.standardMargin).toDouble() * 2
        val width = (apiHandler.activity.resources.displayMetrics.widthPixels - padding)
        val ratio = banner.width.toDouble() / banner.height.toDouble()
        val layoutParams = bannerImage.layoutParams
        // Height is width divided by aspect ratio. If standardMargin were 16 px on a 1080 px
        // screen, width is 1048; a 1200 by 400 banner gives ratio 3.0, so the height is 349 after
        // truncation.
        layoutParams.height = (width / ratio).toInt()
        Glide.with(apiHandler.activity)
                .load(banner.url)
                .into(bannerImage)

        bannerImage.setOnClickListener(BannerClickListener(apiHandler, banner))
        dismissButton.setOnClickListener(DismissBannerListener(apiHandler, adapter))
    }

    private class BannerClickListener(private val apiHandler: ApiHandler, private val banner: AnnouncementBanner) : View.OnClickListener {
        override fun onClick(v: View) {
            val activity = apiHandler.activity
            if (activity is AppContainerActivity) {
                banner.navigate(activity)
            }
        }
    }

    private class DismissBannerListener(private val apiHandler: ApiHandler, private val adapter: PostAdapter) : View.OnClickListener {
        override fun onClick(v: View) {
            apiHandler.sessionStore.isBannerHidden = true
            adapter.setBanner(null)
        }
    }
}
