// Stand-in for com.facebook.FacebookSdk (Facebook SDK core): keeps the settings it is given (auto-init, advertiser
// id collection, full initialisation) for tests to read through the SDK's own getters. Nothing is sent anywhere.
package com.facebook;

public final class FacebookSdk {
    // The SDK's defaults, as with no settings in the manifest.
    private static volatile boolean autoInitEnabled = true;
    private static volatile boolean advertiserIDCollectionEnabled = true;
    private static volatile boolean fullyInitialized;

    private FacebookSdk() {
    }

    public static void setAutoInitEnabled(boolean flag) {
        autoInitEnabled = flag;
    }

    public static boolean getAutoInitEnabled() {
        return autoInitEnabled;
    }

    public static void setAdvertiserIDCollectionEnabled(boolean flag) {
        advertiserIDCollectionEnabled = flag;
    }

    public static boolean getAdvertiserIDCollectionEnabled() {
        return advertiserIDCollectionEnabled;
    }

    public static void fullyInitialize() {
        fullyInitialized = true;
    }

    public static boolean isFullyInitialized() {
        return fullyInitialized;
    }
}
