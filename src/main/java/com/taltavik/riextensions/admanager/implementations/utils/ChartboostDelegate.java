package com.taltavik.riextensions.admanager.implementations.utils;

import com.chartboost.sdk.Model.CBError;
import com.taltavik.riextensions.admanager.AdManager;
import com.taltavik.riextensions.admanager.implementations.ChartboostAd;
import com.taltavik.riextensions.admanager.implementations.ChartboostVideoAd;
import com.taltavik.riextensions.utilities.Debug;

/**
 * Passes Chartboost's callbacks on to the ads waiting for them. Interstitial callbacks go to the
 * ChartboostAd that cacheAd registered for the location in ChartboostAd.adInstanceList; rewarded
 * video callbacks go to the shared ChartboostVideoAd, whose adShown and returnFromAd only log, so
 * the shown and return events go to AdManager from here. A location with no registered ad is only
 * logged.
 */
public class ChartboostDelegate extends com.chartboost.sdk.ChartboostDelegate {

    /**
     * Set when the video was watched through, so its dismissal does not also skip the user.
     */
    private boolean isVideoRewarded = false;

    private static void logMessage(String message) {
        Debug.print("<<ChartboostDelegate>> " + message);
    }

    private static ChartboostAd getInterstitial(String location) {
        ChartboostAd ad = (ChartboostAd) ChartboostAd.adInstanceList.get("" + location);
        if (ad == null) {
            logMessage("no interstitial registered for " + location);
        }
        return ad;
    }

    @Override
    public void didCacheInterstitial(String location) {
        logMessage("didCacheInterstitial " + location);
        ChartboostAd ad = getInterstitial(location);
        if (ad != null) {
            ad.onAdLoaded();
        }
    }

    @Override
    public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
        logMessage("didFailToLoadInterstitial " + location + " " + error);
        ChartboostAd ad = getInterstitial(location);
        if (ad != null) {
            ad.onFailedToLoad(error.ordinal(), error.name());
        }
    }

    @Override
    public void didDisplayInterstitial(String location) {
        logMessage("didDisplayInterstitial " + location);
        ChartboostAd ad = getInterstitial(location);
        if (ad != null) {
            ad.onAdShown();
        }
    }

    @Override
    public void didClickInterstitial(String location) {
        logMessage("didClickInterstitial " + location);
        ChartboostAd ad = getInterstitial(location);
        if (ad != null) {
            ad.onAdClicked(location);
        }
    }

    @Override
    public void didDismissInterstitial(String location) {
        logMessage("didDismissInterstitial " + location);
        ChartboostAd ad = getInterstitial(location);
        if (ad != null) {
            ad.onAdClosed();
        }
    }

    /**
     * ChartboostVideoAd.cacheAd waits for isInitialized, its load-finished signal, and then asks
     * the SDK whether a video is cached, so a failed load ends the wait the same way.
     */
    @Override
    public void didCacheRewardedVideo(String location) {
        logMessage("didCacheRewardedVideo " + location);
        ChartboostVideoAd.isInitialized = true;
    }

    @Override
    public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) {
        logMessage("didFailToLoadRewardedVideo " + location + " " + error);
        ChartboostVideoAd.getInstance().onAdFailedToLoad1();
        ChartboostVideoAd.isInitialized = true;
    }

    @Override
    public void didDisplayRewardedVideo(String location) {
        logMessage("didDisplayRewardedVideo " + location);
        isVideoRewarded = false;
        ChartboostVideoAd.willShowAd = true;
        ChartboostVideoAd.getInstance().isShown = true;
        ChartboostVideoAd.getInstance().adShown();
        AdManager.onAdShownEvent();
    }

    @Override
    public void didClickRewardedVideo(String location) {
        logMessage("didClickRewardedVideo " + location);
        ChartboostVideoAd.getInstance().adClicked(location);
    }

    @Override
    public void didCompleteRewardedVideo(String location, int reward) {
        logMessage("didCompleteRewardedVideo " + location + " reward " + reward);
        isVideoRewarded = true;
        ChartboostVideoAd.getInstance().rewardUser();
    }

    @Override
    public void didDismissRewardedVideo(String location) {
        logMessage("didDismissRewardedVideo " + location);
        if (!isVideoRewarded) {
            ChartboostVideoAd.getInstance().skipUser();
        }
        isVideoRewarded = false;
        ChartboostVideoAd.willShowAd = false;
        ChartboostVideoAd.getInstance().returnFromAd();
        AdManager.onReturnFromAdEvent();
    }
}
