/*
 * Reads and writes the login response as a JSON object with the single key "profiles". fromJson
 * walks the object name by name, hands that value to the List<Profile> adapter Moshi builds, and
 * skips all else; toJson writes the same key back.
 */
package com.telrero.petbar_android.traits

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.telrero.petbar_android.pojos.Profile

/**
 * The adapter Moshi's code generator makes for GoogleSignInTraits.LoginResponse
 * (@JsonClass(generateAdapter = true)), as pojos/RelationSetJsonAdapter is for RelationSet: Moshi
 * does not read Kotlin classes by reflection.
 */
class GoogleSignInTraits_LoginResponseJsonAdapter(moshi: Moshi) : JsonAdapter<GoogleSignInTraits.LoginResponse>() {
    private val options: JsonReader.Options = JsonReader.Options.of("profiles")
    private val profilesAdapter: JsonAdapter<List<Profile>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java, Profile::class.java))

    override fun fromJson(reader: JsonReader): GoogleSignInTraits.LoginResponse {
        var profiles: List<Profile>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName gives 0 for "profiles" and -1 for any other name, which is skipped with
            // its value, so extra fields are ignored.
            when (reader.selectName(options)) {
                0 -> profiles = profilesAdapter.fromJson(reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Without a "profiles" key the response has null profiles; a repeated key keeps the last
        // value.
        return GoogleSignInTraits.LoginResponse(profiles)
    }

    override fun toJson(writer: JsonWriter, value: GoogleSignInTraits.LoginResponse?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("profiles")
        profilesAdapter.toJson(writer, value.profiles)
        writer.endObject()
    }
}
