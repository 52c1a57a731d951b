/*
 * Lets the user choose a start and end on a timeline for one video file and cuts that range into a
 * new MP4 with FFmpeg. The path comes from the "uri" argument: onResume gives it to the video
 * view, and the timeline loads it, restores the saved range from Preferences and reports drags
 * back here. Playback loops over the range: onPlaybackStarted seeks to the left handle, starts a
 * 20 ms poll that restarts at the right handle, and animates the playhead. Saving runs after the
 * Next press animation, sometimes after an interstitial, and the FFmpeg result reaches the host as
 * an OnTrimListener call on the main looper.
 */
package app.cutter;

import android.animation.ValueAnimator;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.antonkarpenko.ffmpegkit.FFmpegKit;
import com.antonkarpenko.ffmpegkit.FFmpegSession;
import com.antonkarpenko.ffmpegkit.ReturnCode;
import com.antonkarpenko.ffmpegkit.SessionState;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.beltavan.boomerangmaker.R;
import com.beltavan.boomerangmaker.widget.MyVideoView_Old;
import com.beltavan.boomerangmaker.widget.VideoControllerView;
import com.beltavan.boomerangmaker.widget.VideoTimelineView;

import java.io.File;

import app.boomerang.AnalyticsHelper;
import app.boomerang.CacheFileUtils;
import app.boomerang.FfmpegCommandBuilder;
import app.boomerang.LoadingDialog;
import app.boomerang.Logger;
import app.boomerang.Preferences;
import app.boomerang.SineInterpolator;
import app.boomerang.TimeUtils;
import app.boomerang.UsageTracker;

import ads.InterstitialAdManager;

@SuppressWarnings({"unused", "SpellCheckingInspection", "rawtypes", "deprecation"})
public class CutterFragment extends Fragment implements VideoControllerView.PlaybackListener {
    // Implemented by the host activity, which onViewCreated casts its context to. The duration is
    // in the timeline's length units, which the code divides by 1000 to get seconds.
    public interface OnTrimListener {
        void onTrimmed(String fileName, Long duration);
    }

    // A file-system path, not a content URI: loadVideo wraps it with FileProvider, while the
    // timeline and FFmpeg take it as it is. When it is null, cutAndSaveVideo only shows a toast.
    private String videoUri = null;
    // Moves the playhead between the handles; it is cancelled whenever the range is dragged or
    // playback pauses.
    private ValueAnimator progressAnimator;
    private OnTrimListener trimListener;
    private TextView durationText;
    private ImageView playhead;
    private VideoTimelineView timeline;
    private MyVideoView_Old videoView;
    // Milliseconds added to the player position in the loop check; it is set once the video is
    // prepared, see onVideoPrepared.
    private int startOffset;
    private final boolean loaded = false;
    // Created by the first scheduleProgressCheck. Clearing its callbacks in onPause, in onDestroy
    // and after a finished cut stops the loop poll.
    private Handler handler;
    private VideoControllerView controller;
    // Null when the layout has no bannerView, and every use checks for that.
    private AdView bannerAd;

    public CutterFragment() {
    }

    // Slides the playhead's left margin from the left handle's pixel position to the right
    // handle's over the real length of the range, so it follows playback at a linear speed. The
    // time uses unrounded seconds: left 0.25 and right 0.8 of a 10000 length give 2.5 s to 8.0 s,
    // so the animation lasts 5500 ms.
    private void animatePlayhead() {
        // Dragging or pausing hides the playhead, so it is shown again here.
        if (playhead.getVisibility() == View.GONE) {
            playhead.setVisibility(View.VISIBLE);
        }
        // This one params object is changed on every frame and set back on the view in
        // updatePlayheadMargin.
        final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) playhead.getLayoutParams();
        float timeFrom = timeline.getLeftProgress() * timeline.getVideoLength() / 1000f;
        float timeTo = timeline.getRightProgress() * timeline.getVideoLength() / 1000f;
        float duration = timeTo - timeFrom;
        int offset = timeline.getPositionLeftProgress();
        int offset2 = timeline.getPositionRightProgress();
        progressAnimator = ValueAnimator.ofInt(offset, offset2).setDuration((long) (duration * 1000));
        progressAnimator.setInterpolator(new LinearInterpolator());
        progressAnimator.addUpdateListener(animation -> updatePlayheadMargin(params, animation));
        progressAnimator.start();
    }

    // FFmpeg runs off the main thread and calls back on another thread, so the result is posted to
    // the main looper before onFfmpegSessionState touches dialogs, toasts or the listener.
    private void executeFfmpeg(String cmd, String dst) {
        Logger.log(cmd);
        FFmpegKit.executeAsync(cmd, session -> new Handler(Looper.getMainLooper()).post(() -> onFfmpegSessionState(dst, session)));
    }

    // Gives the selection length in whole seconds by rounding each end on its own, the same way
    // cutAndSaveVideo rounds the times it passes to FFmpeg. With a 10000 length, left 0.25 and
    // right 0.8: 2.5 rounds to 3 and 8.0 to 8, giving 5.0 rather than 5.5.
    private float getSelectedSeconds() {
        float timeFrom = timeline.getLeftProgress() * timeline.getVideoLength() / 1000f;
        float timeTo = timeline.getRightProgress() * timeline.getVideoLength() / 1000f;
        return Math.round(timeTo) - Math.round(timeFrom);
    }

    // Skipped while the fragment is detached, because both the dialog and the string resource need
    // a context.
    private void showLoading() {
        if (getContext() != null) {
            LoadingDialog.showLoading(getContext(), getResources().getString(R.string.saving_video));
        }
    }

    // Frames from an earlier load are released before loading again, and loadTrimRange runs once
    // the timeline has loaded the video.
    private void setupTimeline() {
        timeline.releaseFrames();
        timeline.loadVideo(videoUri, this::loadTrimRange);
        timeline.setOnProgressChangeListener(new VideoTimelineView.ProgressChangeListener() {
            @Override
            public void onDragEnd() {
                // Releasing a handle restarts the loop from the new left handle.
                CutterFragment.this.onPlaybackStarted();
            }

            // Called while a handle moves, and value goes straight to seekTo, so it is a player
            // position. Playback is paused, the playhead is hidden and its animation is stopped so
            // nothing keeps running against the old range, and the label shows the new length.
            @Override
            public void onProgressChanged(boolean first, long value) {
                // Player calls throw IllegalStateException when the player is in a state that does
                // not allow them; the drag is then only logged.
                try {
                    if (videoView.isPlaying()) {
                        videoView.pause();
                        controller.showPausedState();
                    }
                    videoView.seekTo((int) value);
                    controller.setState((int) value);
                    if (playhead.getVisibility() == View.VISIBLE) {
                        playhead.setVisibility(View.GONE);
                    }
                    playhead.clearAnimation();
                    if (progressAnimator != null && progressAnimator.isRunning()) {
                        progressAnimator.cancel();
                    }
                    float secondsOfVideo = CutterFragment.this.getSelectedSeconds();
                    durationText.setText(TimeUtils.formatMinutesSeconds(secondsOfVideo));

                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // Restores the last range as fractions of the length, with the whole video (0 to 1) as the
    // default. It then writes back what the timeline now reports, so Preferences matches the
    // handles on screen, and sets IS_TRIM to mark that a range has been set.
    private void loadTrimRange() {
        float start = Preferences.getFloat("START_TRIM", 0f);
        float end = Preferences.getFloat("END_TRIM", 1f);
        // A length of zero or less means the timeline could not read the file. The user is told,
        // but the saved range is still applied.
        if (timeline.getVideoLength() <= 0) {
            Context context = getContext();
            if (context != null) {
                Toast.makeText(context, "File is not supported.", Toast.LENGTH_SHORT).show();
            }
        }
        timeline.setProgress(start, end);
        Preferences.putFloat("START_TRIM", timeline.getLeftProgress());
        Preferences.putFloat("END_TRIM", timeline.getRightProgress());
        Preferences.putBoolean("IS_TRIM", true);
    }

    // Called on every onResume, so the player is stopped and given the file again each time the
    // user returns to the screen.
    private void loadVideo() {
        if (getContext() == null) return;
        if (videoView.isPlaying()) {
            videoView.stopPlayback();
        }
        // Builds a content URI for the file under the app's FileProvider authority, and the video
        // view plays that instead of the raw path.
        final Uri u = FileProvider.getUriForFile(getContext(), "com.beltavan.boomerangmaker.provider", new File(videoUri));
        videoView.setVideoURI(u);

        videoView.setMediaListener(new MyVideoView_Old.MediaListener() {
            @Override
            public void onProgress(long pos) {
            }

            @Override
            public void onPause() {
            }

            @Override
            public void onStart() {
            }
        });

        // Playback starts only after preparation finishes, in onVideoPrepared.
        videoView.setOnPreparedListener(this::onVideoPrepared);

        // Player errors are swallowed here; see onVideoError.
        videoView.setOnErrorListener(CutterFragment::onVideoError);
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, videoUri stays null.
        if (getArguments() != null) {
            videoUri = getArguments().getString("uri");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_cutter, container, false);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The ad view is destroyed and pending polls are dropped, so no queued runnable touches
        // the player after the fragment is gone.
        if (this.bannerAd != null) {
            this.bannerAd.destroy();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e("TAG", "onPause: ");

        if (this.bannerAd != null) {
            this.bannerAd.pause();
        }
        // The handles are saved here so that loadTrimRange can put them back when the video is
        // loaded again.
        Preferences.putFloat("START_TRIM", timeline.getLeftProgress());
        Preferences.putFloat("END_TRIM", timeline.getRightProgress());
        // Stops the loop poll while the screen is not in front.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("TAG", "onResume: ");

        if (this.bannerAd != null) {
            this.bannerAd.resume();
        }

        // The player is reset on each resume; see loadVideo.
        loadVideo();
    }

    // Called on every animation frame, where the animated value is the pixel left margin between
    // the two handle positions. Focus is given back to the timeline on each frame.
    private void updatePlayheadMargin(FrameLayout.LayoutParams params, ValueAnimator animation) {
        params.leftMargin = (int) animation.getAnimatedValue();
        playhead.setLayoutParams(params);
        timeline.requestFocus();
    }

    // Reports the trimmed file and a duration of (right − left) × length, without rounding: 0.8 ×
    // 10000 − 0.25 × 10000 = 5500.
    private void notifyTrimListener(String path) {
        AnalyticsHelper.logTrimDidFinish();
        if (trimListener != null) {
            // return new duration
            trimListener.onTrimmed(path, (long) (timeline.getRightProgress() * timeline.getVideoLength() - timeline.getLeftProgress() * timeline.getVideoLength()));
        }
    }

    private void onFfmpegSessionState(String dst, FFmpegSession session) {

        // Only COMPLETED and FAILED change anything. Any other state leaves the loading dialog up.
        // A run that FFmpeg ended with an error code made no cut, so it counts as FAILED.
        ReturnCode returnCode = session.getReturnCode();
        switch (returnCode != null && returnCode.isValueError() ? SessionState.FAILED : session.getState()) {
            case COMPLETED:
                LoadingDialog.dismissLoading();

                // A finished cut also stops the loop poll.
                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                }
                if (trimListener != null) {
                    AnalyticsHelper.logTrimDidFinish();
                    // The host is told 300 ms later on the main looper, after the loading dialog
                    // has already been dismissed.
                    Handler notifyHandler = new Handler(Looper.getMainLooper());
                    notifyHandler.postDelayed(() -> notifyTrimListener(dst), 300);
                }
                break;

            case FAILED:
                // The logged exception carries the FFmpeg command that was run.
                AnalyticsHelper.logTrimVideoSavingFailed(new Exception("Return code => " + SessionState.FAILED + "\nCommand output: \n" + session.getCommand()));
                LoadingDialog.dismissLoading();

                Context context = getContext();
                if (context != null) {
                    Toast.makeText(context, context.getResources().getString(R.string.video_process_error), Toast.LENGTH_SHORT).show();
                }
                break;

            default:
                break;
        }
    }

    // Returning true tells MediaPlayer the error was handled. Its default handling, such as
    // calling the completion listener, is then skipped, and nothing is shown to the user.
    private static boolean onVideoError(MediaPlayer mediaPlayer, int what, int extra) {
        return true;
    }

    private void onBackClicked(final View view) {
        // The tap is handed to a BackClickListener; the back action itself lives in its onAnimationEnd.
        ViewCompat.animate(view)
            .setDuration(200)
            .scaleX(0.9f)
            .scaleY(0.9f)
            .setInterpolator(new SineInterpolator())
            .setListener(new BackClickListener(this))
            .withLayer()
            .start();
    }

    // Uses the same press animation as Back. The save starts from SaveClickListener when the
    // animation ends, and a cancelled animation starts no save.
    private void onSaveClicked(final View view) {
        ViewCompat.animate(view)
            .setDuration(200)
            .scaleX(0.9f)
            .scaleY(0.9f)
            .setInterpolator(new SineInterpolator())
            .setListener(new SaveClickListener(this))
            .withLayer()
            .start();
    }

    // Requests a single banner. The view becomes visible only when an ad loads, and failures are
    // only logged.
    private void loadBannerAd() {
        if (this.bannerAd == null) {
            Log.e("CutterFragment", "Banner AdView is null");
            return;
        }

        AdRequest adRequest = new AdRequest.Builder().build();
        bannerAd.loadAd(adRequest);
        Log.d("CutterFragment", "Banner ad request sent");

        bannerAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.d("CutterFragment", "Banner ad loaded successfully");
                bannerAd.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError error) {
                Log.e("CutterFragment", "Banner ad failed to load: " + error.getMessage() +
                    " (Code: " + error.getCode() + ")");
            }

            @Override
            public void onAdClicked() {
                Log.d("CutterFragment", "Banner ad clicked");
            }

            @Override
            public void onAdClosed() {
                Log.d("CutterFragment", "Banner ad closed");
            }

            @Override
            public void onAdOpened() {
                Log.d("CutterFragment", "Banner ad opened");
            }

            @Override
            public void onAdImpression() {
                Log.d("CutterFragment", "Banner ad impression");
            }
        });
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Every view is looked up before setupTimeline, because its callbacks use them. The video
        // itself is loaded later, in onResume.
        playhead = view.findViewById(R.id.playhead);

        ImageView btnBack = view.findViewById(R.id.btn_back);
        // Raised above its siblings in z-order so it stays on top.
        btnBack.bringToFront();
        bannerAd = view.findViewById(R.id.bannerView);

        btnBack.setOnClickListener(this::onBackClicked);

        if (getContext() != null) {
            // The host activity must implement OnTrimListener; otherwise this cast throws
            // ClassCastException.
            this.trimListener = (OnTrimListener) getContext();
        }

        timeline = view.findViewById(R.id.timeLine);
        videoView = view.findViewById(R.id.videoView);
        // The controls panel is given to the video view and the video view to the controller, and
        // the fragment receives the controller's play and pause callbacks.
        videoView.setDependentView(view.findViewById(R.id.llControls));
        controller = view.findViewById(R.id.llControls);
        controller.setListener(this);
        controller.setViewVideoView(videoView);
        // Pro users get no banner, and startSave also skips the interstitial for them.
        if (!Preferences.isPro()) {
            this.loadBannerAd();
        }
        durationText = view.findViewById(R.id.durationText);
        final View btnNext = view.findViewById(R.id.btn_next);
        btnNext.setOnClickListener(this::onSaveClicked);
        setupTimeline();
        AnalyticsHelper.logTrimVideoScreenOpened();
    }

    // Runs when the player is ready. startOffset adds 0.67% of the duration to the current
    // position (67 ms for a 10000 ms video), so the poll treats playback as reaching the right
    // handle that much early. The loop then starts and the label shows the length of the range.
    private void onVideoPrepared(MediaPlayer mediaPlayer) {
        startOffset = (int) (videoView.getCurrentPosition() + videoView.getDuration() * 0.0067);
        onPlaybackStarted();
        float seconds = getSelectedSeconds();
        durationText.setText(TimeUtils.formatMinutesSeconds(seconds));
    }

    // Used from the poll. The null checks let it run after the views are gone, and an
    // IllegalStateException from the player is only logged.
    private void pauseIfPlaying() {
        try {
            if (videoView != null
                && controller != null
                && videoView.isPlaying()) {
                videoView.pause();
                controller.showPausedState();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    // Cuts the selected range into a new file in the video cache directory. The loading dialog
    // stays up until onFfmpegSessionState dismisses it.
    private void cutAndSaveVideo() {
        if (videoUri != null) {
            Context context = getContext();
            if (context == null) {
                Toast.makeText(getActivity(), "Cannot save: fragment detached", Toast.LENGTH_SHORT).show();
                return;
            }
            showLoading();
            File mediaDir = CacheFileUtils.getVideoCacheDir(context);
            if (!mediaDir.exists()) {
                mediaDir.mkdirs();
            }

            // Takes the first free name: if cut_video.mp4 and cut_video1.mp4 exist, i ends at 2
            // and the output is cut_video2.mp4, so an existing cut is not overwritten.
            File outputFile = new File(mediaDir, "cut_video" + ".mp4");
            int i = 0;
            while (outputFile.exists()) {
                i++;
                outputFile = new File(mediaDir, "cut_video" + i + ".mp4");
            }

            final String dst = outputFile.getAbsolutePath();

            // Start and end go to the builder as whole seconds and the duration as their
            // difference, the same rounding that getSelectedSeconds uses.
            float timeFrom = timeline.getLeftProgress() * timeline.getVideoLength() / 1000f;
            float timeTo = timeline.getRightProgress() * timeline.getVideoLength() / 1000f;
            int durationTime = Math.round(timeTo) - Math.round(timeFrom);

            String cutCommand = FfmpegCommandBuilder.getInstance()
                .buildCutCommand(videoUri,
                    String.valueOf(Math.round(timeFrom)),
                    String.valueOf(Math.round(timeTo)),
                    dst,
                    String.valueOf(durationTime)
                );

            executeFfmpeg(cutCommand, dst);
        } else {
            Context context = getContext();
            if (context != null) {
                Toast.makeText(context, "Please choose a video", Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Shows an interstitial first for users who are not pro. If the manager holds an ad after the
    // show call, the cut starts from the ad's dismissal callback, which also requests the next ad;
    // with no ad, the cut starts at once.
    private void showInterstitialThenSave() {
        if (getActivity() == null) {
            return;
        }
        InterstitialAdManager.showInterstitial(getActivity());

        if (InterstitialAdManager.interstitialAd != null) {
            // Every callback except dismissal only closes the loading dialog.
            InterstitialAdManager.interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                    super.onAdFailedToShowFullScreenContent(adError);
                    InterstitialAdManager.interstitialAd = null;
                    LoadingDialog.dismissLoading();
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent();
                    // The shown ad is cleared so the next save does not reuse it, and a fresh one
                    // is requested.
                    InterstitialAdManager.interstitialAd = null;
                    InterstitialAdManager.loadInterstitial(getContext());
                    AnalyticsHelper.logAdWillClose();
                    LoadingDialog.showLoading(getContext(), getResources().getString(R.string.waiting));
                    UsageTracker.recordLastShowDate();
                    cutAndSaveVideo();
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    super.onAdShowedFullScreenContent();
                    LoadingDialog.dismissLoading();
                }

                @Override
                public void onAdImpression() {
                    super.onAdImpression();
                    LoadingDialog.dismissLoading();
                }

                @Override
                public void onAdClicked() {
                    super.onAdClicked();
                    LoadingDialog.dismissLoading();
                }
            });
        } else {
            LoadingDialog.showLoading(getContext(), getResources().getString(R.string.waiting));
            UsageTracker.recordLastShowDate();
            cutAndSaveVideo();
        }
    }

    // Removes any pending poll before posting a new one, so only one loop check is queued at a
    // time.
    private void scheduleProgressCheck() {
        if (handler == null) {
            handler = new Handler();
        }
        handler.removeCallbacksAndMessages(null);
        // poll playback and restart from the left handle once the right handle is reached
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Stops polling once the fragment is detached or the player is gone.
                if (!isAdded() || videoView == null) return;
                try {
                    // rightProgress × 100 × duration / 100 equals rightProgress × duration. Right
                    // 0.8 of a 10000 ms video gives 8000, and with a 67 ms startOffset the loop
                    // restarts once the position reaches 7933; before that it checks again every
                    // 20 ms.
                    if (videoView.getCurrentPosition() + startOffset >= timeline.getRightProgress() * 100f * videoView.getDuration() / 100) {
                        pauseIfPlaying();
                        onPlaybackStarted();
                    } else {
                        handler.postDelayed(this, 20);
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }, 20);
    }

    // Starts each pass of the loop and is called from the controller, a finished drag, a prepared
    // video and the poll. It seeks to the left handle (its fraction times the duration), then
    // restarts the poll and the playhead animation.
    @Override
    public void onPlaybackStarted() {
        Log.d("ddd", "onStartVideo: ");
        if (videoView != null && controller != null) {
            try {
                controller.playVideo();
                videoView.setVisibility(View.VISIBLE);
                videoView.setFocusable(true);
                videoView.seekTo((int) (timeline.getLeftProgress() * 100f * videoView.getDuration() / 100f));
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        scheduleProgressCheck();
        animatePlayhead();
    }

    @Override
    public void onPlaybackPaused() {
        // Pausing hides the playhead and stops its animation; onPlaybackStarted shows it and
        // restarts it.
        if (videoView != null && controller != null) {
            videoView.pause();
            controller.showPausedState();
        }
        if (playhead.getVisibility() == View.VISIBLE) {
            playhead.setVisibility(View.GONE);
        }

        playhead.clearAnimation();

        if (progressAnimator != null && progressAnimator.isRunning()) {
            progressAnimator.cancel();
        }
    }

    @Override
    public void onPlaybackRestarted() {
    }

    // Reached from SaveClickListener when the Next press animation ends, and logs the label text
    // shown at that moment.
    public void startSave() {
        AnalyticsHelper.logTrimDidPressNext(durationText.getText().toString());
        if (!Preferences.isPro()) {
            showInterstitialThenSave();
        } else {
            cutAndSaveVideo();
        }
    }

}
