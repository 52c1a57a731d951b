/* Stand-in for Play in-app update's AppUpdateManagerFactory: no Play Store here, so no update is
   offered unless a test called setTestUpdateAvailable(true). */
package com.google.android.play.core.appupdate;

import android.content.Context;

public final class AppUpdateManagerFactory {
    static boolean updateAvailable;

    /** Test hook: whether the update check offers an update (allowed as immediate). */
    public static void setTestUpdateAvailable(boolean available) {
        updateAvailable = available;
    }

    public static AppUpdateManager create(Context context) {
        return new AppUpdateManager(context);
    }
}
