// Stand-in for com.facebook.ads.InterstitialAd (Meta Audience Network SDK 6.x): loadAd() is filled with a test ad (or
// fails with NO_FILL after AudienceNetworkAds.failNextLoads); show() reports onInterstitialDisplayed,
// onLoggingImpression, then onInterstitialDismissed, and uses the ad up (show() answers false when no ad is loaded).
// Callbacks run on the main thread and stop after destroy() (TestAdFill does the loading and showing).
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd implements Ad {
    private final String placementId;
    private final TestAdFill<InterstitialAdListener> fill = new TestAdFill<>(this);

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
        fill.load(config.listener);
    }

    public boolean show() {
        return fill.show(new TestAdFill.Show<InterstitialAdListener>() {
            @Override
            public void to(InterstitialAdListener listener) {
                listener.onInterstitialDisplayed(InterstitialAd.this);
                listener.onLoggingImpression(InterstitialAd.this);
                listener.onInterstitialDismissed(InterstitialAd.this);
            }
        });
    }

    @Override
    public void destroy() {
        fill.destroy();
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
