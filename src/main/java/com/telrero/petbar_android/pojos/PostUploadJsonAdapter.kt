/*
 * Reads and writes PostUpload with Moshi's streaming reader and writer. fromJson collects the six
 * known keys into local variables and skips any other key. It then builds a PostUpload, failing
 * when a required value is missing. toJson writes the same six names in a fixed order and hands
 * the photo tag list to a list adapter, built once from the Moshi passed to the constructor.
 */
package com.telrero.petbar_android.pojos

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.telrero.petbar_android.util.UploadablePhotoTag

/**
 * The adapter Moshi's code generator makes for PostUpload (@JsonClass(generateAdapter = true)), as
 * util/FeatureFlagsJsonAdapter is for FeatureFlags: Moshi does not write Kotlin classes by
 * reflection. The photo tags go through the adapters registered on the Moshi passed in.
 */
class PostUploadJsonAdapter(moshi: Moshi) : JsonAdapter<PostUpload>() {
    /**
     * selectName returns the key's index in this list, from 0 for type to 5 for hasStickers, or -1
     * for an unknown key; the when branches below rely on this order.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("type", "title", "description", "mediaUrl", "photoTags", "hasStickers")

    private val listOfTagsAdapter: JsonAdapter<List<UploadablePhotoTag>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java, UploadablePhotoTag::class.java))

    override fun fromJson(reader: JsonReader): PostUpload {
        var type: String? = null
        var title: String? = null
        var description: String? = null
        var mediaUrl: String? = null
        var photoTags: List<UploadablePhotoTag>? = null
        var hasStickers: Boolean? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> type = reader.nextString()
                1 -> title = reader.nextString()
                2 -> description = reader.nextString()
                // Only mediaUrl accepts an explicit JSON null here; a null in type, title or
                // description makes nextString throw.
                3 -> mediaUrl = if (reader.peek() == JsonReader.Token.NULL) reader.nextNull() else reader.nextString()
                4 -> photoTags = listOfTagsAdapter.fromJson(reader)
                5 -> hasStickers = reader.nextBoolean()
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A repeated key overwrites its earlier value. mediaUrl and photoTags may stay null, while
        // the other four must appear or a JsonDataException names the missing one and the reader
        // path.
        return PostUpload(
            type ?: throw JsonDataException("Required value 'type' missing at ${reader.path}"),
            title ?: throw JsonDataException("Required value 'title' missing at ${reader.path}"),
            description ?: throw JsonDataException("Required value 'description' missing at ${reader.path}"),
            mediaUrl,
            photoTags,
            hasStickers ?: throw JsonDataException("Required value 'hasStickers' missing at ${reader.path}")
        )
    }

    override fun toJson(writer: JsonWriter, value: PostUpload?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("type").value(value.type)
        writer.name("title").value(value.title)
        writer.name("description").value(value.description)
        writer.name("mediaUrl").value(value.mediaUrl)
        writer.name("photoTags")
        listOfTagsAdapter.toJson(writer, value.photoTags)
        writer.name("hasStickers").value(value.hasStickers)
        writer.endObject()
    }
}
