/* Stand-in for Play in-app update's AppUpdateInfo: 1 no update, 2 update available. */
package com.google.android.play.core.appupdate;

public class AppUpdateInfo {
    private final int updateAvailability;

    AppUpdateInfo(int updateAvailability) {
        this.updateAvailability = updateAvailability;
    }

    public int updateAvailability() {
        return updateAvailability;
    }

    /** Every update type is allowed for an offered update. */
    public boolean isUpdateTypeAllowed(int appUpdateType) {
        return updateAvailability == 2;
    }
}
