/*
 * Wraps a Unity Ads rewarded video behind the VideoAd interface, with the same load-and-wait
 * pattern as the interstitial. cacheAd starts the SDK through UnityInitHelper and waits for
 * initialization. It then checks that the unity_key and unityVideo_video ids exist, loads the
 * adUnitID placement, and polls until a load callback or cancelAd clears isLoading. showAd plays
 * the stored placement and mutes sound when playback starts. On completion, a finished view
 * rewards the user and a skipped one reports a skip; sound is unmuted before the return event,
 * which cancelAd suppresses.
 */
package com.taltavik.riextensions.admanager.implementations;

import android.app.Activity;
import android.content.Context;

import com.github.anrwatchdog.EventLogger;
import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.LifeCycleEventListener;
import com.taltavik.riextensions.admanager.AdManager;
import com.taltavik.riextensions.admanager.VideoAd;
import com.taltavik.riextensions.admanager.implementations.utils.UnityInitHelper;
import com.taltavik.riextensions.utilities.Debug;
import com.taltavik.riextensions.utilities.DictionaryKeyValue;
import com.taltavik.riextensions.utilities.Utility;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;

import org.json.JSONException;

public class UnityVideoAd extends VideoAd implements LifeCycleEventListener {

    /**
     * Static and shared by all instances: reset by _init and showAd, set by the show-start
     * callback, and read by isShown after its wait.
     */
    private static boolean isAdShown;
    /**
     * Volatile because the polling loop in cacheAd reads it while SDK callbacks and cancelAd clear
     * it from other threads.
     */
    public volatile boolean isLoading=false;
    private volatile boolean isFailedToLoad=false;
    private String spot;
    private boolean isAdCanceled=false;
    private String adUnitID = null;

    /**
     * Separate from UnityInitHelper.isInitialized, which is the flag cacheAd waits on; in this
     * class only _init writes it.
     */
    private static boolean isInitialized = false;

    public static void _init() {
        logUnityVideoAd("unity video ad init");
        isAdShown = false;
        isInitialized = false;
    }

    private static void logUnityVideoAd(String string) {
        Debug.print("UnityAdVideo>>> " + string);
    }

    @Override
    public void rewardUser() {
        AdManager.rewardUser(this);
    }

    @Override
    public void skipUser() {
        AdManager.onSkipUserEvent();
    }

    /**
     * Also called on show failure; then this class sends no reward, skip, unmute or return event.
     */
    public void onAdFailedToLoad1() {
        EventLogger.e("RI_UnityVideoAd_onAdFailedToLoad1_"+spot);
        logUnityVideoAd("unity video ad failed to load");
        isLoading = false;
        isFailedToLoad =true;
    }


    public void onClickAd1() {
        logUnityVideoAd("unity video ad click");

    }

    /**
     * Sound is muted here and restored only in onAdClosed1, so the pair relies on the SDK sending
     * both show start and show complete.
     */
    public void onAdShown1() {
        logUnityVideoAd("unity video ad shown");
        isAdShown = true;
        AdManager.muteSound((Context) ExtensionManager.context);
        adShown();
    }

    public void onAdLoaded1() {
        EventLogger.e("RI_UnityVideoAd_onAdLoaded1_"+spot);
        logUnityVideoAd("unity video ad loaded");
        isLoading = false;
        isFailedToLoad = false;
    }

    public void onAdClosed1() {
        logUnityVideoAd("unity video ad closed");
        AdManager.unmuteSound((Context) ExtensionManager.context);
        returnFromAd();
    }

    @Override
    public void adShown() {
        AdManager.onAdShownEvent();
    }

    @Override
    public boolean cacheAd(String spot, String adUnitID) throws JSONException {

        this.spot=spot;

        try{
            UnityInitHelper.init();
        }catch (Exception e){
            // An init exception marks the load as failed but does not return; the wait below still
            // runs and decides the outcome.
            onAdFailedToLoad1();
        }

        // wait for the SDK to initialize, at least 10 seconds
        long timeOutSec = timeOut;
        // Waits timeOut minus three seconds, at least ten. For example, timeOut 13 gives 10000 ms
        // and timeOut 30 gives 27000 ms.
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

        // Unlike the interstitial, the id checks come after the init wait and the start time, so a
        // missing id returns false only after the full wait.
        setCacheAdStartTime();
        DictionaryKeyValue extraInfo=new DictionaryKeyValue();
        extraInfo.put("unity video ad spot", spot);
        UnityVideoAd.this.isLoading = true;
        if (ExtensionManager.idsDictionary.get("unity_key") == null) {
            logUnityVideoAd("unity_key not found");
            return false;
        }
        // This key is fixed and independent of spot; only its presence is checked, and the
        // adUnitID argument is what gets loaded.
        if (ExtensionManager.idsDictionary.get("unityVideo_video") == null) {
            logUnityVideoAd("unity video spot id not found");
            return false;
        }

        logUnityVideoAd("Unity video about to cache for "+adUnitID);
        UnityVideoAd.this.adUnitID = adUnitID;
        UnityAds.load(adUnitID, new IUnityAdsLoadListener() {
            @Override
            public void onUnityAdsAdLoaded(String placementId) {
                setCacheAdEndTime();
                onAdLoaded1();
            }

            @Override
            public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
                // Only the SDK message is recorded as the failure reason; no failure code is set
                // here.
                setFailureReason(message);
                logUnityVideoAd("onAdFailedToLoad: "+message);
                onAdFailedToLoad1();
            }
        });
        // No timeout here; only a load callback or cancelAd ends this loop.
        while (isLoading) {
            Utility.sleepThread(500);
        }
        if (isFailedToLoad == true) {
            logUnityVideoAd("Returning false "+ spot);
            return false;
        } else {
            logUnityVideoAd("Returning True "+ spot);
            return true;
        }
    }

    @Override
    public void cancelAd() {
        EventLogger.e("RI_UnityVideoAd_cancelAd_"+spot);
        isAdCanceled = true;
        isLoading = false;
        isFailedToLoad = true;
    }

    @Override
    public boolean isShown() {
        // Gives the show-start callback six seconds to arrive, then reports the shared flag.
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
        // Deregisters before the canceled check, so a canceled ad is removed from the listeners
        // too.
        ExtensionManager.lifeCycleEventListeners.remove(this);
        if(isAdCanceled)
            return;
        EventLogger.e("RI_UnityVideoAd_returnFromAd_"+spot);
        AdManager.onReturnFromAdEvent();

    }

    /**
     * The spot argument is unused; this.spot and adUnitID come from cacheAd, which must have run
     * first.
     */
    @Override
    public void showAd(String spot) {
        EventLogger.e("RI_UnityVideoAd_showAd_"+this.spot);
        isAdShown=false;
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
                AdManager.logAdClickedEvent(AdManager.REWARDED_CLICKED, getCacheDurationTimeInSeconds(), networkName, UnityVideoAd.this.spot, adUnitID);

            }

            @Override
            public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
                // A state other than COMPLETED or SKIPPED gives neither reward nor skip, but sound
                // is still restored and the return reported.
                if (state == UnityAds.UnityAdsShowCompletionState.COMPLETED)
                    rewardUser();
                else if (state == UnityAds.UnityAdsShowCompletionState.SKIPPED)
                    skipUser();
                onAdClosed1();
            }
        });

    }

    /**
     * Reports this class's own flag, not UnityInitHelper's.
     */
    public static boolean isInitialized(){
        return isInitialized;
    }
}
