/*
 * Presents a bottom sheet with four selectable plan rows, price labels, terms and privacy links, a
 * consent settings button and a looping promo video. onCreateDialog builds all of it: it inflates
 * the layout, fills each price label from PriceFormatter when that price is loaded, and creates an
 * ExoPlayer bound to the PlayerView. A row tap closes the sheet and forwards to the matching
 * PromoListener method. onDismiss stops and frees the player before reporting onSheetDismissed.
 * The player field is the state shared between creation and dismissal.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Outline;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.beltavan.boomerangmaker.R;
import com.beltavan.boomerangmaker.util.ConsentManager;

import app.boomerang.AppConfig;
import app.boomerang.PriceFormatter;

public class PromoBottomSheet extends BottomSheetDialogFragment implements View.OnClickListener {

    public interface PromoListener {
        public void onLayoutFourClicked();
        public void onLayoutThreeClicked();
        public void onLayoutTwoClicked();
        public void onLayoutOneClicked();

        public void onSheetDismissed();
    }

    /**
     * Inflated sheet content; every view below is looked up inside it.
     */
    private View rootView;
    private LinearLayout devPanel;
    private ConstraintLayout layoutOne;
    private ConstraintLayout layoutTwo;
    private ConstraintLayout layoutThree;
    private ConstraintLayout layoutFour;
    private PromoListener listener;
    private PlayerView playerView;
    private ExoPlayer player;

    private TextView descriptionText;

    /**
     * Behavior of the sheet container, taken from rootView's parent once the content is set.
     */
    private BottomSheetBehavior behavior;

    /**
     * Its signature matches View.OnClickListener, so it can be passed to the close button as a
     * method reference.
     */
    private void onCloseClicked(View view) {
        dismiss();
    }

    /**
     * Nulling the field after release turns later calls into no-ops, so a repeated dismissal never
     * touches a released player.
     */
    private void releasePlayer() {
        if (player != null) {
            player.stop();  // Stop the player before releasing
            player.release();
            player = null;
        }
    }

    /**
     * May stay null; every callback site checks it first.
     */
    public void setListener(PromoListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // The sheet closes on any tap before the row is matched, so even an unmatched id dismisses
        // it.
        dismiss();
        switch (v.getId()) {
            case R.id.layout_one:
                if (listener != null) {
                    listener.onLayoutOneClicked();
                }
                break;
            case R.id.layout_two:
                if (listener != null) {
                    listener.onLayoutTwoClicked();
                }
                break;
            case R.id.layout_three:
                if (listener != null) {
                    listener.onLayoutThreeClicked();
                }
                break;
            case R.id.layout_four:
                if (listener != null) {
                    listener.onLayoutFourClicked();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        rootView = View.inflate(getContext(), R.layout.sheet_promo, null);
        dialog.setContentView(rootView);

        devPanel = rootView.findViewById(R.id.dev_panel);
        // The dev panel is shown only when AppConfig.mode is 1 and is removed from the layout
        // otherwise.
        devPanel.setVisibility(AppConfig.mode == 1 ? View.VISIBLE : View.GONE);

        // rootView has a parent only after setContentView above, so this lookup must stay after
        // that call.
        behavior = BottomSheetBehavior.from((View) rootView.getParent());

        rootView.findViewById(R.id.close_btn).setOnClickListener(this::onCloseClicked);

        layoutOne = rootView.findViewById(R.id.layout_one);
        layoutOne.setOnClickListener(this);

        layoutTwo = rootView.findViewById(R.id.layout_two);
        layoutTwo.setOnClickListener(this);

        layoutThree = rootView.findViewById(R.id.layout_three);
        layoutThree.setOnClickListener(this);

        layoutFour = rootView.findViewById(R.id.layout_four);
        layoutFour.setOnClickListener(this);

        // Each label is overwritten only when its price is loaded; a null price leaves the text
        // from the layout.
        TextView weeklyPriceText = rootView.findViewById(R.id.txt_one_month);
        if (PriceFormatter.weeklyPrice != null) {
            weeklyPriceText.setText(PriceFormatter.formatWeeklyLabel(getContext()));
        }
        TextView monthlyPriceText = rootView.findViewById(R.id.txt_monthly);
        if (PriceFormatter.monthlyPrice != null) {
            monthlyPriceText.setText(PriceFormatter.formatMonthlyLabel(getContext()));
        }
        descriptionText = rootView.findViewById(R.id.desc_txt);
        if (PriceFormatter.monthlyPrice != null) {
            descriptionText.setText(PriceFormatter.formatYearlyPrice());
        }
        TextView lifetimePriceText = rootView.findViewById(R.id.txt_one_year);
        if (PriceFormatter.lifetimePrice != null) {
            lifetimePriceText.setText(PriceFormatter.formatLifetimeLabel(getContext()));
        }
        TextView yearlyPriceText = rootView.findViewById(R.id.txt_yearly);
        if (PriceFormatter.yearlyPrice != null) {
            yearlyPriceText.setText(PriceFormatter.formatYearlyLabel(getContext()));
        }
        TextView discountTxt = rootView.findViewById(R.id.txt_discount);
        // The discount needs all three of the monthly, lifetime and yearly prices; if any one is
        // missing, the layout text stays.
        if (PriceFormatter.monthlyPrice != null && PriceFormatter.lifetimePrice != null && PriceFormatter.yearlyPrice != null) {
            discountTxt.setText(PriceFormatter.formatDiscountPercent());
        }

        TextView termsBtn = rootView.findViewById(R.id.terms_btn);
        termsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hands the page to whatever activity handles ACTION_VIEW for this URI.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse("https://vendor.example/terms.html"));
                startActivity(browserIntent);
            }
        });

        TextView policyBtn = rootView.findViewById(R.id.privacy_btn);
        policyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse("https://vendor.example/privacy.html"));
                startActivity(browserIntent);
            }
        });

        TextView consentBtn = rootView.findViewById(R.id.consent_btn);
        consentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Show privacy options form
                if (getActivity() != null) {
                    // Skipped when the fragment has no activity, because the form needs one. The
                    // callback shows a non-null formError's message in a short toast and otherwise
                    // confirms the update.
                    ConsentManager.getInstance().showPrivacyOptionsForm(getActivity(), (formError) -> {
                        if (formError != null) {
                            Toast.makeText(getContext(),
                                "Error showing consent form: " + formError.getMessage(),
                                Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getContext(),
                                "Consent preferences updated",
                                Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });

        // The player is created anew each time the dialog is built, and this fragment holds it
        // until onDismiss releases it; requireContext throws if the fragment is not attached.
        playerView = rootView.findViewById(R.id.videoView);

        // Initialize ExoPlayer
        player = new ExoPlayer.Builder(requireContext()).build();

        // Disabling Player Shutter Color
        playerView.setShutterBackgroundColor(Color.TRANSPARENT);

        // Set media item and prepare player
        MediaItem mediaItem = MediaItem.fromUri(Uri.parse("file:///android_asset/video/sub_new.mp4"));
        // The video is read from the app's bundled assets through the android_asset file path.
        player.setMediaItem(mediaItem);
        player.prepare();
        // REPEAT_MODE_ALL restarts the single item when it ends, so the video loops until the
        // player is released.
        player.setRepeatMode(Player.REPEAT_MODE_ALL);

        playerView.setPlayer(player);

        playerView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // The radius is 15 pixels. The rectangle uses the view's size at the moment the
                // outline is queried, so it matches the view after layout.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), 15f);
            }
        });
        // Without clipping, the outline only shapes the shadow and the video corners stay square.
        playerView.setClipToOutline(true);

        // Start playback
        player.setPlayWhenReady(true);

        return dialog;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // The player is paused before release. This null check, together with the one in
        // releasePlayer, makes a second dismissal harmless.
        super.onDismiss(dialog);

        // Release player resources
        if (player != null) {
            player.setPlayWhenReady(false);
            releasePlayer();
        }

        if (listener != null) {
            // Runs on every dismissal, including after a row tap, so the listener gets
            // onSheetDismissed in addition to the row callback.
            listener.onSheetDismissed();
        }
    }

}
