/*
 * Draws a circular quiz bubble at fixed margins inside a FrameLayout, showing the quiz name, topic
 * image, score and an in-progress badge according to the quiz status. The constructor derives the
 * status from the summary and applies it without animation. onQuizUpdated later writes into the
 * same QuizSummary and reapplies the status when the quiz completes. animateToStatus fades the
 * detail views out and animateStatus fades them back in. fitToRect translates and scales the
 * bubble so its padded content covers a given rectangle, and a held touch shrinks the bubble
 * slightly.
 */
package com.telrero.petbar_android.view

import android.content.Context
import android.graphics.Rect
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.telrero.petbar_android.R
import com.telrero.petbar_android.pojos.Quiz
import com.telrero.petbar_android.pojos.QuizSummary
import java.util.Locale

/**
 * bubbleSize is the square side including padding. leftMargin and topMargin place it inside a
 * FrameLayout, using top-left gravity.
 */
class QuizBubbleView constructor(context: Context, private val summary: QuizSummary, isInProgress: Boolean, private val bubbleSize: Int, private val bubblePadding: Int, leftMargin: Int, topMargin: Int) : FrameLayout(context) {

    init {
        View.inflate(context, R.layout.view_quiz_bubble, this)
    }

    private val labelText: TextView = findViewById(R.id.label_text)
    private val textContents: ViewGroup = findViewById(R.id.text_contents)
    val backgroundImage: ImageView = findViewById(R.id.bubble_topic_image)
    private val outlineImage: ImageView = findViewById(R.id.bubble_outline)
    private val overlayDisc: ImageView = findViewById(R.id.bubble_overlay_disc)
    private val scoreLayout: ViewGroup = findViewById(R.id.score_layout)
    private val scoreText: TextView = findViewById(R.id.score_text)
    private val incompleteBadge: ImageView = findViewById(R.id.incomplete_badge)

    /**
     * Set once the Glide load has been started by applyStatus, or externally through
     * markImageLoaded, so the topic image is requested at most once.
     */
    var imageLoaded = false
        private set
    /**
     * Set on release so the delayed shrink posted on touch-down is skipped for quick taps.
     */
    private var touchReleased = false

    val quizId: Int
        get() = summary.id

    init {
        labelText.text = summary.name

        if (summary.isCompleted) {
            scoreText.text = String.format(Locale.getDefault(), "%d", summary.previousScore)
        }

        val statusCode = Quiz.getStatusCode(summary.isCompleted, isInProgress)

        // With isUpdate false, an in-progress bubble that was never completed has its image dimmed
        // to 0.4 alpha.
        applyStatus(statusCode, isUpdate = false)

        val lp = FrameLayout.LayoutParams(bubbleSize, bubbleSize)
        lp.gravity = Gravity.TOP or Gravity.LEFT
        lp.leftMargin = leftMargin
        lp.topMargin = topMargin
        this.layoutParams = lp

        // The badge is sized from the inner diameter without padding. For example, bubbleSize 200
        // and padding 10 give 180 × 0.2929 ≈ 52.7, truncated to a 52 px badge pinned top-right.
        val nestedBubbleDiameter = (bubbleSize - (bubblePadding * 2)) * 0.2929f
        val badgeSize = nestedBubbleDiameter.toInt()
        val nestedBubbleLp = FrameLayout.LayoutParams(badgeSize, badgeSize)
        nestedBubbleLp.gravity = Gravity.TOP or Gravity.END
        incompleteBadge.layoutParams = nestedBubbleLp

        setPadding(bubblePadding, bubblePadding, bubblePadding, bubblePadding)
    }

    /**
     * For NEVER_STARTED the topic image is made visible and faded in. For an in-progress,
     * never-completed quiz the dimmed image rises to full alpha. For other statuses the overlay
     * disc fades out. After that, every detail view fades down to 0.01.
     */
    fun animateToStatus(quizStatus: Quiz.QuizStatus, animDuration: Long) {
        when (quizStatus) {
            Quiz.QuizStatus.NEVER_STARTED -> {
                backgroundImage.visibility = View.VISIBLE
                fadeInViews(animDuration, backgroundImage)
            }
            Quiz.QuizStatus.IN_PROGRESS_NEVER_COMPLETED -> backgroundImage.animate().alpha(1f).duration = animDuration
            else -> fadeOutViews(animDuration, overlayDisc)
        }

        // Only alpha changes here, so views that applyStatus made GONE stay GONE.
        fadeOutViews(animDuration, textContents, outlineImage, incompleteBadge, scoreLayout)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event != null) {
            // Masking strips the pointer index bits so multi-touch variants still match down, up
            // and cancel.
            when (event.action and MotionEvent.ACTION_MASK) {
                MotionEvent.ACTION_DOWN -> {
                    touchReleased = false
                    // The shrink waits 50 ms and only happens if the finger is still down, so a
                    // quick tap does not flicker.
                    this.postDelayed({
                        if (!touchReleased) {
                            scaleX = 0.9f
                            scaleY = 0.9f
                        }
                    }, 50)
                }
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL -> {
                    touchReleased = true
                    // bring back
                    scaleX = 1f
                    scaleY = 1f
                }
            }
        }
        // Whether clicks fire is left to the default handling.
        return super.onTouchEvent(event)
    }

    private fun fadeOutViews(animDuration: Long, vararg views: View) {
        for (view in views) {
            view.alpha = 1f
            view.animate().alpha(0.01f).duration = animDuration
        }
    }

    private fun fadeInViews(animDuration: Long, vararg views: View) {
        for (view in views) {
            view.alpha = 0.01f
            view.animate().alpha(1f).duration = animDuration
        }
    }

    fun markImageLoaded() {
        imageLoaded = true
    }

    /**
     * Updates for other quiz ids are ignored. Only COMPLETED reapplies the status, and
     * previousScore is recorded only on the first completion, so later scores do not replace it.
     * The badge is shown for either in-progress status and hidden for anything else.
     */
    fun onQuizUpdated(quiz: Quiz, statusCode: Quiz.QuizStatus, score: Int) {
        if (quiz.id == summary.id) {
            if (statusCode == Quiz.QuizStatus.COMPLETED) {
                val isFirstTime = !summary.isCompleted
                summary.isCompleted = true
                if (isFirstTime) {
                    summary.previousScore = score
                }
                applyStatus(statusCode, isUpdate = true)
            }
            setIncompleteBadgeVisible(statusCode == Quiz.QuizStatus.IN_PROGRESS_NEVER_COMPLETED || statusCode == Quiz.QuizStatus.IN_PROGRESS_HAS_BEEN_COMPLETED)
        }
    }

    /**
     * Reverses animateToStatus. For NEVER_STARTED the image fades out. For an in-progress,
     * never-completed quiz the image dims back to 0.4. For other statuses the overlay disc fades
     * in. Then every detail view fades back in from 0.01.
     */
    fun animateStatus(status: Quiz.QuizStatus, animDuration: Long) {
        when (status) {
            Quiz.QuizStatus.NEVER_STARTED -> fadeOutViews(animDuration, backgroundImage)
            Quiz.QuizStatus.IN_PROGRESS_NEVER_COMPLETED -> backgroundImage.animate().alpha(0.4f).duration = animDuration
            else -> fadeInViews(animDuration, overlayDisc)
        }

        fadeInViews(animDuration, textContents, outlineImage, incompleteBadge, scoreLayout)
    }

    fun setIncompleteBadgeVisible(visible: Boolean) {
        if (visible) {
            incompleteBadge.visibility = View.VISIBLE
        } else {
            incompleteBadge.visibility = View.GONE
        }
    }

    /**
     * The translation moves the bubble's centre onto the rect's centre, and the scale divides by
     * the inner width so the padded content matches the rect. For example, bubbleSize 200, padding
     * 10, original (0,0) and rect (100,100,190,190) give a centre of 100→145, a translation of 45
     * and a scale of 90/180 = 0.5.
     */
    fun fitToRect(rect: Rect, originalX: Int, originalY: Int) {
        val originalCenterX = originalX + bubbleSize / 2
        val originalCenterY = originalY + bubbleSize / 2
        val newCenterX = rect.left + (rect.right - rect.left) / 2
        val newCenterY = rect.top + (rect.bottom - rect.top) / 2

        val bubblePadding = this.bubblePadding
        val effectiveWidth = bubbleSize - (bubblePadding * 2)

        translationX = (newCenterX - originalCenterX).toFloat()
        translationY = (newCenterY - originalCenterY).toFloat()
        scaleX = (rect.right - rect.left).toFloat() / effectiveWidth
        // The same inner width divides both axes because the bubble is square.
        scaleY = (rect.bottom - rect.top).toFloat() / effectiveWidth
    }

    /**
     * Always refreshes the score text. Any status other than NEVER_STARTED shows the topic image
     * and starts a one-time circle-cropped load if a URL exists. NEVER_STARTED makes the image
     * INVISIBLE, which keeps its space in the layout.
     */
    private fun applyStatus(status: Quiz.QuizStatus, isUpdate: Boolean) {
        scoreText.text = String.format(Locale.getDefault(), "%d", summary.previousScore)
        
        if (status != Quiz.QuizStatus.NEVER_STARTED) {
            backgroundImage.visibility = View.VISIBLE
            if (!imageLoaded) {
                imageLoaded = true
                if (summary.quizImage != null) {
                    Glide.with(context)
                            .load(summary.quizImage!!)
                            .apply(com.bumptech.glide.request.RequestOptions.circleCropTransform())
                            .into(backgroundImage)
                }
            }
        } else {
            backgroundImage.visibility = View.INVISIBLE
        }

        when (status) {
            Quiz.QuizStatus.NEVER_STARTED -> {
                overlayDisc.visibility = View.GONE
                scoreLayout.visibility = View.GONE
                outlineImage.visibility = View.VISIBLE
            }
            Quiz.QuizStatus.IN_PROGRESS_NEVER_COMPLETED -> {
                // At construction an in-progress image is dimmed to 0.4, while an update shows it
                // at full alpha.
                backgroundImage.alpha = if (isUpdate) 1f else 0.4f
                overlayDisc.visibility = View.GONE
                scoreLayout.visibility = View.GONE
                outlineImage.visibility = View.VISIBLE
            }
            Quiz.QuizStatus.IN_PROGRESS_HAS_BEEN_COMPLETED -> {
                backgroundImage.alpha = 1f
                overlayDisc.visibility = View.VISIBLE
                scoreLayout.visibility = View.VISIBLE
                outlineImage.visibility = View.GONE
            }
            Quiz.QuizStatus.COMPLETED -> {
                backgroundImage.alpha = 1f
                overlayDisc.visibility = View.VISIBLE
                scoreLayout.visibility = View.VISIBLE
                outlineImage.visibility = View.GONE
            }
        }
    }
}
