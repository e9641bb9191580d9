// Stand-in for com.facebook.ads.RewardedVideoAd (Meta Audience Network SDK 6.x): loadAd() is filled with a test ad (or
// fails with NO_FILL after AudienceNetworkAds.failNextLoads); show() reports onLoggingImpression, then the reward
// (onRewardedVideoCompleted), then onRewardedVideoClosed, and uses the ad up (show() answers false when no ad is
// loaded). Callbacks run on the main thread and stop after destroy() (TestAdFill does the loading and showing).
package com.facebook.ads;

import android.content.Context;

public class RewardedVideoAd implements Ad {
    private final String placementId;
    private final TestAdFill<RewardedVideoAdListener> fill = new TestAdFill<>(this);

    public RewardedVideoAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    public RewardedVideoAdLoadConfigBuilder buildLoadAdConfig() {
        return new RewardedVideoAdLoadConfigBuilder();
    }

    public void loadAd(RewardedVideoLoadAdConfig config) {
        fill.load(config.listener);
    }

    public boolean isAdLoaded() {
        return fill.isLoaded();
    }

    public boolean show() {
        return fill.show(new TestAdFill.Show<RewardedVideoAdListener>() {
            @Override
            public void to(RewardedVideoAdListener listener) {
                listener.onLoggingImpression(RewardedVideoAd.this);
                listener.onRewardedVideoCompleted();
                listener.onRewardedVideoClosed();
            }
        });
    }

    @Override
    public void destroy() {
        fill.destroy();
    }

    public static final class RewardedVideoAdLoadConfigBuilder {
        private RewardedVideoAdListener listener;

        private RewardedVideoAdLoadConfigBuilder() {
        }

        public RewardedVideoAdLoadConfigBuilder withAdListener(RewardedVideoAdListener listener) {
            this.listener = listener;
            return this;
        }

        public RewardedVideoLoadAdConfig build() {
            return new RewardedVideoLoadAdConfig(listener);
        }
    }

    public static final class RewardedVideoLoadAdConfig {
        private final RewardedVideoAdListener listener;

        private RewardedVideoLoadAdConfig(RewardedVideoAdListener listener) {
            this.listener = listener;
        }
    }
}
