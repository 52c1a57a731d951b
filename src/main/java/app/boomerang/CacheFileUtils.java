package app.boomerang;

import android.content.Context;

import java.io.File;

/** The app's working folders: cache/temp, and the video cache inside it. */
public class CacheFileUtils {

    /** Creates the video cache folder. */
    public static void initialize(Context context) {
        getVideoCacheDir(context).mkdirs();
    }

    public static File getTempDir(Context context) {
        return new File(context.getCacheDir(), "temp");
    }

    public static File getVideoCacheDir(Context context) {
        return new File(getTempDir(context), "video");
    }
}
