// Stand-in for com.unity3d.ads.metadata.MetaData (Unity Ads SDK 4.x): values set and then committed are kept, as the
// SDK keeps them; the test-only committedValue(key) reads them back.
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

    /** Test-only: the value last committed under key, or null. */
    public static Object committedValue(String key) {
        synchronized (committed) {
            return committed.get(key);
        }
    }
}
