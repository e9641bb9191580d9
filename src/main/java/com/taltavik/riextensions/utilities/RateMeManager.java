/*
 * Fetches Google Play in-app review info ahead of time and later launches the review flow,
 * reporting back through rateMeDialogueListener. init must run first: it resets the cached state,
 * replaces the single-thread executor and registers an instance for lifecycle callbacks.
 * cacheRateMeInfo stores reviewInfo and showRateMeDialogue uses it, and the task callbacks
 * resubmit their work to that executor. onFocusChanged then logs an impression event when focus is
 * lost soon after a launch.
 */
package com.taltavik.riextensions.utilities;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewException;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.LifeCycleEventListener;
import com.taltavik.riextensions.analytics.AnalyticsManager;
import com.taltavik.riextensions.remoteConfig.AppInitializeConfig;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RateMeManager implements LifeCycleEventListener {
    public static ReviewManager manager;
    public static ReviewInfo reviewInfo;
    public static ExecutorService executorService;
    public static RateMeDialogueListener rateMeDialogueListener;
    /**
     * Set on the executor thread when the flow launches and read in onFocusChanged on the
     * lifecycle caller's thread; volatile makes that write visible there.
     */
    private static volatile boolean checkPauseCall;
    private static boolean isCachingCalled = false;
    private static volatile long lastCallRequest;

    public static void init() {

        manager = null;
        reviewInfo = null;
        isCachingCalled = false;
        // Shutting down the previous executor lets its queued tasks finish but accepts no new
        // ones, so repeated init calls do not leave extra threads taking work.
        if (executorService != null) executorService.shutdown();
        executorService = Executors.newSingleThreadExecutor();
        checkPauseCall = false;

        if (ExtensionManager.lifeCycleEventListeners != null) {
            ExtensionManager.lifeCycleEventListeners.add(new RateMeManager());
        }
    }

    /**
     * Function Caches the RateMe backend data prior to showing the RateMe Dialogue
     */
    public static void cacheRateMeInfo() {
        // The flag is set before the request finishes and is not cleared on failure. After one
        // failed fetch, reviewInfo stays null and no further fetch starts until init runs again.
        if (isCachingCalled) return;

        isCachingCalled = true;

        executorService.submit(new Runnable() {
            @Override
            public void run() {

                if (manager == null)
                    manager = ReviewManagerFactory.create((Context) ExtensionManager.context);
                Task<ReviewInfo> request = manager.requestReviewFlow();

                request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
                    @Override
                    public void onComplete(@NonNull final Task<ReviewInfo> task) {
                        // Resubmitting moves the write of reviewInfo onto the executor thread, so
                        // it stays in order with later queued tasks such as a launch.
                        executorService.submit(new Runnable() {
                            @Override
                            public void run() {
                                if (task.isSuccessful()) {
                                    reviewInfo = task.getResult();
                                    logRateMeMessage("Successful rateMe cached ");
                                } else {
                                    // The failure exception is expected to be a ReviewException;
                                    // any other type would throw ClassCastException inside this
                                    // task.
                                    ReviewException reviewException = (ReviewException) task.getException();
                                    logRateMeMessage("ERROR " + reviewException.getErrorCode());
                                    reviewInfo = null;
                                }
                            }
                        });

                    }
                });
            }
        });
    }

    private static void logRateMeMessage(String msg) {
        Debug.print("RATE_ME " + msg);
    }

    /**
     * Function returns true if rateme has been cached and is ready to be shown else returns false
     */
    public static boolean isRateMeReady() {

        return reviewInfo != null;
    }

    /**
     * Function initiates show rateme dialogue on android devices
     */
    public static void showRateMeDialogue() {
        // The first call only starts caching and reports an immediate dismissal, so the caller
        // gets onDialogueDismissed even though nothing was shown. A later call can show the
        // dialogue once the fetch has succeeded.
        if (!isCachingCalled) {
            cacheRateMeInfo();
            if (rateMeDialogueListener != null) rateMeDialogueListener.onDialogueDismissed();
            return;
        }

        if (!isRateMeReady()) {
            if (rateMeDialogueListener != null) rateMeDialogueListener.onDialogueDismissed();
            return;
        }

        executorService.submit(new Runnable() {
            @Override
            public void run() {
                // Checked again on the executor thread. ExtensionManager.context must be an
                // Activity for the cast in the launch call.
                if (reviewInfo != null) {
                    lastCallRequest = System.currentTimeMillis();
                    // lastCallRequest and checkPauseCall mark the launch moment, so onFocusChanged
                    // can count a focus loss shortly afterwards as the review sheet appearing.
                    checkPauseCall = true;
                    Task<Void> flow = manager.launchReviewFlow((Activity) ExtensionManager.context, reviewInfo);
                    flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull final Task<Void> task1) {
                            executorService.submit(new Runnable() {
                                @Override
                                public void run() {
                                    logRateMeMessage("task " + task1.isSuccessful());
                                    if (task1.getException() != null)
                                        logRateMeMessage("getException " + task1.getException());

                                    checkPauseCall = false;
                                    if (rateMeDialogueListener != null)
                                        rateMeDialogueListener.onDialogueDismissed();
                                }
                            });

                        }
                    });

                    flow.addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(final Void aVoid) {
                            long currentTime = System.currentTimeMillis();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onFocusChanged(boolean hasFocus) {
        if (!hasFocus && checkPauseCall) {
            long currentTime = System.currentTimeMillis();
            // The window is measured in milliseconds from the launch. With a timer of 2000, focus
            // lost 1500 ms after launch logs ri_RateAppGPImpression, while a loss at 2500 ms does
            // not.
            if (currentTime - lastCallRequest <= AppInitializeConfig.getInstance().listenForRateMEImpressionTimer) {
                try {
                    AnalyticsManager.logExtensionEvent("ri_RateAppGPImpression", new DictionaryKeyValue(), false);
                } catch (Exception e) {
                    Debug.print("Error while logging event");
                }
            }
        }
        // Cleared on every focus change, so only the first focus change after a launch can log the
        // event.
        checkPauseCall = false;
    }

    @Override
    public void onPause(Object obj) {

    }

    @Override
    public void onResume(Object obj) {

    }

    @Override
    public void onBackKey(Object yesCallback) {

    }

    @Override
    public void onExit(Object backKeyCallback) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Object data) {

    }
}
