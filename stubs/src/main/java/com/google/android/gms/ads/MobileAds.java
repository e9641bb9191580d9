// Stand-in for com.google.android.gms.ads.MobileAds (Google Mobile Ads SDK 20+): initialisation completes at once
// (the listener is called on the main thread). Test-only switch: failNextLoads(n) makes the next n
// interstitial/rewarded loads fail with no fill.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        AdMobTestFill.post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationComplete(new InitializationStatus() {
                });
            }
        });
    }

    /** Test-only: the next n loads (interstitial or rewarded) fail with no fill. */
    public static void failNextLoads(int n) {
        AdMobTestFill.failNextLoads(n);
    }
}
