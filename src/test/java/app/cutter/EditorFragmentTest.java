/*
 * Drives the editor end to end under Robolectric with real ffmpeg. Each test launches the app,
 * hands the editor a generated clip and waits for the background pipeline to write the reversed
 * copy and both joins. It then clicks through panels, save, the premium sheet and the rating
 * dialog, and checks durations, frames, shared uris and toasts. TestHost.waitFor runs the main
 * looper while ffmpeg works, whereas spin waits without running it so posted work stays queued.
 * hold and drain queue harmless ffmpeg commands, either to pause the worker or to wait until it
 * has finished everything queued before.
 */
package app.cutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.BillingClient;
import com.antonkarpenko.ffmpegkit.FFmpegKit;
import com.beltavan.boomerangmaker.R;
import com.beltavan.boomerangmaker.TestHost;
import com.beltavan.boomerangmaker.activity.MainActivity;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import ads.RewardedAdManager;
import app.boomerang.AppConfig;
import app.boomerang.CacheFileUtils;
import app.boomerang.Preferences;
import app.dialog.OptionsSheet;
import app.dialog.PromoBottomSheet;

/** The editor as the trim screen opens it: edit, save, premium, rate. */
@RunWith(RobolectricTestRunner.class)
public class EditorFragmentTest {
    /**
     * Set by open; every test calls open first, so helpers that read these fields need it to have
     * run.
     */
    private MainActivity a;
    private EditorFragment f;
    /**
     * The app's video cache dir; exported files and pipeline outputs are resolved against it.
     */
    private File dir;
    private File clip;

    /**
     * Runs both before and after each test, so statics left by a failed test cannot leak into the
     * next one.
     */
    @Before
    @After
    public void reset() {
        TestHost.reset();
    }

    /** A MediaStore that takes no new rows, as when the device's storage is full. */
    public static class Full extends TestHost.Media {
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // With a null row the app cannot write to the gallery, and proSavesWithoutSheet...
            // expects a toast and a FileProvider uri instead.
            return null;
        }
    }

    /** Launches the app and hands the editor a clip of the given length, as the trim screen does. */
    private void open(int seconds) throws Exception {
        // Registered under the "media" authority before launch, so the app's MediaStore inserts
        // and queries reach TestHost.Media from the start.
        Robolectric.setupContentProvider(TestHost.Media.class, "media");
        a = TestHost.launch();
        dir = CacheFileUtils.getVideoCacheDir(a);
        clip = TestHost.clip(dir, "clip.mp4", seconds);
        // The length goes in as milliseconds: 4 s becomes 4000.
        a.onTrimmed(clip.getPath(), seconds * 1000L);
        // Lets the fragment transaction commit, so the lookup below finds the editor in the
        // container.
        TestHost.idle(400);
        f = (EditorFragment) a.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Waits until both joins are written (idle again, step 0) and ffmpeg is idle. */
    private void ready() throws Exception {
        // The reverse-forward join is the last file the pipeline writes, so its existence together
        // with step 0 means all work is written.
        TestHost.waitFor(() -> f.pipelineStep == 0 && file("VideoPreview/reverse_forward_video.mp4").exists());
        // A file can exist before ffmpeg's callback has run; draining waits for the worker to
        // finish that command too.
        drain();
    }

    /** Waits without running the main looper, so what the app posts to it stays queued. */
    private static void spin(BooleanSupplier done) throws InterruptedException {
        // Unlike TestHost.waitFor, this only sleeps, so the main looper's queue is left untouched
        // for the caller to run task by task.
        long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(10);
        }
    }

    /** Holds ffmpeg's one worker, after what is queued now, until the latch opens. */
    private static CountDownLatch hold() {
        CountDownLatch latch = new CountDownLatch(1);
        // The callback blocks ffmpeg's worker until the latch opens, so every later command waits
        // behind it.
        FFmpegKit.executeWithArgumentsAsync(new String[]{"-version"}, s -> {
            try {
                latch.await(60, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        });
        // The caller must count it down, or the worker stays blocked for up to 60 s.
        return latch;
    }

    private static void drain() throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        // Queued behind everything already submitted, so the flag is set only once the earlier
        // commands have run.
        FFmpegKit.executeWithArgumentsAsync(new String[]{"-version"}, s -> done.set(true));
        TestHost.waitFor(done::get);
    }

    private File file(String path) {
        return new File(dir, path);
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        // Lets the work posted by the click run before the caller asserts.
        TestHost.idle(300);
    }

    private boolean shown(int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private DialogFragment sheet(Class<?> type) {
        // Sheets are looked up by their class name as tag; the result is null when that sheet is
        // not showing.
        return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(type.getName());
    }

    private void clickIn(Class<?> type, int id) {
        sheet(type).getDialog().findViewById(id).performClick();
        TestHost.idle(300);
    }

    private Intent started() throws Exception {
        // peek leaves the intent in place; the next line removes it, so a second call waits for a
        // new start.
        TestHost.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    private File[] exports() {
        // Exports are named with 8 digits, an underscore and 6 digits; the preview and join files
        // in subfolders do not match.
        return dir.listFiles((d, name) -> name.matches("Boomerang_\\d{8}_\\d{6}\\.mp4"));
    }

    /** The shared uri of the chooser that was opened. */
    private Uri shared() throws Exception {
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real ACTION_SEND intent, whose stream extra carries the uri.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Mean absolute difference of frame n of x and frame m of y, in grey levels. */
    static double diff(File x, int n, File y, int m) throws Exception {
        // Both frames are 64x48 grey bytes, so the loop compares 3072 pairs.
        byte[] p = frame(x, n), q = frame(y, m);
        long sum = 0;
        // Masking with 255 reads each byte as 0 to 255 rather than as a signed value.
        for (int i = 0; i < p.length; i++) sum += Math.abs((p[i] & 255) - (q[i] & 255));
        return (double) sum / p.length;
    }

    private static byte[] frame(File file, int n) throws Exception {
        // The select filter keeps only frame n, with its comma escaped for the filter syntax; grey
        // rawvideo gives one byte per pixel.
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-i", file.getPath(), "-vf",
                "select=eq(n\\," + n + ")", "-frames:v", "1", "-f", "rawvideo", "-pix_fmt", "gray", "-").start();
        byte[] out = p.getInputStream().readAllBytes();
        // A short read would mean frame n does not exist, for example n = 40 in a 4 s, 10 fps
        // clip.
        assertEquals(64 * 48, out.length);
        return out;
    }

    @Test
    public void editMakesReversedCopyAndJoinsThenOptionsChangePreview() throws Exception {
        open(4);
        ready();
        // At 10 fps a 4 s clip has frames 0 to 39, and each join is two 4 s clips, giving 8 s.
        assertEquals(4, TestHost.duration(file("Boomerang/reversed_video.mp4")), 0.25);
        assertEquals(8, TestHost.duration(file("VideoPreview/forwar_reverse_video.mp4")), 0.25);
        assertEquals(8, TestHost.duration(file("VideoPreview/reverse_forward_video.mp4")), 0.25);
        // The reversed copy's first frame must match the source's last, frame 39; the threshold is
        // 2 grey levels on average.
        assertTrue(diff(file("Boomerang/reversed_video.mp4"), 0, clip, 39) < 2);
        TestHost.idle(500);
        // Order 3 (forward-reverse, 8 s) at speed factor 0.5, 1x: 4 s.
        assertEquals("00:04", text(R.id.text_duration));
        // This order plays as two media items, and it drops to one after the switch to order one
        // below.
        assertEquals(2, f.exoPlayer.getMediaItemCount());
        assertTrue(shown(R.id.layout_panel_two));
        click(R.id.btn_tab_two);
        assertTrue(shown(R.id.layout_panel_three) && !shown(R.id.layout_panel_two));
        click(R.id.layout_direction_two);
        // The second loop choice doubles the 4 s: 8 s join × 0.5 × 2 loops = 8 s.
        assertEquals("00:08", text(R.id.text_duration));
        click(R.id.frame_tab_one);
        assertTrue(shown(R.id.layout_panel_one) && !shown(R.id.layout_panel_three));
        View bar = a.findViewById(R.id.seekbar_speed);
        long t = SystemClock.uptimeMillis();
        // A down and up at x = 0 puts the bar at its left end, which is the slowest speed.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, bar.getHeight() / 2f, 0));
        // Slowest speed: factor 2.0, played at 0.5.
        assertEquals("00:32", text(R.id.text_duration));
        // 8 s × 2 loops × 2.0 = 32 s.
        assertEquals(0.5f, f.exoPlayer.getPlaybackParameters().speed, 0f);
        click(R.id.frame_tab_three);
        assertTrue(shown(R.id.layout_panel_two) && !shown(R.id.layout_panel_one));
        click(R.id.layout_speed_one);
        // Order one uses the single 4 s clip: 4 × 2 loops × 2.0 = 16 s.
        assertEquals("00:16", text(R.id.text_duration));
        assertEquals(1, f.exoPlayer.getMediaItemCount());
        assertEquals(0.5f, f.exoPlayer.getPlaybackParameters().speed, 0f);
    }

    @Test
    public void editSplitsLongClipAndJoinsReversedPartsLastFirst() throws Exception {
        open(13);
        ready();
        File reversed = file("Boomerang/reversed_video.mp4");
        // At 10 fps the 13 s clip has frames 0 to 129.
        assertEquals(13, TestHost.duration(reversed), 0.25);
        assertEquals(26, TestHost.duration(file("VideoPreview/forwar_reverse_video.mp4")), 0.25);
        // It starts on the source's last frame and ends on its first: the parts in reverse order.
        assertTrue(diff(reversed, 0, clip, 129) < 2);
        assertTrue(diff(reversed, 129, clip, 0) < 2);
        // The folders for the split parts and their reversed copies are deleted once the join is
        // written.
        assertFalse(file("VideoSplit").exists() || file("VideoPartsReverse").exists());
    }

    @Test
    public void freeSaveGoesThroughSheetExportsAndSharesAgain() throws Exception {
        open(4);
        ready();
        click(R.id.layout_speed_two);
        assertTrue(shown(R.id.btn_save) && !shown(R.id.btn_save_pro));
        // A free save shows the options sheet first, and only its first option exports.
        click(R.id.btn_save);
        assertNotNull(sheet(OptionsSheet.class));
        clickIn(OptionsSheet.class, R.id.op_1);
        Uri uri = shared();
        File[] out = exports();
        assertEquals(1, out.length);
        // Reversed, 1x, speed factor 0.5: 2 s starting at the source's last frame.
        assertEquals(2, TestHost.duration(out[0]), 0.25);
        assertTrue(diff(out[0], 0, clip, 39) < 2);
        assertEquals(1, TestHost.Media.saved.size());
        // Media.insert appends the new row's index to the uri, so the first saved file is row 0.
        assertEquals(Uri.parse("content://media/external/video/media/0"), uri);
        assertTrue(Arrays.equals(Files.readAllBytes(out[0].toPath()),
                Files.readAllBytes(TestHost.Media.saved.get(0).toPath())));
        // The second save with unchanged options shares the same uri, with no new export or
        // gallery row.
        click(R.id.btn_save);
        clickIn(OptionsSheet.class, R.id.op_1);
        assertEquals(uri, shared());
        assertEquals(1, exports().length);
        assertEquals(1, TestHost.Media.saved.size());
    }

    @Test
    public void rewardedAdIsShownBeforeTheSave() throws Exception {
        // Queued before launch so the ad manager loads it during start-up.
        RewardedAd.queueTestAd();
        open(4);
        ready();
        assertNotNull(RewardedAdManager.rewardedAd);
        click(R.id.layout_speed_one);
        click(R.id.btn_save);
        // No idle after this click, so the step below is read before any posted main-thread work
        // runs.
        sheet(OptionsSheet.class).getDialog().findViewById(R.id.op_1).performClick();
        assertEquals(0, f.pipelineStep);
        assertNotNull(shared());
        // One showing, and no "watch the full advertisement" after the reward.
        assertEquals(0, ShadowToast.shownToastCount());
        // Order one, 1x, speed factor 0.5: 4 s × 0.5 = 2 s.
        assertEquals(4 * 0.5, TestHost.duration(exports()[0]), 0.25);
    }

    @Test
    public void proSavesWithoutSheetAndSharesCacheFileWhenMediaStoreRefuses() throws Exception {
        open(4);
        // Swapped in after launch, so the gallery insert at save time returns null.
        Robolectric.setupContentProvider(Full.class, "media");
        ready();
        Preferences.setPro(true);
        click(R.id.layout_direction_two);
        click(R.id.layout_speed_four);
        assertTrue(shown(R.id.btn_save) && !shown(R.id.btn_save_pro));
        click(R.id.btn_save);
        // Pro saves skip the options sheet and export at once.
        assertNull(sheet(OptionsSheet.class));
        Uri uri = shared();
        // The fallback uri comes from the app's FileProvider over the cache file rather than from
        // MediaStore.
        assertEquals("com.beltavan.boomerangmaker.provider", uri.getAuthority());
        assertEquals("Failed to save video", ShadowToast.getTextOfLatestToast());
        // Order 3 (forward-reverse, 8 s), 2x, speed factor 0.5.
        assertEquals(8, TestHost.duration(exports()[0]), 0.25);
    }

    @Test
    public void proSaveWaitsForTheJoinItsOrderNeeds() throws Exception {
        // Blocks the worker before launch, so the pipeline's first command cannot start until the
        // countdown.
        CountDownLatch start = hold();
        open(4);
        Preferences.setPro(true);
        // Saved while the reversed copy is made: order 3 exports once its join is written, and the
        // reverse-forward join follows that export.
        click(R.id.btn_save);
        start.countDown();
        // Once that join is written, the save is posted to the main thread, still queued here; run
        // task by task until it queued the export, and hold the worker right behind it.
        spin(() -> f.pipelineStep == 0);
        // Capped at 5000 tasks, so a step that never comes fails the assert below instead of
        // hanging.
        for (int i = 0; i < 5000 && f.pipelineStep != 13; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(13, f.pipelineStep);
        // Placed behind the queued export, so the join that follows it cannot run yet.
        CountDownLatch join = hold();
        TestHost.waitFor(() -> f.pipelineStep == 12);
        // Holds the worker after the join, so the second save's export waits until this opens.
        CountDownLatch after = hold();
        assertNotNull(shared());
        // Order 2 saved while its join is still to be written waits for it.
        click(R.id.layout_speed_three);
        click(R.id.btn_save);
        // Letting the join run moves the pipeline off step 12; the pending order-2 save then
        // queues its export behind the after latch.
        join.countDown();
        TestHost.waitFor(() -> f.pipelineStep != 12);
        TestHost.idle(100);
        after.countDown();
        // The second gallery insert gets row 1.
        assertEquals(Uri.parse("content://media/external/video/media/1"), shared());
        // Reverse then forward, 1x, speed factor 0.5: 4 s starting at the source's last frame.
        File saved = TestHost.Media.saved.get(1);
        assertEquals(4, TestHost.duration(saved), 0.25);
        assertTrue(diff(saved, 0, clip, 39) < 2);
    }

    @Test
    public void proSaveAfterAFailedExportExportsAgain() throws Exception {
        open(4);
        ready();
        Preferences.setPro(true);
        // The first save runs with this property set; the test then expects the next save to
        // export anyway.
        System.setProperty("ffmpegkit.binary", "false");
        click(R.id.btn_save);
        // Waits for that export's ffmpeg command to finish before the property is cleared.
        drain();
        TestHost.idle(100);
        System.clearProperty("ffmpegkit.binary");
        click(R.id.btn_save);
        assertNotNull(shared());
        // Order 3 (forward-reverse, 8 s), 1x, speed factor 0.5.
        assertEquals(4, TestHost.duration(exports()[0]), 0.25);
    }

    @Test
    public void premiumSheetShowsPricesLinksAndPurchaseResumesSave() throws Exception {
        // Port 0 lets the system pick a free port, read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // A length of -1 sends a 200 with no body, which is enough for the app's connectivity
            // probe.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        // Reset restores the original url afterwards from TestHost's saved copy.
        AppConfig.connectivityUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            open(4);
            ready();
            assertTrue(shown(R.id.btn_save_pro));
            a.findViewById(R.id.btn_save_pro).performClick();
            TestHost.waitFor(() -> sheet(PromoBottomSheet.class) != null);
            Dialog promo = sheet(PromoBottomSheet.class).getDialog();
            // The discount compares the year with twelve months: 24.99 / (12 × 4.99 = 59.88) ≈
            // 0.417, which gives -58%.
            String[] expected = {"USD 2.99 / week", "USD 4.99 / month", "USD 19.99 lifetime", "USD 24.99 / year", "-58%"};
            int[] ids = {R.id.txt_one_month, R.id.txt_monthly, R.id.txt_one_year, R.id.txt_yearly, R.id.txt_discount};
            for (int i = 0; i < ids.length; i++) {
                assertEquals(expected[i], ((TextView) promo.findViewById(ids[i])).getText().toString());
            }
            promo.findViewById(R.id.terms_btn).performClick();
            assertEquals(Uri.parse("https://vendor.example/terms.html"), started().getData());
            promo.findViewById(R.id.privacy_btn).performClick();
            assertEquals(Uri.parse("https://vendor.example/privacy.html"), started().getData());
            promo.findViewById(R.id.consent_btn).performClick();
            TestHost.idle(100);
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error showing consent form"));
            // With no test purchase set, billing reports a cancel, shows the toast and leaves the
            // user free.
            clickIn(PromoBottomSheet.class, R.id.layout_two);
            assertEquals(a.getString(R.string.message_billing_cancelled), ShadowToast.getTextOfLatestToast());
            assertFalse(Preferences.isPro());
            // Again through the options sheet's second option, for a free order.
            click(R.id.layout_speed_one);
            click(R.id.btn_save);
            clickIn(OptionsSheet.class, R.id.op_2);
            assertNotNull(sheet(PromoBottomSheet.class));
            // Set before the click, so this purchase completes and the paused save resumes.
            BillingClient.setTestPurchase("com.beltavan.oneyear");
            clickIn(PromoBottomSheet.class, R.id.layout_three);
            assertTrue(Preferences.isPro());
            assertNotNull(shared());
            // Order one, 1x, factor 0.5: 4 s × 0.5 = 2 s.
            assertEquals(2, TestHost.duration(exports()[0]), 0.25);
        } finally {
            // In finally, so a failing assert still frees the port.
            server.stop(0);
        }
    }

    @Test
    public void ratingShowsOnceAfterSaveStarsAndCloseWork() throws Exception {
        open(4);
        ready();
        Preferences.setPro(true);
        click(R.id.layout_speed_four);
        // The shadow keeps the controller in a private field; pausing and resuming through it acts
        // as a return from the share chooser.
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(a), "controller");
        click(R.id.btn_save);
        shared();
        controller.pause().resume();
        TestHost.idle(300);
        Dialog rating = ShadowDialog.getLatestDialog();
        assertTrue(rating.isShowing() && rating.findViewById(R.id.rate_dialog_star1) != null);
        assertEquals(a.getString(R.string.rate_dialog_title), ((TextView) rating.findViewById(R.id.rate_dialog_title)).getText().toString());
        // Within 300 s a second save brings no second prompt.
        click(R.id.btn_save);
        shared();
        controller.pause().resume();
        TestHost.idle(300);
        // Counts only dialogs with the rating close button, so other dialogs shown meanwhile do
        // not add to it.
        assertEquals(1, ratingDialogs());
        rating.findViewById(R.id.rate_dialog_close).performClick();
        assertFalse(rating.isShowing());
        // Moves the last prompt back 300 s, exactly the cool-down, so the next resume prompts
        // again.
        MainActivity.lastRatingTime -= 300_000;
        click(R.id.btn_save);
        shared();
        controller.pause().resume();
        TestHost.idle(300);
        assertEquals(2, ratingDialogs());
        rating = ShadowDialog.getLatestDialog();
        ImageView star2 = rating.findViewById(R.id.rate_dialog_star2);
        ImageView star3 = rating.findViewById(R.id.rate_dialog_star3);
        Object two = star2.getDrawable(), three = star3.getDrawable();
        star2.performClick();
        // A low rating opens nothing; only star 5 below starts the store page.
        assertNull(shadowOf(a).getNextStartedActivity());
        // Stars 1-2 are reloaded lit, star 3 stays off.
        assertTrue(star2.getDrawable() != two && star3.getDrawable() == three);
        rating.findViewById(R.id.rate_dialog_star5).performClick();
        assertEquals(Uri.parse("market://details?id=com.beltavan.boomerangmaker"), shadowOf(a).getNextStartedActivity().getData());
        TestHost.idle(400);
        // The dialog closes after a short delay, hence the idle before the check.
        assertFalse(rating.isShowing());
    }

    private long ratingDialogs() {
        return ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.rate_dialog_close) != null).count();
    }

    @Test
    public void proGatingOfOrderAndLoopOptionsInBothModes() throws Exception {
        open(4);
        ready();
        int[] orders = {R.id.layout_speed_one, R.id.layout_speed_two, R.id.layout_speed_three, R.id.layout_speed_four};
        int[] loops = {R.id.layout_direction_one, R.id.layout_direction_two, R.id.layout_direction_three, R.id.layout_direction_four};
        // Per mode: which orders (at 1x) need pro; loops above 1x always do.
        String[] proOrders = {"0011", "1110"};
        for (int mode = 0; mode < 2; mode++) {
            AppConfig.mode = mode;
            for (int o = 0; o < 4; o++) {
                click(loops[0]);
                click(orders[o]);
                // Each order is clicked with the first loop choice selected, so only the order
                // decides the gate.
                assertEquals("mode " + mode + " order " + o, proOrders[mode].charAt(o) == '1', shown(R.id.btn_save_pro));
                assertEquals(!shown(R.id.btn_save_pro), shown(R.id.btn_save));
            }
            // Picks an order that is free in this mode, index 0 for mode 0 and 3 for mode 1, so
            // the loop choice alone decides the gate.
            click(orders[mode == 0 ? 0 : 3]);
            for (int l = 1; l < 4; l++) {
                click(loops[l]);
                assertTrue("mode " + mode + " loop " + l, shown(R.id.btn_save_pro) && !shown(R.id.btn_save));
            }
        }
    }
}
