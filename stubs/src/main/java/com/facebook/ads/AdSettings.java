// Stand-in for com.facebook.ads.AdSettings (Meta Audience Network SDK 6.x): the test devices given are kept.
package com.facebook.ads;

import java.util.LinkedHashSet;
import java.util.Set;

public class AdSettings {
    private static final Set<String> testDevices = new LinkedHashSet<>();

    private AdSettings() {
    }

    public static void addTestDevice(String deviceIdHash) {
        synchronized (testDevices) {
            testDevices.add(deviceIdHash);
        }
    }
}
