package com.telrero.petbar_android.util

import com.telrero.petbar_android.util.logging.Logger
import android.app.Activity
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.telrero.petbar_android.LayoutHelper
import com.telrero.petbar_android.R

/**
 * Loads an image into an image view with Glide, and leaves the image view's
 * visibility alone until a deadline is run.
 *
 * It also signals the moment at which all of the image handling is finished - which
 * is useful for decoupling the display of an image view from other state changes.
 *
 * The logic:
 * - An empty URL clears the current URL and marks the image as not visible.
 * - A URL equal to the current one marks the image as visible without loading.
 * - Any other URL starts a Glide load.
 * - The target is only shown or hidden when the deadline is run, or, once a
 *   deadline is pending, when a load finishes.
 */
class GlidePreloader(private val image: ImageView) {
    private val tag = GlidePreloader::class.java.name
    private var loading: Boolean = false
    private var visible: Boolean = false
    private var url: String? = null
    private var deadlinePending: Boolean = false
    private var afterLoad: Runnable? = null

    /**
     * True from the start of a Glide request until its ready or failed callback runs.
     */
    val isLoading: Boolean
        get() = loading


    /**
     * This method asynchronously begins loading the given URL into the target.
     * It does nothing while another load is still in progress.
     */
    fun load(activity: Activity, url: String?) {
        if (loading) {
            Logger.logWithPriority(Log.ERROR, tag, "Initiating load while " +
                    "existing operation in progress!")
            return
        }

        // Glide is not cleared here, so the previous drawable stays in the view and only the next
        // deadline hides it.
        if (url.isNullOrEmpty()) {
            loading = false
            visible = false
            this.url = null
            return
        }

        // A repeated URL is marked visible with no new request, and loading stays false so a
        // deadline runs at once.
        if (url == this.url) {
            loading = false
            visible = true
            return
        }

        loading = true
        deadlinePending = false
        visible = true
        this.url = url

        val glide = Glide.with(activity).load(url)
        glide.listener(object: RequestListener<Drawable> {
            override fun onResourceReady(drawable: Drawable, model: Any,
                                         target: Target<Drawable>, dataSource: DataSource,
                                         isFirstResource: Boolean): Boolean {
                loading = false
                // Visibility is touched here only when a deadline was registered during the load;
                // otherwise runAfterDeadline applies it later.
                if (deadlinePending) {
                    image.visibility = View.VISIBLE
                    afterLoad?.run()
                    // Cleared after running so the callback fires at most once per registration.
                    afterLoad = null
                }
                // Returning false lets Glide still set the drawable into the image view.
                return false
            }

            override fun onLoadFailed(e: GlideException?, model: Any,
                                      target: Target<Drawable>,
                                      isFirstResource: Boolean): Boolean {
                loading = false
                // A failed load hides the image, and the same URL is loaded again when asked.
                visible = false
                this@GlidePreloader.url = null
                if (deadlinePending) {
                    image.visibility = View.INVISIBLE
                    afterLoad?.run()
                    afterLoad = null
                }
                Logger.logWithPriority(Log.ERROR, tag, "Failed to load quiz image with Glide")
                LayoutHelper.showToastById(R.string.error_quiz_loading_failed, activity)
                return false
            }
        }).into(image)
    }

    /***
     * Use the deadline to emit a "after load" message signalling that all of the
     * image loading operations have been completed. If the load has already been
     * completed, this message will be sent immediately, and no deadline is initialized.
     * If a load is still in progress, the deadline gets precedence, and will be executed
     * when the loading completes. Only one pending deadline is permitted at a time, and
     * any previously initiated deadline is replaced.
     */
    fun runAfterDeadline(inRunAfterDeadline: Runnable) {
        if (loading) {
            deadlinePending = true
            afterLoad = inRunAfterDeadline
        }
        else {
            /* Load is already finished, so just clean up */
            image.visibility = if (visible) View.VISIBLE else View.INVISIBLE
            // Runs on the caller's thread before this method returns.
            inRunAfterDeadline.run()
            afterLoad = null
        }
    }
}
