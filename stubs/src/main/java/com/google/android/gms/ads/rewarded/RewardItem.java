// Stand-in for com.google.android.gms.ads.rewarded.RewardItem (Google Mobile Ads SDK 20+): the reward of a watched ad
// (its amount and type are not read by the code).
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
