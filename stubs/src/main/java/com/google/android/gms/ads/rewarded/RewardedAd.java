// Stand-in for com.google.android.gms.ads.rewarded.RewardedAd (Google Mobile Ads SDK 20+): load() is filled with a
// test ad (or fails with no fill after MobileAds.failNextLoads); show() reports onAdShowedFullScreenContent,
// onAdImpression, the reward to the OnUserEarnedRewardListener, then
// onAdDismissedFullScreenContent; a second show fails to show. Callbacks run on the main thread.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdMobTestFill;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;

/**
 * Fakes a rewarded ad: the ad unit id, request and activity are ignored, and show grants the
 * reward and reports dismissal at once, whereas the SDK fetches and plays the ad and rewards only
 * a watched one.
 */
public class RewardedAd {
    private static final RewardItem TEST_REWARD = new RewardItem() {
    };

    private final ResponseInfo responseInfo;
    private FullScreenContentCallback fullScreenContentCallback;
    private boolean shown;

    private RewardedAd(ResponseInfo responseInfo) {
        this.responseInfo = responseInfo;
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest,
                            RewardedAdLoadCallback loadCallback) {
        AdMobTestFill.load(loadCallback, new RewardedAd(AdMobTestFill.newResponseInfo()));
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback fullScreenContentCallback) {
        this.fullScreenContentCallback = fullScreenContentCallback;
    }

    public void show(Activity activity, final OnUserEarnedRewardListener onUserEarnedRewardListener) {
        final boolean again = shown;
        shown = true;
        AdMobTestFill.post(new Runnable() {
            @Override
            public void run() {
                FullScreenContentCallback callback = fullScreenContentCallback;
                if (again) {
                    if (callback != null) {
                        callback.onAdFailedToShowFullScreenContent(AdMobTestFill.alreadyShown());
                    }
                    return;
                }
                if (callback != null) {
                    callback.onAdShowedFullScreenContent();
                    callback.onAdImpression();
                }
                onUserEarnedRewardListener.onUserEarnedReward(TEST_REWARD);
                if (callback != null) {
                    callback.onAdDismissedFullScreenContent();
                }
            }
        });
    }
}
