// Stand-in for com.google.firebase.messaging.FirebaseMessaging (Firebase Cloud Messaging). The FCM servers can't be
// reached, so getToken's Task fails as the SDK's does then (IOException "SERVICE_NOT_AVAILABLE"), unless a test's own
// call gave a registration token (setRegistrationToken), which it then returns. The auto-init flag is kept
// (isAutoInitEnabled) and changes nothing here.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private static volatile String registrationToken;
    private volatile boolean autoInitEnabled;

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    /** Test-only: the token getToken returns (null, the default: getToken fails). */
    public static void setRegistrationToken(String token) {
        registrationToken = token;
    }

    public Task<String> getToken() {
        String token = registrationToken;
        if (token == null) return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
        return Tasks.forResult(token);
    }

    public void setAutoInitEnabled(boolean enable) {
        autoInitEnabled = enable;
    }

    public boolean isAutoInitEnabled() {
        return autoInitEnabled;
    }
}
