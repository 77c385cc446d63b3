package com.telrero.petbar_android.pojos

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonClass
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

/**
 * The body sent to the survey endpoint. A null answerIds list ignores the survey.
 */
@JsonClass(generateAdapter = true)
class SurveyReply(val surveyId: Int, val answerIds: List<Int>?) {
    interface OnSurveySubmitResponse {
        fun invoke(answerResults: List<SurveyAnswer>?)
    }
}

/**
 * The adapter Moshi's code generation makes for SurveyReply (Moshi does not reflect over Kotlin
 * classes): {"surveyId":N,"answerIds":[ids]}, the list left out when null.
 */
class SurveyReplyJsonAdapter(moshi: Moshi) : JsonAdapter<SurveyReply>() {
    private val idsAdapter: JsonAdapter<List<Int>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java, Int::class.javaObjectType))

    override fun fromJson(reader: JsonReader): SurveyReply {
        var surveyId = 0
        var answerIds: List<Int>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "surveyId" -> surveyId = reader.nextInt()
                "answerIds" -> answerIds = idsAdapter.fromJson(reader)
                else -> reader.skipValue()
            }
        }
        reader.endObject()
        return SurveyReply(surveyId, answerIds)
    }

    override fun toJson(writer: JsonWriter, value: SurveyReply?) {
        writer.beginObject()
        writer.name("surveyId").value(value!!.surveyId)
        writer.name("answerIds")
        idsAdapter.toJson(writer, value.answerIds)
        writer.endObject()
    }
}
