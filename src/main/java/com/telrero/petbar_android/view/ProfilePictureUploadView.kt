/*
 * Framed profile picture widget that picks a Lottie animation from a styled attribute, then
 * switches its overlay, progress bar and caption between idle, uploading, completed and failed
 * states. Callers drive the sequence: showUploading first, then setProgress with a 0 to 1
 * fraction, then showUploadCompleted or showUploadFailed. The isUploading flag records which side
 * of that sequence the widget is on. Taps on the picture reach the activity once bindActivity has
 * been called.
 */
package com.telrero.petbar_android.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.telrero.petbar_android.MediaCaptureHelper
import com.telrero.petbar_android.R
import com.telrero.petbar_android.activity.ProfilePictureActivity

/**
 * View used during the profile picture upload flow.
 */

class ProfilePictureUploadView : FrameLayout {

    /**
     * Set true only by showUploading and false by the completion and failure methods; it is
     * publicly writable, so outside writes can put it out of step with what is shown.
     */
    var isUploading: Boolean = false

    /**
     * Only this class assigns it, in the three-argument constructor after inflation; callers can
     * read it, for example to load the picture.
     */
    var BGImage: ProfileImageView? = null
        private set


    private var animationView: LottieAnimationView? = null
    private var overlay: ImageView? = null
    private var progressText: TextView? = null
    private var progressBar: ProgressBar? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attribSet: AttributeSet) : this(context, attribSet, 0)

    constructor(context: Context, attribSet: AttributeSet, defStyleAttr: Int) : super(context, attribSet, defStyleAttr) {
        View.inflate(context, R.layout.view_profile_picture_upload, this)

        BGImage = findViewById(R.id.roundedUploadProfPic)

        animationView   = findViewById(R.id.personal_animation)
        overlay         = findViewById(R.id.greyOverlay)
        val roundFrame  = findViewById<ImageView>(R.id.roundFrame)
        progressText    = findViewById(R.id.textProgress)
        progressBar     = findViewById(R.id.progressMeter)

        val ta = this.context.obtainStyledAttributes(attribSet, R.styleable.ProfilePictureUploadView)

        // Index 0 of the ProfilePictureUploadView styleable; 0, which is also the default when the
        // attribute is absent, selects the personal animation, and any other value selects the
        // store one.
        val isPersonal = ta.getInteger(0, 0) == 0
        // The TypedArray must go back to its pool, so every read has to happen above this line.
        ta.recycle()

        if(isPersonal) {
            animationView?.setAnimation("smile.json")
        }
        else {
            animationView?.setAnimation("store.json")
            // The store animation skips the first 30% of its timeline.
            animationView?.setMinProgress( 0.3f )

            // the store animation is inset by the standard margin
            val margin = resources.getDimensionPixelSize(R.dimen.standardMargin)

            ( animationView?.getLayoutParams() as? FrameLayout.LayoutParams)?.setMargins(margin, margin, margin, margin)
        }

        animationView?.playAnimation()
    }


    fun bindActivity(activity: ProfilePictureActivity, inUploadHelper: MediaCaptureHelper) {
        BGImage?.setOnClickListener( ActivityClickListener(activity) )
    }


    fun showUploadCompleted() {
        isUploading = false
        animationView?.visibility = View.GONE
        overlay?.visibility         = View.GONE
        progressBar?.visibility     = View.GONE
        progressText?.setText( R.string.text_photo_upload_completed )

        progressBar?.alpha = 1f
        // Alpha is reset to 1 first so the fade always runs in full: it waits 500 ms, then goes to
        // 0 over 500 ms; the non-null assertion throws if progressBar was not found.
        val anim = progressBar?.animate()!!.alpha(0f)
        anim.setStartDelay(500).setDuration(500)
        anim.start()
    }


    /**
     * Unlike the completion path, this leaves the animation's visibility as it is.
     */
    fun showUploadFailed() {
        isUploading = false
        overlay?.visibility = View.GONE
        progressBar?.visibility = View.GONE
        progressText?.setText(R.string.text_upload_failed)

        progressBar?.alpha = 1f
        val anim = progressBar?.animate()!!.alpha(0f)
        anim.setStartDelay(500).setDuration(500)
        anim.start()
    }


    fun showUploading() {
        isUploading = true
        animationView?.visibility = View.GONE
        progressText?.setText(R.string.text_uploading_picture)
        progressBar?.progress   = 0

        overlay?.visibility         = View.VISIBLE
        progressText?.visibility    = View.VISIBLE
        progressBar?.visibility     = View.VISIBLE
    }


    fun hideAnimation() {
        animationView?.visibility  = View.GONE;
    }


    /**
     * The fraction is scaled to percent, truncated, then clamped to 0..100: 0.457 gives 45, 1.2
     * gives 100 and -0.1 gives 0.
     */
    fun setProgress(progressFPercent: Float) {
        var progressInt : Int = (progressFPercent * 100f).toInt()
        progressInt = when {
            progressInt < 0     -> 0
            progressInt > 100   -> 100
            else                -> progressInt
        }

        progressBar?.progress = progressInt
    }
}
