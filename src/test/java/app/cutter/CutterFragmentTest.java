package app.cutter;

import static android.Manifest.permission.READ_MEDIA_VIDEO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import com.beltavan.boomerangmaker.R;
import com.beltavan.boomerangmaker.TestHost;
import com.beltavan.boomerangmaker.activity.MainActivity;
import com.beltavan.boomerangmaker.widget.VideoControllerView;
import com.beltavan.boomerangmaker.widget.VideoTimelineView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

import ads.InterstitialAdManager;
import app.boomerang.CacheFileUtils;
import app.boomerang.Preferences;

/** The trim screen's timeline, player and controller, the cut, back; the window rules. */
@RunWith(RobolectricTestRunner.class)
public class CutterFragmentTest {
    private MainActivity activity;

    @Before
    @After
    public void reset() {
        TestHost.reset();
    }

    private Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Start, gallery (permission granted), then the trim screen for a clip once its timeline loaded. */
    private CutterFragment openCutter(int seconds) throws Exception {
        activity = TestHost.launch();
        shadowOf(activity.getApplication()).grantPermissions(READ_MEDIA_VIDEO);
        activity.onChosen();
        TestHost.idle(100);
        File clip = TestHost.clip(new File(activity.getCacheDir(), "clips"), "clip.mp4", seconds);
        activity.onFileSaved(clip.getPath());
        TestHost.waitFor(Preferences::isTrimEnabled);
        return (CutterFragment) screen();
    }

    private static void touch(View view, int action, float x) {
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 20, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void trimDragSeeksLoopsRangeAndControllerPlaysPauses() throws Exception {
        View root = openCutter(10).requireView();
        VideoTimelineView timeline = root.findViewById(R.id.timeLine);
        VideoView video = root.findViewById(R.id.videoView);
        ShadowVideoView player = shadowOf(video);
        TextView seconds = root.findViewById(R.id.durationText);
        assertEquals(0.35f, timeline.getLeftProgress(), 1e-4f);
        assertEquals(0.65f, timeline.getRightProgress(), 1e-4f);
        assertEquals("00:03", seconds.getText().toString());

        // The device's player is prepared, at position 0 (the shadow keeps earlier seeks).
        player.setDuration(10000);
        video.seekTo(0);
        player.getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        assertEquals(3500, video.getCurrentPosition());
        // The device plays on to just before the right handle: the range starts again.
        video.seekTo(6460);
        TestHost.idle(50);
        assertEquals(3500, video.getCurrentPosition());

        // Drag the right handle to 88 % of the track: 3.5..8.8 s, counted as 4..9 s.
        float density = activity.getResources().getDisplayMetrics().density;
        float track = timeline.getWidth() - 46 * density;
        float rx = track * 0.65f + 16 * density;
        touch(timeline, MotionEvent.ACTION_DOWN, rx);
        touch(timeline, MotionEvent.ACTION_MOVE, rx + track * 0.23f);
        assertEquals(0.88f, timeline.getRightProgress(), 0.005f);
        assertEquals(ShadowVideoView.PAUSE, player.getCurrentVideoState());
        assertEquals((int) (timeline.getRightProgress() * 10000), video.getCurrentPosition());
        assertEquals("00:05", seconds.getText().toString());
        touch(timeline, MotionEvent.ACTION_UP, rx + track * 0.23f);
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        assertEquals(3500, video.getCurrentPosition());

        View icon = ((VideoControllerView) root.findViewById(R.id.llControls)).getChildAt(0);
        icon.performClick();
        assertEquals(ShadowVideoView.PAUSE, player.getCurrentVideoState());
        icon.performClick();
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
    }

    @Test
    public void nextCutsRangeIntoCacheAndOpensEditor() throws Exception {
        openCutter(10).requireView().findViewById(R.id.btn_next).performClick();
        TestHost.waitFor(() -> screen() instanceof EditorFragment);
        Bundle args = screen().requireArguments();
        File cut = new File(args.getString("uri"));
        assertEquals(new File(CacheFileUtils.getVideoCacheDir(activity), "cut_video.mp4"), cut);
        assertEquals(3000, args.getLong("duration"));
        assertEquals(3.0, TestHost.duration(cut), 0.15);
    }

    @Test
    public void nextShowsLoadedInterstitialThenCuts() throws Exception {
        InterstitialAd.queueTestAd();
        CutterFragment cutter = openCutter(4);
        assertNotNull(InterstitialAdManager.interstitialAd);
        AdRequest preload = InterstitialAdManager.adRequest;
        cutter.requireView().findViewById(R.id.btn_next).performClick();
        // Task by task: when the cut's loading dialog shows, the ad was shown and dismissed (dropped,
        // the next one requested).
        String cutting = activity.getString(R.string.saving_video);
        for (int i = 0; i < 5000 && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && cutting.equals(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage())); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertNull(InterstitialAdManager.interstitialAd);
        assertTrue(InterstitialAdManager.adRequest != preload);
        TestHost.waitFor(() -> screen() instanceof EditorFragment);
        assertTrue(new File(screen().requireArguments().getString("uri")).isFile());
    }

    @Test
    public void failedCutShowsErrorAndStays() throws Exception {
        CutterFragment cutter = openCutter(4);
        String error = activity.getString(R.string.video_process_error);
        // FFmpeg that cannot start, then FFmpeg that ends with an error code.
        for (String binary : new String[]{"/nonexistent/ffmpeg", "false"}) {
            System.setProperty("ffmpegkit.binary", binary);
            ShadowToast.reset();
            cutter.requireView().findViewById(R.id.btn_next).performClick();
            TestHost.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
            TestHost.idle(500);
            assertTrue(screen() == cutter);
        }
    }

    @Test
    public void backPopsAndSystemBackLeavesFromGallery() throws Exception {
        CutterFragment cutter = openCutter(4);
        cutter.requireView().findViewById(R.id.btn_back).performClick();
        TestHost.idle(300);
        assertTrue(screen() instanceof SaveVideoFragment);

        activity.onFileSaved(new File(activity.getCacheDir(), "clips/clip.mp4").getPath());
        TestHost.idle(100);
        assertTrue(screen() instanceof CutterFragment);
        activity.getOnBackPressedDispatcher().onBackPressed();
        TestHost.idle(100);
        assertTrue(screen() instanceof SaveVideoFragment);
        assertFalse(activity.isFinishing());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void timelineWindowRules() throws Exception {
        Preferences.initialize(RuntimeEnvironment.getApplication());
        // Trim off: a centred 3 s window for clips of 3 s or more, everything for shorter ones.
        assertWindow(9000, 0.1f, 0.2f, 1 / 3f, 2 / 3f);
        assertWindow(2000, 0.1f, 0.2f, 0f, 1f);
        // Unknown length, or trim on: the given ends stay.
        assertWindow(0, 0.1f, 0.2f, 0.1f, 0.2f);
        Preferences.putBoolean("IS_TRIM", true);
        assertWindow(9000, 0.1f, 0.2f, 0.1f, 0.2f);
    }

    /** As the trim screen loads it: frames released, then a 120 s clip. */
    @Test
    public void timelineLoadsEachFrameOnceCapsTheSpanAndTakesALiftWithoutListener() throws Exception {
        String path = "/clips/long.mp4";
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "120000");
        VideoTimelineView timeline = new VideoTimelineView(RuntimeEnvironment.getApplication(), null);
        timeline.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), 0);
        timeline.layout(0, 0, 400, timeline.getMeasuredHeight());
        timeline.releaseFrames();
        boolean[] loaded = {false};
        timeline.loadVideo(path, () -> loaded[0] = true);
        TestHost.waitFor(() -> loaded[0]);
        // 60 s at most: half of the clip.
        assertEquals(0.5f, timeline.getRightProgress(), 1e-4f);
        // A second draw before the first frame is back starts no second extraction.
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, timeline.getMeasuredHeight(), Bitmap.Config.ARGB_8888));
        timeline.draw(canvas);
        timeline.draw(canvas);
        List<?> frames = ReflectionHelpers.getField(timeline, "frames");
        int count = ReflectionHelpers.<Integer>getField(timeline, "frameCount");
        TestHost.waitFor(() -> frames.size() > count);
        for (int i = 0; i < 20; i++) {
            Thread.sleep(10);
            TestHost.idle(50);
        }
        assertEquals(count + 1, frames.size());
        touch(timeline, MotionEvent.ACTION_UP, 0);
    }

    private static void assertWindow(long ms, float l, float r, float left, float right) throws Exception {
        String path = "/clips/" + ms + ".mp4";
        if (ms > 0) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path),
                    MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
        }
        VideoTimelineView timeline = new VideoTimelineView(RuntimeEnvironment.getApplication(), null);
        boolean[] loaded = {false};
        timeline.loadVideo(path, () -> loaded[0] = true);
        TestHost.waitFor(() -> loaded[0]);
        timeline.setProgress(l, r);
        assertEquals(left, timeline.getLeftProgress(), 1e-4f);
        assertEquals(right, timeline.getRightProgress(), 1e-4f);
    }
}
