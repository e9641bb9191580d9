// Stand-in for com.chartboost.sdk.ChartboostDelegate (Chartboost SDK 7.3-8.0): the events Chartboost reports, each
// empty here for a subclass to override. The stand-in reports, on the main thread: didCache*/didFailToLoad* after a
// cache request; and for a show, didDisplay*, then (rewarded video) didCompleteRewardedVideo, then didDismiss*.
package com.chartboost.sdk;

import com.chartboost.sdk.Model.CBError;

public abstract class ChartboostDelegate {
    public void didCacheInterstitial(String location) {
    }

    public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
    }

    public void didDisplayInterstitial(String location) {
    }

    public void didClickInterstitial(String location) {
    }

    public void didDismissInterstitial(String location) {
    }

    public void didCacheRewardedVideo(String location) {
    }

    public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) {
    }

    public void didDisplayRewardedVideo(String location) {
    }

    public void didClickRewardedVideo(String location) {
    }

    public void didCompleteRewardedVideo(String location, int reward) {
    }

    public void didDismissRewardedVideo(String location) {
    }
}
