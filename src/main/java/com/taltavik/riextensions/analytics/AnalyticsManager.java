/*
 * Sends the app's analytics events to Firebase, Facebook app events, GameAnalytics, the AppsFlyer
 * wrapper and RIAnalyticsAgent. All state is static and shared: initStatics must run first, since
 * it creates the single-thread executor and the pre-init cache; init then configures each SDK from
 * AppInitializeConfig and the consent flags. Every public log method ends in logEventInternal.
 * Before init finishes it caches up to 50 events; after that it queues work that first flushes the
 * cache and then runs logEventLogic. logEventLogic applies naming and exclusion rules, cleans up
 * parameters, trims them per SDK and hands the event to each backend in its own try block, so one
 * failing SDK does not stop the others.
 */
package com.taltavik.riextensions.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.gameanalytics.sdk.GameAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.InitTracker;
import com.taltavik.riextensions.InstallReferrer.InstallReferrerUtility;
import com.taltavik.riextensions.analytics.analyticsri.RIAnalyticsAgent;
import com.taltavik.riextensions.appsflyer.AppsFlyerAnalytics;
import com.taltavik.riextensions.remoteConfig.AppInitializeConfig;
import com.taltavik.riextensions.remoteConfig.RemoteConfigManager;
import com.taltavik.riextensions.utilities.ArrayList;
import com.taltavik.riextensions.utilities.Debug;
import com.taltavik.riextensions.utilities.DictionaryKeyValue;
import com.taltavik.riextensions.utilities.Storage;
import com.taltavik.riextensions.utilities.Utility;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnalyticsManager {

    /**
     * Read only in init and logSessionStart, so it must be set through setConsent before init to
     * decide whether Firebase collects data; Facebook and GameAnalytics read
     * ExtensionManager.userConsent instead.
     */
    public static boolean userConsent;
    private static boolean showEventLogToast;
    private static ArrayList<String> excludeList;
    private static ArrayList<String> criticalAnalyticsEvents;
    /**
     * Time in milliseconds of the last event toast, used to keep toasts at least 3000 ms apart.
     */
    private static long previousToastTime;
    private static AppEventsLogger facebookLogger;
    private static FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Stays false from initStatics until init gets through SDK setup; while false, events go to
     * the cache instead of the executor.
     */
    private static boolean isInitialized = false;
    private static String LAST_DETECTED_APP_VERSION_NAME = "last_detected_app_version_name";
    private static ExecutorService executorService;
    /**
     * Events logged before init, in call order; logCachedEvents sets it to null after the first
     * flush.
     */
    private static ArrayList<EventDataInfo> cache;
    /**
     * The last JSON whose user properties could not all be applied; each later Firebase event
     * retries it.
     */
    private static JSONObject pendingUserPropertiesToLog;


    /**
     * Requires initStatics to have run and ExtensionManager.context to be set. The exclusion and
     * critical lists are rebuilt from the remote config here, so they are empty if the config
     * arrays are missing.
     */
    public static void init() {
        excludeList = new ArrayList<>();
        criticalAnalyticsEvents = new ArrayList<>();

        try {
            JSONArray temp = AppInitializeConfig.getInstance().analyticsExcludeList;
            if (temp != null) {
                for (int i = 0; i < temp.length(); i++) {
                    excludeList.addElement(temp.getString(i));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            JSONArray temp = AppInitializeConfig.getInstance().criticalAnalyticsEvents;
            if (temp != null)
                for (int i = 0; i < temp.length(); i++)
                    criticalAnalyticsEvents.addElement(temp.getString(i));
        } catch (Exception e) {
            e.printStackTrace();
        }

        Debug.print("Analytics Manager init");
        previousToastTime = 0;

        try {
            RemoteConfigManager.activateConfig();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            InitTracker.onModuleInitStarted("FirebaseAnalytics.init");
            // The context is cast to Context here, while GameAnalytics below casts it to Activity.
            mFirebaseAnalytics = FirebaseAnalytics.getInstance((Context) ExtensionManager.context);

            try {
                mFirebaseAnalytics.setUserId(Utility.getUUID());
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The Firebase status is reported as disabled without consent, but the instance is
            // still kept so that later logEvent calls reach Firebase, which drops them while
            // collection is off.
            if (userConsent) {
                mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
                InitTracker.onModuleInitComplete("FirebaseAnalytics.init", InitTracker.status.success);
            } else {
                mFirebaseAnalytics.setAnalyticsCollectionEnabled(false);
                InitTracker.onModuleInitComplete("FirebaseAnalytics.init", InitTracker.status.disabled);
            }
        } catch (Exception e) {
            try {
                InitTracker.onModuleInitComplete("FirebaseAnalytics.init", InitTracker.status.failed);
            } catch (Exception e1) {
                isInitialized = true;
                e1.printStackTrace();
                return;
            }
        }


        try {
            try {
                InitTracker.onModuleInitStarted("FacebookSdk.init");
                FacebookSdk.setAdvertiserIDCollectionEnabled(ExtensionManager.userConsent);
                FacebookSdk.setAutoInitEnabled(true);
                FacebookSdk.fullyInitialize();

                facebookLogger = AppEventsLogger.newLogger((Context) ExtensionManager.context);
                InitTracker.onModuleInitComplete("FacebookSdk.init", InitTracker.status.success);
            } catch (Exception e) {
                InitTracker.onModuleInitComplete("FacebookSdk.init", InitTracker.status.failed);
            }

            try {
                // RIAnalyticsAgent, AppsFlyer and GameAnalytics are each wrapped separately, so a
                // failure in one does not skip the SDKs after it or the isInitialized flag.
                RIAnalyticsAgent.build();
            } catch (Exception ignored) {
            }

            try {
                AppsFlyerAnalytics.initialize();
            } catch (Exception ignored) {
            }

            try {
                InitTracker.onModuleInitStarted("GameAnalytics.init");
                if (AppInitializeConfig.getInstance().enableGameAnalyticsSDK) {
                    String GA_Client_Key = (String) ExtensionManager.idsDictionary.get("gameAnalytics_clientKey", AppInitializeConfig.getInstance().getGameAnalyticsClientKey());
                    String GA_Secret_Key = (String) ExtensionManager.idsDictionary.get("gameAnalytics_clientSecret", AppInitializeConfig.getInstance().getGameAnalyticsClientSecret());

                    // Either key equal to "NA", from the ids dictionary or the config default,
                    // counts as GameAnalytics not configured and is reported as disabled.
                    if (!GA_Client_Key.equals("NA") && !GA_Secret_Key.equals("NA")) {

                        GameAnalytics.configureAutoDetectAppVersion(true);
                        GameAnalytics.configureUserId(Utility.getUUID());
                        GameAnalytics.setEnabledEventSubmission(ExtensionManager.userConsent);
                        GameAnalytics.initialize((Activity) ExtensionManager.context, GA_Client_Key, GA_Secret_Key);
                        if (showEventLogToast) {
                            GameAnalytics.setEnabledInfoLog(true);
                            GameAnalytics.setEnabledVerboseLog(true);
                        }
                        InitTracker.onModuleInitComplete("GameAnalytics.init", InitTracker.status.success);
                    } else {
                        InitTracker.onModuleInitComplete("GameAnalytics.init", InitTracker.status.disabled);
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
                InitTracker.onModuleInitComplete("GameAnalytics.init", InitTracker.status.failed);
            }

            // Set before the update, session and version events below, so those go straight to the
            // executor and their first task flushes the events cached before init.
            isInitialized = true;

            try {
                String currentAppVersionName = Utility.getAppVersionName();
                String lastDetectedAppVersionName = Storage.readData(LAST_DETECTED_APP_VERSION_NAME, null);
                // A stored version that differs from the current one means an update. For example,
                // stored "1.2" with current "1.3" logs ri_app_update with old 1.2 and new 1.3.
                if (lastDetectedAppVersionName != null && !lastDetectedAppVersionName.equals(currentAppVersionName)) {
                    DictionaryKeyValue parm = new DictionaryKeyValue();
                    parm.put("oldVersionName", lastDetectedAppVersionName);
                    parm.put("currentVersionName", currentAppVersionName);
                    AnalyticsManager.logExtensionEvent("ri_app_update", parm, false);
                } else if (lastDetectedAppVersionName == null && ExtensionManager.launchCount > 1) {
                    DictionaryKeyValue parm = new DictionaryKeyValue();
                    parm.put("oldVersionName", "unknown");
                    parm.put("currentVersionName", currentAppVersionName);
                    AnalyticsManager.logExtensionEvent("ri_app_update", parm, false);
                }
            } catch (Exception ignored) {
            }

            try {
                // Saved after the comparison so that the next launch compares against this
                // version.
                Storage.saveData(LAST_DETECTED_APP_VERSION_NAME, Utility.getAppVersionName());
            } catch (Exception ignored) {
            }

            try {
                logSessionStart();
                DictionaryKeyValue parm = new DictionaryKeyValue();
                parm.put("version", Utility.getExtensionVersion());
                logExtensionEvent("ri_extension_version", parm, false);
            } catch (Exception ignored) {
            }

        } catch (Exception e) {
            isInitialized = true;
            e.printStackTrace();
        }
    }

    /**
     * Resets the per-session state and must come before init. shutdownNow drops tasks still queued
     * on the old executor, so events not yet sent there are lost. The new single-thread executor
     * makes every SDK call run one at a time, in the order the events were logged.
     */
    public static void initStatics() {
        showEventLogToast = false;

        try {
            shutDownExecutorService();
            RIAnalyticsAgent.initStatics();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        executorService = Executors.newSingleThreadExecutor();
        cache = new ArrayList<>();

        isInitialized = false;
    }

    /**
     * Returns false when init has not built the list yet, because the NullPointerException is
     * caught.
     */
    public static boolean isCriticalEvent(String event) {
        try {
            return criticalAnalyticsEvents.contains(event);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * The boolean argument is ignored; the foreground state always comes from
     * ExtensionManager.isAppInForeground.
     */
    public static void logEvent(String event, DictionaryKeyValue parms, @Deprecated boolean isAppInForeground) {
        logEventInternal(event, parms, ExtensionManager.isAppInForeground, true, null);
    }

    public static void logEvent(String event, DictionaryKeyValue parms, EventLoggedListener eventLoggedListener) {
        logEventInternal(event, parms, ExtensionManager.isAppInForeground, true, eventLoggedListener);
    }

    /**
     * Debug output goes to stdout only while event toasts are switched on.
     */
    public static void d(String message) {
        if (showEventLogToast) {
            System.out.println("AnalyticsManager>> " + message);
        }
    }

    public static void logPermissionRequestEvent(String permissionName) {
        try {
            DictionaryKeyValue parm = new DictionaryKeyValue();
            parm.put("permissionName", permissionName);
            AnalyticsManager.logExtensionEvent("ri_permission_requested", parm, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void logPermissionGrantedEvent(String permissionName) {
        try {
            DictionaryKeyValue parm = new DictionaryKeyValue();
            parm.put("permissionName", permissionName);
            AnalyticsManager.logExtensionEvent("ri_permission_granted", parm, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void logPermissionDeniedEvent(String permissionName) {
        try {
            DictionaryKeyValue parm = new DictionaryKeyValue();
            parm.put("permissionName", permissionName);
            AnalyticsManager.logExtensionEvent("ri_permission_denied", parm, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes false for prefixing, so names such as fb_mobile_level_achieved reach the SDKs
     * unchanged instead of getting the "_ri" suffix.
     */
    public static void logEventWithoutForcingPrefixes(String event, DictionaryKeyValue parms, @Deprecated boolean isAppInForeground) {
        logEventInternal(event, parms, ExtensionManager.isAppInForeground, false, null);
    }

    public static void logExtensionEvent(String event, DictionaryKeyValue parms, @Deprecated boolean isAppInForeground) {
        // Adds the prefix only when it is missing, so "session_start" and "ri_session_start" both
        // become "ri_session_start".
        if (!event.startsWith("ri_")) {
            event = "ri_" + event;
        }
        logEventInternal(event, parms, ExtensionManager.isAppInForeground, true, null);
    }

    public static void logServerEvent(String event, DictionaryKeyValue parms, @Deprecated boolean isAppInForeground) {
        // The "sv_" prefix also keeps logEventLogic from adding the "_ri" suffix.
        if (!event.startsWith("sv_")) {
            event = "sv_" + event;
        }
        logEventInternal(event, parms, ExtensionManager.isAppInForeground, true, null);
    }

    /**
     * Only copies and prints the parameters through Debug; no SDK is called.
     */
    public static void logPaymentEvent(String event, String iso4217, int quantity, double price, String paymentId, String payStoreString, DictionaryKeyValue parms) {
        Debug.print("Analytics Manager log PaymentEvent - Overload: Explicit Parameters Flurry Analytics");
        Map<String, String> flurryParms = new HashMap<>();

        if (parms != null) {

            Object[] keys = parms.getAllKeys();

            if (keys.length > 10) {
                Debug.print("WARNING!!! MORE THAN 10 PARAMETERS SENT WITH EVENT (MAX 10 for FLURRY, MAX 25 for Firebase)");
            }


            for (int i = 0; i < keys.length; i++) {
                flurryParms.put(keys[i].toString(), parms.get(keys[i]).toString());
                Debug.print(keys[i] + " --> " + parms.get(keys[i]));
            }
        }

    }

    public static boolean isShowEventLogToast() {
        return showEventLogToast;
    }

    public static void setUserProperties(JSONObject json) {
        try {
            DictionaryKeyValue eventIdDictionary = RemoteConfigManager.parseJsonToDictionary(json);
            if (eventIdDictionary == null) {
                return;
            }

            // Each key is applied in turn; the first Firebase failure stops the loop and the whole
            // JSON is kept, so keys set before the failure are set again on retry.
            Object[] keys = eventIdDictionary.getAllKeys();
            boolean isToBeLoggedLater = false;
            for (Object key : keys) {
                Debug.print("USER_PROPERTY |---- Key: " + key + ", Value: " + eventIdDictionary.get(key));
                if (eventIdDictionary.containsKey(key.toString())) {
                    //SETTING USER PROPERTY FOR FIREBASE
                    if (!setUserProperty((String) key, (String) eventIdDictionary.get(key))) {
                        isToBeLoggedLater = true;
                        break;
                    }
                }
            }
            if (isToBeLoggedLater) {
                Debug.print("ERROR SETTING UP USER PROPERTY");
                pendingUserPropertiesToLog = json;
            } else {
                pendingUserPropertiesToLog = null;
            }


        } catch (Exception e) {
            Debug.print("FAILED TO SET USER PROPERTY");
        }
    }

    private static boolean setUserProperty(String key, String value) {
        try {
            mFirebaseAnalytics.setUserProperty(key, value);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void setConsent(boolean userCons) {
        userConsent = userCons;
    }

    public static void setShowEventLogToast(boolean shouldShowToast) {
        showEventLogToast = shouldShowToast;
    }

    /**
     * Expects a shape like {"purchase": {"amount": "5"}}: each top-level key becomes an event
     * ("sv_purchase") with its object's fields as string parameters. Entries with empty names are
     * skipped.
     */
    public static void logServerData(JSONObject json) {
        if (json == null) {
            return;
        }
        try {


            JSONArray events = json.names();
            for (int i = 0; i < events.length(); i++) {
                String eventName = events.getString(i);
                if (eventName != null && !eventName.isEmpty()) {
                    DictionaryKeyValue eventParamDictionary = new DictionaryKeyValue();

                    JSONObject eventParam = json.getJSONObject(eventName);
                    JSONArray params = eventParam.names();
                    for (int j = 0; j < params.length(); j++) {
                        String key = params.getString(j);
                        if (key != null && !key.isEmpty()) {
                            eventParamDictionary.put(key, eventParam.getString(key));
                        }
                    }
                    AnalyticsManager.logServerEvent(eventName, eventParamDictionary, false);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * The consent value is AnalyticsManager.userConsent, which may differ from
     * ExtensionManager.userConsent.
     */
    public static void logSessionStart() {
        DictionaryKeyValue eventParams = new DictionaryKeyValue();
        eventParams.put("osVersion", Build.VERSION.RELEASE);
        eventParams.put("consent", AnalyticsManager.userConsent);
        eventParams.put("campaign", InstallReferrerUtility.getInstance().getCampaign());
        AnalyticsManager.logExtensionEvent("ri_session_start", eventParams, false);
    }

    public static void logLevelTutorialComplete() {
        try {
            DictionaryKeyValue eventParams = new DictionaryKeyValue();
            eventParams.put("fb_success", "true");
            logEventWithoutForcingPrefixes("fb_mobile_tutorial_completion", eventParams, false);
        } catch (Exception ignored) {
        }
    }

    public static void logLevelClearForCustomFacebookEvent(String level) {
        try {
            DictionaryKeyValue eventParams = new DictionaryKeyValue();
            eventParams.put("fb_level", level);
            logEventWithoutForcingPrefixes("fb_mobile_level_achieved", eventParams, false);
        } catch (Exception ignored) {
        }
    }

    /**
     * Before init, parms must not be null, because the cache path writes into it; the exception is
     * swallowed and the event is lost. Events past the 50th before init are dropped the same way.
     */
    private static void logEventInternal(final String event, final DictionaryKeyValue parms, final boolean isAppInForeground, final boolean addPrefixesIfMissing, final EventLoggedListener eventLoggedListener) {

        try {
            if (!isInitialized) {
                // Until init completes, keep up to 50 events to be logged later
                if ((cache != null) && (cache.size() < 50)) {
                    // The foreground state is stored as a parameter because the cache keeps only
                    // name, params and listener; logCachedEvents turns it back into a flag.
                    if (!isAppInForeground) {
                        // Marks the event as background; logCachedEvents later removes this marker
                        // and turns it back into the flag.
                        parms.put("isBackgroundEvent", "true");
                    }
                    // The event's age in milliseconds since the RIAnalyticsAgent session start,
                    // kept as text. logEventLogic removes it and passes it only to
                    // RIAnalyticsAgent.
                    parms.put("eventOffset", (System.currentTimeMillis() - RIAnalyticsAgent.getSessionStartTimeStamp()) + "");
                    cache.addElement(new EventDataInfo(event, parms, eventLoggedListener));
                    return;
                }
                return;
            }

            // If initStatics never ran, the executor is null and the exception is swallowed, so
            // the event is lost.
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    // The cache is flushed first, on the same thread, so cached events are sent
                    // before the current one.
                    logCachedEvents();
                    _logEvent(event, parms, isAppInForeground, addPrefixesIfMissing, eventLoggedListener);
                }
            });
        } catch (Exception ignored) {
        }
    }

    private static void _logEvent(String event, DictionaryKeyValue parms, final boolean isAppInForeground, boolean addPrefixesIfMissing, EventLoggedListener eventLoggedListener) {
        logEventLogic(event, parms, isAppInForeground, addPrefixesIfMissing, eventLoggedListener);
    }

    /**
     * Runs only on the executor thread. Cached events are always sent with prefixing on, even if
     * logged through logEventWithoutForcingPrefixes.
     */
    private static void logCachedEvents() {
        if ((cache == null) || (cache.size() == 0)) {
            return;
        }

        try {
            for (int i = 0; i < cache.size(); i++) {
                EventDataInfo eventData = cache.elementAt(i);
                boolean isAppInForeground = true;
                // The marker is removed so that it does not also show up as an ordinary parameter.
                if (eventData.parms.containsKey("isBackgroundEvent")) {
                    eventData.parms.remove("isBackgroundEvent");
                    isAppInForeground = false;
                }
                _logEvent(eventData.event, eventData.parms, isAppInForeground, true, eventData.eventLoggedListener);
            }
            cache.removeAllElements();
            // Setting the cache to null makes every later call return at once and stops further
            // caching until initStatics creates a new cache.
            cache = null;
        } catch (Exception ignored) {

        }
    }


    /**
     * Runs on the executor thread, except when called directly. The listener is called after all
     * SDK attempts, including failed ones, but not for excluded events, which return early.
     */
    public static void logEventLogic(String event, final DictionaryKeyValue parms, final boolean isAppInForeground, boolean addPrefixesIfMissing, EventLoggedListener eventLoggedListener) {
        d("----start-----");

        String eventOffset = null;
        if (parms != null) {
            // The offset is taken out before the parameters are copied, so only RIAnalyticsAgent
            // gets it.
            eventOffset = (String) parms.get("eventOffset", null);
            parms.remove("eventOffset");
        }

        // Up to three copies of the parameters: flurryParms, limited to 10 and used only in the
        // toast text; flurryTypeParms, limited to 25 and sent to AppsFlyer, Firebase and Facebook;
        // and facebookParms, sent untrimmed to RIAnalyticsAgent and GameAnalytics.
        final Map<String, String> flurryParms = new HashMap<>();
        final Map<String, String> flurryTypeParms = new HashMap<>();

        final Map<String, String> facebookParms = new HashMap<>();

        try {
            // Without a known prefix or suffix, "level_end" becomes "level_end_ri", while "ri_x",
            // "sv_x" and "x_ri" stay unchanged.
            if (addPrefixesIfMissing && !event.startsWith("ri_") && !event.startsWith("sv_") && !event.endsWith("_ri")) {
                event = event + "_ri";
            }

            // Checked after the suffix is added, so exclusion list entries must use the final
            // name, such as "level_end_ri".
            if (excludeList != null && excludeList.contains(event)) {
                d("skipping event: " + event);
                return;
            }


            d("event: " + event);
            d("eventOffset" + eventOffset);
            if (parms != null) {
                //Adds session num and day num into the parameters
                appendDayNumAndSessionNumToParameters(parms);

                Object[] keys = parms.getAllKeys();

                for (int i = 0; i < keys.length; i++) {
                    // Keys lose spaces and dots ("app ver.code" becomes "app_ver_code"); values
                    // lose only spaces.
                    String eve = keys[i].toString().replaceAll(" ", "_");
                    eve = eve.replace(".", "_");
                    String val = parms.get(keys[i]).toString().replaceAll(" ", "_");
                    flurryParms.put(eve, val);
                    facebookParms.put(eve, val);
                    flurryTypeParms.put(eve, val);

                    if (showEventLogToast) {
                        d(eve + " " + val);
                    }
                }

                //Strips DayNum And Session Num if param count exceeded
                stripDayNumAndSessionNumIfParamCountExceeded(flurryTypeParms, 25);
                // The limit counts the two added keys. With 8 caller keys, flurryParms holds 10,
                // so day_num and session_num are removed and 8 are left; flurryTypeParms keeps all
                // 10.
                stripDayNumAndSessionNumIfParamCountExceeded(flurryParms, 10);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (showEventLogToast || AppInitializeConfig.getInstance().shouldShowEventLoggingToast()) {
                long currentTime = System.currentTimeMillis();
                // Waits in one-second steps until 3000 ms have passed since the last toast. With
                // the last toast at 0 and this event at 1200 ms, it sleeps until about 3200 ms,
                // which delays every queued event behind it.
                while ((currentTime - previousToastTime) < 3000) {
                    Utility.sleepThread(1000);
                    currentTime = System.currentTimeMillis();
                }
                previousToastTime = System.currentTimeMillis();
                Utility.showToast("Logging Event: " + event + ", Params: " + flurryParms.toString(), 3000);

            }
            try {
                if (!isAppInForeground) {
                    // The background marker goes only to RIAnalyticsAgent and GameAnalytics; the
                    // Firebase and Facebook bundles are built from flurryTypeParms, which never
                    // gets it.
                    facebookParms.put("isBackgroundEvent", "true");
                }
                RIAnalyticsAgent.logEvent(event, facebookParms, eventOffset);
            } catch (Exception ignored) {
            }

            try {
                AppsFlyerAnalytics.logEvent(event, flurryTypeParms);
            } catch (Exception ignored) {
            }

            try {
                if (AppInitializeConfig.getInstance().enableGameAnalyticsSDK) {
                    GameAnalytics.addDesignEvent(event, new HashMap<String, Object>(facebookParms));
                }
            } catch (Exception ignored) {
            }


            Bundle eventParams = new Bundle();
            try {
                for (String key : flurryTypeParms.keySet()) {
                    String value = flurryTypeParms.get(key);
                    // Any whitespace run is turned into one underscore; the earlier pass replaced
                    // only plain spaces.
                    eventParams.putString(key.replaceAll("\\s+", "_"), value.replaceAll("\\s+", "_"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                mFirebaseAnalytics.logEvent(event, eventParams);

                //need to update this user property in case it wasn't initialized before
                if (pendingUserPropertiesToLog != null) {
                    // The retry runs after every Firebase event until the properties are applied
                    // in full and the field is cleared.
                    setUserProperties(pendingUserPropertiesToLog);
                }

            } catch (Exception e) {
                Debug.print("Error Logging FireBaseEvent");
                e.printStackTrace();
            }

            try {
                if (facebookLogger != null) {
                    // Facebook gets the same bundle as Firebase, so it carries the 25-parameter
                    // trimming too.
                    facebookLogger.logEvent(event, eventParams);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        d("----end----");

        if (eventLoggedListener != null) {
            eventLoggedListener.onEventLogged();
        }
    }

    private static void stripDayNumAndSessionNumIfParamCountExceeded(Map<String, String> params, int maxParamSize) {
        // Removes the two keys only when the map has reached the limit; keys the caller supplied
        // are never removed.
        if (params.size() >= maxParamSize) {
            params.remove("day_num");
            params.remove("session_num");
        }
    }

    /**
     * Appends [session_num] and [day_num] into the parameters DictionaryKeyValue before logging any
     * events.
     */
    public static void appendDayNumAndSessionNumToParameters(DictionaryKeyValue parms) {
        // Overwrites any caller values under these keys; session_num is the launch count as text.
        parms.put("session_num", "" + ExtensionManager.launchCount);
        parms.put("day_num", ExtensionManager.currentDay);
    }

    private static void shutDownExecutorService() {
        if (executorService != null) {
            // shutdownNow interrupts the running task and drops queued ones; the field is set to
            // null so that a second call does nothing.
            executorService.shutdownNow();
            executorService = null;
        }
    }

    /**
     * What the pre-init cache keeps per event, in logging order, until it is flushed.
     */
    private static class EventDataInfo {
        String event;
        DictionaryKeyValue parms;
        EventLoggedListener eventLoggedListener;

        public EventDataInfo(String event, DictionaryKeyValue parms, EventLoggedListener eventLoggedListener) {
            this.event = event;
            this.parms = parms;
            this.eventLoggedListener = eventLoggedListener;
        }
    }
}
