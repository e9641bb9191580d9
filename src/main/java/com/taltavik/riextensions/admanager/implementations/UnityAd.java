/*
 * Wraps a Unity Ads interstitial behind the Ad interface. cacheAd checks that the unity_key and
 * unity_<spot> ids exist, starts the SDK through UnityInitHelper and waits for initialization. It
 * then loads the adUnitID placement and polls until a load callback or cancelAd clears isLoading.
 * showAd shows that stored placement, and the show callbacks send shown, click and return events
 * to AdManager. cancelAd both ends a pending load as a failure and keeps the later return from
 * being reported.
 */
package com.taltavik.riextensions.admanager.implementations;

import android.app.Activity;

import com.github.anrwatchdog.EventLogger;
import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.LifeCycleEventListener;
import com.taltavik.riextensions.admanager.Ad;
import com.taltavik.riextensions.admanager.AdManager;
import com.taltavik.riextensions.admanager.implementations.utils.UnityInitHelper;
import com.taltavik.riextensions.utilities.Debug;
import com.taltavik.riextensions.utilities.Utility;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;

import java.util.ArrayList;

public class UnityAd extends Ad implements LifeCycleEventListener {
    /**
     * Volatile because SDK callbacks and cancelAd write these while cacheAd polls them on another
     * thread; cacheAd returns the inverse of isFailedToLoad.
     */
    private volatile boolean isLoading=false,isFailedToLoad=false;
    private boolean isAdCanceled = false;
    public String spot;
    private String adUnitID=null;
    /**
     * Static, so all instances share it: showAd clears it, the show-start callback sets it, and
     * isShown reads it.
     */
    private static boolean isAdShown=false;

    public static void _init() {

        logUnityAd("unity ad init");
        isAdShown = false;
        UnityInitHelper._initStatics();
    }


    public static void logUnityAd(String string) {
        Debug.print("UnityAdInterstitial>>> " + string);
    }

    private void onAdClicked1() {
        AdManager.logAdClickedEvent(AdManager.INTERSTITIAL_CLICKED, getCacheDurationTimeInSeconds(), networkName, spot, adUnitID);

    }

    private void onAdClosed1() {
        logUnityAd("unity ad closed");
        returnFromAd();
    }

    /**
     * Also used for show failures, where it only sets flags; isAdShown stays false, so isShown
     * reports false after its wait.
     */
    private void onAdFailedToLoad1() {
        EventLogger.e("RI_UnityAd_onAdFailedToLoad1_" + spot);
        isLoading = false;
        isFailedToLoad = true;
    }

    private void onAdLoaded1() {
        EventLogger.e("RI_UnityAd_onAdLoaded1_" + spot);
        logUnityAd("unity ad loaded");
        isLoading = false;
        isFailedToLoad = false;
    }

    private void onAdShown1() {
        logUnityAd("unity ad shown");
        isAdShown = true;
        adShown();
    }

    private void onClickAd1() {
        logUnityAd("unity ad click");
    }

    @Override
    public void adShown() {
        AdManager.onAdShownEvent();
    }

    @Override
    public boolean cacheAd(String spot, String adUnitID) {
        isLoading=true;
        this.spot=spot;

        // Only the presence of these ids is checked; the placement actually loaded is the adUnitID
        // argument.
        if (ExtensionManager.idsDictionary.get("unity_key") == null) {
            logUnityAd("unity_key not found");
            return false;
        } else if (ExtensionManager.idsDictionary.get("unity_" + spot) == null) {
            logUnityAd("unity spot id not found");
            return false;
        } else {
            logUnityAd("Unity about to cache " + spot);
        }
        try{
            UnityInitHelper.init();
        }catch (Exception e){
            // An init exception marks the load as failed but does not return; the wait below still
            // runs and decides the outcome.
            onAdFailedToLoad1();
        }

        // wait for the SDK to initialize, at least 10 seconds
        long timeOutSec = timeOut;
        // Waits timeOut minus three seconds, never less than ten. For example, timeOut 20 gives
        // 17000 ms, about 34 polls of 500 ms, while timeOut 8 gives max(10, 5) = 10, so 10000 ms.
        timeOutSec = Math.max(10, timeOutSec-3);
        timeOutSec *= 1000;

        long duration=0;

        while (UnityInitHelper.isInitialized == false && duration < timeOutSec) {
            duration += 500;
            Utility.sleepThread(500);
        }

        if(!UnityInitHelper.isInitialized){
            setFailureReason("InitTimedOut");
            return false;
        }
        setCacheAdStartTime();
        this.adUnitID=adUnitID;
        // adUnitID is stored before loading because showAd shows the same field.
        UnityAds.load(adUnitID, new IUnityAdsLoadListener() {
            @Override
            public void onUnityAdsAdLoaded(String placementId) {
                setCacheAdEndTime();
                onAdLoaded1();
            }

            @Override
            public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
                setFailureCode(error.ordinal());
                setFailureReason(message);
                logUnityAd("onAdFailedToLoad: "+message);
                onAdFailedToLoad1();
            }
        });
        // No timeout here; only a load callback or cancelAd ends this loop.
        while (isLoading) {
            Utility.sleepThread(500);
        }
        if (isFailedToLoad == true) {
            logUnityAd("Returning false " + spot);
            return false;
        } else {
            logUnityAd("Returning True " + spot);
            return true;
        }
    }

    @Override
    public synchronized void cancelAd() {
        EventLogger.e("RI_UnityAd_cancelAd_"+spot);
        isAdCanceled=true;
        isLoading = false;
        isFailedToLoad =true;
    }

    @Override
    public boolean isShown() {
        // Gives the show-start callback six seconds to set isAdShown before reporting it.
        Utility.sleepThread(6000);
        return isAdShown;
    }

    @Override
    public void onFocusChanged(boolean hasFocus) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Object data) {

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

    @Override
    public void onPause(Object data) {

    }

    @Override
    public void onBackKey(Object data) {

    }

    @Override
    public void onExit(Object data) {

    }

    @Override
    public void returnFromAd() {
        // The listener is removed even for a canceled ad; the list may be null, so it is checked
        // first.
        ArrayList<LifeCycleEventListener>list=ExtensionManager.lifeCycleEventListeners;
        if(list!=null)
            list.remove(this);
        if(!isAdCanceled) {
            EventLogger.e("RI_UnityAd_returnFromAd_"+spot);
            AdManager.onReturnFromAdEvent();
        }
    }

    @Override
    public void showAd(String spot) {
        // The spot argument is unused; logging uses the spot stored by cacheAd.
        isAdShown=false;
        EventLogger.e("RI_UnityAd_showAd_"+this.spot);
        UnityAds.show((Activity) ExtensionManager.context, adUnitID, new IUnityAdsShowListener() {
            @Override
            public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
                onAdFailedToLoad1();
            }

            @Override
            public void onUnityAdsShowStart(String placementId) {
                onAdShown1();
            }

            @Override
            public void onUnityAdsShowClick(String placementId) {
                onAdClicked1();
            }

            @Override
            public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
                onAdClosed1();
            }
        });
    }
}
