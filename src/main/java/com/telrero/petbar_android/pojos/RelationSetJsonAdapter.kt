package com.telrero.petbar_android.pojos

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

/**
 * The adapter Moshi's code generator makes for RelationSet (@JsonClass(generateAdapter = true)),
 * as util/FeatureFlagsJsonAdapter is for FeatureFlags: Moshi does not read Kotlin classes by
 * reflection, and Profile, which it does read that way, holds two RelationSets.
 */
class RelationSetJsonAdapter(@Suppress("UNUSED_PARAMETER") moshi: Moshi) : JsonAdapter<RelationSet>() {
    private val options: JsonReader.Options = JsonReader.Options.of("friendRelationship", "followRelationship")

    override fun fromJson(reader: JsonReader): RelationSet {
        var friendRelationship = 0
        var followRelationship = 0
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> friendRelationship = reader.nextInt()
                1 -> followRelationship = reader.nextInt()
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return RelationSet(friendRelationship, followRelationship)
    }

    override fun toJson(writer: JsonWriter, value: RelationSet?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("friendRelationship").value(value.friendRelationship.toLong())
        writer.name("followRelationship").value(value.followRelationship.toLong())
        writer.endObject()
    }
}
