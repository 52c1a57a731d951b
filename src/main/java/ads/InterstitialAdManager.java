/*
 * Loads one full-screen interstitial ad into static state and shows it on demand. A load must
 * finish before showInterstitial has anything to show, and a call with no cached ad does nothing.
 * Once a shown ad is dismissed, the cached ad is cleared and a new load starts, so each show is
 * followed by a fresh load.
 */
package ads;

import android.app.Activity;
import android.content.Context;

import com.beltavan.boomerangmaker.R;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public abstract class InterstitialAdManager
{
    /**
     * True from the start of a load until either load callback runs.
     */
    public static boolean loading;
    /**
     * Holds the loaded ad between load and show. It is null before any load finishes, after a
     * failed load, and after a shown ad is dismissed or fails to show.
     */
    public static InterstitialAd interstitialAd;
    public static AdRequest adRequest;

    public static void loadInterstitial(Context context)
    {
        loading = true;
        adRequest = new AdRequest.Builder().build();

        // The ad unit id comes from a string resource. The load is asynchronous, so interstitialAd
        // keeps its old value until a callback runs.
        InterstitialAd.load(context, context.getResources().getString(R.string.test_interstitial),adRequest,
                new InterstitialAdLoadCallback()
                {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd ad)
                    {
                        super.onAdLoaded(ad);

                        loading = false;

                        interstitialAd = ad;
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError error)
                    {
                        super.onAdFailedToLoad(error);

                        loading = false;

                        // A failed load drops any earlier ad, so a later showInterstitial does
                        // nothing.
                        interstitialAd = null;
                    }
                });
    }

    public static void showInterstitial(Activity activity)
    {
        if(interstitialAd != null)
        {
            // The callback is attached before show so that dismissal and failure events reach it.
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback()
            {
                @Override
                public void onAdClicked()
                {
                    super.onAdClicked();
                }

                @Override
                public void onAdDismissedFullScreenContent()
                {
                    super.onAdDismissedFullScreenContent();

                    interstitialAd = null;

                    // The activity serves as the Context for the next load, so an ad can be ready
                    // for the next show.
                    loadInterstitial(activity);
                }

                @Override
                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError)
                {
                    super.onAdFailedToShowFullScreenContent(adError);

                    // Unlike dismissal, no reload starts here, so nothing shows until
                    // loadInterstitial runs again.
                    interstitialAd = null;
                }

                @Override
                public void onAdShowedFullScreenContent()
                {
                    super.onAdShowedFullScreenContent();
                }
            });

            interstitialAd.show(activity);
        }
    }
}
