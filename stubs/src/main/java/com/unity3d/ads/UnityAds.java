// Stand-in for com.unity3d.ads.UnityAds (Unity Ads SDK 4.x): initialisation completes at once; a load is filled with a
// test ad for its placement (or fails with NO_FILL after the test-only failNextLoads(n)); a show of a loaded
// placement reports onUnityAdsShowStart, then onUnityAdsShowComplete(COMPLETED) (the reward, for a rewarded
// placement), and uses the ad up; a show of a placement not loaded fails with NOT_READY. Listeners are called on
// the main thread.
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public final class UnityAds {
    private static final Set<String> loadedPlacements = new HashSet<>();
    private static int failuresLeft;

    private UnityAds() {
    }

    /** Test-only: the next n loads fail with NO_FILL. */
    public static synchronized void failNextLoads(int n) {
        failuresLeft = n;
    }

    public static void initialize(Context context, String gameId, boolean testMode,
                                  final IUnityAdsInitializationListener initializationListener) {
        post(new Runnable() {
            @Override
            public void run() {
                initializationListener.onInitializationComplete();
            }
        });
    }

    public static void load(final String placementId, final IUnityAdsLoadListener listener) {
        final boolean fills;
        synchronized (UnityAds.class) {
            fills = failuresLeft <= 0;
            if (!fills) {
                failuresLeft--;
            }
        }
        if (fills) {
            synchronized (loadedPlacements) {
                loadedPlacements.add(placementId);
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (fills) {
                    listener.onUnityAdsAdLoaded(placementId);
                } else {
                    listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.NO_FILL, "No fill for placement " + placementId);
                }
            }
        });
    }

    public static void show(Activity activity, final String placementId, final IUnityAdsShowListener listener) {
        final boolean loaded;
        synchronized (loadedPlacements) {
            loaded = loadedPlacements.remove(placementId);
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (!loaded) {
                    listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_READY, "Placement " + placementId + " is not ready");
                    return;
                }
                listener.onUnityAdsShowStart(placementId);
                listener.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED);
            }
        });
    }

    private static void post(Runnable call) {
        new Handler(Looper.getMainLooper()).post(call);
    }

    public enum UnityAdsInitializationError {
        INTERNAL_ERROR
    }

    public enum UnityAdsLoadError {
        NO_FILL
    }

    public enum UnityAdsShowError {
        NOT_READY
    }

    public enum UnityAdsShowCompletionState {
        SKIPPED,
        COMPLETED
    }
}
