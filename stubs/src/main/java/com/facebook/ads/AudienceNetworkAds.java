// Stand-in for com.facebook.ads.AudienceNetworkAds (Meta Audience Network SDK 6.x): initialisation completes at once
// (the InitListener is called on the main thread with success). Test-only switch: failNextLoads(n) makes the next n
// interstitial/rewarded-video loads fail with NO_FILL.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class AudienceNetworkAds {
    private static int failuresLeft;

    private AudienceNetworkAds() {
    }

    public static InitSettingsBuilder buildInitSettings(Context context) {
        return new InitSettingsBuilder();
    }

    /** Test-only: the next n loads (interstitial or rewarded video) fail with NO_FILL. */
    public static synchronized void failNextLoads(int n) {
        failuresLeft = n;
    }

    static synchronized boolean nextLoadFills() {
        if (failuresLeft > 0) {
            failuresLeft--;
            return false;
        }
        return true;
    }

    static void post(Runnable call) {
        new Handler(Looper.getMainLooper()).post(call);
    }

    public interface InitListener {
        void onInitialized(InitResult result);
    }

    public interface InitResult {
        boolean isSuccess();
    }

    public static final class InitSettingsBuilder {
        private InitListener initListener;

        private InitSettingsBuilder() {
        }

        public InitSettingsBuilder withInitListener(InitListener initListener) {
            this.initListener = initListener;
            return this;
        }

        public void initialize() {
            final InitListener listener = initListener;
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onInitialized(new InitResult() {
                        @Override
                        public boolean isSuccess() {
                            return true;
                        }
                    });
                }
            });
        }
    }
}
