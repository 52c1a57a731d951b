package ads;

import android.app.Activity;
import android.content.Context;

import com.beltavan.boomerangmaker.R;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public abstract class RewardedAdManager
{
    public static boolean loading;
    public static RewardedAd rewardedAd;
    public static AdRequest adRequest;

    /**
     * When autoShow is true, the context is cast to Activity once the ad loads, so a non-Activity
     * context throws ClassCastException. A null autoShow throws on unboxing.
     */
    public static void loadRewarded(Context context,Boolean autoShow)
    {
        loading = true;
        adRequest = new AdRequest.Builder().build();

        RewardedAd.load(context,context.getResources().getString(R.string.test_rewarded), adRequest,
                new RewardedAdLoadCallback()
                {
                    @Override
                    public void onAdLoaded(@NonNull RewardedAd ad)
                    {
                        rewardedAd = ad;

                        loading = false;

                        if (autoShow)
                        {
                            showRewarded((Activity) context);
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError error)
                    {
                        loading = false;

                        rewardedAd = null;
                    }
                });
    }

    /**
     * With no ad cached, this starts a load that shows itself when the ad arrives, unless one is
     * already loading. If that load fails, nothing is shown. An ad shows once, so the shown one is
     * dropped and the next call loads a new one.
     */
    public static void showRewarded(Activity activity)
    {
        if(rewardedAd != null)
        {
            rewardedAd.show(activity, new OnUserEarnedRewardListener()
            {
                @Override
                public void onUserEarnedReward(@NonNull RewardItem rewardItem)
                {
                }
            });
            rewardedAd = null;
        }
        else if (!loading)
            loadRewarded(activity,true);
    }
}
