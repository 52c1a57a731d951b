package com.beltavan.boomerangmaker;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.android.billingclient.api.BillingClient;
import com.beltavan.boomerangmaker.activity.MainActivity;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import ads.InterstitialAdManager;
import ads.RewardedAdManager;
import app.boomerang.AppConfig;
import app.boomerang.LoadingDialog;
import app.boomerang.PriceFormatter;

/** The host's part for the tests: the device's clips, its MediaStore, and waiting on the app. */
public final class TestHost {

    private static final String PROBE = AppConfig.connectivityUrl;

    private TestHost() {
    }

    /** Clears the statics that outlive a test in this JVM: the app's, the stand-ins' hooks, FileProvider's roots. */
    public static void reset() {
        // FileProvider keeps the first test's cache root; each test has its own data dir.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        MainActivity.isPro = false;
        MainActivity.lastRatingTime = 0;
        MainActivity.hasRated = false;
        PriceFormatter.currency = "";
        PriceFormatter.lifetimePrice = PriceFormatter.weeklyPrice = null;
        PriceFormatter.monthlyPrice = PriceFormatter.yearlyPrice = null;
        PriceFormatter.items.clear();
        AppConfig.mode = 0;
        AppConfig.connectivityUrl = PROBE;
        InterstitialAdManager.loading = RewardedAdManager.loading = false;
        InterstitialAdManager.interstitialAd = null;
        RewardedAdManager.rewardedAd = null;
        InterstitialAdManager.adRequest = RewardedAdManager.adRequest = null;
        BillingClient.setTestPurchase(null);
        AppUpdateManagerFactory.setTestUpdateAvailable(false);
        LoadingDialog.dismissLoading();
        System.clearProperty("ffmpegkit.binary");
    }

    /** Starts the app as Android does and lets the start settle. */
    public static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(500);
        return activity;
    }

    /** Advances the main looper's clock by ms in small steps. */
    public static void idle(long ms) {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Runs the main looper while background work (ffmpeg) goes on, until done or 60 s pass. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle(50);
            Thread.sleep(20);
        }
    }

    /**
     * A test clip made by ffmpeg (10 fps, each frame's grey level tells its number), known to the
     * device's metadata retriever.
     */
    public static File clip(File dir, String name, int seconds) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        run("ffmpeg", "-nostdin", "-y", "-f", "lavfi", "-i", "nullsrc=s=64x48:r=10,geq=lum=16+mod(N*7\\,200):cb=128:cr=128", "-t",
                String.valueOf(seconds), "-pix_fmt", "yuv420p", file.getPath());
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file.getPath()),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(seconds * 1000));
        return file;
    }

    /** A clip's length in seconds, as ffprobe reads it. */
    public static double duration(File file) throws Exception {
        return Double.parseDouble(run("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "csv=p=0", file.getPath()).trim());
    }

    private static String run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) throw new AssertionError(out);
        return out;
    }

    /**
     * The device's MediaStore videos: rows listed newest first; inserts get a row whose bytes land
     * in a file. Install with Robolectric.setupContentProvider(TestHost.Media.class, "media").
     */
    public static class Media extends ContentProvider {
        public static final List<String> paths = new ArrayList<>();
        public static final List<File> saved = new ArrayList<>();

        @Override
        public boolean onCreate() {
            paths.clear();
            saved.clear();
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Video.Media.DATA});
            for (String path : paths) cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            saved.add(new File(getContext().getCacheDir(), "gallery-" + saved.size() + ".mp4"));
            return Uri.withAppendedPath(uri, String.valueOf(saved.size() - 1));
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File file = saved.get(Integer.parseInt(uri.getLastPathSegment()));
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String getType(Uri uri) {
            return "video/mp4";
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
