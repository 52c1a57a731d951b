package app.cutter;

import android.view.View;

import androidx.core.view.g0_2;

final class BackClickListener implements g0_2 {
    final CutterFragment fragment;

    BackClickListener(CutterFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void a(View view) {
    }

    /**
     * Only b acts: it calls F().h1() on the activity, and does nothing once the fragment is
     * detached.
     */
    @Override
    public void b(View view) {
        if (this.fragment.getActivity() != null) {
            this.fragment.getActivity().F().h1();
        }
    }

    @Override
    public void c(View view) {
    }
}
