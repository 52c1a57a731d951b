/* Stand-in for Google Mobile Ads' RewardItem: the reward of a test ad, carries nothing. */
package com.google.android.gms.ads.rewarded;

public final class RewardItem {
}
