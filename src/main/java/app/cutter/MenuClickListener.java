package app.cutter;

import android.view.View;

import androidx.core.view.ViewPropertyAnimatorListener;

/**
 * Press-animation listener for the back image. onAnimationEnd pops the activity's back stack, and only
 * while the fragment still has an activity.
 */
class MenuClickListener implements ViewPropertyAnimatorListener {
    final EditorFragment fragment;

    MenuClickListener(EditorFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAnimationStart(View view) {

    }

    @Override
    public void onAnimationEnd(View v) {
        if (fragment.getActivity() != null) {
            fragment.getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void onAnimationCancel(View view) {

    }
}
