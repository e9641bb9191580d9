package com.taltavik.riextensions.admanager.implementations.utils;

import android.content.Context;

import com.facebook.ads.AudienceNetworkAds;
import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.utilities.Debug;

/**
 * Starts the Audience Network SDK once. The Facebook ads call init() before each load and then
 * poll isInitialized(), which the SDK's init listener sets.
 */
public class AudienceNetworkInitializeHelper {

    private static volatile boolean isInitialized = false;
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
        synchronized (AudienceNetworkInitializeHelper.class) {
            if (isInitialized || isInitializing) {
                return;
            }
            isInitializing = true;
        }
        Debug.print("AudienceNetworkInitializeHelper >>> initializing Audience Network");
        AudienceNetworkAds.buildInitSettings((Context) ExtensionManager.context)
                .withInitListener(new AudienceNetworkAds.InitListener() {
                    @Override
                    public void onInitialized(AudienceNetworkAds.InitResult initResult) {
                        isInitialized = initResult.isSuccess();
                        Debug.print("AudienceNetworkInitializeHelper >>> initialized: " + isInitialized);
                        isInitializing = false;
                    }
                })
                .initialize();
    }

    public static boolean isInitialized() {
        return isInitialized;
    }
}
