package app.boomerang;

import android.util.Log;

/** Debug log of the app. */
public class Logger {

    public static void log(String message) {
        Log.d("Boomerang", message);
    }
}
