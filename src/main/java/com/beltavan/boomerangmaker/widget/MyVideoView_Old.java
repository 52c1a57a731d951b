package com.beltavan.boomerangmaker.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.VideoView;

/** A VideoView that reports start and pause to a listener. */
public class MyVideoView_Old extends VideoView {
    public interface MediaListener {
        void onProgress(long pos);

        void onPause();

        void onStart();
    }

    private MediaListener mediaListener;
    /** A view that belongs with this player (its controls). */
    private View dependentView;

    public MyVideoView_Old(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMediaListener(MediaListener listener) {
        mediaListener = listener;
    }

    public void setDependentView(View view) {
        dependentView = view;
    }

    @Override
    public void start() {
        super.start();
        if (mediaListener != null) mediaListener.onStart();
    }

    @Override
    public void pause() {
        super.pause();
        if (mediaListener != null) mediaListener.onPause();
    }
}
