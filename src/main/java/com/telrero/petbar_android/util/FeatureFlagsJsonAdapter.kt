/*
 * Converts FeatureFlags to and from JSON with Moshi, mapping the single key "android" to the
 * featureFlags map. fromJson walks the object's keys, decodes "android" with a map adapter and
 * skips all other keys, while toJson writes only that key back.
 */
package com.telrero.petbar_android.util

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class FeatureFlagsJsonAdapter(
    moshi: Moshi
) : JsonAdapter<FeatureFlags>() {
    /**
     * For the name "android", selectName returns index 0 in these options.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("android")

    private val mapOfStringBooleanAdapter: JsonAdapter<Map<String, Boolean>> =
        moshi.adapter(Types.newParameterizedType(kotlin.collections.Map::class.java,
            String::class.java, Boolean::class.javaObjectType), emptySet(), "featureFlags")

    override fun fromJson(reader: JsonReader): FeatureFlags {
        reader.beginObject()
        var featureFlags: kotlin.collections.Map<String, Boolean>? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null under "android" is rejected instead of clearing the flags.
                0 -> featureFlags = mapOfStringBooleanAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'featureFlags' was null at ${reader.path}")
                -1 -> {
                    // Unknown keys are dropped with their values, so extra fields don't stop
                    // parsing.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return FeatureFlags().apply {
            // With no "android" key, the new object keeps its default empty HashMap.
            this.featureFlags = featureFlags ?: this.featureFlags
        }
    }

    override fun toJson(writer: JsonWriter, value: FeatureFlags?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("android")
        mapOfStringBooleanAdapter.toJson(writer, value.featureFlags)
        writer.endObject()
    }

    override fun toString(): String = buildString(42) {
            append("GeneratedJsonAdapter(").append("FeatureFlags").append(')')
        }
}
