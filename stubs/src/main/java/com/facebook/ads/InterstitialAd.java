// Stand-in for com.facebook.ads.InterstitialAd (Meta Audience Network SDK 6.x): loadAd() is filled with a test ad (or
// fails with NO_FILL after AudienceNetworkAds.failNextLoads); show() reports onInterstitialDisplayed,
// onLoggingImpression, then onInterstitialDismissed, and uses the ad up (show() answers false when no ad is loaded).
// Callbacks run on the main thread and stop after destroy().
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd implements Ad {
    private final String placementId;
    private volatile InterstitialAdListener listener;
    private volatile boolean loaded;
    private volatile boolean destroyed;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    public InterstitialAdLoadConfigBuilder buildLoadAdConfig() {
        return new InterstitialAdLoadConfigBuilder();
    }

    public void loadAd(InterstitialLoadAdConfig config) {
        listener = config.listener;
        final boolean fills = AudienceNetworkAds.nextLoadFills();
        AudienceNetworkAds.post(new Runnable() {
            @Override
            public void run() {
                InterstitialAdListener current = listener;
                if (destroyed || current == null) {
                    return;
                }
                loaded = fills;
                if (fills) {
                    current.onAdLoaded(InterstitialAd.this);
                } else {
                    current.onError(InterstitialAd.this, AdError.NO_FILL);
                }
            }
        });
    }

    public boolean show() {
        if (!loaded || destroyed) {
            return false;
        }
        loaded = false;
        AudienceNetworkAds.post(new Runnable() {
            @Override
            public void run() {
                InterstitialAdListener current = listener;
                if (destroyed || current == null) {
                    return;
                }
                current.onInterstitialDisplayed(InterstitialAd.this);
                current.onLoggingImpression(InterstitialAd.this);
                current.onInterstitialDismissed(InterstitialAd.this);
            }
        });
        return true;
    }

    @Override
    public void destroy() {
        destroyed = true;
        loaded = false;
    }

    public static final class InterstitialAdLoadConfigBuilder {
        private InterstitialAdListener listener;

        private InterstitialAdLoadConfigBuilder() {
        }

        public InterstitialAdLoadConfigBuilder withAdListener(InterstitialAdListener listener) {
            this.listener = listener;
            return this;
        }

        public InterstitialLoadAdConfig build() {
            return new InterstitialLoadAdConfig(listener);
        }
    }

    public static final class InterstitialLoadAdConfig {
        private final InterstitialAdListener listener;

        private InterstitialLoadAdConfig(InterstitialAdListener listener) {
            this.listener = listener;
        }
    }
}
