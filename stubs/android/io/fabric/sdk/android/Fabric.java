/*
 * Stand-in for Fabric, the start-up of the Crashlytics kit, which is not served here. It only
 * records that it was started, so that Crashlytics.log works from then on.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static volatile boolean initialized;

    private Fabric() {
    }

    public static Fabric with(Fabric fabric) {
        initialized = true;
        return fabric;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder kits(Object... kits) {
            return this;
        }

        public Builder debuggable(boolean debuggable) {
            return this;
        }

        public Fabric build() {
            return new Fabric();
        }
    }
}
