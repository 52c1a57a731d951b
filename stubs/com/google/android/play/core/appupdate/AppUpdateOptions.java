/* Stand-in for Play in-app update's AppUpdateOptions: accepted and ignored. */
package com.google.android.play.core.appupdate;

public final class AppUpdateOptions {

    public static Builder newBuilder(int appUpdateType) {
        return new Builder();
    }

    public static final class Builder {
        public AppUpdateOptions build() {
            return new AppUpdateOptions();
        }
    }
}
