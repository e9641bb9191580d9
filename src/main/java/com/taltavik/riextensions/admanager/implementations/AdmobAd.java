/*
 * Loads and shows AdMob interstitials for the spots "start", "middle" and "end", each kept in a
 * static slot shared by all instances. cacheAd blocks its caller: it waits for AdmobInitHelper,
 * builds the shared AdRequest once, starts the load on the UI thread, then polls isLoading every
 * 500 ms until a load callback or cancelAd clears it. Because the load is posted to the UI thread,
 * cacheAd must be called from another thread. setListener attaches full-screen callbacks that log
 * clicks, record impressions, unmute sound and return control to the game. showAd mutes sound and
 * shows the stored ad for a spot, and _init resets the shared static state.
 */
package com.taltavik.riextensions.admanager.implementations;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.github.anrwatchdog.EventLogger;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.admanager.Ad;
import com.taltavik.riextensions.admanager.AdManager;
import com.taltavik.riextensions.admanager.implementations.utils.AdmobInitHelper;
import com.taltavik.riextensions.utilities.Debug;
import com.taltavik.riextensions.utilities.Utility;

public class AdmobAd extends Ad {

    /**
     * Volatile because the UI-thread callbacks write these flags while cacheAd's thread polls
     * them.
     */
    private volatile boolean isLoading = false;
    private volatile boolean isFailedToLoad = false;
    private boolean isAdShown = false;
    private boolean isAdCanceled = false;
    /**
     * Static and built only once, so every instance reuses the same request, and the consent
     * choice, until _init runs.
     */
    private static AdRequest adRequest;
    private static Bundle extras;
    private static boolean areInterstitalAdsInitialized = false;

    private String spot = "";

    /**
     * One slot per spot name; an ad loaded for any other spot is not stored.
     */
    private static InterstitialAd start;
    private static InterstitialAd middle;
    private static InterstitialAd end;

    /**
     * Resetting the flag makes the next cacheAd rebuild the request, for example after consent
     * changes, and the ads loaded before are forgotten.
     */
    public static void _init() {
        Debug.print("admob init");
        areInterstitalAdsInitialized = false;

        start = null;
        middle = null;
        end = null;
    }

    public static void d(String log) {
        Debug.print("AdmobAd>> " + log);
    }

    private void onClickAd1() {
        AdManager.logAdClickedEvent(AdManager.INTERSTITIAL_CLICKED, getCacheDurationTimeInSeconds(), networkName, spot, adUnitID);
    }

    private void setListener(final InterstitialAd interstitial) {
        if (interstitial == null)
            return;

        try {
            Utility.runOnExecutorService(new Runnable() {
                @Override
                public void run() {
                    // Keeps only the simple class name, so "a.b.FooAdapter" becomes "FooAdapter";
                    // it runs on the executor rather than inline.
                    mediationNetwork = interstitial.getResponseInfo().getMediationAdapterClassName();
                    if (mediationNetwork.contains(".")) {
                        mediationNetwork = mediationNetwork.substring(mediationNetwork.lastIndexOf(".") + 1);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();

        }

        interstitial.setFullScreenContentCallback(new FullScreenContentCallback() {

            @Override
            public void onAdClicked() {
                super.onAdClicked();
                onClickAd1();
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                d("onAdClosed called" + spot);
                AdManager.unmuteSound((Context) ExtensionManager.context);
                onAdClosed1();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(@NonNull AdError error) {
                d("onAdFailedToLoad" + spot);
                onAdFailedToLoad1();
                AdManager.unmuteSound((Context) ExtensionManager.context);

            }

            @Override
            public void onAdImpression() {
                d("onAdShowedFullScreenContent called" + spot);
                onAdShown1();
            }

            @Override
            public void onAdShowedFullScreenContent() {
            }
        });

    }

    @Override
    public void adShown() {
        AdManager.onAdShownEvent();
    }

    @Override
    public boolean cacheAd(final String spot, final String adUnitID) {
        isLoading = true;

        // The spot needs an "admob_" entry in idsDictionary, but the unit that is loaded is the
        // adUnitID argument.
        if (ExtensionManager.idsDictionary.get("admob_" + spot) == null) {
            Debug.print("admob spot id not found");
            return false;
        }

        this.spot = spot;

        AdmobInitHelper.init();
        // Polls every 500 ms with no time limit until the SDK reports it is initialised.
        while (!AdmobInitHelper.isInitialized) {
            Utility.sleepThread(500);
        }

        if (!areInterstitalAdsInitialized) {
            extras = new Bundle();
            if (!ExtensionManager.userConsent) {
                // With no user consent, "npa" = "1" is sent in the extras.
                extras.putString("npa", "1");
            }
            adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
            areInterstitalAdsInitialized = true;
        }

        ((Activity) ExtensionManager.context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {

                    // The start time is stamped on the UI thread just before the load, so the
                    // measured cache time spans only the load.
                    setCacheAdStartTime();

                    InterstitialAd.load((Context) ExtensionManager.context, adUnitID, adRequest, new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                            setFailureCode(loadAdError.getCode());
                            setFailureReason(loadAdError.getMessage());
                            // A failed load clears that spot's slot, so an ad stored earlier for
                            // the spot is dropped.
                            switch (spot) {
                                case "start":
                                    start = null;
                                    break;
                                case "middle":
                                    middle = null;
                                    break;
                                case "end":
                                    end = null;
                                    break;
                            }

                            d("onAdFailedToLoad: " + loadAdError.getMessage());
                            onAdFailedToLoad1();

                        }

                        @Override
                        public void onAdLoaded(@NonNull InterstitialAd ad) {
                            setCacheAdEndTime();
                            // The ad is stored before its listener is attached; with an unknown
                            // spot nothing is stored, but the load is still reported as a success.
                            switch (spot) {
                                case "start":
                                    start = ad;
                                    setListener(AdmobAd.start);
                                    break;
                                case "middle":
                                    middle = ad;
                                    setListener(AdmobAd.middle);
                                    break;
                                case "end":
                                    end = ad;
                                    setListener(AdmobAd.end);

                            }

                            onAdLoaded1();
                        }
                    });

                } catch (Exception e) {
                    onAdFailedToLoad1();
                }
            }
        });

        // Wait until the load callback (or cancelAd) clears isLoading
        while (isLoading) {
            Utility.sleepThread(500);
        }

        // cancelAd also sets isFailedToLoad, so a cancelled load returns false.
        if (isFailedToLoad) {
            d("Returning false " + spot);
            return false;
        }

        d("Returning True " + spot);
        return true;
    }

    @Override
    public void cancelAd() {
        EventLogger.e("RI_AdmobAd_cancelAd_" + spot);
        // Marks the ad as cancelled so that a later dismissal skips AdManager.onReturnFromAdEvent.
        isAdCanceled = true;
        isLoading = false;
        isFailedToLoad = true;
    }

    @Override
    public boolean isShown() {
        // Waits a fixed six seconds so the impression callback has time to set isAdShown.
        Utility.sleepThread(6000);
        return isAdShown;
    }

    public void onAdClosed1() {
        returnFromAd();
    }

    public void onAdFailedToLoad1() {
        EventLogger.e("RI_AdmobAd_onAdFailedToLoad1_" + spot);
        Debug.print("Admob ad failed to load");
        isLoading = false;
        isFailedToLoad = true;
    }

    public void onAdLoaded1() {
        EventLogger.e("RI_AdmobAd_onAdLoaded1_" + spot);
        Debug.print("Admob ad loaded");
        isLoading = false;
        isFailedToLoad = false;
    }

    public void onAdShown1() {
        isAdShown = true;
        adShown();
    }

    @Override
    public void returnFromAd() {
        // The return event is sent only when the ad was not cancelled.
        if (!isAdCanceled) {
            EventLogger.e("RI_AdmobAd_returnFromAd_" + spot);
            AdManager.onReturnFromAdEvent();
        }
    }

    @Override
    public void showAd(String spot) {
        EventLogger.e("RI_AdmobAd_showAd_" + this.spot);
        // Sound stays muted until the ad is dismissed or fails to show, and both callbacks unmute
        // it.
        AdManager.muteSound((Context) ExtensionManager.context);
        isAdShown = false;
        // The spot to show comes from the argument, while the log lines use the field set by the
        // last cacheAd.
        switch (spot) {
            case "start":

                d("interstitial mediation network: " + start.getResponseInfo().getMediationAdapterClassName() + "_spot_" + this.spot);
                if (start != null) {
                    start.show((Activity) ExtensionManager.context);
                }

                break;
            case "middle":
                d("interstitial mediation network: " + middle.getResponseInfo().getMediationAdapterClassName() + "_spot_" + this.spot);
                middle.show((Activity) ExtensionManager.context);

                break;
            case "end":
                d("interstitial mediation network: " + end.getResponseInfo().getMediationAdapterClassName() + "_spot_" + this.spot);
                end.show((Activity) ExtensionManager.context);
        }
    }
}
