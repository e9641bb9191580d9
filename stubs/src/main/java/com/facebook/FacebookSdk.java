// Stand-in for com.facebook.FacebookSdk (Facebook SDK core): keeps the advertiser id collection setting (the one
// the user's consent decides) for tests to read through the SDK's own getter; auto-init and full initialisation
// have nothing to start here. Nothing is sent anywhere.
package com.facebook;

public final class FacebookSdk {
    // The SDK's default, as with no settings in the manifest.
    private static volatile boolean advertiserIDCollectionEnabled = true;

    private FacebookSdk() {
    }

    public static void setAutoInitEnabled(boolean flag) {
    }

    public static void setAdvertiserIDCollectionEnabled(boolean flag) {
        advertiserIDCollectionEnabled = flag;
    }

    public static boolean getAdvertiserIDCollectionEnabled() {
        return advertiserIDCollectionEnabled;
    }

    public static void fullyInitialize() {
    }
}
