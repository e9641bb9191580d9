/*
 * Caches and shows Chartboost interstitials and forwards activity lifecycle calls to the
 * Chartboost SDK. setupChartBoost starts the SDK once on the UI thread with manual caching and
 * installs a ChartboostDelegate. cacheAd requests an interstitial for a spot and blocks, polling
 * every 500 ms, until onAdLoaded, onFailedToLoad or cancelAd clears isLoading. The callbacks
 * onAdLoaded, onFailedToLoad, onAdShown, onAdClosed and onAdClicked are public entry points that
 * the class itself never calls. A static field holds the most recently constructed object, and
 * both the spot map and the lifecycle registration use that object.
 */
package com.taltavik.riextensions.admanager.implementations;

import android.app.Activity;
import android.content.Context;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.Libraries.CBLogging;
import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.LifeCycleEventListener;
import com.taltavik.riextensions.admanager.Ad;
import com.taltavik.riextensions.admanager.AdManager;
import com.taltavik.riextensions.admanager.implementations.utils.ChartboostDelegate;
import com.taltavik.riextensions.utilities.Debug;
import com.taltavik.riextensions.utilities.DictionaryKeyValue;
import com.taltavik.riextensions.utilities.Utility;

import org.json.JSONException;

public class ChartboostAd extends Ad implements LifeCycleEventListener {
    /**
     * Maps a spot string to the static instance; _init replaces it with an empty map.
     */
    public static DictionaryKeyValue adInstanceList;
    /**
     * Set on the UI thread once the SDK is started; the lifecycle methods forward nothing until
     * then, and _init clears it so the next setup starts the SDK again.
     */
    public static boolean isInitialized;
    private static String location = "Default";
    /**
     * Each constructor overwrites it, so it always holds the newest object.
     */
    private static ChartboostAd instance;
    private String adSpot = null;
    public boolean isShown;
    public boolean isFailedToLoad;
    public boolean isAdShown;
    public boolean isAdCanceled;
    private boolean isLoading = false;

    public ChartboostAd() {
        instance = this;
        logMessage("instance et = " + instance);
    }

    public static void _init() {
        logMessage("Chartboost interstitial init()");
        adInstanceList = new DictionaryKeyValue();
        isInitialized = false;
    }

    private static void logMessage(String logMessage) {
        Debug.print("<<ChartboostAd>> " + logMessage + " instance = " + instance);
    }

    /**
     * Returns the stored object or builds one; since the constructor stores itself, later calls
     * return that same object.
     */
    public static ChartboostAd getInstance() {
        ChartboostAd instance = ChartboostAd.instance;
        if (instance == null) {
            return new ChartboostAd();
        }
        return instance;
    }

    /**
     * The flag is checked on the caller's thread for a quick exit and again on the UI thread, so
     * two setups posted before either ran start the SDK only once.
     */
    public static void setupChartBoost() {
        if (isInitialized) {
            return;
        }
        ((Activity) ExtensionManager.context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isInitialized) {
                    return;
                }
                isInitialized = true;

                Chartboost.startWithAppId((Activity) ExtensionManager.context, (String) ExtensionManager.idsDictionary.get("chartboost_app_id"), (String) ExtensionManager.idsDictionary.get("chartboost_signature"));
                Chartboost.onCreate((Activity) ExtensionManager.context);
                Chartboost.onStart((Activity) ExtensionManager.context);

                Chartboost.setLoggingLevel(CBLogging.Level.ALL);//log everything

                // With auto caching off, interstitials load only through the explicit
                // cacheInterstitial request in cacheAd.
                Chartboost.setAutoCacheAds(false);//AutoCache false
                //set chartBoost Delegates
                Chartboost.setDelegate(new ChartboostDelegate());
            }
        });
    }

    @Override
    public void adShown() {
        logMessage("adShown()");

        AdManager.onAdShownEvent();
    }

    /**
     * Returns false when the app id or signature is missing, though setupChartBoost has already
     * been called with those values. Otherwise blocks until a callback or cancelAd ends loading.
     */
    @Override
    public boolean cacheAd(String spot, String adUnitID) throws JSONException {
        adSpot = spot;
        setupChartBoost();
        logMessage("cacheAd(" + spot + ")");
        if (ExtensionManager.idsDictionary.get("chartboost_app_id") == null) {
            logMessage("chartboost Interstitial_key not found");
            return false;
        }
        if (ExtensionManager.idsDictionary.get("chartboost_signature") == null) {
            logMessage("chartboost Interstitial_signature not found");
            return false;
        }

        // The key is built with "" + spot, so a null spot is stored under "null"; the value is the
        // static instance, not necessarily this object.
        adInstanceList.put("" + spot, instance);
        isLoading = true;
        ((Activity) ExtensionManager.context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    setCacheAdStartTime();
                    Chartboost.cacheInterstitial(spot); //request Ad
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // There is no timeout; only onAdLoaded, onFailedToLoad or cancelAd ends the wait.
        while (isLoading) {
            Utility.sleepThread(500);
        }
        // The flag is not cleared before the request, so its value comes from whichever of
        // onAdLoaded, onFailedToLoad or cancelAd ran last.
        if (isFailedToLoad) {
            logMessage("Chartboost failed to cache Ad");
            return false;
        }

        ExtensionManager.lifeCycleEventListeners.add(ChartboostAd.getInstance());
        logMessage("Chartboost ad cached");
        return true;
    }

    /**
     * Marking the load as failed makes a pending cacheAd return false, and the cancelled flag
     * stops the return event when the ad closes.
     */
    @Override
    public void cancelAd() {
        logMessage("cancelAd()");
        isAdCanceled = true;
        isLoading = false;
        isFailedToLoad = true;
    }

    /**
     * Blocks for a fixed 6 seconds so onAdShown has time to set isAdShown before it is read.
     */
    @Override
    public boolean isShown() {
        logMessage("isShown()");
        Utility.sleepThread(6000);
        return isAdShown;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Object data) {

    }

    public void onAdClicked(String spot) {
        AdManager.logAdClickedEvent(AdManager.INTERSTITIAL_CLICKED, getCacheDurationTimeInSeconds(), networkName, spot, adUnitID);
    }

    /**
     * Restores the sound muted in onAdShown before reporting the return.
     */
    public void onAdClosed() {
        Debug.print("Chartboost ad closed");
        //unmute Sound
        AdManager.unmuteSound((Context) ExtensionManager.context);

        this.returnFromAd();
    }

    public void onAdLoaded() {
        Debug.print("Chartboost ad loaded");
        setCacheAdEndTime();

        isLoading = false;
        isFailedToLoad = false;
    }

    /**
     * The reset in showAd and this assignment together make isShown answer for the latest show
     * only.
     */
    public void onAdShown() {

        Debug.print("Chartboost ad shown");

        isAdShown = true;

        //mute Sound
        AdManager.muteSound((Context) ExtensionManager.context);
        this.adShown();
    }

    /**
     * Each lifecycle method forwards to the SDK only after setupChartBoost has started it.
     */
    @Override
    public void onBackKey(Object data) {
        if (!isInitialized) {
            return;
        }
        Chartboost.onBackPressed();
    }

    @Override
    public void onExit(Object data) {

        if (!isInitialized) {
            return;
        }
        Chartboost.onDestroy((Activity) ExtensionManager.context);
    }

    /**
     * Records the failure details, then ends cacheAd's wait with a failed result.
     */
    public void onFailedToLoad(int errorCode, String errorMessage) {
        Debug.print("Chartboost ad failed to load");

        setFailureCode(errorCode);
        setFailureReason(errorMessage);

        isLoading = false;
        isFailedToLoad = true;
    }

    @Override
    public void onFocusChanged(boolean hasFocus){

    }

    @Override
    public void onPause(Object data) {

        if (!isInitialized) {
            return;
        }
        Chartboost.onPause((Activity) ExtensionManager.context);
    }

    @Override
    public void onResume(Object data) {

        if (!isInitialized) {
            return;
        }
        Chartboost.onResume((Activity) ExtensionManager.context);
    }

    @Override
    public void onStart() {

        if (!isInitialized) {
            return;
        }
        Chartboost.onStart((Activity) ExtensionManager.context);
    }

    @Override
    public void onStop() {

        if (!isInitialized) {
            return;
        }
        Chartboost.onStop((Activity) ExtensionManager.context);
    }

    @Override
    public void returnFromAd() {
        logMessage("returnFromAd()");

        if (!isAdCanceled) { // no return event for a cancelled ad
            AdManager.onReturnFromAdEvent();
        }
    }

    /**
     * Shows the interstitial cached for the given location, which cacheAd must have cached under
     * the same spot string.
     */
    @Override
    public void showAd(String location) {//show
        logMessage("showAd()");
        isAdShown = false;
        Chartboost.showInterstitial(location);
    }
}
