/*
 * Stacks a placeholder image, a transparent ExoPlayer view and an optional remaining-time badge in
 * a height-restricted frame, and offers a popup for changing video quality. The constructor that
 * takes attributes reads the hideTime and canExpand flags and builds all three children. The
 * constructor that takes only a Context adds no children. showQualityMenu keeps the player
 * controls up while the popup is open, stores the chosen quality through ApiHandler and then
 * notifies VideoPlayerHolder.
 */
package com.telrero.petbar_android.view

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.google.android.exoplayer2.ui.SimpleExoPlayerView
import com.telrero.petbar_android.ApiHandler
import com.telrero.petbar_android.R
import com.telrero.petbar_android.VideoPlayerHolder
import com.telrero.petbar_android.pojos.HeightRestrictedFrameLayout
import com.telrero.petbar_android.pojos.VideoQualityManager

class VideoPlayerView : HeightRestrictedFrameLayout {

    private var playerView: SimpleExoPlayerView? = null

    constructor(context: Context) : super(context) {}
    constructor(context: Context, attribSet: AttributeSet) : this(context, attribSet, 0) {}
    constructor(context: Context, attribSet: AttributeSet, defStyleAttr: Int) :
            super(context, attribSet, defStyleAttr) {
        val theme = context.theme
        val array = theme.obtainStyledAttributes(attribSet, R.styleable.VideoPlayerView,
                0, 0)
        // Styleable index 0 hides the time badge and index 1 moves it below the toolbar; both
        // default to false.
        val hideTime = array.getBoolean(0, false)
        val canExpand = array.getBoolean(1, false)
        array.recycle()

        setBackgroundColor(ResourcesCompat.getColor(context.resources, R.color.PaleGray, null))

        val imageView = ImageView(context)
        imageView.id = R.id.item_image
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        imageView.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)

        playerView = SimpleExoPlayerView(context)
        playerView?.id = 267188958
        // Starts fully transparent, so only the image underneath shows.
        playerView?.alpha = 0f
        playerView?.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)

        val remainingTime = TextView(context)
        remainingTime.id = 267254478
        if (hideTime) {
            remainingTime.visibility = View.INVISIBLE
            // A hidden badge is still added as a child, but with zero size and no styling.
            remainingTime.layoutParams = ViewGroup.LayoutParams(0, 0)
        } else {
            val scale = context.resources.displayMetrics.density
            // 48 dp in pixels, e.g. 96 px at density 2.0.
            val width = (scale * 48f).toInt()

            val timeParams = FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT)
            val margin = resources.getDimensionPixelSize(R.dimen.remainingTimeMargin)
            var topMargin = margin

            // Expandable players add the toolbar height, e.g. a margin of 8 plus a toolbar of 56
            // gives a topMargin of 64.
            if (canExpand) {
                val toolbarHeight = resources.getDimensionPixelSize(R.dimen.toolbarHeight)
                topMargin += toolbarHeight
            }

            timeParams.leftMargin = margin
            timeParams.topMargin = topMargin

            // Bottom padding of 2 dp converted to pixels.
            remainingTime.setPadding(0, 0, 0, (2 * resources.displayMetrics.density).toInt())
            remainingTime.gravity = Gravity.CENTER_HORIZONTAL
            remainingTime.background = ResourcesCompat.getDrawable(context.resources,
                    R.drawable.rounded_translucent_grey, null)

            remainingTime.typeface = ResourcesCompat.getFont(context, R.font.quicksand_light)
            remainingTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
            remainingTime.setTextColor(ResourcesCompat
                    .getColor(context.resources, R.color.White, null))
            remainingTime.textAlignment = View.TEXT_ALIGNMENT_CENTER
            remainingTime.layoutParams = timeParams
        }

        // Adding order sets the stacking: image at the back, player above it and the time badge on
        // top.
        addView(imageView)
        addView(playerView)
        addView(remainingTime)
    }

    fun showQualityMenu(view: View) {
        // Controls stay visible for 10 s while the menu is open instead of 5 s; the item and
        // dismiss handlers restore 5 s.
        playerView?.setControllerShowTimeoutMs(10000)
        val popup = PopupMenu(context, view)
        popup.menuInflater.inflate(R.menu.video_quality, popup.menu)
        popup.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {

            override fun onMenuItemClick(item: MenuItem): Boolean {

                val quality = when(item.itemId) {
                    R.id.menu_360p -> VideoQualityManager.VideoQuality.Q360P
                    R.id.menu_720p -> VideoQualityManager.VideoQuality.Q720P
                    R.id.menu_original -> VideoQualityManager.VideoQuality.ORIGINAL
                    else -> VideoQualityManager.VideoQuality.ORIGINAL
                }

                // The quality is stored before VideoPlayerHolder is told of the change.
                ApiHandler.videoQualityManager.setVideoQuality(context, quality)
                playerView?.setControllerShowTimeoutMs(5000)
                playerView?.showController()
                VideoPlayerHolder.onQualityChanged(context)
                return true
            }
        })
        // Dismissing without a choice still restores the 5 s timeout and brings the controls back.
        popup.setOnDismissListener {
            playerView?.setControllerShowTimeoutMs(5000)
            playerView?.showController()
        }
        popup.show()
    }
}
