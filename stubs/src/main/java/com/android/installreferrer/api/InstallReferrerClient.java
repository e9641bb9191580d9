// Stand-in for com.android.installreferrer.api.InstallReferrerClient (Play Install Referrer Library 2.x). No Play
// Store runs here, so the setup finishes SERVICE_UNAVAILABLE (on the main thread), as on a device without it, unless
// a test set a referrer with the test-only setInstallReferrer: then it finishes OK and the details hold that
// referrer. getInstallReferrer throws IllegalStateException when not connected, as the library does.
package com.android.installreferrer.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

public class InstallReferrerClient {
    private static volatile ReferrerDetails storeDetails = new ReferrerDetails(null, 0, 0);

    private volatile boolean connected;

    private InstallReferrerClient() {
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** Test-only: the referrer the store reports from now on (null: none). */
    public static void setInstallReferrer(String installReferrer, long referrerClickTimestampSeconds,
                                          long installBeginTimestampSeconds) {
        storeDetails = new ReferrerDetails(installReferrer, referrerClickTimestampSeconds, installBeginTimestampSeconds);
    }

    public void startConnection(final InstallReferrerStateListener listener) {
        connected = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInstallReferrerSetupFinished(storeDetails.getInstallReferrer() != null
                        ? InstallReferrerResponse.OK : InstallReferrerResponse.SERVICE_UNAVAILABLE);
            }
        });
    }

    public void endConnection() {
        connected = false;
    }

    public ReferrerDetails getInstallReferrer() throws RemoteException {
        if (!connected) {
            throw new IllegalStateException("Service not connected. Please start a connection before using the service.");
        }
        return storeDetails;
    }

    public static final class Builder {
        private Builder() {
        }

        public InstallReferrerClient build() {
            return new InstallReferrerClient();
        }
    }

    public static final class InstallReferrerResponse {
        public static final int OK = 0;
        public static final int SERVICE_UNAVAILABLE = 1;

        private InstallReferrerResponse() {
        }
    }
}
