// Stand-in for com.chartboost.sdk.Chartboost (Chartboost SDK 7.3-8.0, the static API). startWithAppId starts the
// session at once; a cache request is filled with a test ad for its location (or fails with NO_AD_FOUND after the
// test-only failNextLoads(n)); a show of a cached location reports displayed, then (rewarded video) completed with a
// reward of 10, then dismissed, and uses the ad up. Every event goes to the delegate on the main thread. The
// Activity lifecycle calls and the logging level have nothing to do here; the data use consent is kept
// (getPIDataUseConsent) and changes nothing about the test ads.
package com.chartboost.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;

import java.util.HashSet;
import java.util.Set;

public final class Chartboost {
    private static final int TEST_REWARD = 10;

    private static volatile ChartboostDelegate delegate;
    private static volatile boolean started;
    private static volatile CBPIDataUseConsent dataUseConsent;
    private static final Set<String> cachedInterstitials = new HashSet<>();
    private static final Set<String> cachedRewardedVideos = new HashSet<>();
    private static int failuresLeft;

    private Chartboost() {
    }

    /** Test-only: the next n cache requests (interstitial or rewarded video) fail with NO_AD_FOUND. */
    public static synchronized void failNextLoads(int n) {
        failuresLeft = n;
    }

    public static void startWithAppId(Activity activity, String appId, String appSignature) {
        started = true;
    }

    public static void setDelegate(ChartboostDelegate chartboostDelegate) {
        delegate = chartboostDelegate;
    }

    /** Ads are cached only when asked for here either way. */
    public static void setAutoCacheAds(boolean autoCache) {
    }

    public static void setLoggingLevel(CBLogging.Level level) {
    }

    public static void setPIDataUseConsent(Context context, CBPIDataUseConsent consent) {
        dataUseConsent = consent;
    }

    public static CBPIDataUseConsent getPIDataUseConsent() {
        return dataUseConsent;
    }

    public static void cacheInterstitial(final String location) {
        final CBError.CBImpressionError error = cache(cachedInterstitials, location);
        tell(new Event() {
            @Override
            public void to(ChartboostDelegate current) {
                if (error == null) {
                    current.didCacheInterstitial(location);
                } else {
                    current.didFailToLoadInterstitial(location, error);
                }
            }
        });
    }

    public static void showInterstitial(final String location) {
        final boolean cached = take(cachedInterstitials, location);
        tell(new Event() {
            @Override
            public void to(ChartboostDelegate current) {
                if (!cached) {
                    current.didFailToLoadInterstitial(location, CBError.CBImpressionError.NO_AD_FOUND);
                    return;
                }
                current.didDisplayInterstitial(location);
                current.didDismissInterstitial(location);
            }
        });
    }

    public static void cacheRewardedVideo(final String location) {
        final CBError.CBImpressionError error = cache(cachedRewardedVideos, location);
        tell(new Event() {
            @Override
            public void to(ChartboostDelegate current) {
                if (error == null) {
                    current.didCacheRewardedVideo(location);
                } else {
                    current.didFailToLoadRewardedVideo(location, error);
                }
            }
        });
    }

    public static boolean hasRewardedVideo(String location) {
        synchronized (cachedRewardedVideos) {
            return cachedRewardedVideos.contains(location);
        }
    }

    public static void showRewardedVideo(final String location) {
        final boolean cached = take(cachedRewardedVideos, location);
        tell(new Event() {
            @Override
            public void to(ChartboostDelegate current) {
                if (!cached) {
                    current.didFailToLoadRewardedVideo(location, CBError.CBImpressionError.NO_AD_FOUND);
                    return;
                }
                current.didDisplayRewardedVideo(location);
                current.didCompleteRewardedVideo(location, TEST_REWARD);
                current.didDismissRewardedVideo(location);
            }
        });
    }

    public static void onCreate(Activity activity) {
    }

    public static void onStart(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    /** Whether a shown ad took the back press; the stand-in's ads are closed already, so never. */
    public static boolean onBackPressed() {
        return false;
    }

    private static CBError.CBImpressionError cache(Set<String> cached, String location) {
        if (!started) {
            return CBError.CBImpressionError.SESSION_NOT_STARTED;
        }
        synchronized (Chartboost.class) {
            if (failuresLeft > 0) {
                failuresLeft--;
                return CBError.CBImpressionError.NO_AD_FOUND;
            }
        }
        synchronized (cached) {
            cached.add(location);
        }
        return null;
    }

    private static boolean take(Set<String> cached, String location) {
        synchronized (cached) {
            return cached.remove(location);
        }
    }

    /** One report to the delegate, made on the main thread (none while no delegate is set). */
    private interface Event {
        void to(ChartboostDelegate current);
    }

    private static void tell(final Event event) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ChartboostDelegate current = delegate;
                if (current != null) {
                    event.to(current);
                }
            }
        });
    }

    public enum CBPIDataUseConsent {
        NO_BEHAVIORAL,
        YES_BEHAVIORAL
    }
}
