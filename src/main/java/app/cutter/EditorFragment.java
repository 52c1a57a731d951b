/*
 * Turns a video into a looping clip and saves it. On start it reverses the source with FFmpegKit,
 * either in one run or, past 9000 ms, by reversing 6-second segments and joining them, then builds
 * forward-reverse and reverse-forward joins for preview. pipelineStep is the shared state: each
 * finished session passes through onFfmpegSessionDone to onFfmpegComplete, which reads it and
 * starts the next run. Direction, loop and speed pickers drive an ExoPlayer preview and the length
 * label, and saving goes through a purchase sheet, a rewarded ad or a direct pro save into
 * exportVideo.
 */
package app.cutter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorListener;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.antonkarpenko.ffmpegkit.FFmpegKit;
import com.antonkarpenko.ffmpegkit.FFmpegSession;
import com.antonkarpenko.ffmpegkit.SessionState;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.material.button.MaterialButton;
import com.beltavan.boomerangmaker.R;
import com.beltavan.boomerangmaker.activity.MainActivity;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ads.RewardedAdManager;

import app.boomerang.AnalyticsHelper;
import app.boomerang.AppConfig;
import app.boomerang.CacheFileUtils;
import app.boomerang.DialogHelper;
import app.boomerang.FfmpegCommandBuilder;
import app.boomerang.LoadingDialog;
import app.boomerang.Logger;
import app.boomerang.MediaStoreHelper;
import app.boomerang.Preferences;
import app.boomerang.PriceFormatter;
import app.boomerang.SineInterpolator;
import app.boomerang.TimeUtils;
import app.boomerang.UsageTracker;
import app.boomerang.VideoShareHelper;

import app.dialog.OptionsSheet;
import app.dialog.PromoBottomSheet;
import app.dialog.RatingDialog;

import comparators.FileNameComparator;

/**
 * Listens to both bottom sheets. PromoBottomSheet reports its four purchase tiles through the
 * onLayout methods, and OptionsSheet reports its two choices through onFirstOptionClicked and
 * onSecondOptionClicked.
 */
public class EditorFragment extends Fragment implements PromoBottomSheet.PromoListener, OptionsSheet.OptionsListener {
    /**
     * Index of the chosen output, 0 to 3. saveByDirection and preparePlayer map 0 to the source, 1
     * to the reversed copy, 2 to reversed then source, and 3 to source then reversed. The starting
     * 3 is the selection that initViews animates in.
     */
    private int direction = 3;
    /**
     * The -1 starting values here, in lastLoopCount and in lastSpeedFactor never match a real
     * selection, so the first export always runs FFmpeg.
     */
    private int lastDirection = -1;
    /**
     * Set before the loop-count animation runs. Any value above 0 makes updateSaveButtons require a
     * purchase.
     */
    private int selectedLoopOption = 0;
    /**
     * Index of the segment being reversed. While it is below partCount, onFfmpegComplete posts
     * another partHandler message. The handler resets both to 0 when it starts the last segment,
     * which ends the chain.
     */
    int partIndex = 0;
    private int partCount;
    /**
     * Multiplier for the shown length and for the export command, taken from slowSpeeds by the
     * seek bar. The starting pair of 0.5 and playbackSpeed 2.0 matches seek bar index 6 of both
     * arrays.
     */
    private float speedFactor = 0.5f;
    /**
     * Set by onRewardEarned while the ad is on screen. onAdDismissedFullScreenContent reads it to
     * decide whether to save, then clears it.
     */
    private boolean rewardEarned = false;
    /**
     * Loop multiplier 1 to 4. The loop handlers set it before their animation, so the label update
     * at animation end uses the new value.
     */
    private int loopCount = 1;
    /**
     * Preview speed handed to ExoPlayer as PlaybackParameters. preparePlayer applies it again to
     * every new player.
     */
    private float playbackSpeed = 2.0f;
    private float lastSpeedFactor = -1.0f;

    /**
     * Callbacks into the hosting context, which initViews casts to this type. loadPrices reports
     * back through PriceStatusListener. launchPurchase takes a product id plus "inapp" for a
     * one-time buy or "subs" for a subscription.
     */
    public interface EditorHost {
        void loadPrices(MainActivity.PriceStatusListener priceStatusListener);
        void launchPurchase(String productId, String type);
    }

    /**
     * Stays null until initViews runs, 300 ms after the view is created, which is why each
     * purchase tile checks it.
     */
    private EditorHost host;
    /**
     * The first tile is the only one-time purchase; the other three start subscriptions. Each tap
     * is logged with its product id before the host opens the store flow.
     */
    @Override
    public void onLayoutOneClicked() {
        AnalyticsHelper.logSubscriptionPressBuy("com.beltavan.purchase.forever");
        if (host != null) {
            host.launchPurchase("com.beltavan.purchase.forever", "inapp");
        }
    }

    @Override
    public void onLayoutTwoClicked() {
        AnalyticsHelper.logSubscriptionPressBuy("com.beltavan.weekly");
        if (host != null) {
            host.launchPurchase("com.beltavan.weekly", "subs");
        }
    }

    @Override
    public void onLayoutThreeClicked() {
        AnalyticsHelper.logSubscriptionPressBuy("com.beltavan.oneyear");
        if (host != null) {
            host.launchPurchase("com.beltavan.oneyear", "subs");
        }
    }

    @Override
    public void onLayoutFourClicked() {
        AnalyticsHelper.logSubscriptionPressBuy("com.beltavan.subscription");
        if (host != null) {
            host.launchPurchase("com.beltavan.subscription", "subs");
        }
    }


    /**
     * Created lazily by preparePlayer. releasePlayer sets it back to null on pause, on destroy and
     * before the purchase sheet, so code that touches it checks for null first.
     */
    ExoPlayer exoPlayer;
    /**
     * Built in reverseSplitParts on the main looper. Each message it receives starts reversing the
     * next segment.
     */
    private Handler partHandler;
    // 0 idle, 8 split, 9 reverse parts, 10 concat parts, 11/12 build preview joins, 13 export
    protected int pipelineStep = 0;
    /**
     * Marks a save that was asked for while FFmpeg was busy. Cases 11 and 12 of onFfmpegComplete
     * check it to resume the save once the pipeline is idle, and resetSaveFlag clears it after the
     * export finishes.
     */
    private boolean needsSave = false;
    /**
     * Output of the source-then-reversed join, exported for direction 3. Null until step 10
     * finishes and that join is queued.
     */
    private String forwardReversePath = null;
    /**
     * Output of the reversed-then-source join, exported for direction 2. Case 13 of
     * onFfmpegComplete treats null as a join still owed and runs it after the export.
     */
    private String reverseForwardPath = null;
    /**
     * Path from the "uri" argument. It is used as a plain file path both for FFmpeg input and for
     * FileProvider, so it must name a file on disk.
     */
    private String sourceUri;
    /**
     * Target of the export in progress. exportVideo sets it, and it is cleared once step 13
     * completes.
     */
    private String outputPath;
    /**
     * File written by the last export. exportVideo shares it again when the settings have not
     * changed, and case 13 opens it for the gallery copy.
     */
    private String lastOutputPath;
    /**
     * Joined command of the last segment reversal. When a finished command matches it, every
     * segment has been reversed and the concat starts.
     */
    private String lastCommand;
    private int lastLoopCount = -1;
    /**
     * MediaStore uri of the last gallery copy. When it is set, resharing uses it instead of the
     * cache file.
     */
    private Uri savedUri = null;


    /**
     * The direction views come in groups of four, indexed like direction: option layouts, icons
     * and labels. applyDirection shows only the chosen label and paints its layout blue.
     */
    private TextView directionLabelOne;
    private TextView directionLabelTwo;
    private ImageButton directionIconOne;
    private ImageButton directionIconThree;
    private ImageButton directionIconFour;
    private TextView directionLabelThree;
    private FrameLayout tabBackgroundTwo;
    private ImageButton tabButtonOne;
    private ImageButton tabButtonTwo;
    private ConstraintLayout panelThree;
    /**
     * The four loop layouts and labels map to loopCount 1 to 4 and to selectedLoopOption 0 to 3.
     */
    private ConstraintLayout loopOptionOne;
    private ConstraintLayout loopOptionThree;
    private ConstraintLayout loopOptionFour;
    private TextView loopLabelOne;
    private TextView loopLabelTwo;
    private TextView loopLabelThree;
    private TextView loopLabelFour;
    private ConstraintLayout loopOptionTwo;
    private FrameLayout tabBackgroundThree;
    private ImageButton tabButtonThree;
    private ConstraintLayout directionOptionOne;
    private ConstraintLayout directionOptionThree;
    private ConstraintLayout directionOptionFour;
    private TextView directionLabelFour;
    private ImageButton directionIconTwo;
    private ConstraintLayout directionOptionTwo;
    private FrameLayout tabBackgroundOne;
    private ConstraintLayout panelOne;
    private ConstraintLayout panelTwo;
    /**
     * Parallel arrays indexed by seek bar progress 0 to 6. Each slowSpeeds entry is the reciprocal
     * of the matching fastSpeeds entry: preview speed 0.75 pairs with factor 1.3333334, so faster
     * playback means a shorter shown length. Example: progress 1 with displayValue 4000 and
     * loopCount 1 shows 5333 ms.
     */
    private final float[] slowSpeeds = {2.0f, 1.3333334f, 1.0f, 0.8f, 0.6666667f, 0.5714286f, 0.5f};
    private final float[] fastSpeeds = {0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 1.75f, 2.0f};
    /**
     * Flipped by toggleLoopMode. restartPreview sets 0 and leaves it at 1, while
     * startReversePreview sets 1 and leaves it at 0.
     */
    private int toggleState = 0;
    private PlayerView playerView;
    /**
     * Base length in ms before speed and loop scaling. It is videoDuration for directions 0 and 1,
     * and twice that for 2 and 3, which play the clip both ways.
     */
    private float displayValue;
    /**
     * Source length in ms, taken from the player's first STATE_READY. 0 means not yet known, and
     * only that case fills it.
     */
    private float videoDuration = 0;
    private TextView durationText;
    /**
     * Single background thread for the blocking connectivity probe, so the HTTP check stays off
     * the main thread. Shut down in onDestroy.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Hands work from background threads back to the main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Written by updateSaveButtons. It only affects the save path when combined with the pro check
     * in isPurchaseNeeded.
     */
    private boolean purchaseNeeded;
    /**
     * Set once the purchase sheet is opened from the save path, so onPremiumStatusChanged knows to
     * continue the save after a status change.
     */
    private boolean purchaseChecked = false;
    /**
     * Set when a share starts. onResume then offers the rating dialog once and clears it.
     */
    private boolean savedToGallery = false;
    private FrameLayout proBanner;

    /**
     * True between onSaveInstanceState and the next onResume. showPromoSheet does not show its
     * sheet during that window.
     */
    private boolean isSavingState = false;
    /**
     * Set once processing starts in initViews. Cleared when the reversed copy is done or FFmpeg
     * reports an error. While set, directions 2 and 3 skip their preview in applyDirection.
     */
    private boolean isReversing;
    /**
     * Both save buttons and the save frame call onSaveClicked. updateSaveButtons and
     * updateAdButtons only choose which button is visible.
     */
    private MaterialButton showAdButton;
    private MaterialButton purchaseButton;
    private View rootView;

    /**
     * Created in initViews with this fragment as listener and reused for every showing. isAdded
     * checks stop a second show.
     */
    private PromoBottomSheet subscriptionSheet;
    private OptionsSheet watchAdSheet;
    /**
     * Chosen in initViews before any FFmpeg run, so it can name a file that does not exist yet.
     * preparePlayer does nothing until it is set.
     */
    private String reversedVideoPath;


    /**
     * Shrinks the view to 0.9 over 200 ms. MenuClickListener pops the back stack when the
     * animation ends.
     */
    private void onBackClicked(View v) {

        ViewCompat.animate(v).setDuration(200L)
                .scaleX(0.9f).scaleY(0.9f)
                .setInterpolator(new SineInterpolator())
                .setListener(new MenuClickListener(this))
                .withLayer().start();
    }

    /**
     * Same press animation. PremiumClickListener then checks the network and opens the purchase
     * sheet.
     */
    private void onPremiumClicked(View v) {
        ViewCompat.animate(v).setDuration(200L)
                .scaleX(0.9f).scaleY(0.9f)
                .setInterpolator(new SineInterpolator())
                .setListener(new PremiumClickListener(this))
                .withLayer().start();
    }

    /**
     * The decision is made at animation end, so it sees the latest direction and loop choice. A
     * charged setting without pro goes through the network probe to the purchase sheet. Anything
     * else counts as a free save and goes to the ad sheet, or straight to saving for pro users.
     */
    private void onSaveClicked(View v) {
        ViewCompat.animate(v).setDuration(200L)
                .scaleX(0.9f).scaleY(0.9f)
                .setInterpolator(new SineInterpolator())
                .setListener(new ViewPropertyAnimatorListener() {
                    @Override public void onAnimationStart(View view) {}

                    @Override
                    public void onAnimationEnd(View view) {
                        if (isPurchaseNeeded()) {
                            AnalyticsHelper.logSaveProPressed();
                            checkNetworkAsync();
                            return;
                        }
                        AnalyticsHelper.logSaveFreePressed();
                        UsageTracker.recordFreeSave();
                        requestRewardDialog();
                    }

                    @Override public void onAnimationCancel(View view) {}
                }).withLayer().start();
    }


    /**
     * Copies the export into the shared gallery through MediaStoreHelper and opens a share. On
     * success the uri is kept, so a repeat save with the same settings can share it again. On
     * failure the cache file itself is shared. savedToGallery is set on both paths so onResume can
     * offer the rating dialog.
     */
    public void saveToGallery(Context context, File videoFile) {
        if (getActivity() == null) return;
        if (context == null) return;


        // Use MediaStore to save to public gallery
        Uri uri = MediaStoreHelper.saveVideo(context, videoFile, videoFile.getName());
        if (uri != null) {
            Log.d("EditorFragment", "Video saved to gallery: " + uri);
            savedUri = uri;
            savedToGallery = true;
            VideoShareHelper.shareVideoUri(getActivity(), uri);
        } else {
            Log.e("EditorFragment", "Failed to save video to gallery");
            Toast.makeText(context, "Failed to save video", Toast.LENGTH_SHORT).show();
            // Fallback to file sharing
            savedToGallery = true;
            VideoShareHelper.shareVideoFile(getActivity(), videoFile);
        }
    }
    /**
     * Blocking check, run on the executor thread by checkNetworkInBackground. It needs an active,
     * connected network and then an HTTP 200 from AppConfig.connectivityUrl within a 1000 ms
     * connect timeout. Any other status, an IOException or a null context gives false.
     */
    private boolean isInternetAvailable(Context context) {
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnected()) {
                try {
                    HttpURLConnection urlc = (HttpURLConnection) (new URL(AppConfig.connectivityUrl).openConnection());
                    urlc.setRequestProperty("User-Agent", "test");
                    urlc.setRequestProperty("Connection", "close");
                    urlc.setConnectTimeout(1000);
                    urlc.connect();
                    if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        return true;
                    }
                } catch (IOException e) {
                    Log.i("warning", "Error checking internet connection", e);
                }
            }
        }
        return false;
    }


    /**
     * Each icon animates its enclosing option layout, while each layout animates itself. The icon
     * and layout of a pair pass the same value: the fourth pair passes 3, down to 0 for the first.
     */
    private void onDirectionIconFourClicked(View v) {
        animateDirectionSelection(directionOptionFour, 3);
    }

    private void onDirectionIconThreeClicked(View v) {
        animateDirectionSelection(directionOptionThree, 2);
    }

    private void onDirectionIconTwoClicked(View v) {
        animateDirectionSelection(directionOptionTwo, 1);
    }

    private void onDirectionIconOneClicked(View v) {
        animateDirectionSelection(directionOptionOne, 0);
    }

    private void onDirectionOptionFourClicked(View v) {
        animateDirectionSelection(v, 3);
    }

    private void onDirectionOptionThreeClicked(View v) {
        animateDirectionSelection(v, 2);
    }

    private void onDirectionOptionTwoClicked(View v) {
        animateDirectionSelection(v, 1);
    }

    private void onDirectionOptionOneClicked(View v) {
        animateDirectionSelection(v, 0);
    }

    /**
     * The value is applied in the onAnimationEnd callback of the press animation, not at the moment of the
     * click.
     */
    private void animateDirectionSelection(View target, final int value) {
        ViewCompat.animate(target).setDuration(200L)
                .scaleX(0.9f).scaleY(0.9f)
                .setInterpolator(new SineInterpolator())
                .setListener(new ViewPropertyAnimatorListener() {
                    @Override public void onAnimationStart(View view) {}

                    @Override
                    public void onAnimationEnd(View view) {
                        applyDirection(value);
                    }

                    @Override public void onAnimationCancel(View view) {}
                }).withLayer().start();
    }

    /**
     * The parameter shadows the field. this.direction is stored first so that preparePlayer and
     * saveByDirection see the new value. Black tints the unselected icons and white the selected
     * one.
     */
    private void applyDirection(int direction) {
        if (getContext() == null) return;
        this.direction = direction;
        DrawableCompat.setTint(directionIconOne.getDrawable(), Color.BLACK);
        DrawableCompat.setTint(directionIconTwo.getDrawable(), Color.BLACK);
        DrawableCompat.setTint(directionIconThree.getDrawable(), Color.BLACK);
        DrawableCompat.setTint(directionIconFour.getDrawable(), Color.BLACK);

        directionOptionOne.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.tag));
        directionOptionTwo.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.tag));
        directionOptionThree.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.tag));
        directionOptionFour.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.tag));

        directionLabelOne.setAlpha(0f);
        directionLabelTwo.setAlpha(0f);
        directionLabelThree.setAlpha(0f);
        directionLabelFour.setAlpha(0f);

        // Directions 0 and 1 play one pass, so the label uses videoDuration; 2 and 3 play forward
        // and back and use twice that. Example: a 4000 ms clip shows 4000 for direction 1 and 8000
        // for direction 3, before speed and loop scaling.
        switch (direction) {
            case 0:
                directionLabelOne.setAlpha(1f);
                directionOptionOne.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.tag_blue));
                DrawableCompat.setTint(directionIconOne.getDrawable(), Color.WHITE);
                preparePlayer();
                displayValue = videoDuration;
                updateDurationText();
                break;

            case 1:
                directionLabelTwo.setAlpha(1f);
                directionOptionTwo.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.tag_blue));
                DrawableCompat.setTint(directionIconTwo.getDrawable(), Color.WHITE);
                preparePlayer();
                displayValue = videoDuration;
                updateDurationText();
                break;

            case 2:
                directionLabelThree.setAlpha(1f);
                directionOptionThree.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.tag_blue));
                DrawableCompat.setTint(directionIconThree.getDrawable(), Color.WHITE);
                // The reversed copy is not ready yet. The buffering dialog appears after 500 ms
                // and stays until onReversedCopyReady closes it. The early return also skips
                // updateSaveButtons.
                if (isReversing) {
                    new Handler().postDelayed(this::showBufferingMessage, 500);
                    return;
                }
                startReversePreviewOnUi();
                displayValue = videoDuration * 2;
                updateDurationText();
                break;

            case 3:
                directionLabelFour.setAlpha(1f);
                directionOptionFour.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.tag_blue));
                DrawableCompat.setTint(directionIconFour.getDrawable(), Color.WHITE);
                // Same wait as direction 2, but the posted task is empty, so no dialog appears.
                // The step-10 branch of onFfmpegComplete starts this preview once the reversed
                // copy exists.
                if (isReversing) {
                    new Handler().postDelayed(() -> noOp(), 500);
                    return;
                }
                restartPreviewOnUi();
                displayValue = videoDuration * 2;
                updateDurationText();
                break;

            default:
                break;
        }
        // Recomputes purchaseNeeded and button visibility for the new direction.
        updateSaveButtons();
    }

    /**
     * A label tap animates the option layout, not the label, so the layout receives the blue
     * background in animateLoopSelection.
     */
    private void onLoopLabelTwoClicked(View v) {
        loopCount = 2;
        animateLoopSelection(loopOptionTwo, loopLabelTwo, 1);
    }

    /**
     * Shown length = displayValue × speedFactor × loopCount, truncated to whole ms.
     * Example: a 4000 ms source with direction 3 gives displayValue 8000; at speedFactor 0.5 and
     * multiplier 2 that shows 8000 ms. Nothing is written while displayValue is 0, before any
     * duration is known.
     */
    private void updateDurationText() {
        if (displayValue != 0) {
            durationText.setText("" + TimeUtils.formatMillis((int) (displayValue * speedFactor * loopCount)));
        }

    }

    private void onLoopLabelFourClicked(View v) {
        loopCount = 4;
        animateLoopSelection(loopOptionFour, loopLabelFour, 3);
    }

    private void onLoopLabelThreeClicked(View v) {
        loopCount = 3;
        animateLoopSelection(loopOptionThree, loopLabelThree, 2);

    }

    private void onLoopLabelOneClicked(View v) {
        loopCount = 1;
        animateLoopSelection(loopOptionOne, loopLabelOne, 0);
    }

    private void onFifthTabClicked(View v) {
        showPanelThree();
    }

    private void onFirstTabClicked(View v) {
        showPanelOne();
    }

    private void onSecondTabClicked(View v) {
        showPanelThree();
    }

    private void onThirdTabClicked(View v) {
        showPanelTwo();
    }

    private void onFourthTabClicked(View v) {
        showPanelOne();
    }

    private void onSixthTabClicked(View v) {
        showPanelTwo();
    }

    /**
     * Frame one and button one open panel one. Frame two and button two open panel three. Frame
     * three and button three open panel two.
     */
    private void setupTabListeners() {
        tabBackgroundOne.setOnClickListener(this::onFirstTabClicked);
        tabBackgroundTwo.setOnClickListener(this::onSecondTabClicked);
        tabBackgroundThree.setOnClickListener(this::onThirdTabClicked);
        tabButtonOne.setOnClickListener(this::onFourthTabClicked);
        tabButtonTwo.setOnClickListener(this::onFifthTabClicked);
        tabButtonThree.setOnClickListener(this::onSixthTabClicked);
    }

    private void setupDirectionListeners() {
        directionOptionOne.setOnClickListener(this::onDirectionOptionOneClicked);
        directionOptionTwo.setOnClickListener(this::onDirectionOptionTwoClicked);
        directionOptionThree.setOnClickListener(this::onDirectionOptionThreeClicked);
        directionOptionFour.setOnClickListener(this::onDirectionOptionFourClicked);
        directionIconOne.setOnClickListener(this::onDirectionIconOneClicked);
        directionIconTwo.setOnClickListener(this::onDirectionIconTwoClicked);
        directionIconThree.setOnClickListener(this::onDirectionIconThreeClicked);
        directionIconFour.setOnClickListener(this::onDirectionIconFourClicked);
    }

    /**
     * Highlights option one at start without touching loopCount, which already starts at
     * 1. Option layouts and their labels set the same multiplier, so either can be tapped.
     */
    private void setupLoopListeners() {
        animateLoopSelection(loopOptionOne, loopLabelOne, 0);
        loopOptionOne.setOnClickListener(this::onLoopOptionOneClicked);
        loopOptionTwo.setOnClickListener(this::onLoopOptionTwoClicked);
        loopOptionThree.setOnClickListener(this::onLoopOptionThreeClicked);
        loopOptionFour.setOnClickListener(this::onLoopOptionFourClicked);
        loopLabelOne.setOnClickListener(this::onLoopLabelOneClicked);
        loopLabelTwo.setOnClickListener(this::onLoopLabelTwoClicked);
        loopLabelThree.setOnClickListener(this::onLoopLabelThreeClicked);
        loopLabelFour.setOnClickListener(this::onLoopLabelFourClicked);
    }

    /**
     * Runs as a posted UI task, so it checks again that the fragment is still attached before
     * building the player.
     */
    private void restartPreview() {
        if (!isAdded() || getActivity() == null) return;
        toggleState = 0;
        preparePlayer();
        toggleLoopMode();
    }

    /**
     * Has no attach check of its own; preparePlayer returns at once when there is no context.
     */
    private void startReversePreview() {
        toggleState = 1;
        preparePlayer();
        toggleLoopMode();
    }

    /**
     * Step 13 is set before exporting, so the next FFmpeg completion goes to the gallery branch of
     * onFfmpegComplete. exportVideo resets it to 0 itself when it reuses the last file or fails.
     */
    private void saveByDirection() {
        pipelineStep = 13;
        // Each direction exports the file that its preview plays. Example: direction 1 exports
        // reversedVideoPath.
        switch (direction) {
            case 0:
                exportVideo(sourceUri);
                break;
            case 1:
                exportVideo(reversedVideoPath);
                break;
            case 2:
                exportVideo(reverseForwardPath);
                break;
            case 3:
                exportVideo(forwardReversePath);
                break;
            default:
                Toast.makeText(getContext(), "Choose direction first", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Its callers include onFfmpegComplete, which runs on an FFmpegKit thread, so the sheet is
     * shown through runOnUiThread.
     */
    private void requestRewardDialog() {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(this::showWatchAdSheetOrSave);
    }

    /**
     * Pro users save at once, but only at step 0 (idle, previews done). Otherwise the dialog
     * closes and needsSave stays true, so onFfmpegComplete calls back here when the pipeline is
     * idle again.
     */
    private void showWatchAdSheetOrSave() {
        if (Preferences.isPro()) {
            needsSave = true;
            LoadingDialog.showLoading(getContext(), getResources().getString(R.string.saving));
            if (pipelineStep != 0) {
                LoadingDialog.dismissLoading();
            } else {
                saveByDirection();
            }
        } else {
            try {
                // A finishing or destroyed activity cannot host a new sheet, and showing one after
                // isStateSaved would throw IllegalStateException.
                if (getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed()) {
                    return;
                }
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                if (fragmentManager.isStateSaved()) {
                    return;
                }
                // The tag lookup and the isAdded check keep a quick second tap from adding a
                // second copy of the sheet.
                if (fragmentManager.findFragmentByTag(OptionsSheet.class.getName()) == null && !watchAdSheet.isAdded()) {
                    watchAdSheet.show(fragmentManager, OptionsSheet.class.getName());
                }
            } catch (IllegalStateException e) {
                Log.e("EditorFragment", "Cannot show WatchAdBottomSheet: " + e.getMessage());
            }
        }
    }

    private void checkNetworkAsync() {
        // Hands the probe to the single executor. The result arrives on the main thread through
        // onPurchaseChecked.
        executor.execute(this::checkNetworkInBackground);
    }

    private void checkNetworkInBackground() {
        boolean isNetworkAvailable = isInternetAvailable(getContext());
        mainHandler.post(() -> onPurchaseChecked(isNetworkAvailable));
    }

    /**
     * Main-thread continuation of the probe. With a network, playback stops and the player is
     * freed before the sheet opens; onSheetDismissed builds it again. showPromoSheet closes the
     * loading dialog shown here once prices are known.
     */
    private void onPurchaseChecked(boolean isNetworkAvailable) {
        if (isNetworkAvailable) {
            if (exoPlayer != null) {
                exoPlayer.setPlayWhenReady(false);
                releasePlayer();
            }
            if (getContext() != null)
                LoadingDialog.showLoading(getContext(), "");
            purchaseChecked = true;
            showPromoSheet();
        } else {
            if (getContext() != null) {
                DialogHelper.showMessageDialog(getContext(), getContext().getResources().getString(R.string.no_internet_connected));
            }
        }
    }

    /**
     * Shows the purchase sheet at once when PriceFormatter already holds items and all three
     * prices. Otherwise it rebuilds the player and asks the host to load prices. onPricesLoaded
     * shows the sheet, and onPricesUnavailable calls this method again on the UI thread, which
     * repeats the request.
     */
    void showPromoSheet() {

        if (!PriceFormatter.items.isEmpty() && PriceFormatter.monthlyPrice != null && PriceFormatter.yearlyPrice != null
                && PriceFormatter.lifetimePrice != null) {

            LoadingDialog.dismissLoading();
            // isSavingState keeps the sheet from being shown between onSaveInstanceState and
            // onResume.
            if (!subscriptionSheet.isAdded() && getActivity() != null && isAdded() && !isSavingState) {
                subscriptionSheet.show(getActivity().getSupportFragmentManager(), PromoBottomSheet.class.getName());
            }
        } else {

            refreshPlayer();
            host.loadPrices(new MainActivity.PriceStatusListener() {
                @Override
                public void onPricesLoaded() {
                    if (getActivity() != null) {
                        if (!subscriptionSheet.isAdded()) {
                            subscriptionSheet.show(getActivity().getSupportFragmentManager(), PromoBottomSheet.class.getName());
                        }
                        LoadingDialog.dismissLoading();
                    }
                }

                @Override
                public void onPricesUnavailable() {
                    Log.e("testing", "onFailure: ");
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(this::retryPremium);
                    }

                }

                private void retryPremium() {
                    showPromoSheet();
                }
            });
        }
    }

    /**
     * Step 8 is set first so the split's completion is routed to reverseSplitParts. The VideoSplit
     * folder is emptied, then the source is re-encoded without audio into 6-second parts named
     * split_video000.mp4, split_video001.mp4 and so on. Keyframes are forced every 6 s so each cut
     * lands on one. Example: a 20 s clip gives about four parts, of 6, 6, 6 and 2 s.
     */
    private void splitVideo(String videoPath) {
        pipelineStep = 8;
        if (getContext() == null) return;
        File videoCacheDir = CacheFileUtils.getVideoCacheDir(getContext());
        File videoSplitDir = new File(videoCacheDir, "VideoSplit");
        if (videoSplitDir.exists()) {
            TimeUtils.deleteRecursively(videoSplitDir);
        }
        videoSplitDir.mkdir();
        String fileName = "split_video" + "%03d" + ".mp4";
        String[] arguments = {"-i", videoPath, "-preset", "ultrafast", "-c:v", "libx264", "-crf", "22", "-map", "0",
                "-segment_time", "6", "-g", "9", "-sc_threshold", "0", "-force_key_frames", "expr:gte(t,n_forced*6)",
                "-f", "segment", "-an", new File(videoSplitDir, fileName).getAbsolutePath()};


        runFfmpegArguments(arguments);
    }

    /**
     * The session callback runs off the main thread, which is why UI work further along the
     * completion path is posted.
     */
    private void runFfmpegCommand(String command, String parentFile) {

        Logger.log(command);
        FFmpegKit.executeAsync(command, session -> onFfmpegSessionDone(command, session));
    }

    /**
     * Passing an array keeps paths with spaces as single arguments. The joined string is used only
     * for logging and for the comparison with lastCommand.
     */
    private void runFfmpegArguments(String[] arguments) {
        String command = TextUtils.join(" ", arguments);
        Logger.log(command);
        FFmpegKit.executeWithArgumentsAsync(arguments, session -> onFfmpegSessionDone(command, session));
    }

    /**
     * Re-encodes the video stream played backwards. The FFmpeg reverse filter buffers every frame
     * of its input in memory, so with splitting each run holds only one segment.
     */
    private static String[] reverseArguments(File input, File output) {
        return new String[]{"-i", input.getAbsolutePath(), "-c:v", "libx264", "-preset", "ultrafast", "-vf", "reverse", output.getAbsolutePath()};
    }

    private void restartPreviewOnUi() {
        Activity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(this::restartPreview);
    }

    private void toggleLoopMode() {
        if (toggleState == 0) {
            toggleState = 1;
        } else {
            toggleState = 0;
        }
    }

    /**
     * Starts part 0 at once and leaves the rest to partHandler. Example with three parts: part 0
     * runs and partCount becomes 3. Its completion sends a message that runs part 1, and the next
     * completion runs part 2, the last. Starting part 2 stores lastCommand and resets partIndex
     * and partCount to 0, so no more messages go out. When part 2 finishes, its command matches
     * lastCommand and startConcat runs. With one part, lastCommand is set before the first run.
     */
    private void reverseSplitParts() {

        File videoCacheDir = CacheFileUtils.getVideoCacheDir(getContext());
        File videoSplitDir = new File(videoCacheDir, "VideoSplit");
        File[] splitFiles = videoSplitDir.listFiles();
        // listFiles order is unspecified; part i must be the i-th segment for the join order.
        if (splitFiles != null) Arrays.sort(splitFiles);
        File partsDir = new File(videoCacheDir, "VideoPartsReverse");
        if (partsDir.exists()) {
            TimeUtils.deleteRecursively(partsDir);
        }
        partsDir.mkdir();
        partIndex = 0;
        String outputName = "reverse_video" + partIndex + ".mp4";
        File outputFile = new File(partsDir, outputName);
        String[] arguments = null;
        if (splitFiles != null) {
            partCount = splitFiles.length;
            arguments = reverseArguments(splitFiles[partIndex], outputFile);
            if (partIndex == splitFiles.length - 1) {
                lastCommand = TextUtils.join(" ", arguments);
            }
        }
        if (splitFiles != null) {
            runFfmpegArguments(arguments);
        }
        // Each finished part triggers the reversal of the next one
        partHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                partIndex++;
                String outputName;
                outputName = "reverse_video" + partIndex + ".mp4";
                File outputFile = new File(partsDir, outputName);
                if (splitFiles != null && partIndex < splitFiles.length) {
                    String[] arguments = reverseArguments(splitFiles[partIndex], outputFile);
                    String command = TextUtils.join(" ", arguments);
                    if (partIndex == splitFiles.length - 1) {
                        lastCommand = command;
                        partIndex = 0;
                        partCount = 0;
                    }
                    runFfmpegArguments(arguments);
                }
            }
        };
    }

    /**
     * Writes to the cache folder under Boomerang_ plus a yyyyMMdd_HHmmss stamp and .mp4, so
     * exports taken in different seconds get different names. The command comes from
     * FfmpegCommandBuilder with the current speedFactor and loopCount.
     */
    private void exportVideo(String videoPath) {
        try {
            File sourceFile = new File(videoPath);
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
            String formattedDate = df.format(new Date());
            String newFile = "Boomerang_" + formattedDate + ".mp4";
            Context context = getContext();
            if (context == null) {
                LoadingDialog.dismissLoading();
                return;
            }
            File videoCacheDir = CacheFileUtils.getVideoCacheDir(context);
            File outputFile = new File(videoCacheDir, newFile);
            outputPath = outputFile.getAbsolutePath();
            AnalyticsHelper.logVideoSavingStarted(direction, loopCount, speedFactor);
            // Same settings as the last export: share the existing file again
            if (lastDirection == direction && lastLoopCount == loopCount && lastSpeedFactor == speedFactor) {
                LoadingDialog.dismissLoading();
                pipelineStep = 0;
                savedToGallery = true;
                if (savedUri != null) {
                    VideoShareHelper.shareVideoUri(getActivity(), savedUri);
                } else {
                    VideoShareHelper.shareVideoFile(getActivity(), new File(lastOutputPath));
                }
            } else {
                // The settings are recorded as soon as the run is queued, before it finishes.
                // onProcessingFailed resets lastDirection so that a failed export is not taken for
                // a finished one.
                String command = FfmpegCommandBuilder.getInstance().buildLoopCommand(videoPath, outputPath, speedFactor, loopCount, getContext());
                runFfmpegCommand(command, videoPath);
                lastDirection = direction;
                lastLoopCount = loopCount;
                lastSpeedFactor = speedFactor;
                lastOutputPath = outputPath;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LoadingDialog.dismissLoading();
            pipelineStep = 0;
        }
    }

    private void resetSaveFlag() {
        AnalyticsHelper.logVideoDidSave();
        needsSave = false;
    }

    /**
     * A COMPLETED session with an error return code goes to onProcessingFailed on the UI thread,
     * and a clean one goes to onFfmpegComplete on the callback thread. FAILED only closes the
     * loading dialog and leaves pipelineStep as it was. Any other state, such as a cancelled
     * session, is ignored.
     */
    private void onFfmpegSessionDone(String command, FFmpegSession session) {
        SessionState state = session.getState();
        switch (state) {
            case COMPLETED:
                if (session.getReturnCode().isValueError()) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(this::onProcessingFailed);
                    }
                } else {
                    onFfmpegComplete(command);
                }
                break;
            case FAILED:
                LoadingDialog.dismissLoading();
                break;
            default:
                break;
        }
    }

    /**
     * Clearing isReversing lets a later tap on direction 2 or 3 start its preview. A failed
     * export leaves no file to share again, so saving starts over.
     */
    private void onProcessingFailed() {
        if (getActivity() == null) return;
        isReversing = false;
        LoadingDialog.dismissLoading();
        if (pipelineStep == 13) {
            pipelineStep = 0;
            lastDirection = -1;
        }
    }

    private boolean isPurchaseNeeded() {
        if (purchaseNeeded) {
            return !Preferences.isPro();
        }
        return false;
    }

    /**
     * Central dispatcher, run on the FFmpegKit thread for each clean finish. Short-clip trace:
     * initViews sets step 10 and reverses. That finish clears isReversing, skips the switch, fails
     * the lastCommand match and takes the step-10 branch, which sets 11 and starts the
     * forward-reverse join. Its finish hits case 11, moves to 12 and starts the reverse-forward
     * join, whose finish hits case 12 and returns to 0. Long clips first pass through step 8, the
     * step-9 segment runs and a concat before reaching step 10.
     */
    protected void onFfmpegComplete(String command) {
        if (getContext() == null) return;
        // A finished step-10 run means the reversed copy is complete. Clearing isReversing
        // unblocks the direction 2 and 3 previews.
        if (pipelineStep == 10 && getActivity() != null) {
            getActivity().runOnUiThread(this::onReversedCopyReady);
        }
        // After each segment finishes, while segments remain, partHandler is asked to start the
        // next one.
        if (partIndex < partCount) {
            partHandler.sendMessage(partHandler.obtainMessage());
        }
        switch (pipelineStep) {
            case 11:
                pipelineStep = 12;
                // With a save pending and a direction other than 2, the reverse-forward join waits
                // until that export is done (step 13). Only direction 2 exports reverseForwardPath.
                // Step 0 lets the save proceed.
                if (needsSave && direction != 2) {
                    pipelineStep = 0;
                    requestRewardDialog();
                    return;
                }
                File videoCacheDir = CacheFileUtils.getVideoCacheDir(getContext());
                File videoPreviewDir = new File(videoCacheDir, "VideoPreview");
                File outputFile = new File(videoPreviewDir, "reverse_forward_video" + ".mp4");
                int counter = 0;
                while (outputFile.exists()) {
                    counter++;
                    outputFile = new File(videoCacheDir, "reverse_forward_video" + counter + ".mp4");
                }
                reverseForwardPath = outputFile.getAbsolutePath();
                // Reversed first, then the source. The concat filter takes video stream 0, then
                // stream 1, and outputs one stream labelled v, which -map selects.
                String[] cmd = {"-i", reversedVideoPath, "-i", sourceUri, "-filter_complex", "[0:v] [1:v] concat=n=2:v=1 [v] ",
                        "-map", "[v]", "-c:v", "libx264", "-preset", "ultrafast", outputFile.getAbsolutePath()};
                runFfmpegArguments(cmd);
                break;
            case 12:
                // Reached when the reverse-forward join finishes. The previews are done, and a
                // save that waited for them proceeds.
                pipelineStep = 0;
                if (needsSave) requestRewardDialog();
                break;
            // The export has finished. The gallery copy and share are posted to the main thread
            // because this code runs on the FFmpegKit thread. lastOutputPath still names the file
            // just written, since exportVideo set it when queuing.
            case 13:
                pipelineStep = 0;
                File exported = new File(lastOutputPath);
                mainHandler.post(() -> saveToGallery(getContext(), exported));
                outputPath = null;
                resetSaveFlag();
                LoadingDialog.dismissLoading();
                // The reverse-forward join that this save skipped runs now, as after step 11.
                if (reverseForwardPath == null) {
                    pipelineStep = 11;
                    onFfmpegComplete(command);
                }
                break;
            default:
                break;
        }
        // After the split (step 8), the segments are reversed one by one (step 9).
        if (pipelineStep == 8) {
            pipelineStep = 9;
            reverseSplitParts();
        } else if (command.equalsIgnoreCase(lastCommand)) {
            pipelineStep = 10;
            startConcat();
        } else if (pipelineStep == 10) {
            // applyDirection skipped the previews for directions 2 and 3 while reversing, so the
            // chosen one starts here.
            if (direction == 2) {
                startReversePreviewOnUi();
            } else if (direction == 3) {
                restartPreviewOnUi();
            }
            // The segments and their reversed parts are not needed once a single reversed file
            // exists. The preview folder is emptied before the new joins are written to it.
            File videoCacheDir = CacheFileUtils.getVideoCacheDir(getContext());
            File reversePartsDir = new File(videoCacheDir, "VideoPartsReverse");
            File splitDir = new File(videoCacheDir, "VideoSplit");
            if (splitDir.exists()) {
                TimeUtils.deleteRecursively(splitDir);
            }
            if (reversePartsDir.exists()) {
                TimeUtils.deleteRecursively(reversePartsDir);
            }
            pipelineStep = 11;
            AnalyticsHelper.logVideoIsReadyToEdit();
            File previewDir = new File(videoCacheDir, "VideoPreview");
            if (previewDir.exists()) {
                TimeUtils.deleteRecursively(previewDir);
            }
            previewDir.mkdir();
            File outputFile = new File(previewDir, "forwar_reverse_video" + ".mp4");
            int counter = 0;
            while (outputFile.exists()) {
                counter++;
                outputFile = new File(videoCacheDir, "forwar_reverse_video" + counter + ".mp4");
            }
            forwardReversePath = outputFile.getAbsolutePath();
            // Source first, then reversed, which is the order that direction 3 plays and exports.
            String[] cmd = {"-i", sourceUri, "-i", reversedVideoPath, "-filter_complex", "[0:v] [1:v] concat=n=2:v=1 [v]",
                    "-map", "[v]", "-c:v", "libx264", "-preset", "ultrafast", outputFile.getAbsolutePath()};
            runFfmpegArguments(cmd);
        }
    }

    /**
     * Posted from onFfmpegComplete once the reversed copy exists. It closes the buffering dialog
     * opened in initViews or applyDirection.
     */
    private void onReversedCopyReady() {
        isReversing = false;
        LoadingDialog.dismissLoading();
    }

    /**
     * Synchronized, and the field is cleared in finally, so even when stop or release throws, the
     * next preparePlayer builds a fresh player.
     */
    private synchronized void releasePlayer() {
        if (exoPlayer != null) {
            try {
                exoPlayer.stop();
                exoPlayer.release();
            } catch (Exception e) {
                Log.e("EditorFragment", "Error releasing player", e);
            } finally {
                exoPlayer = null;
            }
        }
    }

    /**
     * Rebuilds the playlist for the current direction: 0 plays the source, 1 the reversed copy, 2
     * reversed then source, and 3 source then reversed. REPEAT_MODE_ALL loops the whole list at
     * playbackSpeed. On STATE_READY the listener mutes playback. When no length is known yet, it
     * also stores the player's duration and doubles it for the label.
     */
    private void preparePlayer() {
        if (getContext() == null) return;
        if (exoPlayer == null) {
            exoPlayer = new ExoPlayer.Builder(getContext()).build();
        }
        if (reversedVideoPath == null) return;
        MediaItem item = buildMediaItem(sourceUri);
        MediaItem item2 = buildMediaItem(reversedVideoPath);
        exoPlayer.addMediaItem(item);
        exoPlayer.addMediaItem(item2);
        exoPlayer.addMediaItem(item);
        // In each of the four cases, clearMediaItems drops the three items added above.
        exoPlayer.stop();
        switch (direction) {
            case 0:
                exoPlayer.clearMediaItems();
                exoPlayer.addMediaItem(item);
                exoPlayer.prepare();
                break;
            case 1:
                exoPlayer.clearMediaItems();
                exoPlayer.addMediaItem(item2);
                exoPlayer.prepare();
                break;
            case 2:
                exoPlayer.clearMediaItems();
                exoPlayer.addMediaItem(item2);
                exoPlayer.addMediaItem(item);
                exoPlayer.prepare();
                break;
            case 3:
                exoPlayer.clearMediaItems();
                exoPlayer.addMediaItem(item);
                exoPlayer.addMediaItem(item2);
                exoPlayer.prepare();
                break;
            default:
                break;
        }
        PlaybackParameters params = new PlaybackParameters(playbackSpeed);
        exoPlayer.setPlaybackParameters(params);
        exoPlayer.setRepeatMode(Player.REPEAT_MODE_ALL);
        exoPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                if (playbackState == Player.STATE_READY) {
                    exoPlayer.setVolume(0f);
                    if (videoDuration == 0) {
                        videoDuration = exoPlayer.getDuration();
                        displayValue = videoDuration * 2;
                        updateDurationText();
                    }
                }
            }
        });
        playerView.setPlayer(exoPlayer);
        exoPlayer.setPlayWhenReady(true);
    }

    private void refreshPlayer() {
        preparePlayer();
    }

    /**
     * Wraps a file path in a content uri from FileProvider. The file must sit under a path the
     * provider declares, or getUriForFile throws IllegalArgumentException. Returns null without a
     * context.
     */
    private MediaItem buildMediaItem(String path) {
        Context context = getContext();
        if (context == null) return null;
        Uri contentUri = FileProvider.getUriForFile(context,
                "com.beltavan.boomerangmaker.provider",
                new File(path));
        return new MediaItem.Builder()
                .setUri(contentUri)
                .build();
    }

    private void showBufferingMessage() {
        LoadingDialog.showLoading(getContext(), getResources().getString(R.string.buffering));
    }

    /**
     * Joins the reversed parts in the order that FileNameComparator.BY_NAME gives. Example with
     * three parts: three -i inputs and the filter "[0:v] [1:v] [2:v] concat=n=3:v=1 [v]". The
     * output is reversed_video.mp4 in the Boomerang folder. initViews picked that same name for
     * reversedVideoPath after emptying the folder, so the joins and previews read this result.
     */
    private void startConcat() {
        File videoCacheDir = CacheFileUtils.getVideoCacheDir(getContext());
        File partsDir = new File(videoCacheDir, "VideoPartsReverse");
        File[] partFiles = partsDir.listFiles();

        if (partFiles != null && partFiles.length > 1) {
            Arrays.sort(partFiles, FileNameComparator.BY_NAME);
        }
        List<String> arguments = new ArrayList<>();
        StringBuilder filter = new StringBuilder();
        if (partFiles != null) {
            for (int i = 0; i < partFiles.length; i++) {
                arguments.add("-i");
                arguments.add(partFiles[i].getAbsolutePath());
                filter.append("[");
                filter.append(i);
                filter.append(":v");
                filter.append("] ");
            }
        }
        if (partFiles != null) {
            filter.append("concat=n=");
            filter.append(partFiles.length);
            filter.append(":v=1 [v]");
        }
        File outputFile = new File(CacheFileUtils.getVideoCacheDir(getContext()), "Boomerang");
        String fileName = "reversed_video" + ".mp4";
        outputFile = new File(outputFile, fileName);
        int counter = 0;
        while (outputFile.exists()) {
            counter++;
            fileName = "reversed_video" + counter + ".mp4";
            outputFile = new File(videoCacheDir, fileName);
        }
        arguments.add("-filter_complex");
        arguments.add(filter.toString());
        arguments.addAll(Arrays.asList("-map", "[v]", "-c:v", "libx264", "-preset", "ultrafast", outputFile.getAbsolutePath()));
        runFfmpegArguments(arguments.toArray(new String[0]));
    }

    /**
     * Same hop to the UI thread as restartPreviewOnUi, for the preview with the reversed copy
     * first.
     */
    private void startReversePreviewOnUi() {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(this::startReversePreview);
    }

    /**
     * selectedLoopOption changes at once, while colours and save buttons change in onAnimationEnd.
     * Each run resets all four direction icons and loop labels to black before marking the chosen
     * option.
     * Nothing is restyled when there is no context.
     */
    private void animateLoopSelection(View target, TextView label, int loopOption) {
        selectedLoopOption = loopOption;
        ViewCompat.animate(target).setDuration(200L)
                .scaleX(0.9f).scaleY(0.9f)
                .setInterpolator(new SineInterpolator())
                .setListener(new ViewPropertyAnimatorListener() {
                    @Override public void onAnimationStart(View view) {}

                    @Override
                    public void onAnimationEnd(View view) {
                        DrawableCompat.setTint(directionIconOne.getDrawable(), Color.BLACK);
                        DrawableCompat.setTint(directionIconTwo.getDrawable(), Color.BLACK);
                        DrawableCompat.setTint(directionIconThree.getDrawable(), Color.BLACK);
                        DrawableCompat.setTint(directionIconFour.getDrawable(), Color.BLACK);
                        if (view instanceof ImageButton) {
                            DrawableCompat.setTint(((ImageButton) view).getDrawable(), Color.WHITE);
                        }
                        loopLabelOne.setTextColor(Color.BLACK);
                        loopLabelTwo.setTextColor(Color.BLACK);
                        loopLabelThree.setTextColor(Color.BLACK);
                        loopLabelFour.setTextColor(Color.BLACK);
                        if (getContext() != null) {
                            loopOptionOne.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.tag));
                            loopOptionTwo.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.tag));
                            loopOptionThree.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.tag));
                            loopOptionFour.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.tag));

                            if (view != null)
                                view.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.tag_blue));
                            label.setTextColor(Color.WHITE);
                            updateDurationText();
                            updateSaveButtons();
                        }
                    }

                    @Override public void onAnimationCancel(View view) {}
                }).withLayer().start();
    }

    /**
     * The loop count is set before the animation, so the label updated at its end uses it.
     * Example: loopCount 3 with displayValue 8000 and speedFactor 0.5 shows 12000 ms.
     */
    private void onLoopOptionOneClicked(View target) {
        loopCount = 1;
        animateLoopSelection(target, loopLabelOne, 0);

    }

    private void onLoopOptionTwoClicked(View target) {
        loopCount = 2;
        animateLoopSelection(target, loopLabelTwo, 1);
    }

    private void onLoopOptionThreeClicked(View target) {
        loopCount = 3;
        animateLoopSelection(target, loopLabelThree, 2);
    }

    private void onLoopOptionFourClicked(View target) {
        loopCount = 4;
        animateLoopSelection(target, loopLabelFour, 3);
    }

    /**
     * Panel one shows with frame one highlighted and button one selected; the other two frames
     * turn black.
     */
    private void showPanelOne() {
        if (getContext() == null) return;
        panelOne.setVisibility(View.VISIBLE);
        panelTwo.setVisibility(View.GONE);
        panelThree.setVisibility(View.GONE);
        tabBackgroundOne.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.tab_background_item));
        tabBackgroundTwo.setBackgroundColor(Color.BLACK);
        tabBackgroundThree.setBackgroundColor(Color.BLACK);
        tabButtonOne.setSelected(true);
        tabButtonTwo.setSelected(false);
        tabButtonThree.setSelected(false);
    }

    /**
     * Panel two pairs with frame three and button three.
     */
    private void showPanelTwo() {
        if (getContext() == null) return;
        panelOne.setVisibility(View.GONE);
        panelTwo.setVisibility(View.VISIBLE);
        panelThree.setVisibility(View.GONE);
        tabBackgroundOne.setBackgroundColor(Color.BLACK);
        tabBackgroundTwo.setBackgroundColor(Color.BLACK);
        tabBackgroundThree.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.tab_background_item));
        tabButtonOne.setSelected(false);
        tabButtonTwo.setSelected(false);
        tabButtonThree.setSelected(true);
        // Re-whitens the selected direction icon, since animateLoopSelection paints all four
        // black.
        switch (direction) {
            case 0:
                DrawableCompat.setTint(directionIconOne.getDrawable(), Color.WHITE);
                break;
            case 1:
                DrawableCompat.setTint(directionIconTwo.getDrawable(), Color.WHITE);
                break;
            case 2:
                DrawableCompat.setTint(directionIconThree.getDrawable(), Color.WHITE);
                break;
            case 3:
                DrawableCompat.setTint(directionIconFour.getDrawable(), Color.WHITE);
                break;

        }
    }

    /**
     * Panel three pairs with frame two and button two.
     */
    private void showPanelThree() {
        if (getContext() == null) return;
        panelOne.setVisibility(View.GONE);
        panelTwo.setVisibility(View.GONE);
        panelThree.setVisibility(View.VISIBLE);
        tabBackgroundOne.setBackgroundColor(Color.BLACK);
        tabBackgroundTwo.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.tab_background_item));
        tabBackgroundThree.setBackgroundColor(Color.BLACK);
        tabButtonOne.setSelected(false);
        tabButtonTwo.setSelected(true);
        tabButtonThree.setSelected(false);
    }

    /**
     * Rebuilds the preview player, which onPurchaseChecked frees before the purchase sheet opens.
     */
    @Override
    public void onSheetDismissed() {



        refreshPlayer();
    }

    /**
     * The watch-ad choice. Only the active network state is checked here, not the HTTP probe. The
     * sheet is closed before the ad opens.
     */
    @Override
    public void onFirstOptionClicked() {
        if (getContext() == null) return;
        if (isNetworkConnected(getContext())) {
            if (!watchAdSheet.isHidden()) {
                watchAdSheet.dismiss();
            }
            showRewardedAd();
        } else {
            DialogHelper.showMessageDialog(getContext(), getContext().getResources().getString(R.string.no_internet_connected));
        }
    }

    /**
     * The go-pro choice shows a loading dialog and then calls showPromoSheet, which closes the
     * dialog once prices are at hand.
     */
    @Override
    public void onSecondOptionClicked() {
        if (getContext() == null) return;
        if (isNetworkConnected(getContext())) {
            LoadingDialog.showLoading(getContext(), "");
            showPromoSheet();
        }else{
            DialogHelper.showMessageDialog(getContext(), getContext().getResources().getString(R.string.no_internet_connected));
        }
    }



    /**
     * The save proceeds only after the user earns the reward and the ad closes, or straight away
     * when no ad is loaded. In both cases the used ad is dropped and a new one is requested. The
     * save runs only at step 0 (idle); at any other step the loading dialog just closes.
     */
    private void showRewardedAd() {
        if (getActivity() == null) return;




        if (RewardedAdManager.rewardedAd != null) {
            // Installed before show, so every event of this showing reaches it. Clicks,
            // impressions and the show itself close the loading dialog. A failure to show drops
            // the ad without requesting another.
            RewardedAdManager.rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdClicked() {
                    super.onAdClicked();
                    Log.e("TAG", "onAdClicked: ");
                    LoadingDialog.dismissLoading();

                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent();
                    Log.e("TAG", "onAdDismissedFullScreenContent: " + rewardEarned);
                    // rewardEarned was set by onRewardEarned during this showing.
                    if (rewardEarned) {
                        LoadingDialog.showLoading(getContext(), getResources().getString(R.string.saving));
                        RewardedAdManager.rewardedAd = null;
                        RewardedAdManager.loadRewarded(getContext(), false);
                        rewardEarned = false;
                        AnalyticsHelper.logAdWillClose();
                        UsageTracker.recordLastShowDate();
                        if (pipelineStep == 0) {
                            needsSave = true;
                            saveByDirection();
                        } else {
                            LoadingDialog.dismissLoading();
                        }
                    } else {
                        RewardedAdManager.rewardedAd = null;
                        RewardedAdManager.loadRewarded(getContext(), false);
                        AnalyticsHelper.logAdWillClose();
                        rewardEarned = false;

                        Toast.makeText(getContext(), "You have to watch the full advertisement to save the video.", Toast.LENGTH_SHORT).show();
                    }


                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    Log.e("TAG", "onAdFailedToShowFullScreenContent: ");
                    super.onAdFailedToShowFullScreenContent(adError);
                    RewardedAdManager.rewardedAd = null;
                    LoadingDialog.dismissLoading();
                }

                @Override
                public void onAdImpression() {
                    Log.e("TAG", "onAdImpression: ");
                    super.onAdImpression();
                    LoadingDialog.dismissLoading();
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    Log.e("TAG", "onAdShowedFullScreenContent: ");
                    super.onAdShowedFullScreenContent();
                    LoadingDialog.dismissLoading();
                }
            });
        }
        // The branch without an ad repeats the rewarded close, including recordLastShowDate and
        // the step-0 check.
        if (RewardedAdManager.rewardedAd != null) {
            RewardedAdManager.rewardedAd.show(getActivity(), rewardItem -> onRewardEarned(rewardItem));
        } else {
            Log.d("TAG", "The rewarded ad wasn't ready yet.");
            LoadingDialog.showLoading(getContext(), getResources().getString(R.string.saving));
            RewardedAdManager.rewardedAd = null;
            RewardedAdManager.loadRewarded(getContext(), false);
            rewardEarned = false;
            AnalyticsHelper.logAdWillClose();
            UsageTracker.recordLastShowDate();
            if (pipelineStep == 0) {
                needsSave = true;
                saveByDirection();
            } else {
                LoadingDialog.dismissLoading();
            }
        }
    }

    /**
     * Passed to show as the reward callback. It only sets the flag; the save waits for the ad to
     * close.
     */
    private void onRewardEarned(RewardItem rewardItem) {
        rewardEarned = true;
        Log.e("TAG", "onUserEarnedReward: ");
    }

    /**
     * Shows the purchase button when the direction is charged or a non-first loop option was
     * picked; otherwise only the plain save button shows.
     */
    private void updateSaveButtons() {
        if (isDirectionCharged() || selectedLoopOption > 0) {
            purchaseNeeded = true;
            updateAdButtons();
        } else {
            purchaseNeeded = false;
            showSaveButton();
        }
    }

    /**
     * Mode 0 charges directions 2 and 3; any other mode charges every direction except 3. Example:
     * direction 0 is free in mode 0 and charged in mode 1.
     */
    private boolean isDirectionCharged() {
        if (AppConfig.mode == 0) {
            return direction > 1;
        } else {
            return direction != 3;
        }
    }

    /**
     * Non-charged settings show only the plain save button, whether or not the user is pro.
     */
    private void showSaveButton() {
        showAdButton.setVisibility(View.VISIBLE);
        purchaseButton.setVisibility(View.GONE);
    }

    /**
     * Non-pro users see only the purchase button. Pro users see the plain save button, because a
     * charged setting costs them nothing.
     */
    private void updateAdButtons() {
        if (!Preferences.isPro()) {
            showAdButton.setVisibility(View.GONE);
            purchaseButton.setVisibility(View.VISIBLE);
        } else {
            showAdButton.setVisibility(View.VISIBLE);

            purchaseButton.setVisibility(View.GONE);

        }
    }

    /**
     * True only in mode 1 for a non-pro user.
     */
    private boolean shouldShowProBanner() {
        if (AppConfig.mode == 1 && !Preferences.isPro()) {
            return true;
        }
        return false;
    }

    /**
     * Runs when MainActivity reports through the callback set in initViews. If the purchase sheet
     * came from the save path, requestRewardDialog runs again, and a user who is now pro saves at
     * once. The banner and tags are then refreshed for the current status.
     */
    private void onPremiumStatusChanged() {
        updateAdButtons();
        if (purchaseChecked) {
            requestRewardDialog();
        }
        proBanner.setVisibility(shouldShowProBanner() ? View.VISIBLE : View.GONE);
        updateTabVisibility();
    }

    /**
     * For pro users, every premium tag, speed option layouts three and four, and direction option
     * layout three are hidden. For non-pro users, mode 0 shows tags two and three, and mode 1
     * shows tags one, side and three plus those option layouts. Any other mode leaves the non-pro
     * layout as inflated.
     */
    private void updateTabVisibility() {
        if (Preferences.isPro()) {
            rootView.findViewById(R.id.tag_one).setVisibility(View.GONE);
            rootView.findViewById(R.id.tag_side).setVisibility(View.GONE);

            rootView.findViewById(R.id.tag_two).setVisibility(View.GONE);
            rootView.findViewById(R.id.tag_three).setVisibility(View.GONE);

            rootView.findViewById(R.id.layout_speed_options_three).setVisibility(View.GONE);
            rootView.findViewById(R.id.layout_speed_options_four).setVisibility(View.GONE);

            rootView.findViewById(R.id.layout_direction_options_three).setVisibility(View.GONE);

        } else {
            switch (AppConfig.mode) {
                case 0:
                    rootView.findViewById(R.id.tag_one).setVisibility(View.GONE);
                    rootView.findViewById(R.id.tag_side).setVisibility(View.GONE);
                    rootView.findViewById(R.id.tag_two).setVisibility(View.VISIBLE);


                    rootView.findViewById(R.id.tag_three).setVisibility(View.VISIBLE);
                    break;
                case 1:
                    rootView.findViewById(R.id.tag_one).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.tag_side).setVisibility(View.VISIBLE);

                    rootView.findViewById(R.id.tag_two).setVisibility(View.GONE);
                    rootView.findViewById(R.id.tag_three).setVisibility(View.VISIBLE);


                    rootView.findViewById(R.id.layout_speed_options_three).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.layout_speed_options_four).setVisibility(View.VISIBLE);

                    rootView.findViewById(R.id.layout_direction_options_three).setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    /**
     * Runs once, 300 ms after the view is created. Views are bound before listeners. Next, a
     * loading dialog opens, the Boomerang folder is emptied, reversedVideoPath is picked and the
     * reversal is queued. Then isReversing is set, panel two is shown and the default direction is
     * applied. Last, the sheets and the purchase callback are created.
     */
    private void initViews(View view) {
        if (getContext() != null) {
            CacheFileUtils.initialize(getContext());
        }
        proBanner = view.findViewById(R.id.layout_pro_banner);
        proBanner.setVisibility(shouldShowProBanner() ? View.VISIBLE : View.GONE);
        proBanner.setOnClickListener(this::onPremiumClicked);
        tabBackgroundOne = view.findViewById(R.id.frame_tab_one);
        tabBackgroundTwo = view.findViewById(R.id.frame_tab_two);
        tabBackgroundThree = view.findViewById(R.id.frame_tab_three);
        tabButtonOne = view.findViewById(R.id.btn_tab_one);
        tabButtonTwo = view.findViewById(R.id.btn_tab_two);
        tabButtonThree = view.findViewById(R.id.btn_tab_three);
        // Throws ClassCastException if the hosting context does not implement EditorHost.
        host = (EditorHost) getContext();
        tabButtonOne.setSelected(true);
        playerView = view.findViewById(R.id.player_view);
        panelOne = view.findViewById(R.id.layout_panel_one);
        panelTwo = view.findViewById(R.id.layout_panel_two);
        panelThree = view.findViewById(R.id.layout_panel_three);
        directionOptionOne = view.findViewById(R.id.layout_speed_one);
        directionOptionTwo = view.findViewById(R.id.layout_speed_two);
        directionOptionThree = view.findViewById(R.id.layout_speed_three);
        directionOptionFour = view.findViewById(R.id.layout_speed_four);
        directionIconOne = view.findViewById(R.id.btn_speed_one);
        directionIconTwo = view.findViewById(R.id.btn_speed_two);
        directionIconThree = view.findViewById(R.id.btn_speed_three);
        directionIconFour = view.findViewById(R.id.btn_speed_four);
        directionLabelOne = view.findViewById(R.id.text_speed_one);
        directionLabelTwo = view.findViewById(R.id.text_speed_two);
        directionLabelThree = view.findViewById(R.id.text_speed_three);
        directionLabelFour = view.findViewById(R.id.text_speed_four);
        loopOptionOne = view.findViewById(R.id.layout_direction_one);
        loopOptionTwo = view.findViewById(R.id.layout_direction_two);
        loopOptionThree = view.findViewById(R.id.layout_direction_three);
        loopOptionFour = view.findViewById(R.id.layout_direction_four);
        loopLabelOne = view.findViewById(R.id.text_direction_one);
        loopLabelTwo = view.findViewById(R.id.text_direction_two);
        loopLabelThree = view.findViewById(R.id.text_direction_three);
        loopLabelFour = view.findViewById(R.id.text_direction_four);
        durationText = view.findViewById(R.id.text_duration);
        FrameLayout saveLayout = view.findViewById(R.id.frame_save);
        saveLayout.bringToFront();
        saveLayout.setOnClickListener(this::onSaveClicked);
        purchaseButton = view.findViewById(R.id.btn_save_pro);
        purchaseButton.setOnClickListener(this::onSaveClicked);
        showAdButton = view.findViewById(R.id.btn_save);
        showAdButton.setOnClickListener(this::onSaveClicked);
        ImageView backButton = view.findViewById(R.id.img_back);
        backButton.bringToFront();
        backButton.setOnClickListener(this::onBackClicked);
        ((SeekBar) view.findViewById(R.id.seekbar_speed)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    speedFactor = slowSpeeds[progress];
                    if (playerView != null) {
                        playbackSpeed = fastSpeeds[progress];
                        PlaybackParameters params = new PlaybackParameters(playbackSpeed);
                        if (exoPlayer != null) {
                            exoPlayer.setPlaybackParameters(params);
                        }
                    }
                    updateDurationText();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        setupTabListeners();
        setupDirectionListeners();
        setupLoopListeners();
        // Stays up until onReversedCopyReady or onProcessingFailed closes it.
        LoadingDialog.showLoading(getContext(), getString(R.string.buffering));
        File videoCacheDir = CacheFileUtils.getVideoCacheDir(getContext());
        videoCacheDir.mkdirs();
        // Emptied on every open, so the first candidate, reversed_video.mp4, is free. startConcat
        // writes to that same name.
        File boomerangDir = new File(videoCacheDir, "Boomerang");
        if (boomerangDir.exists()) {
            TimeUtils.deleteRecursively(boomerangDir);
        }
        boomerangDir.mkdir();
        String videoPath = sourceUri;
        File reversedFile = new File(boomerangDir, "reversed_video" + ".mp4");
        int counter = 0;
        while (reversedFile.exists()) {
            counter++;
            reversedFile = new File(boomerangDir, "reversed_video" + counter + ".mp4");
        }
        reversedVideoPath = reversedFile.getAbsolutePath();
        // Both the measured length and the "duration" argument must exceed 9000 ms for the split
        // path. Example: a clip measured at 12000 ms with an argument of 8000 is reversed in one
        // run.
        long duration = getArguments() != null ? getArguments().getLong("duration") : 0L;
        // Long videos are split into parts that are reversed one by one
        if (TimeUtils.getDurationMillis(videoPath) > 9000 && duration > 9000L) {
            splitVideo(videoPath);
        } else {
            // Step 10 routes this run's finish to the branch that builds the preview joins.
            pipelineStep = 10;
            runFfmpegCommand(FfmpegCommandBuilder.getInstance().buildReverseCommand(videoPath, reversedVideoPath), reversedVideoPath);
        }
        // Set right after the work is queued, so the applyDirection run for the default
        // direction 3 waits for the pipeline instead of starting a preview.
        isReversing = true;
        updateDurationText();
        showPanelTwo();
        // The animated view is option one, but the value applied is this.direction, which is 3 at
        // start, so option four is the one marked.
        animateDirectionSelection(directionOptionOne, direction);
        playerView.setShutterBackgroundColor(Color.TRANSPARENT);
        subscriptionSheet = new PromoBottomSheet();
        subscriptionSheet.setListener(this);
        watchAdSheet = new OptionsSheet();
        watchAdSheet.setListener(this);
        // The activity is cast to MainActivity here, so any other host activity would throw.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).setPurchaseCallback(this::onPremiumStatusChanged);
        }
        updateTabVisibility();
    }

    /**
     * Offers the rating dialog at most once per 300 s, and never after hasRated is set.
     * lastRatingTime is stamped before showing, so a dismissed dialog also starts the wait. A
     * rating change sets hasRated after 300 ms.
     */
    private void showRatingIfDue() {
        if (isRatingDue(System.currentTimeMillis())) {
            MainActivity.lastRatingTime = System.currentTimeMillis();

            RatingDialog dialog = new RatingDialog();

            dialog.show(getActivity(),new RatingDialog.RatingListener() {
                @Override
                public void onCloseRequested() {
                    // Closing needs no extra work, so the posted task is empty. The time stamp set
                    // above still delays the next offer.
                    new Handler().postDelayed(() -> noOp(), 300);
                }

                @Override
                public void onRatingChanged() {
                    new Handler().postDelayed(() -> markRatedAndDismiss(dialog), 300);
                }
            });
        }
    }

    private static void noOp() {
    }

    private static void markRatedAndDismiss(RatingDialog dialog) {
        MainActivity.hasRated = true;
        dialog.dismissDialog();
    }

    /**
     * Counts whole seconds since lastRatingTime, truncated. Example: 299999 ms gives 299 and fails,
     * while 300000 ms passes.
     */
    boolean isRatingDue(long correctedCurrentTimeMillis) {
        return !MainActivity.hasRated && (correctedCurrentTimeMillis - MainActivity.lastRatingTime) / 1000 >= 300;
    }

    /**
     * Reads only the active network state, sends no request, and treats connecting as connected.
     * It is public so that PremiumClickListener can call it.
     */
    public boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            if (networkInfo != null)
                return networkInfo.isConnectedOrConnecting();
        }
        return false;
    }




    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On fragment creation, fetch the video path
        if (getArguments() != null) {
            // Read once; stays null when the argument is missing.
            sourceUri = getArguments().getString("uri");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so that updateTabVisibility can look up tag views after onCreateView.
        rootView = inflater.inflate(R.layout.fragment_editor, container, false);
        return rootView;
    }

    /**
     * FFmpegKit.cancel() with no session id cancels every running session, including processing
     * started by this screen. The probe's worker thread ends too.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        releasePlayer();
        FFmpegKit.cancel();
        executor.shutdown();
    }

    /**
     * The player is freed while the screen is hidden. onResume builds a new one through
     * refreshPlayer.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(false);
            exoPlayer.stop();
            releasePlayer();
        }
    }

    /**
     * Clears isSavingState first so sheets may show again. The rating offer comes only after a
     * save that reached sharing.
     */
    @Override
    public void onResume() {

        super.onResume();
        isSavingState = false;
        if (savedToGallery) {
            showRatingIfDue();
            savedToGallery = false;
        }
        refreshPlayer();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        isSavingState = true;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews runs 300 ms later through onDelayedViewReady, which skips it if the fragment
        // has been removed by then. Every field bound in initViews stays null until that point.
        new Handler().postDelayed(() -> onDelayedViewReady(view), 300);
        AnalyticsHelper.logLoopSettingsScreenOpened();
    }

    private void onDelayedViewReady(View view) {
        if (!isAdded()) return;
        initViews(view);
    }


}
