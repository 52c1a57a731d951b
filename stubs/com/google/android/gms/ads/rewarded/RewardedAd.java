/* Stand-in for Google Mobile Ads' RewardedAd: loads fail with "no fill" (no ad network here)
   unless a test called queueTestAd; a shown test ad reports showed, impression, the reward and
   dismissed. */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd {
    private static int queued;

    private FullScreenContentCallback callback;

    /** Test hook: the next load succeeds with an ad. */
    public static void queueTestAd() {
        queued++;
    }

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback loadCallback) {
        boolean fill = queued > 0;
        if (fill) {
            queued--;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (fill) {
                loadCallback.onAdLoaded(new RewardedAd());
            } else {
                loadCallback.onAdFailedToLoad(new LoadAdError(3, "No fill: no ad network here"));
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    /** Posted: the callback set when it runs gets the events. */
    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            FullScreenContentCallback cb = callback != null ? callback : new FullScreenContentCallback() { };
            cb.onAdShowedFullScreenContent();
            cb.onAdImpression();
            listener.onUserEarnedReward(new RewardItem());
            cb.onAdDismissedFullScreenContent();
        });
    }
}
