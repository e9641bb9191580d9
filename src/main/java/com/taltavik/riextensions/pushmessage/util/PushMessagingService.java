/*
 * Receives Firebase Cloud Messaging events for the app. Each incoming data message is first handed
 * to PushMessageManager as a dictionary and then turned into a local notification through
 * NotificationManager. A new token is passed to ExtensionManager.
 */
package com.taltavik.riextensions.pushmessage.util;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.pushmessage.PushMessageManager;
import com.taltavik.riextensions.utilities.Debug;
import com.taltavik.riextensions.utilities.DictionaryKeyValue;
import com.taltavik.riextensions.utilities.scheduledNotifications.NotificationManager;

import org.json.JSONObject;

public class PushMessagingService extends FirebaseMessagingService {

    public static void d(String message) {
        Debug.print("PushMessagingService >>> " + message);
    }

    /**
     * Returns defaultValue when the key is absent or cannot be read as a string, so the optional
     * fields below come back null in those cases.
     */
    private static String getExtrasString(JSONObject json, String key, String defaultValue) {
        if (json.has(key)) {
            try {
                return json.getString(key);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return defaultValue;
    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        System.out.println("MESSAGE RECEIVED: "+ remoteMessage.getData()) ;

        super.onMessageReceived(remoteMessage);
        // When the app is in the background and no context was set, the service itself becomes the
        // shared context so later calls have one to use.
        if(ExtensionManager.isAppInForeground == false && ExtensionManager.context == null){
            ExtensionManager.context = this;

        }
        DictionaryKeyValue payload = new DictionaryKeyValue();
        // Copies every data entry so PushMessageManager gets the full payload before any
        // notification fields are checked.
        for (String key : remoteMessage.getData().keySet()) {
            payload.put(key, remoteMessage.getData().get(key));
        }
        d("payload received via FCM " + payload);
        PushMessageManager.onPushNotificationReceived(payload);
        try {
            JSONObject inPushPayLoad = new JSONObject(remoteMessage.getData());
            // title and message are required. If either is missing, the exception is caught and no
            // notification is scheduled, though PushMessageManager has already received the
            // payload.
            String title = inPushPayLoad.getString("title");
            String message = inPushPayLoad.getString("message");
            String imageURL = getExtrasString(inPushPayLoad, "image_url", null);
            String banner = getExtrasString(inPushPayLoad, "banner", null);
            String bannerExpanded = getExtrasString(inPushPayLoad, "banner_expanded", null);
            String payload1 = getExtrasString(inPushPayLoad, "payload", null);
            // Masking with 0xfffffff keeps the low 28 bits of the current time, giving a
            // non-negative int between 0 and 268435455.
            int requestCode = (int) (System.currentTimeMillis() & 0xfffffff);
            NotificationManager.scheduleNotification(requestCode, 1000, title, message, imageURL, banner, bannerExpanded, payload1);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onNewToken(@NonNull String s) {
        super.onNewToken(s);
        System.out.println("PushMessagingService:-> New Token Generated:-> " + s) ;
        ExtensionManager.setNotificationId(s);
    }
}
