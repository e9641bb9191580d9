/*
 * Loads and shows a rewarded video through the Google Mobile Ads SDK and reports each stage to
 * AdManager. cacheAd blocks its calling thread, polling every 500 ms, while attemptToLoadAd posts
 * RewardedAd.load to the UI thread. The load callbacks clear isLoading and set isAdLoaded, which
 * ends that wait. On success setListener attaches full-screen callbacks that mute and unmute
 * sound, report clicks and impressions, and on close raise the return event and, unless the reward
 * listener from showAd fired first, the skip event. The ad request and its extras bundle are
 * static and built once after each _init, so every instance shares them.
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
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.LifeCycleEventListener;
import com.taltavik.riextensions.admanager.AdManager;
import com.taltavik.riextensions.admanager.VideoAd;
import com.taltavik.riextensions.admanager.implementations.utils.AdmobInitHelper;
import com.taltavik.riextensions.utilities.Debug;
import com.taltavik.riextensions.utilities.Utility;

public class AdmobVideoAd extends VideoAd implements LifeCycleEventListener {

    /**
     * Guards the one-time building of the shared adRequest; _init clears it so the next load
     * rebuilds the request with the current consent flag.
     */
    private static boolean isInitialized = false;
    private static Bundle extras;
    public String spot;
    private RewardedAd rewardedVideoAd;
    /**
     * Both flags are volatile because cacheAd polls them on its own thread while SDK callbacks on
     * the UI thread write them.
     */
    private volatile boolean isLoading = false;
    private volatile boolean isAdLoaded = false;
    /**
     * Set by the impression callback through onAdShown1 and read by isShown after its fixed wait.
     */
    private boolean isAdShown = false;
    /**
     * Once set by cancelAd, closing the ad no longer raises AdManager's return event; nothing in
     * this class clears it again.
     */
    private boolean isAdCanceled = false;
    /**
     * Cleared on each successful load and set by rewardUser; a false value when the ad closes
     * makes the close count as a skip.
     */
    private boolean isRewarded = false;
    private static AdRequest adRequest;

    /**
     * Only resets the request guard, so the next attemptToLoadAd builds a fresh AdRequest.
     */
    public static void _init() {
        logMessage("admobVideo init");
        isInitialized = false;
    }

    //Loading video Ad
    private void attemptToLoadAd(final String adUnitID) {
        // Set before anything is posted so the polling loop in cacheAd, which starts right after
        // this call returns, does not exit at once.
        isLoading = true;

        AdmobInitHelper.init(); //If not already init

        if (!isInitialized) {

            extras = new Bundle();
            // Without user consent the "npa" network extra asks AdMob for non-personalized ads.
            if (!ExtensionManager.userConsent) { //personalization will be limited
                extras.putString("npa", "1");
            }

            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();

            isInitialized = true;
        }

        // Blocks the caller, not the UI thread, until AdmobInitHelper reports that SDK setup has
        // finished; there is no timeout.
        while (!AdmobInitHelper.isInitialized) {//wait for initialization
            Utility.sleepThread(500);
        }

        //Load and cache video Ad
        ((Activity)ExtensionManager.context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    logMessage("Admob initialization status " + AdmobInitHelper.isInitialized);
                    // Starts the cache timer whose duration is later sent with click events
                    // through getCacheDurationTimeInSeconds.
                    setCacheAdStartTime();
                    RewardedAd.load((Context) ExtensionManager.context, adUnitID,
                            adRequest, new RewardedAdLoadCallback() {
                                @Override
                                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                                    setFailureCode(loadAdError.getCode());
                                    setFailureReason(loadAdError.getMessage());
                                    logMessage("onRewardedVideoAdFailedToLoad " + loadAdError.getMessage());

                                    onAdFailedToLoad1();

                                    // Drops any earlier ad, so showAd does nothing until a later
                                    // load succeeds.
                                    rewardedVideoAd = null;
                                }

                                @Override
                                public void onAdLoaded(@NonNull RewardedAd rewardedAd) {

                                    setCacheAdEndTime();

                                    rewardedVideoAd = rewardedAd;
                                    logMessage("onRewardedVideoAdLoaded()");
                                    onAdLoaded1();

                                    // Callbacks are attached only after the ad is stored and
                                    // marked loaded, so the handle they work on is never null.
                                    setListener(rewardedVideoAd);
                                }
                            });


                } catch (Exception ex) {
                    ex.printStackTrace();
                    // A synchronous exception from the load call clears isLoading here, so cacheAd
                    // returns false instead of waiting for a callback that will not arrive.
                    onAdFailedToLoad1();

                }
            }
        });
    }


    public static void logMessage(String message) {
        Debug.print("AdmobVideoAd >>> " + message);
    }

    @Override
    public void adShown() {
        AdManager.onAdShownEvent();
    }

    /**
     * Returns true only when a load callback marked the ad loaded. It refuses at once when the ids
     * dictionary lacks "admobVideo_unitID", though the load itself uses the adUnitID argument. On
     * success it registers this object as a lifecycle listener, removed again when the ad closes.
     */
    @Override
    public boolean cacheAd(String spot, String adUnitID) {
        this.spot = spot;
        logMessage("Request received for spot " + spot);
        if (ExtensionManager.idsDictionary.get("admobVideo_unitID") == null) {
            logMessage("admobVideo_unitID not found");
            return false;
        }
        // Clears both flags so a result left from an earlier attempt is not reported for this one.
        isAdLoaded = false;
        isLoading = false;


        attemptToLoadAd(adUnitID);
        while (isLoading) {
            Utility.sleepThread(500);
        }
        if (isAdLoaded) {
            ExtensionManager.lifeCycleEventListeners.add(this);
        }
        return isAdLoaded;
    }

    /**
     * Ends a pending cacheAd wait, which then returns false unless a load already succeeded, and
     * suppresses the return event when the ad later closes.
     */
    @Override
    public void cancelAd() {
        EventLogger.e("RI_AdmobVideoAd_cancelAd_" + spot);
        isAdCanceled = true;
        isLoading = false;
    }

    /**
     * Blocks the caller for a fixed 8 seconds to give the impression callback time to set
     * isAdShown, then reports it.
     */
    @Override
    public boolean isShown() {
        Utility.sleepThread(8000);
        return isAdShown;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Object data) {

    }

    public void onAdClosed1() {
        this.returnFromAd();
    }

    public void onAdFailedToLoad1() {
        EventLogger.e("RI_AdmobVideoAd_onAdFailedToLoad1_" + spot);
        logMessage("admobVideo ad failed to load");
        isLoading = false;
    }

    public void onAdLoaded1() {
        isRewarded = false;
        EventLogger.e("RI_AdmobVideoAd_onAdLoaded1_" + spot);
        logMessage("admobVideo ad loaded");
        isLoading = false;
        isAdLoaded = true;
    }

    public void onAdShown1() {

        isAdShown = true;
        this.adShown();
    }

    private void onClickAd1() {
        logMessage("admobVideo ad click");

    }

    @Override
    public void onBackKey(Object data) {

    }

    @Override
    public void onExit(Object data) {

    }

    @Override
    public void onFocusChanged(boolean hasFocus){

    }

    @Override
    public void onPause(Object data) {

    }

    @Override
    public void onResume(Object data) {

    }

    @Override
    public void onStart() {

    }
    @Override
    public void onStop() {

    }

    /**
     * Unregisters from lifecycle events and clears the loaded flag, like the close handler but
     * without the skip check.
     */
    @Override
    public void returnFromAd() {
        ExtensionManager.lifeCycleEventListeners.remove(this);
        isAdLoaded = false;
        if (!isAdCanceled) {
            EventLogger.e("RI_AdmobVideoAd_returnFromAd_" + spot);
            logMessage("onReturnFromAd");
            AdManager.onReturnFromAdEvent();
        }
    }

    @Override
    public void rewardUser() {
        isRewarded = true;
        AdManager.rewardUser(this);
    }

    /**
     * Clearing isAdShown first makes isShown reflect only this attempt; with no loaded ad nothing
     * is shown and isShown later returns false. The location argument is not used.
     */
    @Override
    public void showAd(String location) {

        isAdShown = false;
        if (rewardedVideoAd != null) {
            EventLogger.e("RI_AdmobVideoAd_showAd_" + spot);
            logMessage("rewardedVideo mediation network: " + mediationNetwork);

            // If the SDK reports the reward before dismissal, isRewarded is already true when the
            // close handler runs and no skip event follows.
            rewardedVideoAd.show((Activity) ExtensionManager.context, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                    rewardUser();
                }
            });
        }
    }

    @Override
    public void skipUser() {
        AdManager.onSkipUserEvent();
    }

    /**
     * Reads the mediation adapter class name on the executor service and keeps only its simple
     * name, e.g. "a.b.SomeAdapter" becomes "SomeAdapter"; a name without a dot is kept whole.
     */
    private void setListener(RewardedAd rewardedVideoAd) {
        try {
            Utility.runOnExecutorService(new Runnable() {
                @Override
                public void run() {
                    mediationNetwork = rewardedVideoAd.getResponseInfo().getMediationAdapterClassName();
                    if (mediationNetwork.contains(".")) {
                        mediationNetwork = mediationNetwork.substring(mediationNetwork.lastIndexOf(".") + 1);
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        rewardedVideoAd.setFullScreenContentCallback(new FullScreenContentCallback() {

            @Override
            public void onAdClicked() {
                super.onAdClicked();

                AdManager.logAdClickedEvent(AdManager.REWARDED_CLICKED, getCacheDurationTimeInSeconds(), networkName, spot, adUnitID);
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                logMessage("onRewardedVideoAdClosed()");
                // Sound muted at impression is restored before the close is reported.
                AdManager.unmuteSound((Context) ExtensionManager.context);

                onRewardedVideoAdClose();
            }

            // A failed show is handled like a close, so the return event and, with no reward
            // earned, the skip event still follow.
            @Override
            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                logMessage("onRewardedAdFailedToShow()");
                onRewardedVideoAdClose();
            }

            @Override
            public void onAdImpression() {
                logMessage("onRewardedVideoAdOpened()");
                // Muting at impression pairs with the unmute in the dismissal callback.
                AdManager.muteSound((Context) ExtensionManager.context);

                onAdShown1();
            }

            @Override
            public void onAdShowedFullScreenContent() {
                super.onAdShowedFullScreenContent();
            }
        });
    }

    /**
     * Example: a user who earns the reward and then closes produces only the return event; one who
     * closes early produces the return event and then skipUser. A cancelled ad produces no return
     * event but can still be skipped.
     */
    private void onRewardedVideoAdClose() {
        ExtensionManager.lifeCycleEventListeners.remove(this);
        isAdLoaded = false;
        if (!isAdCanceled) {
            AdManager.onReturnFromAdEvent();
        }
        if (!isRewarded) {
            logMessage("Skipping User");
            skipUser();
        }
    }

}
