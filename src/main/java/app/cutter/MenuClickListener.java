package app.cutter;

import android.view.View;

import androidx.core.view.ViewPropertyAnimatorListener;

/**
 * Press-animation listener for the back image. b calls h1 on the activity's F() result, and only
 * while the fragment still has an activity.
 */
class MenuClickListener implements ViewPropertyAnimatorListener {
    final EditorFragment fragment;

    MenuClickListener(EditorFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void a(View view) {

    }

    @Override
    public void b(View v) {
        if (fragment.getActivity() != null) {
            fragment.getActivity().F().h1();
        }
    }

    @Override
    public void c(View view) {

    }
}
