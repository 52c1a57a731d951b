/*
 * Shows a looping preview video with a choose button whose press is reported to the host activity
 * through ChooserListener. onAttach requires the host to implement that interface, and onDetach
 * clears it. A tap does not report the choice at once: it starts a shrink animation, and
 * ViewAnimationListener calls onChosen when that animation ends. The video and button start
 * transparent and fade in once the first video frame renders. Playback pauses in onPause and
 * starts again in onResume.
 */
package com.beltavan.boomerangmaker.fragment;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.beltavan.boomerangmaker.R;

import app.boomerang.SineInterpolator;

public class ChooserFragment extends Fragment {
    private ChooserListener chooserListener;
    private View rootView;
    private VideoView videoView;
    private Button chooseButton;

    public ChooserFragment() {

    }

    /**
     * Package-level accessor for ViewAnimationListener; it returns null between onDetach and the
     * next onAttach.
     */
    static ChooserListener getListener(ChooserFragment fragment) {
        return fragment.chooserListener;
    }

    /**
     * Shrinks the view to 90% over 200 ms; only the end of this animation delivers onChosen, so
     * the choice arrives 200 ms after the tap.
     */
    private void animatePress(final View v) {
        float scale = 0.9f;
        ViewCompat.animate(v).setDuration(200).scaleX(scale).scaleY(scale).setInterpolator(new SineInterpolator()).setListener(new ViewAnimationListener(this)).withLayer().start();
    }

    private void logState() {
        Log.d("ddd_release", "ChooserFragment: ");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Rejects a host without the interface at attach time rather than at the first press.
        if (context instanceof ChooserListener) {
            chooserListener = (ChooserListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement ChooserListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_chooser, container, false);
        chooseButton = rootView.findViewById(R.id.choose_button);

        chooseButton.setOnClickListener(v -> animatePress(v));

        videoView = rootView.findViewById(R.id.url_view);
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a press animation ending after detach finds null and calls nothing.
        chooserListener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback is paused here, keeping the player, and started again in onResume.
        videoView.pause();
        logState();
    }

    @Override
    public void onResume() {
        super.onResume();
        // On first display this follows the start call in onViewCreated, since onViewCreated runs
        // before onResume.
        videoView.start();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MediaController mediaController = new MediaController(requireContext());
        mediaController.setAnchorView(videoView);

        // Builds a resource URI from the package name and raw resource id, so the preview plays
        // from the app's own resources.
        String urlStr = "android.resource://" + requireContext().getPackageName() + "/" + R.raw.url_preview;

        Uri urlUri = Uri.parse(urlStr);
        videoView.setVideoURI(urlUri);

        // Both stay invisible until the first frame renders; the info listener below fades them
        // in.
        videoView.setAlpha(0);
        chooseButton.setAlpha(0);

        videoView.start();

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The info listener is set on the MediaPlayer, which VideoView hands out only once
                // it is prepared.
                mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mp, int what, int extra) {
                        // Looping is set again on every info event, which keeps the preview
                        // repeating.
                        mp.setLooping(true);
                        // Only the first-frame event starts the fades and returns true as handled;
                        // any other event returns false.
                        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {

                            videoView.animate().alpha(1).setDuration(300).start();

                            chooseButton.setVisibility(View.VISIBLE);
                            // The button starts 150 ms after the video fade and also lasts 300 ms,
                            // so the video is fully shown at 300 ms and the button at 450 ms.
                            chooseButton.animate().alpha(1).setDuration(300).setStartDelay(150).start();

                            return true;
                        }
                        return false;
                    }
                });
            }
        });
    }

    /**
     * onChosen fires once per completed press animation while a host is attached.
     */
    public interface ChooserListener {
        void onChosen();
    }

}
