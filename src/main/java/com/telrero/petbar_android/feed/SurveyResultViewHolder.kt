/*
 * Builds the results card for a survey, showing each answer as a horizontal bar sized by its
 * percentage. bind sets the question and swaps in a new vertical LinearLayout of bars. It also
 * wires the dismiss button to the PostAdapter's removeSurvey. buildAnswerBars inflates one cell
 * per answer and starts each bar at zero width. A one-second animator then grows all bars and
 * their duplicate labels together to their final widths. After layout, a posted task sets each
 * bar's minimum height to the height of its cell.
 */
package com.telrero.petbar_android.feed

import android.animation.ValueAnimator
import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.telrero.petbar_android.R
import com.telrero.petbar_android.adapters.PostAdapter
import com.telrero.petbar_android.pojos.Survey
import com.telrero.petbar_android.pojos.SurveyAnswer
import com.telrero.petbar_android.view.HorzClippedTextView
import java.util.Locale

internal class SurveyResultViewHolder(inflater: LayoutInflater, viewGroup: ViewGroup) :
    RecyclerView.ViewHolder(inflater.inflate(R.layout.feed_item_survey_percentages, viewGroup, false)) {

    private val titleView: TextView = itemView.findViewById(R.id.text_survey_title)
    private val answersLayout: ViewGroup = itemView.findViewById(R.id.lyt_survey_answers)
    private val dismissButton: ImageView = itemView.findViewById(R.id.btn_dismiss_survey)

    fun bind(
        activity: Activity,
        adapter: PostAdapter,
        survey: Survey, answersList: List<SurveyAnswer>, chosenAnswers: List<Int>
    ) {
        titleView.text = survey.question
        // The holder is recycled, so bars from a survey bound earlier are removed before the new
        // group is added.
        answersLayout.removeAllViews()

        val group = buildAnswerBars(activity, answersList, chosenAnswers)
        answersLayout.addView(group)
        dismissButton.setOnClickListener(SurveyDismissListener(adapter))
    }

    private fun buildAnswerBars(
        activity: Activity,
        list: List<SurveyAnswer>,
        chosenAnswers: List<Int>
    ): ViewGroup {
        val res = activity.resources
        val inflater = activity.layoutInflater
        val paddingPx = res.getDimensionPixelSize(R.dimen.generousPadding)

        val cellSpacingPx = res.getDimensionPixelSize(R.dimen.generousPadding)
        val canvasSidePaddingPx = res.getDimensionPixelSize(R.dimen.standardMargin)
        val barSidePaddingPx = res.getDimensionPixelSize(R.dimen.generousPadding)

        // This is the width of a 100% bar: the screen width minus the canvas margins, the bar
        // paddings and this layout's padding on both sides. With a 1080px screen, 16px
        // standardMargin and 24px generousPadding, it is 1080 - 32 - 48 - 48 = 952px.
        val maxDrawableWidthPx =
            res.displayMetrics.widthPixels - (canvasSidePaddingPx * 2) - (barSidePaddingPx * 2) - (paddingPx * 2)

        val layout = LinearLayout(activity)
        layout.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        layout.orientation = LinearLayout.VERTICAL
        layout.setPadding(paddingPx, paddingPx, paddingPx, paddingPx)

        // These arrays are indexed like list and hold the final bar widths, the final label
        // cutoffs and the views that the animator updates.
        val itemWidthValues = IntArray(list.size)
        val itemWidthPixels = IntArray(list.size)
        val itemDrawableViews = arrayOfNulls<ImageView>(list.size)
        val itemTextViews = arrayOfNulls<HorzClippedTextView>(list.size)

        val size = list.size
        for (i in 0 until size) {
            val answer = list[i]

            val group = inflater.inflate(R.layout.survey_answer_result, null) as ViewGroup
            val cellParams =
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            cellParams.topMargin = cellSpacingPx
            group.layoutParams = cellParams
            group.id = answer.id

            val percentage = answer.percentage * 0.01
            // A 40% answer with a 952px maximum gets int(380.8) = 380px, and its label cutoff is
            // 380 - 16 = 364px. A 1% answer gets 9px and a cutoff of -7px.
            itemWidthValues[i] = (maxDrawableWidthPx * percentage).toInt()
            itemWidthPixels[i] = itemWidthValues[i] - canvasSidePaddingPx

            val descriptionUser = group.findViewById<TextView>(R.id.txt_answer)
            itemTextViews[i] = group.findViewById(R.id.txt_answer_duplicate)

            // Both label views show the same text, for example "Cats - 43%" for a percentage of
            // 42.6, because %.0f rounds to a whole number.
            val strText = String.format(
                Locale.getDefault(),
                "%s - %.0f%%",
                answer.answer,
                answer.percentage
            )
            descriptionUser.text = strText
            itemTextViews[i]?.text = strText

            itemDrawableViews[i] = group.findViewById(R.id.img_baa)
            // Bars start at zero width so that the animation grows them from nothing.
            itemDrawableViews[i]?.layoutParams?.width = 0

            // Answers whose ids the user chose are drawn navy, and all others white.
            val mode = if (chosenAnswers.contains(answer.id)) R.drawable.bar_rounded_navy else R.drawable.bar_rounded_white
            val background = ResourcesCompat.getDrawable(res, mode, null)
            itemDrawableViews[i]?.background = background
            layout.addView(group)
        }

        val valueAnimator = ValueAnimator.ofFloat(0f, 1f)
        valueAnimator.duration = 1000
        valueAnimator.interpolator = AccelerateDecelerateInterpolator()
        // On each frame, the eased fraction scales every bar and cutoff together. At the midpoint
        // the fraction is 0.5, so a 380px bar is 190px wide.
        valueAnimator.addUpdateListener { updatedAnimation ->
            val value = updatedAnimation.getAnimatedFraction()
            for (i in 0 until list.size) {
                itemDrawableViews[i]?.layoutParams?.width =
                    (itemWidthValues[i] * value).toInt()
                itemTextViews[i]?.setCutoffPointPixels((itemWidthPixels[i] * value).toInt())
            }
        }

        valueAnimator.start()

        // Once laid out, stretch each bar to the full height of its answer cell.
        layout.post {
            // Each child of the layout is one answer cell, so each one holds an img_baa bar.
            for (i in 0 until layout.childCount) {
                val view = layout.getChildAt(i)
                val item = view.findViewById<ImageView>(R.id.img_baa)
                item.minimumHeight = view.height
            }
        }

        return layout
    }

    private class SurveyDismissListener(private val adapter: PostAdapter) :
        View.OnClickListener {
        override fun onClick(v: View) {
            // Dismissing is handed to the adapter through removeSurvey.
            adapter.removeSurvey()
        }
    }
}
