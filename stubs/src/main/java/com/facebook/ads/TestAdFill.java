// Part of the Meta Audience Network SDK stand-in (not an SDK class): the loading and showing that InterstitialAd and
// RewardedVideoAd share. A load is filled with a test ad (or fails with NO_FILL after
// AudienceNetworkAds.failNextLoads); a show of a loaded ad tells the listener the ad's own events and uses the ad up
// (show answers false when no ad is loaded). Callbacks run on the main thread and stop after destroy().
package com.facebook.ads;

final class TestAdFill<L extends AdListener> {
    /** The events a shown ad reports to its listener. */
    interface Show<L> {
        void to(L listener);
    }

    private final Ad ad;
    private volatile L listener;
    private volatile boolean loaded;
    private volatile boolean destroyed;

    TestAdFill(Ad ad) {
        this.ad = ad;
    }

    void load(L adListener) {
        listener = adListener;
        final boolean fills = AudienceNetworkAds.nextLoadFills();
        AudienceNetworkAds.post(new Runnable() {
            @Override
            public void run() {
                L current = listener;
                if (destroyed || current == null) {
                    return;
                }
                loaded = fills;
                if (fills) {
                    current.onAdLoaded(ad);
                } else {
                    current.onError(ad, AdError.NO_FILL);
                }
            }
        });
    }

    boolean isLoaded() {
        return loaded;
    }

    boolean show(final Show<L> events) {
        if (!loaded || destroyed) {
            return false;
        }
        loaded = false;
        AudienceNetworkAds.post(new Runnable() {
            @Override
            public void run() {
                L current = listener;
                if (destroyed || current == null) {
                    return;
                }
                events.to(current);
            }
        });
        return true;
    }

    void destroy() {
        destroyed = true;
        loaded = false;
    }
}
