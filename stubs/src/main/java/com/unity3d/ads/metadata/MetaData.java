// Stand-in for com.unity3d.ads.metadata.MetaData (Unity Ads SDK 4.x): settings for the ads (e.g. the user's
// consent). Every value is taken (set answers true); the stand-in's test ads are the same whatever is committed.
package com.unity3d.ads.metadata;

import android.content.Context;

public class MetaData {
    public MetaData(Context context) {
    }

    public boolean set(String key, Object value) {
        return true;
    }

    public void commit() {
    }
}
