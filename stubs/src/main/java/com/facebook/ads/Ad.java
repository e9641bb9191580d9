// Stand-in for com.facebook.ads.Ad (Meta Audience Network SDK 6.x): a loaded ad.
package com.facebook.ads;

public interface Ad {
    String getPlacementId();

    void destroy();
}
