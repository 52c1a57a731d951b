package app.boomerang;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * One Firebase Analytics event per app action. Uses the context Preferences was initialized with,
 * and logs nothing before that.
 */
public class AnalyticsHelper {

    private static void log(String event, String key, String value) {
        Context context = Preferences.getContext();
        if (context == null) return;
        Bundle params = new Bundle();
        if (key != null) params.putString(key, value);
        FirebaseAnalytics.getInstance(context).logEvent(event, params);
    }

    public static void logMainMenuShown() { log("main_menu_shown", null, null); }

    public static void logVideoSelected() { log("video_selected", null, null); }

    public static void logTrimVideoScreenOpened() { log("trim_video_screen_opened", null, null); }

    public static void logTrimDidPressNext(String duration) { log("trim_did_press_next", "duration", duration); }

    public static void logTrimDidFinish() { log("trim_did_finish", null, null); }

    public static void logTrimVideoSavingFailed(Exception e) { log("trim_video_saving_failed", "error", e.getMessage()); }

    public static void logAdWillClose() { log("ad_will_close", null, null); }

    public static void logLoopSettingsScreenOpened() { log("loop_settings_screen_opened", null, null); }

    public static void logVideoIsReadyToEdit() { log("video_is_ready_to_edit", null, null); }

    public static void logSaveProPressed() { log("save_pro_pressed", null, null); }

    public static void logSaveFreePressed() { log("save_free_pressed", null, null); }

    public static void logVideoSavingStarted(int direction, int loopCount, float speedFactor) {
        log("video_saving_started", "settings", "direction=" + direction + " loops=" + loopCount + " speed=" + speedFactor);
    }

    public static void logVideoDidSave() { log("video_did_save", null, null); }

    public static void logSubscriptionPressBuy(String productId) { log("subscription_press_buy", "product_id", productId); }

    public static void logPurchase(String productId) { log("purchase", "product_id", productId); }

    public static void logException(Exception e) { log("exception", "error", e.getMessage()); }

    public static void logRateAppDidAppear() { log("rate_app_did_appear", null, null); }

    public static void logRateAppDidRate(String rating) { log("rate_app_did_rate", "rating", rating); }

    public static void logRateAppDidClose() { log("rate_app_did_close", null, null); }
}
