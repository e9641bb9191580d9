package com.taltavik.riextensions.admanager.implementations.utils;

import android.content.Context;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.utilities.Debug;

/**
 * Starts the Mobile Ads SDK once for every AdMob ad. The ads call init() before each load and then
 * poll isInitialized, which the SDK's completion callback sets.
 */
public class AdmobInitHelper {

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
     * Returns at once. Only the first call after _initStatics starts the SDK.
     */
    public static void init() {
        synchronized (AdmobInitHelper.class) {
            if (isInitialized || isInitializing) {
                return;
            }
            isInitializing = true;
        }
        Debug.print("AdmobInitHelper >>> initializing Mobile Ads");
        MobileAds.initialize((Context) ExtensionManager.context, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                Debug.print("AdmobInitHelper >>> Mobile Ads initialized");
                isInitialized = true;
            }
        });
    }
}
