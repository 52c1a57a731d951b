package app.boomerang;

/** Records ad shows and free saves in Preferences. */
public class UsageTracker {

    /** Time of the last full-screen ad, in ms. */
    public static void recordLastShowDate() {
        Preferences.putLong("LAST_SHOW_DATE", System.currentTimeMillis());
    }

    /** Counts the saves of free users. */
    public static void recordFreeSave() {
        Preferences.putInt("FREE_SAVE_COUNT", Preferences.getInt("FREE_SAVE_COUNT", 0) + 1);
    }
}
