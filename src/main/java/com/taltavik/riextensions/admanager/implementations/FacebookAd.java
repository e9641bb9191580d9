/*
 * Loads and shows an Audience Network interstitial for a named spot, blocking the calling thread
 * until the load settles. cacheAd waits for the network helper to report initialization, destroys
 * the ad last registered for the same spot in the static spot map, and registers itself. It then
 * starts the load and polls the volatile isLoading flag every 500 ms. The SDK listener callbacks
 * or cancelAd clear isLoading and set isFailedToLoad, which ends the wait and decides the return
 * value. On success the ad joins the extension manager's lifecycle listeners until it is dismissed
 * or destroyed. _init must run before cacheAd because it creates the spot map.
 */
package com.taltavik.riextensions.admanager.implementations;

import android.app.Activity;
import android.content.Context;

import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.LifeCycleEventListener;
import com.taltavik.riextensions.admanager.Ad;
import com.taltavik.riextensions.admanager.AdManager;
import com.taltavik.riextensions.admanager.implementations.utils.AudienceNetworkInitializeHelper;
import com.taltavik.riextensions.utilities.Debug;
import com.taltavik.riextensions.utilities.DictionaryKeyValue;
import com.taltavik.riextensions.utilities.Utility;

public class FacebookAd extends Ad implements InterstitialAdListener, LifeCycleEventListener {

    /**
     * Set by cacheAd and cleared by the load and error callbacks or by cancelAd; volatile because
     * those writes must be seen by cacheAd's polling loops.
     */
    private volatile boolean isLoading = false;
    private volatile boolean isFailedToLoad = false;
    /**
     * Reset by showAd and set when the SDK reports the interstitial displayed; isShown reads it.
     */
    private boolean isAdShown = false;
    /**
     * Once cancelAd sets this it is never cleared, so returnFromAd stays silent for this instance
     * from then on.
     */
    private boolean isAdCanceled = false;
    private volatile InterstitialAd interstitial;
    /**
     * Spot name to the FacebookAd last cached for it, shared by all instances; null until _init
     * first runs, then rebuilt on each _init.
     */
    private static DictionaryKeyValue spotVscachedAds;
    private String spot = "";

    @Override
    public void onActivityResult(int requestCode, int resultCode, Object data) {
    }

    @Override
    public void onBackKey(Object object) {
    }

    /**
     * Destroys every ad still registered from before, then replaces the map; if a destroy throws
     * midway the map is cleared anyway, so the remaining ads are dropped without being destroyed.
     */
    public static void _init() {
        if (spotVscachedAds != null) {
            try {
                Object[] urls = spotVscachedAds.getAllKeys();
                for (Object spot : urls) {
                    FacebookAd facebookAd = ((FacebookAd) spotVscachedAds.get(spot));
                    if (facebookAd != null) {
                        facebookAd.destroy();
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

    private static void logMessage(String strMessage) {
        Debug.print("<<FacebookAd>> " + strMessage);
    }

    /**
     * Caches an ad for the given spot and waits until it has loaded or failed.
     */
    @Override
    public boolean cacheAd(String spot, String actualAdId) {
        this.spot = spot;
        isLoading = true;
        AudienceNetworkInitializeHelper.init();
        // Checks initialization up to six times with a one-second sleep between checks, so the
        // wait lasts at most about six seconds.
        for (int i = 0; i < 6; i++) {
            if (AudienceNetworkInitializeHelper.isInitialized()) {
                break;
            }
            Utility.sleepThread(1000);
            logMessage("Waiting For Init To Finish");
        }
        if (!AudienceNetworkInitializeHelper.isInitialized()) {
            logMessage("Audience Network not initialized yet..");
            // Sets the failure flags so the instance's state matches a failed load.
            onAdFailedToLoad1();
            return false;
        }

        try {
            logMessage("Audience Network Initialized" + AudienceNetworkInitializeHelper.isInitialized());

            // A failure while destroying the old ad is only logged; the new load still goes ahead.
            try {
                //destroy previous one, if any
                FacebookAd cachedAd = ((FacebookAd) spotVscachedAds.get(spot));
                if (cachedAd != null) {
                    cachedAd.destroy();
                    logMessage("Destroyed Ad For Spot " + spot + " Before loading another one..");
                }
            } catch (Exception e) {
                logMessage("Failed to destroy previous ad for this spot " + spot);
                e.printStackTrace();
            }

            // Registration happens before the load, so a later cacheAd or _init for this spot
            // destroys this instance even if its own load fails.
            spotVscachedAds.put(spot, this);
            // The context is cast to Activity; a non-Activity context throws here and is handled
            // below as a failed load.
            interstitial = new InterstitialAd((Activity) ExtensionManager.context, actualAdId);
            InterstitialAd.InterstitialLoadAdConfig interstitialLoadAdConfig = interstitial.buildLoadAdConfig().withAdListener(this).build();


            AdSettings.addTestDevice("db1f241d387d03b0daf04a2e99cc4727");
            AdSettings.addTestDevice("5c10baa8ca751ed9bb504a2f90855b5f");
            AdSettings.addTestDevice("e7207d89-20a1-4172-a164-6c422c8b44c0");
            AdSettings.addTestDevice("dea102e6-b494-4265-9d40-5c0546bdcbf5");

            // The start time is taken just before loadAd and the end time in onAdLoaded; their
            // difference is the cache duration sent with click events.
            setCacheAdStartTime();
            interstitial.loadAd(interstitialLoadAdConfig);
        } catch (Exception e) {
            // Any exception in this block, including a missing spot map when _init has not run,
            // ends as a failed load instead of propagating.
            onAdFailedToLoad1();
        }
        // Waits only while no interstitial exists and loading is still pending; after an exception
        // before construction isLoading is already false, so this exits at once.
        while (true) {
            if (interstitial == null && isLoading) {
                Utility.sleepThread(500);
            } else {
                break;
            }
        }

        // There is no timeout; only onAdLoaded, onError or cancelAd clearing isLoading ends this
        // wait.
        while (true) {
            if (isLoading) {
                Utility.sleepThread(500);
            } else {
                break;
            }
        }
        // cancelAd also sets isFailedToLoad, so an ad canceled during the wait returns false.
        if (isFailedToLoad)
            return false;
        else {
            // Registered only after a successful load; onAdClosed1 and destroy remove it again.
            ExtensionManager.lifeCycleEventListeners.add(this);
            return true;
        }

    }


    private void onAdFailedToLoad1() {

        logMessage("facebook ad failed to load");
        isLoading = false;
        isFailedToLoad = true;
    }

    private void onAdClosed1() {
        logMessage("facebook ad closed");
        ExtensionManager.lifeCycleEventListeners.remove(this);
        returnFromAd();
    }


    private void onAdLoaded1() {

        logMessage("facebook ad loaded");
        isLoading = false;
        isFailedToLoad = false;

    }

    private void onAdShown1() {

        logMessage("facebook ad shown");
        isAdShown = true;
        adShown();
    }

    private void onClickAd1() {
        logMessage("facebook ad click");
    }


    /**
     * Clears isAdShown so isShown reflects only this show; the spot argument is ignored, and
     * interstitial must still be set by a successful cacheAd.
     */
    @Override
    public void showAd(String spot) {
        isAdShown = false;
        interstitial.show();
    }

    @Override
    public boolean isShown() {
        // The six-second sleep gives onInterstitialDisplayed time to set the flag, so callers
        // block that long.
        Utility.sleepThread(6000);
        return isAdShown;
    }

    /**
     * Unlike onExit, this also unregisters the lifecycle listener and swallows exceptions from the
     * SDK.
     */
    private void destroy() {
        ExtensionManager.lifeCycleEventListeners.remove(this);
        try {
            if (interstitial != null) {
                interstitial.destroy();
                interstitial = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    public void onExit(Object object) {
        if (interstitial != null) {
            interstitial.destroy();
            interstitial = null;
        }
    }

    @Override
    public void onError(com.facebook.ads.Ad ad, AdError adError) {
        // Code and reason are stored before the flags change, so they are in place when cacheAd's
        // wait ends.
        setFailureCode(adError.getErrorCode());
        setFailureReason(adError.getErrorMessage());
        onAdFailedToLoad1();
    }


    @Override
    public void onFocusChanged(boolean hasFocus) {
    }

    @Override
    public void onLoggingImpression(com.facebook.ads.Ad ad) {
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
    public void onAdClicked(com.facebook.ads.Ad ad) {
        // Sends the cache duration measured between setCacheAdStartTime and setCacheAdEndTime,
        // with the inherited networkName and adUnitID.
        AdManager.logAdClickedEvent(AdManager.INTERSTITIAL_CLICKED, getCacheDurationTimeInSeconds(), networkName, spot, adUnitID);
    }

    @Override
    public void onAdLoaded(com.facebook.ads.Ad ad) {
        setCacheAdEndTime();
        onAdLoaded1();
    }

    @Override
    public void onInterstitialDismissed(com.facebook.ads.Ad ad) {
        // Sound muted on display is restored here before the close is reported.
        AdManager.unmuteSound((Context) ExtensionManager.context);
        onAdClosed1();
    }

    @Override
    public void onInterstitialDisplayed(com.facebook.ads.Ad ad) {
        AdManager.muteSound((Context) ExtensionManager.context);
        onAdShown1();
    }

    @Override
    public void onStop() {
    }

    /**
     * Ends a pending cacheAd wait as a failure and suppresses the later return-from-ad event.
     */
    @Override
    public void cancelAd() {
        isAdCanceled = true;
        isLoading = false;
        isFailedToLoad = true;
    }

    @Override
    public void returnFromAd() {
        if (!isAdCanceled) AdManager.onReturnFromAdEvent();
    }

    @Override
    public void adShown() {
        AdManager.onAdShownEvent();
    }
}
