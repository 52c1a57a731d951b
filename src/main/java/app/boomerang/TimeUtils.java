package app.boomerang;

import android.media.MediaMetadataRetriever;

import com.beltavan.boomerangmaker.activity.MainActivity;

import java.io.File;
import java.util.Locale;

/** Time formatting, media duration and file deletion helpers. */
public class TimeUtils {

    /** E.g. 75.4 s gives "01:15". */
    public static String formatMinutesSeconds(float seconds) {
        int total = (int) seconds;
        return String.format(Locale.US, "%02d:%02d", total / 60, total % 60);
    }

    /** E.g. 75400 ms gives "01:15". */
    public static String formatMillis(int ms) {
        return formatMinutesSeconds(ms / 1000f);
    }

    /** Deletes a file or a folder with all its contents. */
    public static boolean deleteRecursively(File file) {
        return MainActivity.deleteRecursively(file);
    }

    /** The video's duration in ms, or 0 when it cannot be read. */
    public static long getDurationMillis(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
