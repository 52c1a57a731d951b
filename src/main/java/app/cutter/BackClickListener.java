package app.cutter;

import android.view.View;

import androidx.core.view.ViewPropertyAnimatorListener;

final class BackClickListener implements ViewPropertyAnimatorListener {
    final CutterFragment fragment;

    BackClickListener(CutterFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAnimationStart(View view) {
    }

    /**
     * Only onAnimationEnd acts: it pops the activity's back stack, and does nothing once the fragment is
     * detached.
     */
    @Override
    public void onAnimationEnd(View view) {
        if (this.fragment.getActivity() != null) {
            this.fragment.getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void onAnimationCancel(View view) {
    }
}
