package app.boomerang;

import android.app.AlertDialog;
import android.content.Context;

/** Simple message dialogs. */
public class DialogHelper {

    public static void showMessageDialog(Context context, String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
