// Stand-in for com.unity3d.ads.metadata.MetaData (Unity Ads SDK 4.x): settings for the ads (e.g. the user's
// consent). Every value is taken (set answers true) and commit hands them to the SDK, which keeps them (test-only:
// getCommitted); the stand-in's test ads are the same whatever is committed.
package com.unity3d.ads.metadata;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class MetaData {
    private static final Map<String, Object> committed = new HashMap<>();
    private final Map<String, Object> values = new HashMap<>();

    public MetaData(Context context) {
    }

    public boolean set(String key, Object value) {
        values.put(key, value);
        return true;
    }

    public void commit() {
        synchronized (committed) {
            committed.putAll(values);
        }
    }

    /** Test-only: the value last committed under the key, or null. */
    public static Object getCommitted(String key) {
        synchronized (committed) {
            return committed.get(key);
        }
    }
}
