// Stand-in for com.facebook.ads.RewardedVideoAd (Meta Audience Network SDK 6.x): loadAd() is filled with a test ad (or
// fails with NO_FILL after AudienceNetworkAds.failNextLoads); show() reports onLoggingImpression, then the reward
// (onRewardedVideoCompleted), then onRewardedVideoClosed, and uses the ad up (show() answers false when no ad is
// loaded). Callbacks run on the main thread and stop after destroy().
package com.facebook.ads;

import android.content.Context;

public class RewardedVideoAd implements Ad {
    private final String placementId;
    private volatile RewardedVideoAdListener listener;
    private volatile boolean loaded;
    private volatile boolean destroyed;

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
        listener = config.listener;
        final boolean fills = AudienceNetworkAds.nextLoadFills();
        AudienceNetworkAds.post(new Runnable() {
            @Override
            public void run() {
                RewardedVideoAdListener current = listener;
                if (destroyed || current == null) {
                    return;
                }
                loaded = fills;
                if (fills) {
                    current.onAdLoaded(RewardedVideoAd.this);
                } else {
                    current.onError(RewardedVideoAd.this, AdError.NO_FILL);
                }
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean show() {
        if (!loaded || destroyed) {
            return false;
        }
        loaded = false;
        AudienceNetworkAds.post(new Runnable() {
            @Override
            public void run() {
                RewardedVideoAdListener current = listener;
                if (destroyed || current == null) {
                    return;
                }
                current.onLoggingImpression(RewardedVideoAd.this);
                current.onRewardedVideoCompleted();
                current.onRewardedVideoClosed();
            }
        });
        return true;
    }

    @Override
    public void destroy() {
        destroyed = true;
        loaded = false;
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
