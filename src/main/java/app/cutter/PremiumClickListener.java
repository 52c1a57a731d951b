package app.cutter;

import android.content.Context;
import android.view.View;

import androidx.core.view.ViewPropertyAnimatorListener;

import com.beltavan.boomerangmaker.R;

import app.boomerang.DialogHelper;
import app.boomerang.LoadingDialog;

/**
 * Press-animation listener for the pro banner. onAnimationEnd opens the purchase flow when a network is active,
 * or shows the no-internet dialog. It does nothing once the fragment has no context.
 */
class PremiumClickListener implements ViewPropertyAnimatorListener {
    final EditorFragment fragment;

    PremiumClickListener(EditorFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAnimationStart(View view) {

    }

    @Override
    public void onAnimationEnd(View v) {
        Context context = fragment.getContext();
        if (context == null) return;
        if (fragment.isNetworkConnected(context)) {
            LoadingDialog.showLoading(context, "");
            fragment.showPromoSheet();
        } else {
            DialogHelper.showMessageDialog(context, context.getResources().getString(R.string.no_internet_connected));
        }
    }

    @Override
    public void onAnimationCancel(View view) {

    }
}
