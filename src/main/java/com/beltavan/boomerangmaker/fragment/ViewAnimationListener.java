package com.beltavan.boomerangmaker.fragment;

import android.view.View;

import androidx.core.view.ViewPropertyAnimatorListener;

/**
 * Links the press animation back to the fragment; onAnimationEnd forwards to onChosen only while a listener is
 * attached.
 */
class ViewAnimationListener implements ViewPropertyAnimatorListener {

    final ChooserFragment fragment;

    ViewAnimationListener(ChooserFragment chooserFragment) {
        fragment = chooserFragment;
    }

    @Override
    public void onAnimationStart(View view) {
    }

    @Override
    public void onAnimationEnd(View view) {
        // The listener is null after onDetach, so the call is skipped if the animation outlives
        // the attachment.
        if (ChooserFragment.getListener(fragment) != null) {
            ChooserFragment.getListener(fragment).onChosen();
        }
    }

    @Override
    public void onAnimationCancel(View view) {
    }
}
