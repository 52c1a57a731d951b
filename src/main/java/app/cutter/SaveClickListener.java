package app.cutter;

import android.view.View;

import androidx.core.view.g0_2;

final class SaveClickListener implements g0_2 {
    final CutterFragment fragment;

    SaveClickListener(CutterFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void a(View view) {
    }

    /**
     * Only b acts; it starts the save. a and c do nothing.
     */
    @Override
    public void b(View view) {
        this.fragment.startSave();
    }

    @Override
    public void c(View view) {
    }
}
