package com.telrero.petbar_android.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.telrero.petbar_android.pojos.QuizSubmission
import com.telrero.petbar_android.pojos.QuizSummary
import kotlin.math.sqrt

/**
 * [FrameLayout] for hosting [QuizBubbleView]s. Calculates appropriate children
 * and parent layout params.
 */
class BubbleLayout : FrameLayout {

    // Padding passed to each bubble, derived from the larger of the display's
    // width and height.
    val bubblePadding: Int

    /**
     * Constructor
     */
    constructor(context: Context) : super(context) {
        val displayMetrics = resources.displayMetrics
        val displayWidth = displayMetrics.widthPixels
        val displayHeight = displayMetrics.heightPixels
        // Only portrait displays get margins here; in landscape the margins from the layout params
        // stay as they are.
        if (displayHeight > displayWidth) {
            // Determine the vertical margins of this layout from the height at a 16:9
            // aspect ratio and from how far that height exceeds 480dp.
            val maxWidthAtSixteenNineVideoHeight = displayWidth * 16f / 9f
            // For example, 1080x1920 at density 3 gives a 16:9 height of 1920, heightPadding
            // max(0, 1920 - 1440) = 480, bubbleMarginAdjustment 0, and a margin of (0 + 180) / 2 =
            // 90px on top and bottom.
            val heightPadding = Math.max(0f, maxWidthAtSixteenNineVideoHeight - displayMetrics.density * 480f)
            val bubbleMarginAdjustment: Int =
                Math.max(0, displayHeight - maxWidthAtSixteenNineVideoHeight.toInt())
            val layoutMarginAdjustment = (bubbleMarginAdjustment + (heightPadding * 0.375f).toInt()) / 2
            // Posted so that layoutParams have been assigned by the parent. Margins are only set
            // when the parent supplies FrameLayout layout params.
            post {
                val params = layoutParams as? LayoutParams
                if (params != null) {
                    params.topMargin = layoutMarginAdjustment
                    params.bottomMargin = layoutMarginAdjustment
                }
            }
        }
        // For example, 1080x1920 gives 1920 / 48 = 40px.
        bubblePadding = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels) / 48
    }

    /**
     * Constructor
     */
    constructor(context: Context, attrs: AttributeSet?)
            : super(context, attrs) {
        // Same computation as the single-argument constructor.
        val displayMetrics = resources.displayMetrics
        val displayWidth = displayMetrics.widthPixels
        val displayHeight = displayMetrics.heightPixels
        if (displayHeight > displayWidth) {
            // Determine the vertical margins of this layout from the height at a 16:9
            // aspect ratio and from how far that height exceeds 480dp.
            val maxWidthAtSixteenNineVideoHeight = displayWidth * 16f / 9f
            val heightPadding = Math.max(0f, maxWidthAtSixteenNineVideoHeight - displayMetrics.density * 480f)
            val bubbleMarginAdjustment: Int =
                Math.max(0, displayHeight - maxWidthAtSixteenNineVideoHeight.toInt())
            val layoutMarginAdjustment = (bubbleMarginAdjustment + (heightPadding * 0.375f).toInt()) / 2
            post {
                val params = layoutParams as? LayoutParams
                if (params != null) {
                    params.topMargin = layoutMarginAdjustment
                    params.bottomMargin = layoutMarginAdjustment
                }
            }
        }
        bubblePadding = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels) / 48
    }

    /**
     * Constructor
     */
    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyle: Int
    ) : super(context, attrs, defStyle) {
        // Same computation as the single-argument constructor.
        val displayMetrics = resources.displayMetrics
        val displayWidth = displayMetrics.widthPixels
        val displayHeight = displayMetrics.heightPixels
        if (displayHeight > displayWidth) {
            // Determine the vertical margins of this layout from the height at a 16:9
            // aspect ratio and from how far that height exceeds 480dp.
            val maxWidthAtSixteenNineVideoHeight = displayWidth * 16f / 9f
            val heightPadding = Math.max(0f, maxWidthAtSixteenNineVideoHeight - displayMetrics.density * 480f)
            val bubbleMarginAdjustment: Int =
                Math.max(0, displayHeight - maxWidthAtSixteenNineVideoHeight.toInt())
            val layoutMarginAdjustment = (bubbleMarginAdjustment + (heightPadding * 0.375f).toInt()) / 2
            post {
                val params = layoutParams as? LayoutParams
                if (params != null) {
                    params.topMargin = layoutMarginAdjustment
                    params.bottomMargin = layoutMarginAdjustment
                }
            }
        }
        bubblePadding = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels) / 48
    }

    /**
     * bindQuizzes: Binds the layout to the given quiz summaries, finding any quiz
     * submissions using the given finder function. The given callback will be invoked
     * when a quiz bubble is clicked.
     */
    fun bindQuizzes(
            summaries: List<QuizSummary>,
            progressFinder: ((Int) -> QuizSubmission?),
            onQuizPressed: ((QuizBubbleView, QuizSummary) -> Unit)) {
        // Using cos(pi/6) (sqrt(3)/2) to calculate a hex pack of 3 columns.
        val bubbleDiameterRatio = 2f * sqrt(3.0).toFloat()/2f
        // The ratio is sqrt(3) ≈ 1.732, so the side length is about 2.732 bubble diameters.
        val minSideLength = 1f + bubbleDiameterRatio
        // This uses the measured height, so it must be called after layout. A height of 0 gives
        // bubbles of size 0. For example, height 1000 gives 366.
        val bubbleSizeCollapsed = (height / minSideLength).toInt()

        // To calculate the proper scroll height, we need to account for one row
        // fully collapsed
        val scrollHeight: Int =
            (bubbleSizeCollapsed * 3 - height) / 2

        // 3 children per row
        val rowCount = summaries.size / 3 +
                (if (summaries.size % 3 > 0) 1f else 0.5f)
        // For example, 7 summaries give a rowCount of 2 + 1 = 3 and a width of 1098 at size
        // 366; 6 give 2 + 0.5 = 2.5.
        layoutParams.width = (bubbleSizeCollapsed * rowCount).toInt()

        var currentCol = 0
        var currentRow = 0
        for (summary in summaries) {
            // Only whether a submission exists is kept, not the submission itself.
            val submission = progressFinder(summary.id)?.let {
                true
            } ?: false
            // Offset the position of every other column by half a bubble
            val widthMargin : Int = ((if (currentCol % 2 == 1) 1 else 0) * (bubbleSizeCollapsed / 2f)).toInt()
            // Columns step by size minus scrollHeight. At height 1000: scrollHeight (1098 - 1000)
            // / 2 = 49, step 317, and the three columns span 2 * 317 + 366 = 1000.
            val bubble = QuizBubbleView(
                context, summary, submission, bubbleSizeCollapsed, bubblePadding,
                currentRow * bubbleSizeCollapsed + widthMargin,
                currentCol * (bubbleSizeCollapsed - scrollHeight))
            bubble.setOnClickListener {
                onQuizPressed(bubble, summary)
            }
            addView(bubble)
            // Set after addView on the bubble built with the same flag.
            bubble.setIncompleteBadgeVisible(submission)
            // Columns are visited as 0, 2, 1 within each row, and the row advances after column 1.
            if (currentCol == 1) {
                currentCol = 0
                currentRow += 1
            } else if (currentCol > 1) {
                currentCol = 3 - currentCol
            } else {
                currentCol = 2 - currentCol
            }
        }
    }

    /**
     * findQuizBubble: Finds the QuizBubbleView in this layout whose bubble
     * matches the given quiz id, or null if none was found.
     */
    fun findQuizBubble(quizId: Int): QuizBubbleView? {
        val maxIndex = childCount
        var currentIndex = 0
        // The last pass reads index childCount, for which getChildAt yields null, and then returns
        // null. Non-bubble children are skipped by the cast.
        while (currentIndex <= maxIndex) {
            val bubble = getChildAt(currentIndex) as? QuizBubbleView
            if (bubble?.quizId == quizId) {
                return bubble
            } else if (currentIndex == maxIndex) {
                return null
            }
            currentIndex++
        }
        return null
    }

}
