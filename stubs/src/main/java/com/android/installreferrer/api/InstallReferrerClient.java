// Stand-in for com.android.installreferrer.api.InstallReferrerClient (Play Install Referrer Library 2.x). No Play
// Store runs here, so the setup finishes SERVICE_UNAVAILABLE (on the main thread), as on a device without it, unless
// a test set a referrer with the test-only setInstallReferrer: then it finishes OK and the details hold that
// referrer, and the app's version name as the install version. getInstallReferrer throws IllegalStateException when not
// connected, as the library does.
package com.android.installreferrer.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

public class InstallReferrerClient {
    private static volatile ReferrerDetails storeDetails = new ReferrerDetails(null, 0, 0, null);

    private final Context context;
    private volatile boolean connected;

    private InstallReferrerClient(Context context) {
        this.context = context;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /** Test-only: the referrer the store reports from now on (null: none). */
    public static void setInstallReferrer(String installReferrer, long referrerClickTimestampSeconds,
                                          long installBeginTimestampSeconds) {
        storeDetails = new ReferrerDetails(installReferrer, referrerClickTimestampSeconds, installBeginTimestampSeconds, null);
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
        String installVersion = null;
        try {
            installVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // not installed: no version known
        }
        return new ReferrerDetails(storeDetails.getInstallReferrer(), storeDetails.getReferrerClickTimestampSeconds(),
                storeDetails.getInstallBeginTimestampSeconds(), installVersion);
    }

    public static final class Builder {
        private final Context context;

        private Builder(Context context) {
            this.context = context;
        }

        public InstallReferrerClient build() {
            return new InstallReferrerClient(context);
        }
    }

    public static final class InstallReferrerResponse {
        public static final int OK = 0;
        public static final int SERVICE_UNAVAILABLE = 1;

        private InstallReferrerResponse() {
        }
    }
}
