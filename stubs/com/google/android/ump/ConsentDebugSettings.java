/* Stand-in for UMP's ConsentDebugSettings: accepted and ignored. */
package com.google.android.ump;

import android.content.Context;

public final class ConsentDebugSettings {

    public static final class DebugGeography {
        public static final int DEBUG_GEOGRAPHY_EEA = 1;
    }

    public static final class Builder {
        public Builder(Context context) {
        }

        /**
         * Ignored here; UMP simulates this region for test devices.
         */
        public Builder setDebugGeography(int debugGeography) {
            return this;
        }

        public ConsentDebugSettings build() {
            return new ConsentDebugSettings();
        }
    }
}
