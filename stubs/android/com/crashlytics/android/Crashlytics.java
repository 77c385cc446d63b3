/*
 * Stand-in for the Crashlytics crash-reporting kit, which is not served here. It reports nothing
 * anywhere: a log line goes to Logcat once Fabric has been started with this kit.
 */
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Fabric;

public class Crashlytics {

    /** Like the real kit, refuses to log before Fabric.with has started it. */
    public static void log(int priority, String tag, String msg) {
        if (!Fabric.isInitialized()) {
            throw new IllegalStateException("Crashlytics must be initialized by calling Fabric.with() first");
        }
        Log.println(priority, tag, msg);
    }
}
