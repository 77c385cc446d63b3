/*
 * Renders a feed survey card and turns the user's choice into a SurveyReply. bind sets the
 * question and rebuilds the answer controls: a RadioGroup for single choice, or a vertical
 * LinearLayout of CheckBoxes for multiple choice. Each control's view id is the answer id. Any
 * check change enables submit. Submit reads the ids back from the one group in answersLayout,
 * disables the button and sends the reply through ApiHandler. A non-null response makes the
 * adapter swap the survey for its results, and a null one re-enables submit. Ignore sends a reply
 * with null answerIds and removes the survey whatever comes back.
 */
package com.telrero.petbar_android.feed

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.telrero.petbar_android.ApiHandler
import com.telrero.petbar_android.LayoutHelper
import com.telrero.petbar_android.R
import com.telrero.petbar_android.adapters.PostAdapter
import com.telrero.petbar_android.pojos.Survey
import com.telrero.petbar_android.pojos.SurveyAnswer
import com.telrero.petbar_android.pojos.SurveyReply

class SurveyViewHolder(inflater: LayoutInflater, viewGroup: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(R.layout.feed_item_survey, viewGroup, false)) {
    private val titleView: TextView
    private val answersLayout: ViewGroup
    private val ignoreButton: ImageView
    private val submitButton: Button

    init {
        titleView = itemView.findViewById(R.id.text_survey_title)
        answersLayout = itemView.findViewById(R.id.lyt_survey_answers)
        ignoreButton = itemView.findViewById(R.id.btn_ignore_survey)
        submitButton = itemView.findViewById(R.id.btn_submit_survey)
    }

    fun bind(apiHandler: ApiHandler, adapter: PostAdapter, survey: Survey) {
        titleView.text = survey.question
        // The holder is recycled across surveys. Without clearing, old groups would pile up and
        // getSelectedAnswerIds, which reads child 0, would read the previous survey's controls.
        answersLayout.removeAllViews()

        if (survey.isMultipleChoice) {
            answersLayout.addView(buildCheckBoxGroup(apiHandler.activity, survey))
        } else {
            answersLayout.addView(buildRadioGroup(apiHandler.activity, survey))
        }

        ignoreButton.setOnClickListener(SurveyIgnoreClickListener(survey, apiHandler, adapter))
        submitButton.setOnClickListener(SurveySubmitClickListener(survey, apiHandler, adapter))
    }

    /**
     * Builds one RadioButton per answer. Because each button's id is the answer id,
     * RadioGroup.checkedRadioButtonId yields the chosen answer id directly.
     */
    private fun buildRadioGroup(activity: Activity, survey: Survey): ViewGroup {
        val inflater = activity.layoutInflater
        val padding = activity.resources.getDimensionPixelSize(R.dimen.generousPadding)
        val topMargin = activity.resources.getDimensionPixelSize(R.dimen.generousPadding)

        val group = RadioGroup(activity)
        group.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        group.orientation = RadioGroup.VERTICAL
        group.setPadding(padding, padding, padding, padding)

        // The arguments are ignored. Selecting a new radio also fires for the one being unchecked,
        // and both calls only enable submit.
        val radioChangeListener = { button: CompoundButton, checked: Boolean ->
            // Just enable the submit button. We'll disable once clicked.
            submitButton.isEnabled = true
            Unit
        }

        for (answer in survey.answers) {
            // Inflated with a null parent, so the layout's root layout_* attributes are dropped;
            // the params below are set by hand instead.
            val radio = inflater.inflate(R.layout.survey_answer_radio, null) as RadioButton

            val layoutParams = RadioGroup.LayoutParams(
                RadioGroup.LayoutParams.MATCH_PARENT,
                RadioGroup.LayoutParams.WRAP_CONTENT
            )
            layoutParams.topMargin = topMargin
            radio.layoutParams = layoutParams

            // getSelectedAnswerIds depends on this id mapping to report answers.
            radio.id = answer.id
            radio.text = answer.answer
            radio.setOnCheckedChangeListener(CheckedChangeAdapter(radioChangeListener))
            group.addView(radio)
        }

        return group
    }

    private fun buildCheckBoxGroup(activity: Activity, survey: Survey): ViewGroup {
        val inflater = activity.layoutInflater
        val padding = activity.resources.getDimensionPixelSize(R.dimen.generousPadding)
        val topMargin = activity.resources.getDimensionPixelSize(R.dimen.generousPadding)

        val group = LinearLayout(activity)
        group.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        // RadioGroup extends LinearLayout, so this is the same VERTICAL constant.
        group.orientation = RadioGroup.VERTICAL
        group.setPadding(padding, padding, padding, padding)

        // Unchecking a box also enables submit, so the click handler must still check for an empty
        // selection.
        val checkChangeListener = { button: CompoundButton, checked: Boolean ->
            // Just enable the submit button. We'll disable once clicked.
            submitButton.isEnabled = true
            Unit
        }

        for (answer in survey.answers) {
            val checkbox = inflater.inflate(R.layout.survey_answer_check, null) as CheckBox

            val layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            layoutParams.topMargin = topMargin
            checkbox.layoutParams = layoutParams

            checkbox.id = answer.id
            checkbox.text = answer.answer
            checkbox.setOnCheckedChangeListener(CheckedChangeAdapter(checkChangeListener))
            group.addView(checkbox)
        }

        return group
    }

    /**
     * Returns ids in child order. For example, checkboxes with ids 4, 7 and 9 with 4 and 9 checked
     * give [4, 9]. A RadioGroup with answer 12 checked gives [12]. It assumes bind left exactly
     * one group as child 0.
     */
    private fun getSelectedAnswerIds(survey: Survey): List<Int> {
        val radioGroup = answersLayout.getChildAt(0) as ViewGroup
        val selectedItemIds = mutableListOf<Int>()

        // The group's type must match survey.isMultipleChoice, otherwise the list stays empty.
        // checkedRadioButtonId is -1 when nothing is checked, and the > 0 test also treats an
        // answer id of 0 or less as no selection.
        if (radioGroup is RadioGroup && !survey.isMultipleChoice) {
            val selectedId = radioGroup.checkedRadioButtonId
            if (selectedId > 0) {
                selectedItemIds.add(selectedId)
            }
        }
        else if (radioGroup is LinearLayout && survey.isMultipleChoice) {
            for (i in 0 until radioGroup.childCount) {
                val child = radioGroup.getChildAt(i)

                if (child is CheckBox) {
                    if (child.isChecked) {
                        selectedItemIds.add(child.id)
                    }
                }
            }
        }

        return selectedItemIds
    }

    /**
     * A nested class that touches no holder state: the survey is removed on every response, null
     * included.
     */
    private class SurveyIgnoreClickListener(
        private val survey: Survey,
        private val apiHandler: ApiHandler,
        private val adapter: PostAdapter
    ) : View.OnClickListener {
        override fun onClick(view: View) {
            val reply = SurveyReply(
                surveyId = survey.id,
                answerIds = null
            )
            apiHandler.submitSurvey(reply, object : SurveyReply.OnSurveySubmitResponse {
                override fun invoke(answerResults: List<SurveyAnswer>?) {
                    adapter.removeSurvey()
                }
            })
        }
    }

    /**
     * An inner class so it can call getSelectedAnswerIds and toggle submitButton on the holder.
     */
    private inner class SurveySubmitClickListener(
            private val survey: Survey,
            private val apiHandler: ApiHandler,
            private val adapter: PostAdapter) : View.OnClickListener {

        override fun onClick(view: View) {
            val answerIds = getSelectedAnswerIds(survey)

            // The button stays disabled until the callback re-enables it after a failure or the
            // user changes an answer, which keeps repeat taps from sending a second reply in
            // between.
            if (answerIds.isNotEmpty()) {
                // Disable the submit button
                submitButton.isEnabled = false

                val reply = SurveyReply(
                    surveyId = survey.id,
                    answerIds = answerIds
                )
                apiHandler.submitSurvey(reply, SurveySubmitCallback(answerIds))
            } else {
                // With nothing selected, no request is made and a toast is shown instead, with
                // wording chosen by survey type.
                LayoutHelper.showToastById(
                    if (survey.isMultipleChoice) {
                        R.string.warn_please_respond_survey_multi
                    }
                    else {
                        R.string.warn_please_respond_survey
                    },
                    apiHandler.activity
                )
            }
        }

        /**
         * Keeps the ids captured when submit was tapped, so later changes to the checkboxes do not
         * alter the userResponses passed to the adapter.
         */
        inner class SurveySubmitCallback(private val selectedIds: List<Int>) : SurveyReply.OnSurveySubmitResponse {
            override fun invoke(answerResults: List<SurveyAnswer>?) {
                // A null answerResults is treated as a failed submission.
                if (answerResults != null) {
                    adapter.replaceSurveyWithResults(
                        survey = survey,
                        answersList = answerResults,
                        userResponses = selectedIds
                    )
                }
                else {
                    // Re-enable the submit button after a failure
                    submitButton.isEnabled = true
                }
            }
        }
    }
}
