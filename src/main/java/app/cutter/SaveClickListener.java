package app.cutter;

import android.view.View;

import androidx.core.view.ViewPropertyAnimatorListener;

final class SaveClickListener implements ViewPropertyAnimatorListener {
    final CutterFragment fragment;

    SaveClickListener(CutterFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAnimationStart(View view) {
    }

    /**
     * Only onAnimationEnd acts; it starts the save. The other two do nothing.
     */
    @Override
    public void onAnimationEnd(View view) {
        this.fragment.startSave();
    }

    @Override
    public void onAnimationCancel(View view) {
    }
}
