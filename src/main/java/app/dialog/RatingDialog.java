/*
 * Shows a five-star rating dialog that redraws the star images with Glide and sends high ratings
 * to the app's store page. show builds the Dialog and then setupViews binds the views and wires
 * the listeners. A star tap goes through applyRating to updateStars, which logs the rating,
 * switches star images on or off depending on whether the rating fell or rose, stores it in
 * currentRating and calls onRatingChanged. The fourth and fifth stars also open the store, and the
 * close button dismisses the dialog and then calls onCloseRequested.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.beltavan.boomerangmaker.R;
import com.skyfishjy.library.RippleBackground;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import app.boomerang.AnalyticsHelper;

public class RatingDialog {

    public interface RatingListener {
        void onRatingChanged();
        void onCloseRequested();
    }

    private Dialog dialog;
    private Activity activity;

    private RippleBackground rippleBackground;
    /**
     * These stay null until bindViews runs, and the listener setup checks for that.
     */
    private ImageView closeButton, star1, star2, star3, star4, star5;

    private RatingListener listener;

    private TextView titleText;

    /**
     * Zero-based index of the last chosen star, 0 to 4, reset to 0 by show. updateStars compares
     * each new rating against it to choose between turning stars off and turning them on.
     */
    private int currentRating;

    private void setCloseListener() {
        // Set click listener for the close button
        if (closeButton != null) {
            // Dismissing first and then notifying lets the listener act once the dialog is gone;
            // dismissDialog also logs the close event.
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismiss the dialog when the close button is clicked
                    dismissDialog();

                    // Notify the listener that the close was requested
                    if (listener != null) {
                        listener.onCloseRequested();
                    }
                }
            });
        }
    }

    /**
     * Binding must come before setupListeners, which returns without wiring anything while star1
     * is still null.
     */
    private void setupViews() {
        bindViews();
        setupListeners();
        rippleBackground = dialog.findViewById(R.id.animate_ripple);
    }

    private void bindViews() {
        closeButton = dialog.findViewById(R.id.rate_dialog_close);
        titleText = dialog.findViewById(R.id.rate_dialog_title);

        titleText.setText(dialog.getContext().getString(R.string.rate_dialog_title));

        star1 = dialog.findViewById(R.id.rate_dialog_star1);
        star2 = dialog.findViewById(R.id.rate_dialog_star2);
        star3 = dialog.findViewById(R.id.rate_dialog_star3);
        star4 = dialog.findViewById(R.id.rate_dialog_star4);
        star5 = dialog.findViewById(R.id.rate_dialog_star5);
    }

    /**
     * Stars map to zero-based ratings, so star1 sends 0 and star5 sends 4.
     */
    private void setStarListeners() {
        // Set click listeners for star ratings
        if (star1 != null) {
            star1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    applyRating(0);
                }
            });
        }
        if (star2 != null) {
            star2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    applyRating(1);
                }
            });
        }
        if (star3 != null) {
            star3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    applyRating(2);
                }
            });
        }
        if (star4 != null) {
            star4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    applyRating(3);
                    // Four- and five-star ratings also send the user to the store; lower ratings
                    // only update the stars.
                    openPlayStore();
                }
            });
        }
        if (star5 != null) {
            star5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    applyRating(4);
                    openPlayStore();
                }
            });
        }
    }

    private void openPlayStore() {
        // Tries the store app's market URI first. If no activity handles it, startActivity throws
        // ActivityNotFoundException and the web page for the same package id is opened instead.
        final String appPackageName = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    private void updateStars(int rating) {
        // The logged value is one-based, so a tap on star3 (rating 2) logs "3".
        AnalyticsHelper.logRateAppDidRate(String.valueOf(rating + 1));
        // One option set is shared by every Glide load in this call.
        RequestOptions options = new RequestOptions()
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .priority(Priority.HIGH);
        // Only the stars that change are reloaded. When the new rating is below currentRating, the
        // stars above it turn off and the lower ones keep their on image; otherwise every star up
        // to it is turned on. Example: from 4 (all on), a tap on star2 (rating 1) turns off star3
        // to star5 and leaves star1 and star2 on.
        switch (rating) {
            case 0:
                // On a fresh dialog currentRating is 0, so the first tap on star1 takes the else
                // branch and lights it. After a higher rating, star1 keeps its on image because
                // only star2 to star5 are switched off.
                if (currentRating > rating) {
                    Glide.with(activity.getBaseContext())
                            .load(R.drawable.ic_star_24_off)
                            .apply(options)
                            .into(star2);
                    Glide.with(activity.getBaseContext())
                            .load(R.drawable.ic_star_24_off)
                            .apply(options)
                            .into(star3);
                    Glide.with(activity.getBaseContext())
                            .load(R.drawable.ic_star_24_off)
                            .apply(options)
                            .into(star4);
                    Glide.with(activity.getBaseContext())
                            .load(R.drawable.ic_star_24_off)
                            .apply(options)
                            .into(star5);
                } else {
                    Glide.with(activity.getBaseContext())
                            .load(R.drawable.ic_star_24_on)
                            .apply(options)
                            .into(star1);
                }
                break;
            case 1:
                if (currentRating > rating) {
                    Glide.with(activity.getBaseContext())
                            .load(R.drawable.ic_star_24_off)
                            .apply(options)
                            .into(star3);
                    Glide.with(activity.getBaseContext())
                            .load(R.drawable.ic_star_24_off)
                            .apply(options)
                            .into(star4);
                    Glide.with(activity.getBaseContext())
                            .load(R.drawable.ic_star_24_off)
                            .apply(options)
                            .into(star5);
                } else {
                    // Example from 0: a tap on star2 lights star1 and star2.
                    Glide.with(activity.getBaseContext())
                            .load(R.drawable.ic_star_24_on)
                            .apply(options)
                            .into(star1);
                    Glide.with(activity.getBaseContext())
                            .load(R.drawable.ic_star_24_on)
                            .apply(options)
                            .into(star2);
                }
                break;
            case 2:
                if (currentRating > rating) {
                    Glide.with(activity.getBaseContext())
                            .load(R.drawable.ic_star_24_off)
                            .apply(options)
                            .into(star4);
                    Glide.with(activity.getBaseContext())
                            .load(R.drawable.ic_star_24_off)
                            .apply(options)
                            .into(star5);
                } else {
                    Glide.with(activity.getBaseContext())
                            .load(R.drawable.ic_star_24_on)
                            .apply(options)
                            .into(star1);
                    Glide.with(activity.getBaseContext())
                            .load(R.drawable.ic_star_24_on)
                            .apply(options)
                            .into(star2);
                    Glide.with(activity.getBaseContext())
                            .load(R.drawable.ic_star_24_on)
                            .apply(options)
                            .into(star3);
                }
                break;
            case 3:
                if (currentRating > rating) {
                    Glide.with(activity.getBaseContext())
                            .load(R.drawable.ic_star_24_off)
                            .apply(options)
                            .into(star5);
                } else {
                    Glide.with(activity.getBaseContext())
                            .load(R.drawable.ic_star_24_on)
                            .apply(options)
                            .into(star1);
                    Glide.with(activity.getBaseContext())
                            .load(R.drawable.ic_star_24_on)
                            .apply(options)
                            .into(star2);
                    Glide.with(activity.getBaseContext())
                            .load(R.drawable.ic_star_24_on)
                            .apply(options)
                            .into(star3);
                    Glide.with(activity.getBaseContext())
                            .load(R.drawable.ic_star_24_on)
                            .apply(options)
                            .into(star4);
                }
                break;
            case 4:
                // No star lies above rating 4, so this case has no lowering branch and lights all
                // five stars every time.
                Glide.with(activity.getBaseContext())
                        .load(R.drawable.ic_star_24_on)
                        .apply(options)
                        .into(star1);
                Glide.with(activity.getBaseContext())
                        .load(R.drawable.ic_star_24_on)
                        .apply(options)
                        .into(star2);
                Glide.with(activity.getBaseContext())
                        .load(R.drawable.ic_star_24_on)
                        .apply(options)
                        .into(star3);
                Glide.with(activity.getBaseContext())
                        .load(R.drawable.ic_star_24_on)
                        .apply(options)
                        .into(star4);
                Glide.with(activity.getBaseContext())
                        .load(R.drawable.ic_star_24_on)
                        .apply(options)
                        .into(star5);
                break;
        }
        // Stored only after the redraw, because the comparisons above must see the previous
        // rating.
        currentRating = rating;
        // Called without a null check, so a star tap needs the listener that was passed to show.
        listener.onRatingChanged();
    }

    private void applyRating(int rating) {
        // Single path from the star listeners into updateStars.
        updateStars(rating);
    }

    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // The close event is logged even when the dialog was already gone or never shown.
        AnalyticsHelper.logRateAppDidClose();
    }

    public void setupListeners() {
        // Ensure that views are initialized
        if (star1 == null) {
            return;
        }

        setStarListeners();
        setCloseListener();
        AnalyticsHelper.logRateAppDidAppear();
    }

    /**
     * Must run before any other method, since it creates the dialog and sets the activity used by
     * the store and Glide calls. Each call builds a new Dialog, whose stars all start off.
     */
    public void show(Activity activity, RatingListener listener) {
        this.listener = listener;
        currentRating = 0;
        this.activity = activity;
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so the back key and outside taps do not close it; the close button
        // closes it through dismissDialog.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_rate);
        // A transparent window background lets the layout's own shape show without the default
        // dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.show();
        setupViews();
    }
}
