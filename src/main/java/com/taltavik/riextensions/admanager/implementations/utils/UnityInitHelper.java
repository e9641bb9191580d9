package com.taltavik.riextensions.admanager.implementations.utils;

import android.content.Context;

import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.utilities.Debug;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.UnityAds;

/**
 * Starts Unity Ads once with the game id stored as "unity_key" in ExtensionManager.idsDictionary.
 * The ads poll isInitialized, which the SDK's completion callback sets.
 */
public class UnityInitHelper {

    public static volatile boolean isInitialized = false;
    private static boolean isInitializing = false;

    /**
     * Forgets an earlier start, so the next init() starts the SDK again.
     */
    public static void _initStatics() {
        isInitialized = false;
        isInitializing = false;
    }

    /**
     * Returns at once. While a start is pending or done, further calls do nothing; a failed start
     * lets the next call try again.
     */
    public static void init() {
        synchronized (UnityInitHelper.class) {
            if (isInitialized || isInitializing) {
                return;
            }
            isInitializing = true;
        }
        String gameId = (String) ExtensionManager.idsDictionary.get("unity_key");
        Debug.print("UnityInitHelper >>> initializing Unity Ads " + gameId);
        UnityAds.initialize((Context) ExtensionManager.context, gameId, false, new IUnityAdsInitializationListener() {
            @Override
            public void onInitializationComplete() {
                Debug.print("UnityInitHelper >>> Unity Ads initialized");
                isInitialized = true;
                isInitializing = false;
            }

            @Override
            public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
                Debug.print("UnityInitHelper >>> Unity Ads initialization failed " + error + " " + message);
                isInitializing = false;
            }
        });
    }
}
