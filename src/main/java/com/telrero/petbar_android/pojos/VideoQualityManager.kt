package com.telrero.petbar_android.pojos

import android.content.Context
import android.preference.PreferenceManager

/**
 * Manager for the video quality of the application
 * The [videoQuality] defaults to [VideoQuality.Q360P]
 */
class VideoQualityManager {
    /**
     * The available qualities options
     */
    enum class VideoQuality {
        /**
         * The ordinal is what gets persisted, so reordering these constants changes the meaning of
         * stored values.
         */
        ORIGINAL, Q360P, Q720P
    }

    /**
     * Both arrays are indexed by VideoQuality.ordinal and must keep the enum's order and length.
     */
    private val qualityPrefixes = arrayOf("", "360p_", "720p_")
    private val qualityStrings = arrayOf("Original", "360p", "720p")

    /**
     * The video quality to be used
     */
    var videoQuality: VideoQuality = VideoQuality.Q360P
        private set

    /**
     * Retrieves the video quality prefix
     */
    val videoQualityPrefix: String
        get() {
            return qualityPrefixes[videoQuality.ordinal]
        }

    /**
     * Retrieves the video quality String representation
     */
    val videoQualityString: String
        get() {
            return qualityStrings[videoQuality.ordinal]
        }

    /**
     * Should be called when the application is initialized. Loads the stored quality, or stores 720p if none was saved yet
     */
    fun onInit(context: Context) {
        val sp = PreferenceManager.getDefaultSharedPreferences(context)

        // -1 means nothing is stored yet. The first launch then saves 720p, so the 360p default
        // applies only until onInit runs.
        val videoQualityValue = sp.getInt("PREF_VIDEO_QUALITY", -1)
        if (videoQualityValue < 0) {
            setVideoQuality(context, VideoQuality.Q720P)
        } else {
            // The stored int must be a valid ordinal, 0 to 2. Any other value throws here.
            videoQuality = VideoQuality.values()[videoQualityValue]
        }

    }

    /**
     * Sets the video quality to be used for this application
     */
    fun setVideoQuality(context: Context, quality: VideoQuality) {
        this.videoQuality = quality
        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = sp.edit()
        editor.putInt("PREF_VIDEO_QUALITY", videoQuality.ordinal)
        // The in-memory value is already updated, and apply() writes the preference
        // asynchronously.
        editor.apply()
    }
}
