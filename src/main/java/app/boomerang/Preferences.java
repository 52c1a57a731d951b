package app.boomerang;

import android.content.Context;
import android.content.SharedPreferences;

/** App settings in SharedPreferences; initialize must run before any other call. */
public class Preferences {
    private static Context appContext;
    private static SharedPreferences prefs;

    public static void initialize(Context context) {
        appContext = context.getApplicationContext();
        prefs = appContext.getSharedPreferences("boomerang_prefs", Context.MODE_PRIVATE);
    }

    /** The application context given to initialize, or null before it. */
    static Context getContext() {
        return appContext;
    }

    public static void setPro(boolean pro) {
        putBoolean("IS_PRO", pro);
    }

    public static boolean isPro() {
        return prefs.getBoolean("IS_PRO", false);
    }

    public static boolean isTrimEnabled() {
        return prefs.getBoolean("IS_TRIM", false);
    }

    public static void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public static void putFloat(String key, float value) {
        prefs.edit().putFloat(key, value).apply();
    }

    public static float getFloat(String key, float defValue) {
        return prefs.getFloat(key, defValue);
    }

    public static void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public static void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public static int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }
}
