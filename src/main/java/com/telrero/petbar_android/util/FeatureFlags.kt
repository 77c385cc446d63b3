/*
 * Holds Android feature flags as a name-to-Boolean map read from a JSON object's "android" key,
 * guarding reads and merges with a lock on the map.
 */
package com.telrero.petbar_android.util

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi

@JsonClass(generateAdapter = true)
class FeatureFlags {
    @Json(name = "android") var featureFlags: Map<String, Boolean> = HashMap()

    fun isEnabled(name: String): Boolean {
        synchronized(featureFlags) {
            // Names missing from the map count as disabled.
            return featureFlags[name] ?: false
        }
    }

    fun loadFromJson(json: String) {
        try {
            synchronized(featureFlags) {
                val adapter = Moshi.Builder().build().adapter(FeatureFlags::class.java)
                // Newly loaded flags overwrite same-named entries and keep the others; the merge
                // only happens while the map is a HashMap.
                val loaded = adapter.fromJson(json) ?: return
                (featureFlags as? HashMap<String, Boolean>)?.putAll(loaded.featureFlags)
            }
        } catch (e: Exception) {
            // Malformed JSON leaves the current flags unchanged.
            e.printStackTrace()
        }
    }
}
