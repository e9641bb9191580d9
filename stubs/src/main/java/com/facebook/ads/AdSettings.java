// Stand-in for com.facebook.ads.AdSettings (Meta Audience Network SDK 6.x): test devices change nothing here, as
// every load of the stand-in is filled with a test ad anyway.
package com.facebook.ads;

public class AdSettings {
    private AdSettings() {
    }

    public static void addTestDevice(String deviceIdHash) {
    }
}
