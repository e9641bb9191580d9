// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (Firebase Cloud Messaging): the Service an app
// extends to receive push messages and new tokens. No FCM connection delivers any here: a test or a run calls
// onMessageReceived / onNewToken itself. The base methods do nothing, as in the SDK.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {
    public FirebaseMessagingService() {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
