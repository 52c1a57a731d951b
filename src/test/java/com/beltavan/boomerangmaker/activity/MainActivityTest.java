/*
 * Drives MainActivity under Robolectric from its first launch through the chooser, the media
 * permission request, the device video grid, the copy into the trim screen, the update check and
 * the billing error toasts. Each test launches through TestHost and works out which screen is
 * showing from the class of the fragment in R.id.container. Tests set static hooks, such as the
 * billing stub's test purchase, the update flag and TestHost.Media.paths, and read statics such as
 * MainActivity.isPro. Each test therefore relies on TestHost.reset running both before and after
 * it.
 */
package com.beltavan.boomerangmaker.activity;

import static android.Manifest.permission.READ_MEDIA_VIDEO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.beltavan.boomerangmaker.R;
import com.beltavan.boomerangmaker.TestHost;
import com.beltavan.boomerangmaker.fragment.ChooserFragment;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;

import ads.InterstitialAdManager;
import ads.RewardedAdManager;
import app.boomerang.CacheFileUtils;
import app.boomerang.Preferences;
import app.cutter.CutterFragment;
import app.cutter.SaveVideoFragment;

/** Start, choose, pick and update, from MainActivity's real start. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    @After
    public void reset() {
        TestHost.reset();
    }

    /**
     * Returns the fragment now held in R.id.container, or null when there is none; tests compare
     * its class against ChooserFragment, SaveVideoFragment or CutterFragment.
     */
    private static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Presses Choose; onChosen follows the press animation. */
    private static void choose(MainActivity activity) {
        activity.findViewById(R.id.choose_button).performClick();
        TestHost.idle(300);
    }

    @Test
    public void startShowsChooserPreviewRestoresPurchaseOrShowsError() {
        // Set before launch so that the purchase restore on start finds an owned yearly
        // subscription, which the billing stub files under subs; the later asserts on isPro depend
        // on this.
        BillingClient.setTestPurchase("com.beltavan.oneyear");
        MainActivity activity = TestHost.launch();
        assertTrue(screen(activity) instanceof ChooserFragment);
        View button = activity.findViewById(R.id.choose_button);
        assertTrue(button.isShown());
        VideoView preview = activity.findViewById(R.id.url_view);
        // The preview is a raw resource addressed by package name and resource id, and START means
        // start() was already called on the view before anything prepared.
        assertEquals("android.resource://" + activity.getPackageName() + "/" + R.raw.url_preview,
                shadowOf(preview).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(preview).getCurrentVideoState());
        // The device's player prepares and renders: the preview loops and the button fades in.
        MediaPlayer player = new MediaPlayer();
        shadowOf(preview).getOnPreparedListener().onPrepared(player);
        shadowOf(player).invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        // This lets the button's fade-in run to its end, so its alpha reads exactly 1 and the
        // looping flag is set on the player the callback received.
        TestHost.idle(600);
        assertTrue(player.isLooping());
        assertEquals(1f, button.getAlpha(), 0f);
        // Ads were initialised (both preloads asked), billing restored the subscription.
        assertNotNull(InterstitialAdManager.adRequest);
        assertNotNull(RewardedAdManager.adRequest);
        assertTrue(MainActivity.isPro);
        assertTrue(Preferences.isPro());

        // A second activity started with an "error" extra hides the container and shows the error
        // view, with the extra's text placed in the editable message field.
        Intent intent = new Intent(activity, MainActivity.class).putExtra("error", "It broke");
        MainActivity failed = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        TestHost.idle(500);
        assertEquals(View.GONE, failed.findViewById(R.id.container).getVisibility());
        assertEquals(View.VISIBLE, failed.findViewById(R.id.errorView).getVisibility());
        assertEquals("It broke", ((EditText) failed.findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void chooseWithPermissionListsDeviceVideos() {
        // Registers TestHost.Media under the "media" authority, the one MediaStore queries use, so
        // the activity's video listing reads the two paths added here.
        Robolectric.setupContentProvider(TestHost.Media.class, "media");
        TestHost.Media.paths.add("/storage/emulated/0/DCIM/b.mp4");
        TestHost.Media.paths.add("/storage/emulated/0/DCIM/a.mp4");
        MainActivity activity = TestHost.launch();
        // Granted after launch but before Choose, so the press goes straight to the video list
        // without a permission request.
        shadowOf(activity.getApplication()).grantPermissions(READ_MEDIA_VIDEO);
        choose(activity);
        assertTrue(screen(activity) instanceof SaveVideoFragment);
        RecyclerView grid = activity.findViewById(R.id.rv_video);
        assertEquals(2, grid.getAdapter().getItemCount());
        // Checking the child count as well shows that both items were laid out as cells, not only
        // counted by the adapter.
        assertEquals(2, grid.getChildCount());
    }

    @Test
    public void chooseDeniedOffersAppSettings() {
        MainActivity activity = TestHost.launch();
        choose(activity);
        // Without a grant, Choose asks for READ_MEDIA_VIDEO with request code 100; the test then
        // delivers a denial itself through onRequestPermissionsResult.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertArrayEquals(new String[]{READ_MEDIA_VIDEO}, request.requestedPermissions);
        activity.onRequestPermissionsResult(100, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Remind Me Later", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Allow All", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Allow All opens this app's details page in system settings, closes the dialog and leaves
        // the chooser as the current screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.idle(100);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.fromParts("package", activity.getPackageName(), null), settings.getData());
        assertFalse(dialog.isShowing());
        assertTrue(screen(activity) instanceof ChooserFragment);
    }

    @Test
    public void pickCopiesVideoIntoCacheAndOpensTrim() throws Exception {
        Robolectric.setupContentProvider(TestHost.Media.class, "media");
        MainActivity activity = TestHost.launch();
        // The clip is written under the app's files dir so its bytes can be compared with the
        // cached copy afterwards.
        File video = TestHost.clip(new File(activity.getFilesDir(), "DCIM"), "pick.mp4", 1);
        TestHost.Media.paths.add(video.getPath());
        shadowOf(activity.getApplication()).grantPermissions(READ_MEDIA_VIDEO);
        choose(activity);
        ((RecyclerView) activity.findViewById(R.id.rv_video)).getChildAt(0).performClick();
        // Tapping the first cell should end on the trim screen; its "uri" argument holds the file
        // path of the copy, not the source path.
        TestHost.waitFor(() -> screen(activity) instanceof CutterFragment);
        File copy = new File(screen(activity).requireArguments().getString("uri"));
        // The copy must sit directly in the video cache dir and match the source byte for byte.
        assertEquals(CacheFileUtils.getVideoCacheDir(activity), copy.getParentFile());
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void resumeStartsUpdateFlowOnlyWhenOffered() {
        // With no update offered, launch starts no intent-sender request; after
        // setTestUpdateAvailable(true), a new launch does, since Play Core's update flow starts
        // through an intent sender.
        assertNull(shadowOf(TestHost.launch()).getLastIntentSenderRequest());
        AppUpdateManagerFactory.setTestUpdateAvailable(true);
        assertNotNull(shadowOf(TestHost.launch()).getLastIntentSenderRequest());
    }

    @Test
    public void purchaseErrorsShowTheirMessages() {
        MainActivity activity = TestHost.launch();
        // Codes pair with messages by index, matching the billing stub's constants: -1
        // disconnected, 12 network error, 7 already owned, 1 cancelled; 6 has no message of its
        // own, so the toast names the code.
        int[] codes = {-1, 12, 7, 1, 6};
        String[] messages = {activity.getString(R.string.message_billing_service_disconnected),
                activity.getString(R.string.message_billing_network_error),
                activity.getString(R.string.message_billing_already_owned),
                activity.getString(R.string.message_billing_cancelled), "Unexpected response code: 6"};
        for (int i = 0; i < codes.length; i++) {
            // The billing stub's BillingResult constructor is package-private, so reflection
            // builds each result.
            BillingResult result = ReflectionHelpers.callConstructor(BillingResult.class,
                    ClassParameter.from(int.class, codes[i]), ClassParameter.from(String.class, ""));
            // Null purchases here match what the stub delivers for a cancelled flow.
            activity.purchasesUpdatedListener.onPurchasesUpdated(result, null);
            assertEquals(messages[i], ShadowToast.getTextOfLatestToast());
        }
        // No purchase was set in this test, and none of these error codes grants pro.
        assertFalse(MainActivity.isPro);
    }
}
