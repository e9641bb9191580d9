package com.taltavik.riextensions.pushmessage;

import com.taltavik.riextensions.utilities.DictionaryKeyValue;

/**
 * Receives the payload of each push message that PushMessageManager.onPushNotificationReceived
 * gets.
 */
public interface PushMessageListener {
    void onMessageReceived(DictionaryKeyValue payload);
}
