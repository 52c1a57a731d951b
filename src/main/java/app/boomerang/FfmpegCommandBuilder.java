package app.boomerang;

import android.content.Context;

import java.util.Locale;

/**
 * Builds FFmpeg command strings for FFmpegKit.executeAsync. Paths are in double quotes so that
 * spaces in them survive the split. All outputs are video only (H.264, ultrafast) and overwrite.
 */
public class FfmpegCommandBuilder {
    private static final String ENCODE = " -an -c:v libx264 -preset ultrafast ";
    private static FfmpegCommandBuilder instance;

    public static synchronized FfmpegCommandBuilder getInstance() {
        if (instance == null) {
            instance = new FfmpegCommandBuilder();
        }
        return instance;
    }

    /** Takes durationSec seconds from startSec; endSec is implied by the duration. */
    public String buildCutCommand(String src, String startSec, String endSec, String dst, String durationSec) {
        return "-y -ss " + startSec + " -i " + quote(src) + " -t " + durationSec + ENCODE + quote(dst);
    }

    public String buildReverseCommand(String src, String dst) {
        return "-y -i " + quote(src) + " -vf reverse" + ENCODE + quote(dst);
    }

    /** Plays src loopCount times with its timestamps scaled by speedFactor (0.5 = twice as fast). */
    public String buildLoopCommand(String src, String dst, float speedFactor, int loopCount, Context context) {
        return "-y -stream_loop " + (loopCount - 1) + " -i " + quote(src)
                + " -vf setpts=" + String.format(Locale.US, "%f", speedFactor) + "*PTS" + ENCODE + quote(dst);
    }

    private static String quote(String path) {
        return "\"" + path + "\"";
    }
}
