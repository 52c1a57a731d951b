/*
 * Overlays a video with a centered play or pause icon on a tinted background and turns taps into
 * playback commands. A tap on the icon starts, pauses or restarts playback after completion, and
 * reports each change to PlaybackListener; a tap on the overlay itself while playing only shows or
 * hides the controls. Shown controls hide themselves after 1.5 s: the view posts itself as a
 * Runnable on its Handler, and run() hides them only while the player is playing. setViewVideoView
 * must be called first, since taps do nothing while no player is set, and it registers this view
 * for completion.
 */
package com.beltavan.boomerangmaker.widget;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.beltavan.boomerangmaker.R;

public class VideoControllerView extends FrameLayout implements View.OnClickListener, Runnable, MediaPlayer.OnCompletionListener {
    /**
     * Posts this view as the delayed auto-hide; bound to the looper of the thread that builds the
     * view.
     */
    private Handler handler;
    /**
     * Decides whether an overlay tap shows or hides the controls.
     */
    private boolean controlsVisible;
    /**
     * Set by onCompletion and cleared by a restart from the icon; while it is true, showControls
     * schedules no auto-hide, so the play icon stays up.
     */
    private boolean completed;
    private ImageView controlIcon;
    private Animation fadeIn;
    private Animation fadeOut;
    private int state;
    /**
     * Null until setViewVideoView; onClick returns early while it is null.
     */
    private MediaController.MediaPlayerControl mediaPlayer;
    private boolean paused;
    private PlaybackListener listener;

    public VideoControllerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.controlsVisible = true;
        this.completed = false;
        this.state = 0;
        this.paused = false;
        this.initView();
    }

    private void animateIconIn() {
        this.controlIcon.startAnimation(this.fadeIn);
    }

    private void animateIconOut() {
        // Clears any running fade-in first so the fade-out starts from full opacity; its end
        // listener makes the icon INVISIBLE.
        this.controlIcon.clearAnimation();
        this.controlIcon.startAnimation(this.fadeOut);
    }

    /**
     * Removing the callbacks cancels a pending auto-hide so it cannot fire after the controls are
     * already hidden.
     */
    private void hideControls() {
        this.setBackgroundColor(Color.TRANSPARENT);
        this.animateIconOut();
        this.handler.removeCallbacks(this);
        this.controlsVisible = false;
    }

    private void initView() {
        // The icon is a square of the play_icon_size dimension, centered in the frame.
        int size = this.getResources().getDimensionPixelSize(R.dimen.play_icon_size);
        LayoutParams params = new LayoutParams(size, size);
        params.gravity = Gravity.CENTER;
        if (this.controlIcon == null) {
            this.controlIcon = new ImageView(this.getContext());
        }

        this.controlIcon.setLayoutParams(params);
        this.controlIcon.setImageResource(R.drawable.ic_play);


        this.controlIcon.invalidate();
        this.addView(this.controlIcon);
        this.createAnimations();
        this.setOnClickListener(this);
        this.controlIcon.setOnClickListener(this);
        this.handler = new Handler();
    }

    private void createAnimations() {
        // Fade-in goes from 65% to full opacity over 500 ms, fade-out from full to 0 over 400 ms.
        this.fadeIn = new AlphaAnimation(0.65F, 1.0F);
        this.fadeIn.setInterpolator(new DecelerateInterpolator());
        this.fadeIn.setDuration(500L);
        this.fadeIn.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                controlIcon.setVisibility(VISIBLE);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });
        if (null == this.fadeOut) {
            this.fadeOut = new AlphaAnimation(1.0F, 0.0F);
        }

        this.fadeOut.setInterpolator(new DecelerateInterpolator());
        this.fadeOut.setDuration(400L);
        this.fadeOut.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                controlIcon.setVisibility(INVISIBLE);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });
    }

    /**
     * Used by onCompletion, which sets completed first, so the controls shown here get no
     * auto-hide.
     */
    private void resetToPaused() {
        this.controlIcon.setImageResource(R.drawable.ic_play);
        this.showControls();
    }

    public void showPausedState() {
        this.controlIcon.setImageResource(R.drawable.ic_play);
        this.showControls();
    }

    public void setState(int state) {
        this.state = state;
    }

    public void showControls() {
        this.setBackgroundColor(this.getResources().getColor(R.color.colorPlayTransparent));
        this.controlIcon.setVisibility(VISIBLE);
        // Otherwise run() fires 1500 ms later; it hides the controls only if the player is still
        // playing.
        if (!this.completed) {
            this.handler.postDelayed(this, 1500L);
        }

        this.controlsVisible = true;
    }

    /**
     * Starts playback from code; unlike an icon tap it neither notifies the listener nor clears
     * completed.
     */
    public void playVideo() {
        this.controlIcon.setImageResource(R.drawable.ic_pause);
        this.hideControls();
        this.animateIconOut();
        this.mediaPlayer.start();
    }

    public void onClick(View v) {
        try {
            if (null == this.mediaPlayer) {
                return;
            }

            // Overlay taps act only while playing; when paused or completed they do nothing.
            if (v == this) {
                if (this.mediaPlayer.isPlaying()) {
                    if (!this.controlsVisible) {
                        this.showControls();
                    } else {
                        this.hideControls();
                    }
                }
            } else {
                // A restart reports onPlaybackRestarted and then onPlaybackStarted, and clears
                // completed so later showControls calls auto-hide again.
                if (this.completed) {
                    if (null != this.listener) {
                        this.listener.onPlaybackRestarted();
                    }

                    this.controlIcon.setImageResource(R.drawable.ic_pause);
                    this.mediaPlayer.start();
                    if (null != this.listener) {
                        this.listener.onPlaybackStarted();
                    }

                    this.completed = false;
                    this.hideControls();
                } else if (this.mediaPlayer.isPlaying()) {
                    this.controlIcon.setImageResource(R.drawable.ic_play);
                    this.animateIconIn();
                    this.showControls();
                    this.mediaPlayer.pause();
                    if (null != this.listener) {
                        this.listener.onPlaybackPaused();
                    }
                } else {
                    this.controlIcon.setImageResource(R.drawable.ic_pause);
                    this.hideControls();
                    this.animateIconOut();
                    this.mediaPlayer.start();
                    if (null != this.listener) {
                        this.listener.onPlaybackStarted();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void onCompletion(MediaPlayer mp) {
        this.completed = true;
        this.resetToPaused();
    }

    /**
     * Delayed auto-hide target; an IllegalStateException from the player is printed and the
     * controls stay as they are.
     */
    public void run() {
        try {
            if (this.mediaPlayer.isPlaying()) {
                this.hideControls();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

    }

    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    /**
     * The player must be a VideoView, otherwise the cast throws ClassCastException; completion
     * events then reach onCompletion.
     */
    public void setViewVideoView(MediaController.MediaPlayerControl player) {
        this.mediaPlayer = player;
        ((VideoView) player).setOnCompletionListener(this);

    }

    /**
     * Fired only from icon taps, not from playVideo or completion.
     */
    public interface PlaybackListener {
        void onPlaybackStarted();

        void onPlaybackRestarted();

        void onPlaybackPaused();
    }
}
