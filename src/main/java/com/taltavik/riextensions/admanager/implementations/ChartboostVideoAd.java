/*
 * Caches and shows Chartboost rewarded videos, reusing ChartboostAd.setupChartBoost to start the
 * SDK. cacheAd posts cacheRewardedVideo to the UI thread, then polls every 500 ms until the public
 * static isInitialized flag becomes true; this class itself only ever clears that flag. After the
 * wait it asks the SDK whether a video is cached for the spot. showAd starts a watcher thread that
 * after 6 seconds brings the app's launch activity to the front unless willShowAd has been set.
 * _init registers the shared instance for lifecycle forwarding.
 */
package com.taltavik.riextensions.admanager.implementations;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.chartboost.sdk.Chartboost;
import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.LifeCycleEventListener;
import com.taltavik.riextensions.admanager.AdManager;
import com.taltavik.riextensions.admanager.VideoAd;
import com.taltavik.riextensions.utilities.Debug;
import com.taltavik.riextensions.utilities.Utility;

import org.json.JSONException;

public class ChartboostVideoAd extends VideoAd implements LifeCycleEventListener {
    private static ChartboostVideoAd instance;
    /**
     * Cleared at the start of each cacheAd; while it is false the lifecycle methods forward
     * nothing and cacheAd keeps waiting.
     */
    public static boolean isInitialized;
    /**
     * Read by the watcher thread in showAd; _init resets it to false.
     */
    public static boolean willShowAd = false;
    public boolean isShown;
    public boolean isLoading = false;

    String adSpot = null;
    String location = "Default";
    private String spot = "";

    public ChartboostVideoAd() {
        instance = this;
    }


    /**
     * Registers the shared instance once per call, so calling _init twice adds it to the listener
     * list twice.
     */
    public static void _init() {
        logMessage("Chartboost video ad init");
        willShowAd = false;
        ExtensionManager.lifeCycleEventListeners.add(ChartboostVideoAd.getInstance());
    }

    static void logMessage(String logMessage) {
        Debug.print("ChartboostVideoAd.java: " + logMessage);
    }

    public static ChartboostVideoAd getInstance() {
        ChartboostVideoAd instance = ChartboostVideoAd.instance;
        if (instance == null) {
            return new ChartboostVideoAd();
        }
        return instance;
    }

    public void adClicked(String spot) {
        AdManager.logAdClickedEvent(AdManager.REWARDED_CLICKED, getCacheDurationTimeInSeconds(), networkName, spot, adUnitID);
    }

    @Override
    public void adShown() {
        logMessage("adShown()");
    }

    /**
     * Returns true only when, after the wait, the SDK reports a rewarded video cached for the
     * spot; the cache end time is recorded only in that case. Missing app id or signature returns
     * false before any request.
     */
    @Override
    public boolean cacheAd(String spot, String adUnitID) throws JSONException {
        this.spot = spot;

        ChartboostAd.setupChartBoost();

        logMessage("cacheAd(" + spot + ")");
        this.isLoading = true;
        if (ExtensionManager.idsDictionary.get("chartboost_app_id") == null) {
            logMessage("chartboostVideo_key not found");
            return false;
        }
        if (ExtensionManager.idsDictionary.get("chartboost_signature") == null) {
            logMessage("chartboostVideo_signature not found");
            return false;
        }
        // Cleared before the request so the wait below cannot end on a value left by an earlier
        // call.
        isInitialized = false;
        Utility.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                setCacheAdStartTime();
                Chartboost.cacheRewardedVideo(spot); //request Ad
                Chartboost.onCreate((Activity) ExtensionManager.context);
            }
        });

        // There is no timeout; the loop ends only when isInitialized becomes true.
        while (!isInitialized) {
            Utility.sleepThread(500);
        }
        // The SDK itself decides success, so the result does not depend on isLoading.
        if (!Chartboost.hasRewardedVideo(spot)) {
            logMessage("Chartboost failed to cache Ad");
            return false;
        }

        setCacheAdEndTime();

        adSpot = spot;

        return true;
    }

    /**
     * Only clears isLoading, which onAdFailedToLoad1 also clears.
     */
    @Override
    public void cancelAd() {
        logMessage("cancelAd()");
        isLoading = false;
    }

    /**
     * Always reports the ad as shown, without waiting.
     */
    @Override
    public boolean isShown() {
        logMessage("isShown()");
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Object data) {

    }

    public void onAdFailedToLoad1() {
        logMessage("chartboost video ad failed to load");
        isLoading = false;
    }

    /**
     * Each lifecycle method forwards to the SDK only while isInitialized is true.
     */
    @Override
    public void onBackKey(Object data) {

        if (!isInitialized) {
            return;
        }
        logMessage("onBackKey()");
        Chartboost.onBackPressed();
    }

    @Override
    public void onExit(Object data) {

        if (!isInitialized) {
            return;
        }
        logMessage("onExit()");
        Chartboost.onDestroy((Activity) ExtensionManager.context);
    }

    @Override
    public void onFocusChanged(boolean hasFocus){

    }

    @Override
    public void onPause(Object data) {
        logMessage("onPause()");
        if (!isInitialized) {
            return;
        }
        Chartboost.onPause((Activity) ExtensionManager.context);
    }

    @Override
    public void onResume(Object data) {
        logMessage("onResume()");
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
        logMessage("onStart()");
        Chartboost.onStart((Activity) ExtensionManager.context);
    }

    @Override
    public void onStop() {
        logMessage("onStop()");
        if (!isInitialized) {
            return;
        }
        Chartboost.onStop((Activity) ExtensionManager.context);
    }

    @Override
    public void returnFromAd() {
        logMessage("returnFromAd()");
    }

    @Override
    public void rewardUser() {
        logMessage("rewardUser()");
        AdManager.rewardUser(this);
    }

    /**
     * Resets the public isShown field and shows the video cached for the given location.
     */
    @Override
    public void showAd(String location) {//show

        logMessage("showAd()");
        isShown = false;
        Chartboost.showRewardedVideo(location);
        // bring the game back to front if the video did not show in time
        new Thread(new Runnable() {
            @Override
            public void run() {
                Utility.sleepThread(6000);
                if (!willShowAd) {
                    String packageName = ((Context) ExtensionManager.context).getPackageName();
                    Intent launchIntent = ((Context) ExtensionManager.context).getPackageManager().getLaunchIntentForPackage(packageName);
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    ((Activity) ExtensionManager.context).startActivity(launchIntent);
                }
            }
        }).start();

    }

    /**
     * Forwards the skip straight to AdManager.
     */
    @Override
    public void skipUser() {
        logMessage("skipUser()");
        AdManager.onSkipUserEvent();
    }
}
