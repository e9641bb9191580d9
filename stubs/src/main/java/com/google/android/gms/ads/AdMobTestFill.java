// Part of the Google Mobile Ads SDK stand-in (not an SDK class): the AdMob test network shared by InterstitialAd and
// RewardedAd. A load is filled with a test ad unless MobileAds.failNextLoads asked for failures; a show reports
// shown, impression, then (rewarded) the reward, then dismissed. Everything is delivered on the main thread.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public final class AdMobTestFill {
    private static int failuresLeft;

    private AdMobTestFill() {
    }

    static synchronized void failNextLoads(int n) {
        failuresLeft = n;
    }

    /** Whether the next load is filled; a failure asked for by the test is used up. */
    private static synchronized boolean nextLoadFills() {
        if (failuresLeft > 0) {
            failuresLeft--;
            return false;
        }
        return true;
    }

    /** A load: the callback gets the ad, or the no-fill error if the load is not filled. */
    public static <AdT> void load(final AdLoadCallback<AdT> loadCallback, final AdT ad) {
        final boolean fills = nextLoadFills();
        post(new Runnable() {
            @Override
            public void run() {
                if (fills) {
                    loadCallback.onAdLoaded(ad);
                } else {
                    loadCallback.onAdFailedToLoad(
                            new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.", "com.google.android.gms.ads", null, null));
                }
            }
        });
    }

    /** Which adapter filled a test ad: the AdMob network itself. */
    public static ResponseInfo newResponseInfo() {
        return new ResponseInfo("com.google.ads.mediation.admob.AdMobAdapter");
    }

    /** The error of a second show of the same ad. */
    public static AdError alreadyShown() {
        return new AdError(1, "The ad has already been shown.", "com.google.android.gms.ads");
    }

    public static void post(Runnable call) {
        new Handler(Looper.getMainLooper()).post(call);
    }
}
