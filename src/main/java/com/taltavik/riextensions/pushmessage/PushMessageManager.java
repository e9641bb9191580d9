/*
 * Turns server feedback into in-app actions and manages the FCM push token. _init starts a worker
 * that waits up to 30 seconds for ExtensionManager.serverFeedbackJSON, then validates its
 * "notification" and "dialog" objects. The notification goes to receivedNewNotification, which
 * keeps the stored copy when signatures match, so its spent launch count carries over, and
 * otherwise stores the new one. processNotification drops it when time or launch count has
 * expired, and otherwise dispatches each action by its "type" through doActions and doAction.
 * setConsent toggles FCM auto-init and, on consent, fetches a token that is handed to
 * ExtensionManager.setNotificationId. All state is static.
 */
package com.taltavik.riextensions.pushmessage;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.InitTracker;
import com.taltavik.riextensions.admanager.promoanims.PromoAnimationManager;
import com.taltavik.riextensions.ui.dialogbox.DialogboxManager;
import com.taltavik.riextensions.utilities.Debug;
import com.taltavik.riextensions.utilities.DictionaryKeyValue;
import com.taltavik.riextensions.utilities.Storage;
import com.taltavik.riextensions.utilities.Utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushMessageManager {

    /**
     * Assigned by the private constructor; getInstance builds one only while this is null.
     */
    private static PushMessageManager instance;
    /**
     * The current feedback worker, kept so a later _init can interrupt it.
     */
    private static Thread processPushMessageThread;
    public static final String ACTIONS = "actions";
    public static final String ACTION_TYPE = "type";
    public static final String DIALOGBOX = "dialogbox";
    public static final String DIALOG = "dialog";
    public static final String PROMO_ANIM = "promo_anim";
    public static final String EXIT = "exit";
    public static final String SIGNATURE = "signature";
    public static final String MAXIMUM_LAUNCH_COUNT = "maximum_launch_count";
    public static final String EXPIRE_ON_TIME = "expire_on_time";
    public static final String NOTIFICATION_TYPE = "notification_type";
    /**
     * Serves both as the key inside server feedback and as the storage key for the sticky copy.
     */
    public static final String NOTIFICATION ="notification";
    /**
     * Receives push payloads in onPushNotificationReceived; while null, payloads are dropped.
     */
    public static PushMessageListener listener;
    /**
     * When set, "exit" actions call it instead of finishing the activity.
     */
    public static PushMessageExitListener exitListener;


    private PushMessageManager() {
        instance = this;
    }

    public static void _init() {
        try {
            if (processPushMessageThread != null && processPushMessageThread.isAlive()) {
                // The interrupt makes an older worker return if it is still sleeping in the
                // polling loop of getNotificationFromServer.
                processPushMessageThread.interrupt();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        processPushMessageThread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    getNotificationFromServer();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // The worker runs off the calling thread, so _init returns at once.
        processPushMessageThread.start();
    }

    /**
     * removes a notification from memory once it is no longer needed to be processed
     *
     * @param key, the type of notification to be removed
     */
    public static void clearStickyNotification(String key) {
        try {
            Utility.removeData(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only NoClassDefFoundError is caught here, so builds without Firebase classes log a message
     * instead of crashing.
     */
    private static void connect() {
        try {
            Debug.print("Connecting to FCM");
            getToken();
        } catch (NoClassDefFoundError e) {
            Debug.print("Firebase is not implemented for this project");
            e.printStackTrace();
        }
    }

    public static void d(String message) {
        Debug.print("PushMessageManager >>> " + message);
    }

    public static void doAction(final JSONObject actionObject, final boolean registerPromos) {
        d("doAction(" + actionObject + ")");
        // Defaults to "Unknown", so an action without a type falls through to the unknown-type
        // log.
        String type = "Unknown";
        try {
            type = actionObject.getString(ACTION_TYPE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The "thread":"ui" flag only affects url actions; the other types ignore it.
        boolean uiThread = false;
        try {
            if (actionObject.has("thread")) {
                uiThread = actionObject.getString("thread").equals("ui");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (type.equals(DIALOGBOX)) {
            try {
                DialogboxManager.startDialogbox(actionObject.getJSONObject(DIALOGBOX));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (type.equals("url")) {
            Runnable urlRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        // startURL opens a browser on the UI thread but sends a POST from any
                        // other thread. So a url action without "thread":"ui" that arrives on the
                        // feedback worker becomes a background POST.
                        startURL(actionObject.getString("url"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };
            if (uiThread) {
                Utility.runOnUIThread(urlRunnable);
            } else {
                urlRunnable.run();
            }
        } else if (type.equals(EXIT)) {
            d("inside exit");
            // The listener is called on the current thread. The fallback posts Activity.finish()
            // to the UI thread, and a context that is not an Activity is caught and printed.
            if (exitListener != null) {
                d("ExitListener NOT NULL");
                exitListener.onURLExit();
            } else {
                Utility.runOnUIThread(new Runnable() {

                    @Override
                    public void run() {
                        try {

                            d("ExitListener NULL");
                            ((Activity) ExtensionManager.context).finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } else if (type.equals(PROMO_ANIM)) {
            // Promo actions are registered only when the caller allows it; receivedNewNotification
            // passes whether feedback held a notification object.
            if (registerPromos) {
                try {
                    PromoAnimationManager.registerPromoAction(actionObject);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            d("Unknown action type : " + type);
        }
    }

    public static void doActions(JSONArray actionArray, boolean registerPromos) {
        d("doActions(" + actionArray + ")");
        // Actions run in array order. A malformed element is printed and skipped while the rest
        // still run.
        for (int i = 0; i < actionArray.length(); i++) {
            try {
                doAction(actionArray.getJSONObject(i), registerPromos);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the stored notification JSON text, or null when none is stored.
     */
    public static String getCachedNotification() {
        return Utility.readData(NOTIFICATION, null);
    }

    /**
     * With a null argument, the cached notification is used instead. The literal text "null" is
     * returned when nothing is cached, the JSON does not parse, or it has no signature.
     */
    public static String getCurrentNotificationSignature(String jsonStr) {
        try {
            JSONObject json;
            if (jsonStr == null) {
                String data = getCachedNotification();
                if (data == null) {
                    return "null";
                }
                json = new JSONObject(data);
            } else {
                json = new JSONObject(jsonStr);
            }
            return json.getString("signature");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "null";
    }

    public static PushMessageManager getInstance() {
        return instance != null ? instance : new PushMessageManager();
    }

    public static PushMessageListener getListener() {
        return listener;
    }

    /**
     * Polls for server feedback once a second, up to 30 times (about 30 s), then carries on with
     * whatever arrived. An interrupt while it waits (a newer worker started by _init) ends it.
     */
    public static void getNotificationFromServer() {
        long timeOut = 1000 * 30;
        while (ExtensionManager.serverFeedbackJSON == null && timeOut > 0) {
            timeOut -= 1000;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
        }
        // Start is recorded only after the wait, so the tracked duration excludes the polling
        // time.
        InitTracker.onModuleInitStarted("getNotifFromServer");
        if (ExtensionManager.serverFeedbackJSON == null) {
            d("Failed to get ad orders from server");
        }
        // With no feedback, only the promo processing step at the end runs.
        if (ExtensionManager.serverFeedbackJSON != null) {
            JSONObject notificationJson = null;
            try {
                // True only when the "notification" key exists and holds an object; it becomes
                // registerPromo downstream.
                boolean hasNotification = false;
                if (ExtensionManager.serverFeedbackJSON.has(NOTIFICATION)) {
                    try {
                        notificationJson = ExtensionManager.serverFeedbackJSON.getJSONObject(NOTIFICATION);
                        hasNotification = true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // validateNotification rejects null, so a missing or non-object notification is
                // skipped silently.
                if (validateNotification(notificationJson)) {
                    d("Received notification via SERVER");
                    receivedNewNotification(notificationJson, hasNotification);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Handled in its own try so a failing notification step does not block the dialog
            // step.
            try {
                JSONObject dialogJson = null;
                if (ExtensionManager.serverFeedbackJSON.has(DIALOG)) {
                    dialogJson = ExtensionManager.serverFeedbackJSON.getJSONObject(DIALOG);
                }
                if (validateNotification(dialogJson)) {
                    d("Has Dialog to process");
                    DialogboxManager.receivedNewDialog(dialogJson);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            // Runs whether or not feedback arrived. The tracker records success or failure
            // according to whether this call threw.
            PromoAnimationManager.processNotificationAndRegisterPromo();
            InitTracker.onModuleInitComplete("getNotifFromServer", InitTracker.status.success);
        } catch (Exception e) {
            InitTracker.onModuleInitComplete("getNotifFromServer", InitTracker.status.failed);
            e.printStackTrace();
        }
    }

    /**
     * Asynchronous: the token arrives in the completion listener. On failure the error is logged
     * and the notification id is left unchanged.
     */
    public static void getToken() {
        System.currentTimeMillis();
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {

            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {
                    Debug.print("Token FAILED : " + task.getException());
                    return;
                }
                // Get new FCM token
                String token = task.getResult();
                ExtensionManager.setNotificationId(token);
                // The last token is also saved locally under a fixed key.
                Storage.saveData("last_fetched_firebase_token", token);
                Debug.print("Token Obtained : " + token);

            }
        });
    }

    public static void initFirebaseLibrary() {
        // The default FirebaseApp must exist before Firebase components such as FirebaseMessaging
        // can be obtained.
        FirebaseApp.initializeApp((Context) ExtensionManager.context);
    }

    /**
     * checks if a notifications has expired in terms of launch count and decrements the launch count
     *
     * @param notificationJson the notification itself in JSONONbject form
     * @param key              the key (type) of notification
     * @return true if expired, false if can be processed
     */
    public static boolean isLaunchCountExpired(JSONObject notificationJson, String key, boolean decrement) {
        try {
            // A missing or non-numeric count throws and reaches the final return, counting as
            // expired.
            int launchCount = Integer.parseInt(notificationJson.getString(MAXIMUM_LAUNCH_COUNT));
            // Expired when the count is zero or below; a count of 1 still allows processing.
            boolean expired = !(launchCount > 0);
            if (decrement) {
                // Decrements even when already expired and mutates the passed object. Example:
                // stored 2 becomes 1 (allowed), then 0 on the next call (allowed), then -1
                // (expired).
                notificationJson.put(MAXIMUM_LAUNCH_COUNT, launchCount - 1);
                Utility.saveData(key, notificationJson.toString());
            }
            return expired;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * checks if a notifications has expired in terms of expire_on_time
     *
     * @param notificationJson the notification itself in JSONONbject form
     * @param key              the key (type) of notification
     * @param clearOnExpire    true if we should clear the notification from memory if it has expired
     * @return true if expired, false if can be processed
     */
    public static boolean isTimeExpired(JSONObject notificationJson, String key, boolean clearOnExpire) {
        try {
            // Compared with System.currentTimeMillis(), so the value is epoch milliseconds;
            // anything earlier than now counts as expired.
            long expiryTime = Long.parseLong(notificationJson.getString(EXPIRE_ON_TIME));
            boolean expired = System.currentTimeMillis() > expiryTime;
            if (expired && clearOnExpire) {
                clearStickyNotification(key);
            }
            return expired;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A missing or unparsable expiry clears the stored copy and counts as expired, even when
        // clearOnExpire is false.
        clearStickyNotification(key);
        return true;
    }

    public static void onPushNotificationReceived(DictionaryKeyValue payload) {
        try {
            if (listener != null) {
                listener.onMessageReceived(payload);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void processNotification(final JSONObject notificationJson, boolean registerPromo) {
        // Both checks are evaluated before returning, so every call spends one launch from the
        // stored count.
        boolean expired = isTimeExpired(notificationJson, NOTIFICATION, true);
        boolean launchCountExpired = isLaunchCountExpired(notificationJson, NOTIFICATION, true);
        if (expired || launchCountExpired) {
            return;
        }
        try {
            // Without an "actions" array the parse error is printed and nothing runs.
            JSONArray actions = notificationJson.getJSONArray(ACTIONS);
            doActions(actions, registerPromo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void receivedNewNotification(JSONObject notificationJson, boolean registerPromo) {
        d("receivedNewNotification(" + notificationJson + ")");
        try {
            d("isAppInForeground : " + ExtensionManager.isAppInForeground);
            JSONObject localStorageJSON = null;
            try {
                // Matching signatures (case-insensitive) keep the stored copy, whose count was
                // decremented on earlier launches. Example: the server sends count 3 each launch;
                // the stored copy goes 3, 2, 1, 0, and the fourth launch is allowed while the
                // fifth sees 0 and expires.
                if (Storage.readData(NOTIFICATION, null) != null) {
                    localStorageJSON = new JSONObject(Storage.readData(NOTIFICATION, null));
                    if (!localStorageJSON.getString(SIGNATURE).equalsIgnoreCase(notificationJson.getString(SIGNATURE))) {
                        // A different signature discards the stored copy; the fresh server copy is
                        // saved below with its full count.
                        clearStickyNotification(NOTIFICATION);
                        localStorageJSON = null;
                    } else {
                        // The signatureChange flag is cleared only when the signature matches.
                        PromoAnimationManager.signatureChange = false;
                    }
                }
                if (localStorageJSON == null) {
                    Storage.saveData(NOTIFICATION, notificationJson.toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The stored copy wins when it survived the signature check; otherwise the server copy
            // is processed.
            processNotification(localStorageJSON != null ? localStorageJSON : notificationJson, registerPromo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * sets consent for FCM. if set to true, will connect to FCM and obtain a push token.
     *
     * @param consent
     */
    public static void setConsent(boolean consent) {
        try {
            // Auto-init follows consent. Withdrawing consent replaces the notification id with
            // "NA" rather than fetching a token.
            if (FirebaseMessaging.getInstance() != null) {
                FirebaseMessaging.getInstance().setAutoInitEnabled(consent);
                if (consent) {
                    connect();
                } else {
                    ExtensionManager.setNotificationId("NA");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setExitListener(PushMessageExitListener listener1) {
        exitListener = listener1;
    }

    public static void setMessageListener(PushMessageListener listener1) {
        listener = listener1;
    }

    public static void startURL(final String url) {
        d("startURL(" + url + ")");
        // Runs on the UI thread open the link for the user; runs on any other thread send a POST
        // without a body and without visible UI.
        if (Utility.isMainUIThread()) {
            Utility.openURL(url);
        } else {
            Utility.getStringResponseFromServer(url, null, "POST");
        }
    }

    /**
     * Checks only that signature, maximum_launch_count, expire_on_time and notification_type keys
     * are present; their values and the "actions" key are not checked. All problems are collected
     * and logged together, and any problem means false.
     */
    public static boolean validateNotification(JSONObject notificationJson) {
        if (notificationJson == null) {
            return false;
        }
        String debugMsg = "";
        try {
            if (!notificationJson.has(SIGNATURE)) {
                debugMsg += SIGNATURE + " key is missing.\n";
            }
            if (!notificationJson.has(MAXIMUM_LAUNCH_COUNT) || !notificationJson.has(EXPIRE_ON_TIME)) {
                debugMsg += MAXIMUM_LAUNCH_COUNT + " and/or " + EXPIRE_ON_TIME + " keys is missing. Provide both.\n";
            }
            if (!notificationJson.has(NOTIFICATION_TYPE)) {
                debugMsg += NOTIFICATION_TYPE + " key is missing.\n";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (debugMsg.length() > 0) {
            d("******************************Notification has following problems******************************************* : \n" + debugMsg);
        }
        return debugMsg.equals("");
    }
}
