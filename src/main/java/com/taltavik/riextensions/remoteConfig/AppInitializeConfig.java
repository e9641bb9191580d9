/*
 * Fetches an app-wide initialization config from a server at startup, keeps the last good copy in
 * storage, and spreads its values into this singleton's fields and into static settings of other
 * modules such as cloud sync, privacy consent, the spot manager and debug logging. init(false)
 * runs the fetch first, then builds the request-parameter exclusion set, then applies every key;
 * both later steps read appInitializeJson, so the fetch must come first. If the request fails, the
 * cached JSON is used instead, and if there is none, only the analytics settings are restored from
 * their own storage key. A second "loopback" request resends device identifiers when the response
 * status asks for it, but it changes no fields. Other code reads the results through getters and
 * public fields, and nothing here is synchronized.
 */
package com.taltavik.riextensions.remoteConfig;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import com.taltavik.SpotManager;
import com.taltavik.riextensions.ExtensionConstants;
import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.InitTracker;
import com.taltavik.riextensions.InstallReferrer.InstallReferrerUtility;
import com.taltavik.riextensions.analytics.AnalyticsManager;
import com.taltavik.riextensions.analytics.analyticsri.RIAnalyticsAgent;
import com.taltavik.riextensions.appsflyer.AppsFlyerManager;
import com.taltavik.riextensions.cloudsync2.CloudSyncAnalytics;
import com.taltavik.riextensions.cloudsync2.CloudSyncManager;
import com.taltavik.riextensions.cloudsync2.CloudSyncUploader;
import com.taltavik.riextensions.cloudsync2.CloudSyncUtils;
import com.taltavik.riextensions.privacy.GDPR;
import com.taltavik.riextensions.utilities.Debug;
import com.taltavik.riextensions.utilities.DictionaryKeyValue;
import com.taltavik.riextensions.utilities.Storage;
import com.taltavik.riextensions.utilities.Utility;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lazily created singleton. initStatic throws the instance away, so every instance field returns
 * to its initializer, while the static fields keep whatever value they last had.
 */
public class AppInitializeConfig {

    private static final String TAG = "AppIntitializeConfig";
    /**
     * Replaced by initStatic and created on demand by getInstance.
     */
    private static AppInitializeConfig instance;
    public boolean NO_STUB = true;
    /**
     * Static, so a value set from the extensionInitLogTimeOut key survives initStatic's instance
     * reset.
     */
    public static int extensionInitAnalyticTimeOut = 60000;//Time limit for adding event to extension map init analytics
    public boolean downloadOneAdAtATime = true;
    public boolean shutDownExecutorsOnDestroy = false;
    public boolean useDynamicConfigOnlyRequest = false;
    /**
     * Static like the field above. It is only restored from stored data on the path where no
     * config JSON is available.
     */
    public static boolean useSystemTimeForDynamicSubscription =true;
    public long listenForRateMEImpressionTimer = 25000;//default set to 25 seconds, set by remote config
    public boolean useCertifiedPrivacyPolicyDialogue = false;
    public boolean enableVungleGDPR = false;
    public boolean enableInstallReferrerViaDeepLink = false;
    public boolean enableAppsFlyerAdRevenueSDK = false;
    public boolean enableAppLovinGDPR = false;
    public boolean enableMintegralGDPR = false;
    /**
     * Holds the parsed server response, or the cached copy when the request failed. It stays null
     * only when both are missing, and that sends initializeAppConfigParameters down its cache-only
     * branch.
     */
    private JSONObject appInitializeJson = null;
    private int assetBundleManagerTimeOut = 15000; //15 sec
    private int responseConnectionTimeout = 30000;
    private int responseReadTimeout = 30000;
    private int appsFlyerTimeout = 8000; //8 secs
    private int installReferrerTimeout = 5000; //5 secs
    private int eventCacherTimeout = 60000; //60 secs
    private boolean enableAnalyticsDebug;
    private boolean retryFailedAdsDueToNoInternet;
    private boolean includeGamePrefs = false;
    private boolean enableCachedServerResponse = false;
    private String country = null;
    /**
     * -1 means no provider has been chosen yet. initializeDefaults sets it from local prefs, and
     * the remote_config_source handling overrides it whenever config JSON exists.
     */
    private int selectedRemoteConfigProvider = -1;
    private boolean showEventLoggingToast = false;
    public JSONArray analyticsExcludeList;
    public JSONArray criticalAnalyticsEvents;

    /**
     * Both stay -1 until anr_watchdog_config supplies them.
     */
    public int anr_report_time = -1;
    public int kill_time = -1;
    public boolean allowLoggingBeforeDeath = false;
    /**
     * "*" defaults are kept unless the watchdog config provides replacement filter strings.
     */
    private String threadDumpFilters = "*";
    private String reportFilters = "*";

    public boolean loadEmptyWebView = false;
    public boolean logCrashFromStorage = false;
    public boolean watchInMessageQueue = false;
    public boolean pause3rdPartyMusic = true;
    /**
     * A value of zero or below makes checkForNewSession return without doing anything.
     */
    private long sessionTimeOutInMinutes = 10;
    private boolean recreateOnTimeout = false;
    /**
     * -999 marks "not received". The getter hands this sentinel to callers as it is.
     */
    private int remote_config_timeout_ms = -999;
    private boolean initAdSDKOnLaunch;
    private AppInitializeConfig() {
    }

    /**
     * Splits the comma-separated paramExcludeList value and adds each piece to ExtensionManager's
     * exclusion set. For example, "a,b" adds "a" and "b". Pieces are not trimmed, so "a, b" adds "
     * b" with its leading space. Any exception is only printed.
     */
    private static void createPostParamExcludeList() {
        try {
            AppInitializeConfig obj = getInstance();
            if (obj == null)
                return;
            JSONObject initJson = obj.appInitializeJson;
            if (initJson == null)
                return;

            if (initJson.has("paramExcludeList")) {
                String[] excludeFields = initJson
                        .getString("paramExcludeList").split(",");
                for (int i = 0; i < excludeFields.length; i++) {
                    ExtensionManager.addToExclusionSet(excludeFields[i]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the init request in one of two modes. The normal mode strips device identifiers,
     * parses the response into appInitializeJson, logs timing and reports to InitTracker. The
     * loopback mode adds includeSensitiveInfo, discards the body, and only reports success or
     * failure. After the request, the normal mode falls back to the stored copy when parsing
     * yielded nothing, and then saves the current JSON back to storage.
     */
    private void fetchInitializeRemoteConfig(boolean loopBackRequest) {
        try {
            DictionaryKeyValue sb;
            String jsonResponse;
            DictionaryKeyValue extension;
            DictionaryKeyValue extension_analytics;
            if (!loopBackRequest) {
                InitTracker.onModuleInitStarted("AppInitConfig.init");
            } else {
                InitTracker.onModuleInitStarted("AppInitConfig_loopBack");
            }
            // Start time used for the timeInSec value in the received event.
            long startReqTime = System.currentTimeMillis();
            sb = Utility.getRequestParameters(true);

            // The first request omits these three identifiers; only the loopback request, which
            // the server asks for through the status field, keeps them.
            if (!loopBackRequest) {
                sb.remove("appSet_id");
                sb.remove("deviceUID");
                sb.remove("android_id");
            } else {
                sb.put("includeSensitiveInfo", "true");
            }
            sb.put("initialize_config_version", "2");
            sb.put("initializeConfigRequest", "true");
            jsonResponse = Utility
                    .getStringResponseFromServer(
                            "https://config-server.example/DynamicConfiguration/AppInitializeConfig/",
                            Utility.getParametersAsString(sb),
                            "POST",
                            ExtensionConstants.NETWORK_CODE_APP_INITIALIZE_CONFIG);
            long endReqTime = System.currentTimeMillis();
            // A null body is treated as a failed request.
            if (jsonResponse != null) {
                if (!loopBackRequest) {
                    // A malformed body throws here, before the received event and the tracker
                    // completion. The outer handler catches it, and control still reaches the
                    // cache fallback below.
                    appInitializeJson = new JSONObject(jsonResponse);
                    extension = new DictionaryKeyValue();
                    extension.put("isInternetConnected", Utility.isInternetConnected());
                    // Elapsed milliseconds converted to seconds as a float; for example, 1500 ms
                    // becomes 1.5.
                    extension.put("timeInSec", (endReqTime - startReqTime) / 1000.0f);
                    if (appInitializeJson.has("remote_config_timeout_ms")) {
                        // The configured timeout is logged in seconds, so 4000 becomes 4.0.
                        extension.put("remoteConfigTimeout", appInitializeJson.getInt("remote_config_timeout_ms") / 1000.0f);
                    }

                    // The Wi-Fi flag is only added when a connection exists.
                    if (Utility.isInternetConnected()) {
                        extension.put("isWiFi", Utility.isWiFiConnected());
                    }
                    AnalyticsManager.logExtensionEvent("ri_AppInitializeConfigReceived", extension, false);
                    InitTracker.onModuleInitComplete("AppInitConfig.init", InitTracker.status.success);
                } else {
                    // The loopback response is neither parsed nor stored; only its success is
                    // reported.
                    InitTracker.onModuleInitComplete("AppInitConfig_loopBack", InitTracker.status.success);
                }
            } else {
                // The failure event is built in its own try so that an error here cannot skip the
                // failed-status report to InitTracker below.
                try {
                    extension_analytics = new DictionaryKeyValue();
                    DictionaryKeyValue netMap = Utility.getNetworkDictionary();
                    // The failure reason is looked up under the same key
                    // ExtensionConstants.NETWORK_CODE_APP_INITIALIZE_CONFIG that was passed as the
                    // last request argument.
                    if (netMap != null && netMap.containsKey(ExtensionConstants.NETWORK_CODE_APP_INITIALIZE_CONFIG)) {
                        extension_analytics.put("reason", netMap.get(ExtensionConstants.NETWORK_CODE_APP_INITIALIZE_CONFIG));
                    }
                    extension_analytics.put("isInternetConnected", Utility.isInternetConnected());
                    if (!loopBackRequest) {
                        AnalyticsManager.logExtensionEvent("ri_AppInitializeConfigFailed", extension_analytics, false);
                    }
                } catch (Exception e) {
                }
                if (!loopBackRequest) {
                    InitTracker.onModuleInitComplete("AppInitConfig.init", InitTracker.status.failed);
                } else {
                    InitTracker.onModuleInitComplete("AppInitConfig_loopBack", InitTracker.status.failed);
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "SdkConfig Exception 1");
        }

        try {
            // The loopback mode returns here so that the cached config is neither read nor
            // overwritten.
            if (loopBackRequest) {
                return;
            }

            String _initconfig = Storage
                    .readData("appInitializeJson", null);

            if (_initconfig != null) {

                JSONObject json = new JSONObject(_initconfig);
                // The stored copy is used only when the fresh request produced no JSON; a fresh
                // response always wins.
                if (appInitializeJson == null)
                    appInitializeJson = json;
            }
        } catch (Exception e) {

            Log.d(TAG, "SdkConfig Exception 2");
        }

        // Saves whichever JSON is now held, fresh or reloaded, so that the next launch has a
        // fallback if its request fails.
        if (appInitializeJson != null) {
            Storage.saveData("appInitializeJson",
                    appInitializeJson.toString());
        }

    }
    /**
     * Copies cloud sync settings into static fields of the cloud sync classes. A missing key
     * leaves that field unchanged. A value of the wrong type throws JSONException up to
     * initializeAppConfigParameters' handler, so keys after it in this method are not applied.
     */
    private void fillCloudSyncAttributes(JSONObject cloudSyncJson) throws JSONException {
        if (cloudSyncJson.has("enabled")) {
            CloudSyncManager.enabled = cloudSyncJson.getBoolean("enabled");
        }
        if (cloudSyncJson.has("cloudSyncURL")) {
            CloudSyncUtils.CLOUD_SYNC_URL = cloudSyncJson.getString("cloudSyncURL");
        }
        if (cloudSyncJson.has("cloudSyncWorkerDelay")) {
            CloudSyncUploader.WORKER_DELAY = cloudSyncJson.getInt("cloudSyncWorkerDelay");
        }
        if (cloudSyncJson.has("cloudSyncUploadTimeThreshold")) {
            CloudSyncUploader.UPLOAD_TIME_THRESHOLD_IN_SECONDS = cloudSyncJson.getInt("cloudSyncUploadTimeThreshold");
        }
        if (cloudSyncJson.has("showServerResponseInAnalytics")) {
            CloudSyncAnalytics.showServerResponseInAnalytics = cloudSyncJson.getBoolean("showServerResponseInAnalytics");
        }
        if (cloudSyncJson.has("cloudSyncConnectTimeOut")) {
            CloudSyncUploader.CONNECT_TIMEOUT = cloudSyncJson.getInt("cloudSyncConnectTimeOut");
        }
        if (cloudSyncJson.has("cloudSyncReadTimeOut")) {
            CloudSyncUploader.READ_TIMEOUT = cloudSyncJson.getInt("cloudSyncReadTimeOut");
        }
        if (cloudSyncJson.has("cloudSyncFilesToInclude")) {
            JSONArray filesArrayJson = cloudSyncJson.getJSONArray("cloudSyncFilesToInclude");
            // The whole array is replaced, not merged; an empty JSON array yields a zero-length
            // array.
            CloudSyncUtils.FILES_TO_INCLUDE = new String[filesArrayJson.length()];
            for (int i = 0; i < filesArrayJson.length(); i++) {
                CloudSyncUtils.FILES_TO_INCLUDE[i] = filesArrayJson.getString(i);
            }
        }
        if (cloudSyncJson.has("cloudSyncFilesToExclude")) {
            JSONArray filesArrayJson = cloudSyncJson.getJSONArray("cloudSyncFilesToExclude");
            CloudSyncUtils.FILES_TO_EXCLUDE = new String[filesArrayJson.length()];
            for (int i = 0; i < filesArrayJson.length(); i++) {
                CloudSyncUtils.FILES_TO_EXCLUDE[i] = filesArrayJson.getString(i);
            }
        }
    }
    /**
     * Not synchronized, so the first call should happen before other threads use the config.
     */
    public static AppInitializeConfig getInstance() {
        if (instance == null) {
            instance = new AppInitializeConfig();
        }
        return instance;
    }

    /**
     * In normal mode, the fetch, the exclusion list and the key parsing run in this order on the
     * caller's thread, network request included. In loopback mode, only the fetch runs. All
     * exceptions are swallowed.
     */
    public static void init(boolean loopBackRequest) {
        try {
            AppInitializeConfig.getInstance().fetchInitializeRemoteConfig(loopBackRequest);
            if (!loopBackRequest) {
                createPostParamExcludeList();
                AppInitializeConfig.getInstance().initializeAppConfigParameters();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Drops the singleton so that a fresh one starts from the field initializers, then picks the
     * initial provider from local prefs.
     */
    public static void initStatic() {
        instance = null;
        try {
            AppInitializeConfig.getInstance().initializeDefaults();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * First resets a subset of fields so that a config missing those keys does not keep older
     * values. Fields outside that subset, such as the timeouts, keep their previous values when
     * their key is absent. A single outer catch covers the whole method, so an exception on an
     * unguarded key skips every key after it.
     */
    private void initializeAppConfigParameters() {
        try {
            // Overwrites the analytics field initializers; for example, workManagerGap changes
            // from 3 to 15 and the chunk size from 8192 to 7800.
            parseAnalyticsConfigDefault();//sets default values
            enableGameAnalyticsSDK = true;
            gameAnalyticsClientKey = "NA";
            gameAnalyticsClientSecret = "NA";
            analyticsExcludeList = null;
            sessionTimeOutInMinutes = 10;
            remote_config_timeout_ms = -999;
            recreateOnTimeout = false;
            disableAdsForPurchasers = false;
            pause3rdPartyMusic = true;

            if (appInitializeJson == null) {
                //Read and load from cache.
                try {
                    // With nothing stored, the default "{}" has no "enabled" key, so
                    // parseAnalyticsConfigJSON throws inside and falls back to defaults.
                    String ri_analytics_config = Storage.readData("ri_analytics_config", "{}");
                    parseAnalyticsConfigJSON(new JSONObject(ri_analytics_config));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    if (Utility.readData("useSystemTimeForDynamicSubscription", appInitializeJson + "") != null) {
                        useSystemTimeForDynamicSubscription = Boolean.parseBoolean(Utility.readData("useSystemTimeForDynamicSubscription", useSystemTimeForDynamicSubscription + ""));
                    }
                } catch (Exception e) {
                }
                // Returns before any other key is handled, so every remaining field keeps its
                // reset or previous value.
                return;
            }
            // The stored URL is saved or removed so that storage always mirrors the latest config.
            if (appInitializeJson.has("notificationPingURL")) {

                Storage.saveData(
                        "notificationPingURL",
                        appInitializeJson
                                .getString("notificationPingURL"));
            } else // remove it
            {

                Storage.removeData("notificationPingURL");
            }
            if (appInitializeJson.has("remote_config_timeout_ms")) {
                remote_config_timeout_ms = appInitializeJson.getInt("remote_config_timeout_ms");
                // Also saved, so the value is still readable from storage by code that runs before
                // this config arrives.
                Storage.saveData("remote_config_timeout_ms", appInitializeJson.getInt("remote_config_timeout_ms") + "");
            }
            if (appInitializeJson.has("useSystemTimeForDynamicSubscription")) {
                useSystemTimeForDynamicSubscription = appInitializeJson.getBoolean("useSystemTimeForDynamicSubscription");
            }
            if (appInitializeJson.has("extensionInitLogTimeOut")) {
                extensionInitAnalyticTimeOut = appInitializeJson.getInt("extensionInitLogTimeOut");
            }
            if (appInitializeJson.has("debugLogs")) {
                Debug.allowPrint(appInitializeJson.getBoolean("debugLogs"));
            }
            if (appInitializeJson.has("responseConnectionTimeout")) {
                responseConnectionTimeout = appInitializeJson.getInt("responseConnectionTimeout");
            }
            if (appInitializeJson.has("assetBundleManagerTimeOut")) {
                assetBundleManagerTimeOut = appInitializeJson.getInt("assetBundleManagerTimeOut");
            }
            if (appInitializeJson.has("keysToLogFromAFlyerConversionData")) {
                AppsFlyerManager.populateKeysToConsiderForConversionData(appInitializeJson.getJSONArray("keysToLogFromAFlyerConversionData"));
            } else {
                // When the key is absent, a built-in list of four conversion-data keys is used
                // instead.
                String testData = "[ \"campaign\", \"af_status\", \"campaign_id\",\"media_source\"]\n";
                AppsFlyerManager.populateKeysToConsiderForConversionData(new JSONArray(testData));
            }
            if (appInitializeJson.has("listenForRateMEImpressionTimer")) {
                listenForRateMEImpressionTimer = appInitializeJson.getInt("listenForRateMEImpressionTimer");
            }
            if (appInitializeJson.has("retryFailedAdsDueToNoInternet")) {
                retryFailedAdsDueToNoInternet = appInitializeJson.getBoolean("retryFailedAdsDueToNoInternet");
            } else {
                // Unlike most keys, this flag is reset to false when it is absent.
                retryFailedAdsDueToNoInternet = false;
            }

            if (appInitializeJson.has("responseReadTimeout")) {
                responseReadTimeout = appInitializeJson.getInt("responseReadTimeout");
            }

            if (appInitializeJson.has("gdprConfig")) {
                // Hands the nested object to the privacy-consent module, which reads it in its own
                // way.
                GDPR.populateDataFromConfig(appInitializeJson.getJSONObject("gdprConfig"));
            }
            if (appInitializeJson.has("appsFlyerTimeout")) {
                appsFlyerTimeout = appInitializeJson.getInt("appsFlyerTimeout");
            }
            if (appInitializeJson.has("installReferrerTimeout")) {
                installReferrerTimeout = appInitializeJson.getInt("installReferrerTimeout");
            }
            if (appInitializeJson.has("eventCacherTimeout")) {
                eventCacherTimeout = appInitializeJson.getInt("eventCacherTimeout");
            }
            if (appInitializeJson.has("downloadOneAdAtATime")) {
                downloadOneAdAtATime = appInitializeJson.getBoolean("downloadOneAdAtATime");
            }
            if (appInitializeJson.has("logGameTimeSpent")) {
                logGameTimeSpent = appInitializeJson.getBoolean("logGameTimeSpent");
            }
            if (appInitializeJson.has("shutDownExecutorsOnDestroy")) {
                shutDownExecutorsOnDestroy = appInitializeJson.getBoolean("shutDownExecutorsOnDestroy");
            }
            if (appInitializeJson.has("useDynamicConfigOnlyRequest")) {
                useDynamicConfigOnlyRequest = appInitializeJson.getBoolean("useDynamicConfigOnlyRequest");
            }
            if (appInitializeJson.has("enableCachedServerResponse")) {
                enableCachedServerResponse = appInitializeJson.getBoolean("enableCachedServerResponse");
            }
            if (appInitializeJson.has("country")) {
                country = appInitializeJson.getString("country");
            }
            if (appInitializeJson.has("pause3rdPartyMusic")) {
                pause3rdPartyMusic = appInitializeJson.getBoolean("pause3rdPartyMusic");
            }
            if (appInitializeJson.has("enableInstallReferrerViaDeepLink")) {
                enableInstallReferrerViaDeepLink = appInitializeJson.getBoolean("enableInstallReferrerViaDeepLink");
            }
            if (appInitializeJson.has("enableVungleGDPR")) {
                enableVungleGDPR = appInitializeJson.getBoolean("enableVungleGDPR");
            }
            if (appInitializeJson.has("enableAppsFlyerAdRevenueSDK")) {
                enableAppsFlyerAdRevenueSDK = appInitializeJson.getBoolean("enableAppsFlyerAdRevenueSDK");
            }

            if (appInitializeJson.has(ExtensionConstants.ANALYTICS_EXCLUDE_LIST)) {
                analyticsExcludeList = appInitializeJson.getJSONArray(ExtensionConstants.ANALYTICS_EXCLUDE_LIST);
            }
            if (appInitializeJson.has(ExtensionConstants.CRITICAL_EVENTS)) {
                criticalAnalyticsEvents = appInitializeJson.getJSONArray(ExtensionConstants.CRITICAL_EVENTS);
            }

            // From here on, each key has its own try, so a value of the wrong type only sets that
            // one field to false instead of aborting the remaining keys.
            if (appInitializeJson.has("show_event_log_toast")) {
                try {
                    showEventLoggingToast = appInitializeJson.getBoolean("show_event_log_toast");
                } catch (Exception e) {
                    showEventLoggingToast = false;
                }
            }


            if (appInitializeJson.has("mute_sound_on_ad_shown")) {
               try {
                    muteSoundOnAdShown = appInitializeJson.getBoolean("mute_sound_on_ad_shown");
                } catch (Exception e) {
                   muteSoundOnAdShown = false;
                }
            }


            if (appInitializeJson.has("loadEmptyWebView")) {
                try {
                    loadEmptyWebView = appInitializeJson.getBoolean("loadEmptyWebView");
                } catch (Exception e) {
                    loadEmptyWebView = false;
                }
            }

            if (appInitializeJson.has("gameAnalyticsSDKConfig")) {
                try {
                    parseGameAnalytics(appInitializeJson.getJSONObject("gameAnalyticsSDKConfig"));
                } catch (Exception e) {
                    // Any parse failure disables that analytics SDK outright.
                    enableGameAnalyticsSDK = false;
                }
            }

            if (appInitializeJson.has(ExtensionConstants.DISABLE_ADS_FOR_PURCHASER)) {
                try {
                    disableAdsForPurchasers = appInitializeJson.getBoolean(ExtensionConstants.DISABLE_ADS_FOR_PURCHASER);
                } catch (Exception e) {
                    disableAdsForPurchasers = false;
                }
            }

            if (appInitializeJson.has(ExtensionConstants.INIT_AD_SDK_ON_LAUNCH)) {
                try {
                    initAdSDKOnLaunch = appInitializeJson.getBoolean(ExtensionConstants.INIT_AD_SDK_ON_LAUNCH);
                } catch (Exception e) {
                    initAdSDKOnLaunch = false;
                }
            }

            if (appInitializeJson.has(ExtensionConstants.ENABLE_APPLOVIN_GDPR)) {
                try {
                    enableAppLovinGDPR = appInitializeJson.getBoolean(ExtensionConstants.ENABLE_APPLOVIN_GDPR);
                } catch (Exception e) {
                    enableAppLovinGDPR = false;
                }
            }

            if (appInitializeJson.has(ExtensionConstants.ENABLE_MINTEGRAL_GDPR)) {
                try {
                    enableMintegralGDPR = appInitializeJson.getBoolean(ExtensionConstants.ENABLE_MINTEGRAL_GDPR);
                } catch (Exception e) {
                    enableMintegralGDPR = false;
                }
            }

            // Absent or unreadable values pick the default provider constant, which overrides the
            // choice made by initializeDefaults.
            if (appInitializeJson.has("remote_config_source")) {
                try {
                    selectedRemoteConfigProvider = appInitializeJson.getInt("remote_config_source");
                } catch (Exception e) {
                    selectedRemoteConfigProvider = ExtensionConstants.REMOTE_CONFIG.SOURCE_FIREBASE;
                }
            } else {
                selectedRemoteConfigProvider = ExtensionConstants.REMOTE_CONFIG.SOURCE_FIREBASE;
            }
            if (appInitializeJson.has("panelManagerConfig")) {
                // The nested object is passed to SpotManager and used only there.
                SpotManager.onAppInitConfigReceived(appInitializeJson.getJSONObject("panelManagerConfig"));
            }
            // Numeric values are read as strings and parsed, so a non-numeric value throws
            // NumberFormatException. The outer handler catches it, and every later key is skipped.
            if (appInitializeJson.has("anr_watchdog_config")) {
                JSONObject anrWatchdogConfig = appInitializeJson.getJSONObject("anr_watchdog_config");
                if (anrWatchdogConfig.has("anr_report_time")) {
                    anr_report_time = Integer.parseInt(anrWatchdogConfig.getString("anr_report_time"));
                }
                if (anrWatchdogConfig.has("anr_kill_time")) {
                    kill_time = Integer.parseInt(anrWatchdogConfig.getString("anr_kill_time"));
                }
                if (anrWatchdogConfig.has("anr_analytics_sleep_time")) {
                    anr_analytics_sleep_time = Integer.parseInt(anrWatchdogConfig.getString("anr_analytics_sleep_time"));
                }
                if (anrWatchdogConfig.has("threadDumpFilters")) {
                    threadDumpFilters = anrWatchdogConfig.getString("threadDumpFilters");
                }
                if (anrWatchdogConfig.has("reportFilters")) {
                    reportFilters = anrWatchdogConfig.getString("reportFilters");
                }
                if (anrWatchdogConfig.has("allowLoggingBeforeDie")) {
                    allowLoggingBeforeDeath = Boolean.parseBoolean(anrWatchdogConfig.getString("allowLoggingBeforeDie"));
                }
                if (anrWatchdogConfig.has("logCrashFromStorage")) {
                    logCrashFromStorage = Boolean.parseBoolean(anrWatchdogConfig.getString("logCrashFromStorage"));
                }
                if (anrWatchdogConfig.has("watchInMessageQueue")) {
                    watchInMessageQueue = Boolean.parseBoolean(anrWatchdogConfig.getString("watchInMessageQueue"));
                }
            }

            // The analytics block is also stored so that the no-JSON path can restore it on a
            // later launch.
            if (appInitializeJson.has("ri_analytics_config")) {
                JSONObject riAnalyticsConfigJson = appInitializeJson.getJSONObject("ri_analytics_config");
                parseAnalyticsConfigJSON(riAnalyticsConfigJson);
                Storage.saveData("ri_analytics_config", riAnalyticsConfigJson.toString());
            }
            if (appInitializeJson.has("sessionTimeoutConfig")) {
                JSONObject sessionTimeoutConfig = appInitializeJson.getJSONObject("sessionTimeoutConfig");
                parseSessionTimeOutConfigJSON(sessionTimeoutConfig);
            }
            // Cloud sync runs last, so a failure inside it cannot block any other key.
            if (appInitializeJson.has("cloud_sync_config")) {
                fillCloudSyncAttributes(appInitializeJson.getJSONObject("cloud_sync_config"));
            }
        } catch (Exception e) {
        }
    }


    //RI Analytics Info
    private static final String TAG_ANALYTIC_ENABLED = "enabled";
    private static final String TAG_ANALYTIC_SHOW_LOGS = "showLogs";
    private static final String TAG_ANALYTIC_WORK_MANAGER_DELAY = "workManagerDelayInSeconds";
    private static final String TAG_ANALYTIC_WORK_MANAGER_GAP = "workManagerGapInSeconds";
    private static final String TAG_ANALYTIC_CHUNK_SIZE = "chunkSizeInBytes";
    private static final String TAG_ANALYTIC_MAX_WORK_MANAGER_JOBS = "maxWorkManagerJobs";
    private static final String TAG_ANALYTIC_URL = "analyticsURL";
    private static final String TAG_UPLOAD_THRESHOLD = "uploadTimeThresholdInSeconds";
    private static final String TAG_FAILED_UPLOAD_AUTO_SCHEDULE_DELAY = "failedUploadAutoScheduleDelay";
    /**
     * Initializers only; parseAnalyticsConfigDefault replaces them on every init, so most of these
     * values only hold if init never ran.
     */
    private boolean riAnalyticsEnabled = false;
    private int workManagerDelay = 15;
    private int workManagerGap = 3;
    private int maxWorkManagerJobs = 20;
    private int maxUploadSizeInBytes = 8192; // in bytes
    private long uploadThresholdGapInSeconds = 30;
    private long failedUploadAutoScheduleDelay = 10;
    private float autoUploadIntervalInSeconds = -1;
    private String analyticsURL = null;
    private boolean scheduleWorkersInOnDestroy;
    private boolean allowWorkersInAutoUploadTask;

    //GameAnalytics SDK
    private static final String TAG_GAME_ANALYTICS_ENABLED = "enabled";
    private static final String TAG_GAME_ANALYTICS_CLIENT_KEY = "clientKey";
    private static final String TAG_GAME_ANALYTICS_CLIENT_SECRET = "clientSecret";
    /**
     * Reset to true on every init; it only becomes false through the game analytics config or a
     * failure while parsing it.
     */
    public boolean enableGameAnalyticsSDK;
    private String gameAnalyticsClientKey = "NA";
    private String gameAnalyticsClientSecret = "NA";


    public boolean disableAdsForPurchasers=false;

    public boolean muteSoundOnAdShown;
    /**
     * Sets fixed analytics defaults. It is also the fallback whenever parseAnalyticsConfigJSON
     * hits any error.
     */
    private void parseAnalyticsConfigDefault() {
        try {
            riAnalyticsEnabled = true;
            enableAnalyticsDebug = false;
            workManagerDelay = 15;
            workManagerGap = 15;
            maxUploadSizeInBytes = 7800;
            maxWorkManagerJobs = 20;
            analyticsURL = "https://analytics.example/Analytics/analytics_all_games.php";
            uploadThresholdGapInSeconds = 30;
            failedUploadAutoScheduleDelay = 10;
            autoUploadIntervalInSeconds = -1;
            scheduleWorkersInOnDestroy = false;
            allowWorkersInAutoUploadTask = false;
        } catch (Exception e) {
            riAnalyticsEnabled = false;
            e.printStackTrace();
        }
    }

    /**
     * Nine keys are required and read as strings. If any one is missing or unparsable, all
     * analytics fields go back to defaults, including those already set earlier in this call. For
     * example, "{}" fails on the first key. The three optional keys at the end keep their current
     * values when absent.
     */
    private void parseAnalyticsConfigJSON(JSONObject json) {
        try {
            // parseBoolean gives true only for "true", ignoring case; any other text, such as "1"
            // or "yes", gives false.
            riAnalyticsEnabled = Boolean.parseBoolean(json.getString(TAG_ANALYTIC_ENABLED));
            enableAnalyticsDebug = Boolean.parseBoolean(json.getString(TAG_ANALYTIC_SHOW_LOGS));
            workManagerDelay = Integer.parseInt(json.getString(TAG_ANALYTIC_WORK_MANAGER_DELAY));
            workManagerGap = Integer.parseInt(json.getString(TAG_ANALYTIC_WORK_MANAGER_GAP));
            maxUploadSizeInBytes = Integer.parseInt(json.getString(TAG_ANALYTIC_CHUNK_SIZE));
            maxWorkManagerJobs = Integer.parseInt(json.getString(TAG_ANALYTIC_MAX_WORK_MANAGER_JOBS));
            analyticsURL = json.getString(TAG_ANALYTIC_URL);
            uploadThresholdGapInSeconds = Long.parseLong(json.getString(TAG_UPLOAD_THRESHOLD));
            failedUploadAutoScheduleDelay = Long.parseLong(json.getString(TAG_FAILED_UPLOAD_AUTO_SCHEDULE_DELAY));

            if (json.has("autoUploadIntervalInSeconds")) {
                autoUploadIntervalInSeconds = Float.parseFloat(json.getString("autoUploadIntervalInSeconds"));
            }
            if (json.has("scheduleWorkersInOnDestroy")) {
                scheduleWorkersInOnDestroy = Boolean.parseBoolean(json.getString("scheduleWorkersInOnDestroy"));
            }
            if (json.has("allowWorkersInAutoUploadTask")) {
                allowWorkersInAutoUploadTask = Boolean.parseBoolean(json.getString("allowWorkersInAutoUploadTask"));
            }
        } catch (Exception e) {
            parseAnalyticsConfigDefault();
            e.printStackTrace();
        }
    }


    /**
     * The "enabled" key is required, and a missing one disables the SDK. The client key and secret
     * fall back to "NA" when absent.
     */
    private void parseGameAnalytics(JSONObject json) {
        try {
            enableGameAnalyticsSDK = Boolean.parseBoolean(json.getString(TAG_GAME_ANALYTICS_ENABLED));
            if (json.has(TAG_GAME_ANALYTICS_CLIENT_KEY)) {
                gameAnalyticsClientKey = json.getString(TAG_GAME_ANALYTICS_CLIENT_KEY);
            } else {
                gameAnalyticsClientKey = "NA";
            }
            if (json.has(TAG_GAME_ANALYTICS_CLIENT_SECRET)) {
                gameAnalyticsClientSecret = json.getString(TAG_GAME_ANALYTICS_CLIENT_SECRET);
            } else {
                gameAnalyticsClientSecret = "NA";
            }
        } catch (Exception e) {
            enableGameAnalyticsSDK = false;
            gameAnalyticsClientSecret = "NA";
            gameAnalyticsClientKey = "NA";
            e.printStackTrace();
        }
    }

    /**
     * Matches the status text as a case-insensitive substring, so a status such as
     * "OK_LoopBackWithSensitiveInfo" triggers it. The loopback request then runs synchronously on
     * the calling thread.
     */
    public void checkAndDoLoopbackRequest() {
        try {
            if (appInitializeJson != null && appInitializeJson.has("status") && (appInitializeJson.getString("status").toLowerCase(Locale.ENGLISH)).contains("loopbackWithSensitiveInfo".toLowerCase(Locale.ENGLISH))) {
                init(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static final String TAG_SESSION_TIME_OUT = "sessionTimeoutInMinutes";
    private static final String TAG_RECREATE_ON_SESSION_TIME_OUT = "recreateActivityOnTimeout";

    /**
     * The two keys are read in order. If the first one fails, neither is applied; if only the
     * second one fails, the new timeout is kept and recreateOnTimeout keeps its old value.
     */
    private void parseSessionTimeOutConfigJSON(JSONObject json) {
        try {
            sessionTimeOutInMinutes = Long.parseLong(json.getString(TAG_SESSION_TIME_OUT));
            recreateOnTimeout = Boolean.parseBoolean(json.getString(TAG_RECREATE_ON_SESSION_TIME_OUT));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Elapsed time is truncated to whole minutes before comparing. With the default of 10, an
     * absence of 10 minutes 30 seconds starts a new session, while 9 minutes 59 seconds does not.
     * On timeout, it either recreates the current activity, which requires
     * ExtensionManager.context to be an Activity or the cast throws, or it resets the analytics
     * session.
     */
    public void checkForNewSession(long lastActiveTime) {
        if (lastActiveTime <= 0)
            return;

        long currentTime = System.currentTimeMillis();
        long elapsedTime = currentTime - lastActiveTime;
        // Skips a last-active time in the future, which can happen after a clock change, and also
        // skips when timeouts are disabled.
        if (elapsedTime <= 0 || sessionTimeOutInMinutes <= 0)
            return;
        long elapsedTimeInMinutes = TimeUnit.MILLISECONDS.toMinutes(elapsedTime);

        if (elapsedTimeInMinutes >= AppInitializeConfig.getInstance().sessionTimeOutInMinutes) {
            if (recreateOnTimeout) {
                ((Activity) ExtensionManager.context).recreate();
            } else {
                // Reinitialize analytics session and notify analytics
                InitTracker.init();

                // Starts the new analytics session and refreshes the session and day counters
                // before logging the session start event.
                RIAnalyticsAgent.startNewSession();
                ExtensionManager
                        .initSessionNumAnddayNum();

                DictionaryKeyValue extension = new DictionaryKeyValue();
                extension.put("osVersion", Build.VERSION.RELEASE);
                extension.put("campaign", InstallReferrerUtility.getInstance().getCampaign());
                AnalyticsManager.logExtensionEvent("ri_session_start", extension, false);
            }
        }
    }

    public int getWorkManagerDelay() {
        return workManagerDelay;
    }
    public int getWorkManagerGap() {
        return workManagerGap;
    }
    /**
     * Returns the int chunk size widened to long.
     */
    public long getUploadSizeInBytes() {
        return maxUploadSizeInBytes;
    }
    public int getMaxWorkManagerJobs() {
        return maxWorkManagerJobs;
    }

    /**
     * analyticsURL is null only before parseAnalyticsConfigDefault has first run, because later it
     * is always set from a default or from a JSON string; until then, a fixed fallback is
     * returned.
     */
    public String getAnalyticsURL() {
        if (analyticsURL == null)
            return "https://192.168.1.251/testScript.php";
        return analyticsURL;
    }

    public long getMaxTimeBetweenAnalyticsUploadInSeconds() {
        return uploadThresholdGapInSeconds;
    }

    public long getFailedUploadAutoScheduleDelay() {
        return failedUploadAutoScheduleDelay;
    }

    /**
     * -1 is the unconfigured value and is returned unchanged.
     */
    public float getAutoUploadDuration() {
        return autoUploadIntervalInSeconds;
    }

    public boolean isRIAnalyticsEnabled() {
        return riAnalyticsEnabled;
    }

    public boolean isEnableAnalyticsDebug() {
        return enableAnalyticsDebug;
    }

    public JSONObject getInitializeConfig() {
        return appInitializeJson;
    }

    public int getAssetBundleManagerTimeOut() {
        return assetBundleManagerTimeOut;
    }

    public int getResponseConnectionTimeout() {
        return responseConnectionTimeout;
    }

    public int getResponseReadTimeout() {
        return responseReadTimeout;
    }

    public boolean shouldRetryFailedAdsDueToNoInternet() {
        return retryFailedAdsDueToNoInternet;
    }

    public int getAppsFlyerTimeout() {
        return appsFlyerTimeout;
    }

    public int getEventCacherTimeout() {
        return eventCacherTimeout;
    }

    public int getInstallReferrerTimeout() {
        return installReferrerTimeout;
    }

    public boolean isEnableCachedServerResponse() {
        return enableCachedServerResponse;
    }

    public String getCountry() {
        return country;
    }

    /**
     * Returns false for every source while the provider is still -1.
     */
    public boolean checkRemoteConfigProvider(int remoteSource) {
        return selectedRemoteConfigProvider == remoteSource;
    }

    public int getRemoteProvider() {
        return selectedRemoteConfigProvider;
    }

    public String getGameAnalyticsClientKey() {
        return gameAnalyticsClientKey;
    }

    public String getGameAnalyticsClientSecret() {
        return gameAnalyticsClientSecret;
    }

    public boolean shouldShowEventLoggingToast() {
        return showEventLoggingToast;
    }

    /**
     * Chooses the local remote-config provider when the "_ri_remote_config_" prefs hold any entry,
     * and the default provider otherwise. A later config JSON replaces this choice.
     */
    public void initializeDefaults() {
        Map map = Utility.getExtensionPrefsByName("_ri_remote_config_").getAll();
        if (map != null && map.size() > 0)
            selectedRemoteConfigProvider = ExtensionConstants.REMOTE_CONFIG.SOURCE_RI_REMOTE_CONFIG;
        else
            selectedRemoteConfigProvider = ExtensionConstants.REMOTE_CONFIG.SOURCE_FIREBASE;
    }

    public boolean scheduleWorkerOnDestroy() {
        return scheduleWorkersInOnDestroy;
    }
    public boolean allowWorkersInAutoUploadTask() {
        return allowWorkersInAutoUploadTask;
    }

    public boolean shouldInitAdSdksOnLaunch() {
        return initAdSDKOnLaunch;
    }

    public int getAnr_report_time() {
        return anr_report_time;
    }
    public int getAnrKill_time() {
        return kill_time;
    }
    public boolean isAllowLoggingBeforeDeath() {
        return allowLoggingBeforeDeath;
    }
    public String getThreadDumpFilters() {
        return threadDumpFilters;
    }
    public String getReportFilters() {
        return reportFilters;
    }
    public boolean isLogCrashFromStorage() {
        return logCrashFromStorage;
    }

    public int getRemote_config_timeout_ms() {
        return remote_config_timeout_ms;
    }

    /**
     * Set from the logGameTimeSpent key; false when the key is absent and no earlier config set
     * it.
     */
    public boolean logGameTimeSpent = false;
    /**
     * Used as a default until the watchdog config's anr_analytics_sleep_time replaces it.
     */
    public int anr_analytics_sleep_time = 100;
}
