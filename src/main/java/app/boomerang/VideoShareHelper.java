package app.boomerang;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/** Opens the share sheet for a video. */
public class VideoShareHelper {

    public static void shareVideoUri(Activity activity, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("video/mp4");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, null));
    }

    /** Shares a file of the cache dir through the app's FileProvider. */
    public static void shareVideoFile(Activity activity, File file) {
        shareVideoUri(activity, FileProvider.getUriForFile(activity, "com.beltavan.boomerangmaker.provider", file));
    }
}
