package com.telrero.petbar_android.pojos

/**
 * The body sent to the survey endpoint. A null answerIds list ignores the survey.
 */
class SurveyReply(val surveyId: Int, val answerIds: List<Int>?) {
    interface OnSurveySubmitResponse {
        fun invoke(answerResults: List<SurveyAnswer>?)
    }
}
