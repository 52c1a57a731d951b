/*
 * Checks the rules the editor relies on, one at a time and without the UI. Commands from
 * FfmpegCommandBuilder run through FFmpegKit on a generated 10 fps clip and are checked by
 * duration and frame, the comparator's part order is checked, and so are the discount formatting
 * and the rating cool-down.
 */
package app.cutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.antonkarpenko.ffmpegkit.FFmpegKit;
import com.antonkarpenko.ffmpegkit.FFmpegSession;
import com.beltavan.boomerangmaker.TestHost;
import com.beltavan.boomerangmaker.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.boomerang.FfmpegCommandBuilder;
import app.boomerang.PriceFormatter;
import comparators.FileNameComparator;

/** The rules the editor rests on: ffmpeg commands, part order, prices, rating cool-down. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Runs before and after each test, because the price fields and the rating statics set here
     * outlive the test.
     */
    @Before
    @After
    public void reset() {
        TestHost.reset();
    }

    private static File run(String command, File out) throws Exception {
        AtomicReference<FFmpegSession> done = new AtomicReference<>();
        FFmpegKit.executeAsync(command, done::set);
        TestHost.waitFor(() -> done.get() != null);
        // A failing command fails the test with the command text as its message.
        assertFalse(command, done.get().getReturnCode().isValueError());
        return out;
    }

    @Test
    public void commandsCutReverseAndLoopTheClip() throws Exception {
        // A space in the folder: the quoted paths must stay one argument each.
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "my clips");
        // The space in the folder name is what tests the quoting.
        String src = TestHost.clip(dir, "in.mp4", 4).getPath();
        FfmpegCommandBuilder b = FfmpegCommandBuilder.getInstance();
        // A cut from 1 s to 3 s lasts 2 s, and its first frame is source frame 10 (1 s at 10 fps).
        File cut = run(b.buildCutCommand(src, "1", "3", dir + "/cut.mp4", "2"), new File(dir, "cut.mp4"));
        assertEquals(2, TestHost.duration(cut), 0.15);
        assertTrue(EditorFragmentTest.diff(cut, 0, new File(src), 10) < 2);
        File rev = run(b.buildReverseCommand(src, dir + "/rev.mp4"), new File(dir, "rev.mp4"));
        assertEquals(4, TestHost.duration(rev), 0.15);
        // The reversed copy starts on the source's last frame, 39.
        assertTrue(EditorFragmentTest.diff(rev, 0, new File(src), 39) < 2);
        // 4 s × factor 0.5 × 3 loops = 6 s.
        File loop = run(b.buildLoopCommand(src, dir + "/loop.mp4", 0.5f, 3, null), new File(dir, "loop.mp4"));
        assertEquals(6, TestHost.duration(loop), 0.25);
    }

    @Test
    public void reversedPartsAreJoinedLastPartFirst() {
        List<File> parts = new ArrayList<>();
        // Indices run to 10, so text order alone would put "reverse_video10" between 1 and 2; the
        // expected order needs numeric descending order.
        for (int i = 0; i <= 10; i++) parts.add(new File("reverse_video" + i + ".mp4"));
        Collections.shuffle(parts);
        parts.sort(FileNameComparator.BY_NAME);
        for (int i = 0; i <= 10; i++) assertEquals("reverse_video" + (10 - i) + ".mp4", parts.get(i).getName());
    }

    @Test
    public void yearlyDiscountIsAgainstTwelveMonths() {
        PriceFormatter.currency = "EUR";
        PriceFormatter.monthlyPrice = new BigDecimal("10");
        PriceFormatter.yearlyPrice = new BigDecimal("78.00");
        // Twelve months cost 120, and 78 / 120 = 0.65, which gives -35%.
        assertEquals("-35%", PriceFormatter.formatDiscountPercent());
        assertEquals("EUR 78.00 / year", PriceFormatter.formatYearlyPrice());
    }

    @Test
    public void ratingCoolDownIsThreeHundredSeconds() {
        EditorFragment editor = new EditorFragment();
        MainActivity.lastRatingTime = 1_000_000;
        // 299,999 ms after the last prompt is not yet due; exactly 300,000 ms is.
        assertFalse(editor.isRatingDue(1_299_999));
        assertTrue(editor.isRatingDue(1_300_000));
        MainActivity.hasRated = true;
        // Once the user has rated, no time passed brings the prompt back.
        assertFalse(editor.isRatingDue(9_000_000));
    }
}
