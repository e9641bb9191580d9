/*
 * Loads and shows an Audience Network rewarded video for a spot, using the same blocking flow as
 * the interstitial. cacheAd waits for network initialization, destroys the ad registered for the
 * spot in a static map, and registers itself. It then loads and polls isLoading every 500 ms until
 * a listener callback or cancelAd settles it. The anonymous listener turns SDK events into state
 * changes: load and error flip the load flags, the impression mutes sound and marks the ad shown,
 * completion rewards the user, and closing unmutes and reports the return. _init must create the
 * spot map before cacheAd runs.
 */
package com.taltavik.riextensions.admanager.implementations;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;
import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.LifeCycleEventListener;
import com.taltavik.riextensions.admanager.AdManager;
import com.taltavik.riextensions.admanager.VideoAd;
import com.taltavik.riextensions.admanager.implementations.utils.AudienceNetworkInitializeHelper;
import com.taltavik.riextensions.utilities.Debug;
import com.taltavik.riextensions.utilities.DictionaryKeyValue;
import com.taltavik.riextensions.utilities.Utility;

public class FacebookVideoAd extends VideoAd implements LifeCycleEventListener {

    /**
     * All four flags are volatile because the listener writes them while cacheAd and isShown read
     * them; isAdCanceled is never reset once cancelAd sets it.
     */
    private volatile boolean isAdCanceled = false, isAdShown, isFailedToLoad, isLoading;
    private RewardedVideoAd rewardedVideoAd;
    /**
     * Spot name to the FacebookVideoAd last cached for it, shared by all instances; null until
     * _init runs.
     */
    private static DictionaryKeyValue spotVscachedAds;
    private String spot;

    private static void logMessage(String strMessage) {
        Debug.print("<<FacebookVideoAd>> " + strMessage);
    }

    /**
     * Caches an ad and waits until the video ad has loaded or failed.
     */
    @Override
    public boolean cacheAd(String spot, String actualAdId) {

        this.spot = spot;
        isLoading = true;
        AudienceNetworkInitializeHelper.init();

        // Up to six checks, one second apart, so the wait lasts at most about six seconds.
        for (int i = 0; i < 6; i++) {
            if (AudienceNetworkInitializeHelper.isInitialized()) {
                break;
            }
            Utility.sleepThread(1000);
            logMessage("Waiting For Init To Finish");
        }
        if (!AudienceNetworkInitializeHelper.isInitialized()) {
            logMessage("Audience Network not initialized yet..");
            onAdFailedToLoad();
            return false;
        }

        logMessage("Audience Network Initialized" + AudienceNetworkInitializeHelper.isInitialized());
        // Only this destroy step is guarded; exceptions from creating or loading the video below
        // reach the caller.
        try {
            //destroy previous one, if any
            FacebookVideoAd cachedAd = ((FacebookVideoAd) spotVscachedAds.get(spot));
            if (cachedAd != null) {
                cachedAd.destroy();
                logMessage("Destroyed Ad For Spot " + spot + " Before loading another one..");
            }
        } catch (Exception e) {
            logMessage("Failed to destroy previous ad for this spot " + spot);
            e.printStackTrace();
        }

        // Registered before the load, so a later cacheAd or _init for this spot destroys this
        // instance even after a failed load.
        spotVscachedAds.put(spot, this);
        // Takes ExtensionManager.context as a plain Context, with no Activity cast.
        rewardedVideoAd = new RewardedVideoAd((Context) ExtensionManager.context, actualAdId);
        RewardedVideoAdListener listener = new RewardedVideoAdListener() {
            @Override
            public void onAdClicked(Ad ad) {
                logMessage("onAdClicked");
                // Reports the ad id captured from cacheAd's parameter, with the cache duration
                // measured between the start and end times.
                AdManager.logAdClickedEvent(AdManager.REWARDED_CLICKED, getCacheDurationTimeInSeconds(), networkName, spot, actualAdId);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                logMessage("ad loaded");
                setCacheAdEndTime();
                onAdLoaded1();
            }

            @Override
            public void onError(Ad ad, AdError e) {
                logMessage("Error occured = " + ad.getPlacementId() + " and i = " + e.getErrorMessage() + " , " + e.getErrorCode());
                // Code and reason are stored before the flags change, so they are set when
                // cacheAd's wait ends.
                setFailureCode(e.getErrorCode());
                setFailureReason(e.getErrorMessage());
                onAdFailedToLoad();
            }

            // The impression callback marks the moment the video counts as shown: sound is muted
            // and adShown sets isAdShown here.
            @Override
            public void onLoggingImpression(Ad ad) {
                logMessage("adShown" + ad);
                AdManager.muteSound((Context) ExtensionManager.context);
                adShown();
            }

            @Override
            public void onRewardedVideoClosed() {

                logMessage("Ad Closed ");
                AdManager.unmuteSound((Context) ExtensionManager.context);
                onAdClosed();
            }

            @Override
            public void onRewardedVideoCompleted() {
                logMessage("reward user");
                // The reward is granted only on completion; a video closed before completing
                // reaches onRewardedVideoClosed without a reward.
                rewardUser();
            }
        };

        AdSettings.addTestDevice("0c6a5278-cf74-44b5-bfac-dce05add761b");
        AdSettings.addTestDevice("dea102e6-b494-4265-9d40-5c0546bdcbf5");
        AdSettings.addTestDevice("e7207d89-20a1-4172-a164-6c422c8b44c0");


        RewardedVideoAd.RewardedVideoLoadAdConfig rewardedVideoLoadAdConfig = rewardedVideoAd.buildLoadAdConfig().withAdListener(listener).build();
        // Start time is taken just before loadAd; onAdLoaded records the end time used for the
        // cache duration.
        setCacheAdStartTime();
        rewardedVideoAd.loadAd(rewardedVideoLoadAdConfig);
        // No timeout; only the load or error callback or cancelAd clearing isLoading ends this
        // wait.
        while (true) {
            if ((isLoading))
                Utility.sleepThread(500);
            else
                break;
        }
        // cancelAd sets isFailedToLoad, so an ad canceled during the wait returns false.
        if (isFailedToLoad)
            return false;
        else {
            // Joins the lifecycle listeners only on success; onAdClosed removes it again.
            ExtensionManager.lifeCycleEventListeners.add(this);
            return true;
        }
    }

    private void onAdFailedToLoad() {
        isFailedToLoad = true;
        isLoading = false;
    }

    @Override
    public void skipUser() {
        AdManager.onSkipUserEvent();
    }

    @Override
    public void rewardUser() {
        AdManager.rewardUser(this);
    }

    /**
     * Clears isAdShown, unregisters from lifecycle events, then reports the return unless
     * canceled.
     */
    private void onAdClosed() {
        isAdShown = false;
        ExtensionManager.lifeCycleEventListeners.remove(this);
        returnFromAd();
    }

    @Override
    public void returnFromAd() {
        if (!isAdCanceled) AdManager.onReturnFromAdEvent();
    }


    private void onAdLoaded1() {
        isFailedToLoad = false;
        isLoading = false;
    }


    @Override
    public void adShown() {
        isAdShown = true;
        AdManager.onAdShownEvent();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Object data) {
    }

    @Override
    public void onBackKey(Object object) {
    }

    /**
     * Destroys every ad still registered, then replaces the map; if a destroy throws midway the
     * map is cleared anyway and the rest are dropped without being destroyed.
     */
    public static void _init() {
        if (spotVscachedAds != null) {
            try {
                Object[] urls = spotVscachedAds.getAllKeys();

                for (Object spot : urls) {
                    FacebookVideoAd facebookVideoAd = ((FacebookVideoAd) spotVscachedAds.get(spot));
                    if (facebookVideoAd != null) {
                        facebookVideoAd.destroy();
                    }
                }
                spotVscachedAds.clear();
            } catch (Exception e) {
                spotVscachedAds.clear();
                logMessage("ERROR while destroying list");
            }
        }
        spotVscachedAds = new DictionaryKeyValue();
        logMessage("facebook init");
    }

    /**
     * Leaves the lifecycle registration in place and lets SDK exceptions reach the caller, where
     * both call sites catch them.
     */
    private void destroy() {
        if (rewardedVideoAd != null) {
            rewardedVideoAd.destroy();
            rewardedVideoAd = null;
        }
    }

    @Override
    public void onExit(Object object) {
        // Destroys the video but keeps the field set, unlike destroy; any exception is only
        // printed.
        try {
            if (rewardedVideoAd != null) {
                rewardedVideoAd.destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    public void onFocusChanged(boolean hasFocus) {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onResume(Object object) {
    }

    @Override
    public void onPause(Object object) {
    }

    @Override
    public void onStop() {
    }

    @Override
    public boolean isShown() {
        // The six-second sleep gives the impression callback time to set isAdShown, so callers
        // block that long.
        Utility.sleepThread(6000);
        return isAdShown;
    }

    @Override
    public void showAd(String testAdId) {
        // Shows only when a video exists and the SDK reports it loaded; otherwise nothing happens
        // and no event fires. The argument is ignored.
        isAdShown = false;
        if (rewardedVideoAd != null)
            if (rewardedVideoAd.isAdLoaded())
                rewardedVideoAd.show();
    }

    /**
     * Ends a pending cacheAd wait as a failure and suppresses the later return-from-ad event.
     */
    @Override
    public void cancelAd() {
        isAdCanceled = true;
        isFailedToLoad = true;
        isLoading = false;
    }
}
