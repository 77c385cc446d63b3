package com.telrero.petbar_android.util.logging

import android.util.Log
import com.crashlytics.android.Crashlytics

class Logger {
    companion object {
        /**
         * logWithPriority: Logs the given message at the given priority. Tries to log to
         * Crashlytics. If that fails, logs to Logcat instead.
         */
        @JvmStatic
        fun logWithPriority(priority: Int = Log.DEBUG, tag: String, message: String?) {
            // A null message is replaced so neither Crashlytics nor Logcat receives null.
            val nonNullMessage = message ?: "(undefined exception)"
            // Only an IllegalStateException falls back to Logcat; any other exception propagates to the
            // caller.
            try {
                Crashlytics.log(priority, tag, nonNullMessage)
            } catch (e: IllegalStateException) {
                Log.e(tag, e.message)
                Log.println(priority, tag, nonNullMessage)
            }
        }

        /**
         * logDebug: Logs a debug message for the given log tag.
         */
        @JvmStatic
        fun logDebug(tag: String, message: String?) {
            logWithPriority(Log.DEBUG, tag, message)
        }
    }
}
