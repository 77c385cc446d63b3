package com.telrero.petbar_android.pojos

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.telrero.petbar_android.util.UploadablePhotoTag

/**
 * The adapter Moshi's code generator makes for PostUpload (@JsonClass(generateAdapter = true)),
 * as util/FeatureFlagsJsonAdapter is for FeatureFlags: Moshi does not write Kotlin classes by
 * reflection. Only the writing side is used (api/PostUploadTask).
 */
class PostUploadJsonAdapter(moshi: Moshi) : JsonAdapter<PostUpload>() {
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java)

    private val listOfUploadablePhotoTagAdapter: JsonAdapter<List<UploadablePhotoTag>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java, UploadablePhotoTag::class.java))

    override fun fromJson(reader: JsonReader): PostUpload =
        throw UnsupportedOperationException("PostUpload is only written")

    override fun toJson(writer: JsonWriter, value: PostUpload?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("type")
        stringAdapter.toJson(writer, value.type)
        writer.name("title")
        stringAdapter.toJson(writer, value.title)
        writer.name("description")
        stringAdapter.toJson(writer, value.description)
        writer.name("mediaUrl")
        stringAdapter.nullSafe().toJson(writer, value.mediaUrl)
        writer.name("photoTags")
        listOfUploadablePhotoTagAdapter.nullSafe().toJson(writer, value.photoTags)
        writer.name("hasStickers").value(value.hasStickers)
        writer.endObject()
    }
}
