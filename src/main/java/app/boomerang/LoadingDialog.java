package app.boomerang;

import android.app.ProgressDialog;
import android.content.Context;

/** A single modal progress dialog with a message. */
@SuppressWarnings("deprecation")
public class LoadingDialog {
    private static ProgressDialog dialog;

    /** Replaces any dialog still showing. */
    public static synchronized void showLoading(Context context, String message) {
        dismissLoading();
        dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.show();
    }

    /** Safe from any thread: Dialog.dismiss posts itself to the dialog's thread. */
    public static synchronized void dismissLoading() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
