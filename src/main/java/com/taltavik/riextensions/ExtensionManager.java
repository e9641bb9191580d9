/*
 * Boots and coordinates the app's extension modules through static state shared by every method
 * here. The host calls onCreate first, which resets callbacks and rebuilds the executors, then
 * initStatic, which records the context, counts the launch and prepares module statics, then init.
 * init runs _init off the main thread: it loads a cached server response, starts a remote-config
 * timeout timer, configures the ANR watchdog and starts the modules that need no consent.
 * initOnConsent then runs on thread init_2 and fetches the server feedback JSON, starts the ad,
 * analytics and dynamic-config modules and logs notification and storage analytics. The remaining
 * methods forward activity lifecycle events to registered listeners and serve the feedback JSON,
 * sharing links and permission results.
 */
package com.taltavik.riextensions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.github.anrwatchdog.ANRError;
import com.github.anrwatchdog.ANRWatchDog;
import com.github.anrwatchdog.ANRWatchDogListener;
import com.github.anrwatchdog.EventLogger;
import com.github.anrwatchdog.RIAnrWatchDog;
import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.OnSuccessListener;
import com.taltavik.ext_gamemanager.ExtensionGDX;
import com.taltavik.ext_gamemanager.PlatformService;
import com.taltavik.ext_gamemanager.assetbundles.AssetsBundleManager;
import com.taltavik.riextensions.InstallReferrer.InstallReferrerUtility;
import com.taltavik.riextensions.InstallReferrer.IntentDataLogger;
import com.taltavik.riextensions.admanager.AdManager;
import com.taltavik.riextensions.admanager.promoanims.PromoAnimationManager;
import com.taltavik.riextensions.analytics.AnalyticsManager;
import com.taltavik.riextensions.analytics.analyticsri.RIAnalyticsAgent;
import com.taltavik.riextensions.analytics.analyticsri.collections.DictionaryKeyValueTyped;
import com.taltavik.riextensions.analytics.analyticsri.workmanagerutils.WorkManagerHelper;
import com.taltavik.riextensions.appsflyer.AppsFlyerManager;
import com.taltavik.riextensions.cloudsync2.CloudSyncManager;
import com.taltavik.riextensions.iap.IAP;
import com.taltavik.riextensions.notification.NotificationCenter;
import com.taltavik.riextensions.privacy.ConsentDialogue;
import com.taltavik.riextensions.privacy.ConsentListener;
import com.taltavik.riextensions.privacy.GDPR;
import com.taltavik.riextensions.privacy.PermissionManager;
import com.taltavik.riextensions.privacy.PermissionResultListener;
import com.taltavik.riextensions.pushmessage.PushMessageManager;
import com.taltavik.riextensions.pushmessage.dynamicConfig.DynamicConfigManager;
import com.taltavik.riextensions.remoteConfig.AppInitializeConfig;
import com.taltavik.riextensions.remoteConfig.RemoteConfigManager;
import com.taltavik.riextensions.ui.dialogbox.GetLocalizedText;
import com.taltavik.riextensions.utilities.Debug;
import com.taltavik.riextensions.utilities.DictionaryKeyValue;
import com.taltavik.riextensions.utilities.RateMeManager;
import com.taltavik.riextensions.utilities.Storage;
import com.taltavik.riextensions.utilities.Utility;
import com.taltavik.riextensions.utilities.scheduledNotifications.NotificationManager;

import java.io.File;
import java.security.InvalidParameterException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public class ExtensionManager {
    /**
     * Preference file names used here: NON_CLOUD_PREFS holds the cached server response and its
     * app version, which _init moves over from the older extension preferences through
     * transferDataFromExtensionPrefsToNonCloudPrefs.
     */
    public static final String       EXTENSION_PREFERENCES          = "com.taltavik.extension";
    public static final String       NON_CLOUD_PREFS                = "com.taltavik.non_cloud_prefs";
    /**
     * These two keys work as a pair: the response stored under ServerResponse is used only while
     * the version name saved beside it equals the current app version name.
     */
    public static final String       SERVER_RESPONSE_PREFS_KEY      = "ServerResponse";
    private static final String      LAST_CACHED_VERSION_NAME_PREFS_KEY = "last_cached_version_name_backendmanager";
    /**
     * Wall-clock millis when initStatic ran; startTime below is reset on every onResume as well.
     */
    public static       long         sessionStartTime               = 0;
    public static final int          SHOW_AD_TIMEOUT_MS             = 6000;
    /**
     * Set false by initStatic and true by onExit.
     */
    public static       boolean      isExit                         = false;
    /**
     * Read by initOnConsent to decide whether the App Set ID is requested, whether the loopback
     * request runs, and which consent callback fires.
     */
    public static       boolean      userConsent                    = false;
    /**
     * A day count kept as a String from Utility.getDaysSinceFirstLaunch; it stays null if that
     * call throws, and getDay then returns 0.
     */
    public static       String       currentDay;
    /**
     * Holds keys in lower case only, so that excludePostParam can match them without regard to
     * case.
     */
    private static      HashSet<String> postParamExclusionList;
    private static      String       installedFromSource            = null;
    public static       String       country                        = "";
    public static       String       consentString                  = "";
    public static       boolean      isUsingCachedServerResponse    = false;
    /**
     * Stays "NA" until the asynchronous App Set lookup in initOnConsent succeeds.
     */
    private static      String       appSetID                       = "NA";
    private static      boolean      isGPGSEnabled;
    /**
     * -999 marks that _init has not started yet; _init overwrites it with the wall-clock time.
     */
    private static      long         initStartTime;
    /**
     * While true, the remote-config timeout loop in _init keeps sleeping but stops counting, so
     * time spent waiting for consent does not use up the timeout.
     */
    private static      boolean      pauseRCTimeout;
    private static      ExecutorService remoteConfigTimeoutService;
    /**
     * Millis of the last onPause, or 0 after onCreate or onResume; onStart hands it to
     * checkForNewSession.
     */
    private static      long         pausedTime                     = 0;
    private static      DictionaryKeyValueTyped<String, Long> fileSizes;
    public static       long         startTime;
    /**
     * Kept as Object and cast to Activity or Context where used; onCreate and onResume replace it.
     */
    public static       Object       context;
    /**
     * The activity from the last onCreate or initStatic; onResume restores context from it.
     */
    public static       Object       backupAndroidActivity;
    public static       boolean      isAppInForeground;
    /**
     * Null until getServerFeedback parses a response, and reset to null at the start of each
     * fetch, so readers see null while a request is in flight.
     */
    public static       JSONObject   serverFeedbackJSON;
    public static       JSONObject   serverFeedbackJSONCached;
    /**
     * When true, getServerFeedback parses testJson.json and skips the network and the response
     * cache.
     */
    public static       boolean      testFeedbackJson               = false;
    /**
     * Incremented and saved once per initStatic, so it equals 1 on the first launch.
     */
    public static       int          launchCount                    = 0;
    public static       ConsentListener consentListener;
    public static       ANRWatchDogListener anrWatchDogCrashListener;
    public static       ANRWatchDogListener anrWatchDogReportListener;
    public static       GetLocalizedText     getLocalizedText;
    public static       DictionaryKeyValue idsDictionary;
    public static       DictionaryKeyValue postParamsFromIntentExtras;
    public static       String       notification_id                = "NA";
    /**
     * A single-thread executor, so notification logging from initOnConsent and onNewIntent runs
     * one job at a time in submission order.
     */
    private static      ExecutorService notificationLoggerService;
    /**
     * Becomes true only at the end of _init.
     */
    private static      boolean      isReady;
    private static      String lastSyncedCampaignParameter;
    public static       Object       layout;
    public static       CrashSaviourListener crashSaviourListener;
    private static      serverFeedbackRequestStates serverFeedbackRequestState;
    public static       ArrayList<LifeCycleEventListener> lifeCycleEventListeners;
    public static       ArrayList<ExtendedLifeCycleEventListener> extendedListeners;
    /**
     * Rebuilt by onCreate with six currency codes.
     */
    private static      DictionaryKeyValueTyped<String, String> currenyCodeVsSymbolMapping;
    /**
     * A one-shot callback: onRequestPermissionResult clears it after the first matching result.
     */
    private static PermissionResultListener activityResultListener;
    public static       String remoteConfigState  = "loading";
    public static final String feedbackURL        = "https://backend.example/BackendManager/BackendManager.php";
    public static final String gdprURL            = "https://backend.example/PrivacyPolicyGDPR/permission.php";
    /**
     * Only results with this request code reach activityResultListener.
     */
    public static final int PERMISSION_REQUEST_CODE =  5;

    /**
     * Looks the code up in the map built by onCreate, e.g. "INR" gives "₹"; only USD, INR, GBP,
     * EUR, IDR and BRL are present.
     */
    public static String getCurrentSymbolForCode(String key) {
        return currenyCodeVsSymbolMapping.get(key);
    }

    /**
     * Resets per-launch state and prepares the statics of other modules; it reads no module that
     * needs consent.
     */
    public static void initStatic(Object context, DictionaryKeyValue idsDict, Object layout) {
        setServerSyncedCampaignReferrer("init");
        postParamExclusionList = new HashSet<>();
        ExtensionManager.serverFeedbackRequestState = serverFeedbackRequestStates.pending;
        ExtensionManager.context = context;
        ExtensionManager.backupAndroidActivity = context;
        ExtensionManager.sessionStartTime = System.currentTimeMillis();
        ExtensionManager.serverFeedbackJSON = null;
        ExtensionManager.notification_id = "NA";
        // The default locale controls DecimalFormat and String formatting, so fixing it to English
        // keeps "." as the decimal point, which bytesToMB relies on when it checks for "0.000".
        Locale.setDefault(Locale.ENGLISH);
        ExtensionManager.postParamsFromIntentExtras = new DictionaryKeyValue();
        //Starting the extension module initialisation
        if (idsDict == null) {
            throw new InvalidParameterException("ExtensionManager-> idsDict can not be null");
        }
        ExtensionManager.layout = layout;
        ExtensionManager.idsDictionary = idsDict;
        ExtensionManager.lifeCycleEventListeners = new ArrayList<>();
        ExtensionManager.extendedListeners = new ArrayList<>();
        isExit = false;
        isUsingCachedServerResponse = false;
        ExtensionManager.startTime = System.currentTimeMillis();
        // Marks that _init has not run yet.
        initStartTime = -999;
        // Increments launchCount, so the first-launch check below sees the count for this launch.
        initSessionNumAnddayNum();

        // First launch only: resets the dynamic IAP cloud-sync flag to "false" and records the
        // first-launch date, ignoring any failure while saving that date.
        if (launchCount == 1) {
            Debug.print("<<DynamicIAP>> LaunchCount " + launchCount);
            Utility.saveData("DynamicIAPCloudSync", String.valueOf(false));
            try {
                Utility.saveData("firstLaunchDate", Utility.getCurrentDate());
            } catch (Exception e) {
            }
        }
        //App Set ID Stuff
        ExtensionManager.appSetID = "NA";
        // A failure here is printed and does not stop the remaining statics from being prepared.
        try {
            InstallReferrerUtility.init();
        } catch (Exception e) {
            e.printStackTrace();
        }
        AssetsBundleManager.initStatics();

        ExtensionGDX.initStatics();

        AdManager.initExecutorServices();
        AppInitializeConfig.initStatic();
        RemoteConfigManager.initStatic();
    }

    /**
     * Starts the modules that run before consent. Each call sits in its own try, so one failing
     * module does not stop the next; the later blocks catch only NoClassDefFoundError, so other
     * exceptions from those calls reach _init.
     */
    private static void initStaticsWithoutConsent(DictionaryKeyValue context_dict) {
        try {
            Utility._init();
        } catch (Exception e) {
        }

        try {
            AppsFlyerManager.init();
        } catch (Exception e) {
        }

        try {
            AdManager.initOrders();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            PromoAnimationManager.initStatics();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            Storage._init();
            // Copies the buildType entry of the ids dictionary into storage, or "NA" when it is
            // absent.
            Storage.saveData("buildType", (String) context_dict.get("buildType", "NA"));
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
        } catch (Exception e) {
        }

        try {
            PushMessageManager._init();
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
        }

        try {
            IAP.init();
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
        }

        try {
            // The + "" turns each value into a String, so an absent entry is passed as the text
            // "null".
            NotificationCenter.init(context_dict.get("applicationPackage") + "", context_dict.get("mainActivityPackage") + "");
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
        }

        try {
            // Each tracked step reports started and then success or failed under the same name,
            // which InitTracker.fireAnalytics later reports.
            InitTracker.onModuleInitStarted("NotifManager.init");
            NotificationManager.init();
            InitTracker.onModuleInitComplete("NotifManager.init", InitTracker.status.success);
        } catch (Exception e) {
            InitTracker.onModuleInitComplete("NotifManager.init", InitTracker.status.failed);
            e.printStackTrace();
        }

    }

    /**
     * Builds a rule summary such as "v1.2, sd_rc_3, sd_iap_NA" from the app version and the
     * sd_rule_number fields. It needs a parsed serverFeedbackJSON holding remote_config; otherwise
     * it throws. The iap part falls back to "NA" when iap_pack is missing.
     */
    @noStubMethod
    @NotNull
    public static String getSendDataRuleNumberStr() throws Exception {
        String sd_rc_rule = serverFeedbackJSON.getJSONObject("remote_config").getString("sd_rule_number");
        String app_version = Utility.getAppVersion();
        String iap_pack_rule = (serverFeedbackJSON.has("iap_pack")) ? serverFeedbackJSON.getJSONObject("iap_pack").getString("sd_rule_number") : "NA";
        return "v" + app_version + ", sd_rc_" + sd_rc_rule + ", sd_iap_" + iap_pack_rule;
    }

    public static serverFeedbackRequestStates getServerFeedbackRequestState() {
        return serverFeedbackRequestState;
    }

    public static void setServerFeedbackRequestState(serverFeedbackRequestStates serverFeedbackRequestState) {
        ExtensionManager.serverFeedbackRequestState = serverFeedbackRequestState;
    }

    /**
     * Second init phase, run once consent is known, either from _init or from the consent flow. It
     * unpauses the remote-config timer that _init paused, does quick work on the calling thread
     * and starts thread init_2 for the blocking work.
     */
    public static void initOnConsent(Object context, DictionaryKeyValue context_dict) {
        setPauseRCTimeout(false);
        InitTracker.onModuleInitComplete("GDPR", InitTracker.status.success);
        Debug.print("CONSENT STRING:----> initOnConsent");
        try {
            if (userConsent) {
                // The lookup is asynchronous, so appSetID stays "NA" until the success listener
                // runs.
                AppSet.getClient((Context) ExtensionManager.context).getAppSetIdInfo()
                        .addOnSuccessListener(new OnSuccessListener<AppSetIdInfo>() {
                            @Override
                            public void onSuccess(AppSetIdInfo appSetIdInfo) {
                                // Determine current scope of app set ID.
                                int scope = appSetIdInfo.getScope();
                                // Read value of app set ID.
                                String id = appSetIdInfo.getId();
                                long crtTime = System.currentTimeMillis();
                                setAppSetID(id);
                                System.out.println("APP_INFO APP_SET_ID " + id + " Scope " + scope + " Time taken " + (crtTime - startTime));
                            }
                        });

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        //Other Stuff
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    GDPR.setConsents(userConsent);

                } catch (Exception e) {
                }
                try {

                    CloudSyncManager.onExtensionInit();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    InitTracker.onModuleInitStarted("getInstallSourceInfo");
                    String installSource;
                    // API level 30 and up reads the installer from InstallSourceInfo; older levels
                    // use getInstallerPackageName. A null installer, or any Throwable from the
                    // lookup, is stored as "UnknownSource".
                    if (Build.VERSION.SDK_INT >= 30) {
                        PackageManager pm = ((Context) ExtensionManager.context).getPackageManager();
                        InstallSourceInfo sourceInfo = pm.getInstallSourceInfo(Utility.getPackageName());
                        installSource = sourceInfo.getInstallingPackageName();
                    } else {
                        installSource = ((Context) ExtensionManager.context).getPackageManager().getInstallerPackageName(((Context) ExtensionManager.context).getPackageName());
                    }

                    ExtensionManager.setInstalledFromSource(installSource);
                    if (ExtensionManager.getInstalledFromSource() == null)
                        ExtensionManager.setInstalledFromSource("UnknownSource");
                    InitTracker.onModuleInitComplete("getInstallSourceInfo", InitTracker.status.success);
                } catch (Throwable t) {
                    InitTracker.onModuleInitComplete("getInstallSourceInfo", InitTracker.status.failed);
                    ExtensionManager.setInstalledFromSource("UnknownSource");
                    t.printStackTrace();
                }

                try {
                    if (userConsent)
                        AppInitializeConfig.getInstance().checkAndDoLoopbackRequest();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    AppsFlyerManager.getInstance().waitForAttribution();
                } catch (Exception e) {
                }

                try {

                    // getServerFeedback sets the state to pending at its start; both outcomes here
                    // set it to finished, so waiters never see pending after the request has
                    // ended.
                    getServerFeedback();
                    ExtensionManager.serverFeedbackRequestState = serverFeedbackRequestStates.finished;
                } catch (Exception e) {
                    ExtensionManager.serverFeedbackRequestState = serverFeedbackRequestStates.finished;
                }
                try {
                    AdManager.init();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    AnalyticsManager.init();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    DynamicConfigManager.initializeServerResponseConfigs();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    DynamicConfigManager.initializeDynamicConfigs();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // Runs on the single notification executor so this work never overlaps the
                    // same work queued by onNewIntent; the launching intent is read from the
                    // current activity.
                    notificationLoggerService.execute(new Runnable() {
                        @Override
                        public void run() {
                            processReceivedNotifications();
                            onAppOpenedByNotification((((Activity) context).getIntent()));
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    WorkManagerHelper.clearErrorKeys();
                } catch (Exception e) {
                }
                try {
                    InitTracker.onModuleInitStarted("AnalyseStorage");
                    analyseStorage((Context) ExtensionManager.context);
                    InitTracker.onModuleInitComplete("AnalyseStorage", InitTracker.status.success);
                } catch (Exception ex) {
                    InitTracker.onModuleInitComplete("AnalyseStorage", InitTracker.status.failed);
                }

                // Runs last so that the report covers every step tracked above.
                InitTracker.fireAnalytics();
            }
        }, "init_2").start();

        // Called on the calling thread right after init_2 starts, so the consent callback can run
        // before the background steps have finished.
        if (consentListener != null) {
            if(userConsent){
                consentListener.onPositiveConsent();
            }else{
                consentListener.onDeclinedConsent();
            }
        }
    }

    /**
     * Keeps _init off the main thread: from the main thread it starts a new thread named init_1,
     * otherwise it renames the current thread to init_1 and runs _init there.
     */
    public static void init() {
        if (Utility.isMainUIThread()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    _init();
                }
            }, "init_1").start();
        } else {
            Thread.currentThread().setName("init_1");
            _init();
        }

    }

    /**
     * First init phase. It loads the cached response, starts the timeout timer, loads
     * AppInitializeConfig, starts the watchdog and the modules that need no consent, and then
     * either runs initOnConsent at once or leaves it to the consent flow.
     */
    private static void _init() {
        try {
            // An empty client token string resource raises an Error, which the catch(Exception)
            // below does not catch, so _init stops there.
            if(((Activity)context).getString(R.string.facebook_client_token).equals("")){
                throw new Error("NOTE>> MISSING FACEBOOK CLIENT TOKEN!!!!!!!!! Please add facebookClientToken to string.xml");
            }

            initStartTime = System.currentTimeMillis();
            serverFeedbackJSONCached = null;

            // Moves three keys out of the extension preferences first, so the cache check reads
            // them from NON_CLOUD_PREFS. Any failure, such as a stored response that does not
            // parse, leaves serverFeedbackJSONCached null.
            try {
                transferDataFromExtensionPrefsToNonCloudPrefs("RI_UUID", "");
                transferDataFromExtensionPrefsToNonCloudPrefs("last_cached_version_name_backendmanager", "");
                transferDataFromExtensionPrefsToNonCloudPrefs("ServerResponse", null);

                String cachedVersionName = Utility.readDataByPreferenceName(NON_CLOUD_PREFS, LAST_CACHED_VERSION_NAME_PREFS_KEY, "");
                if (cachedVersionName.equals(Utility.getAppVersionName())) {
                    String srvResponse = Utility.readDataByPreferenceName(NON_CLOUD_PREFS, SERVER_RESPONSE_PREFS_KEY, null);
                    serverFeedbackJSONCached = new JSONObject(srvResponse);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Defaults to 15000 ms; a stored remote_config_timeout_ms replaces it, and a value
            // that is not an integer keeps 15000.
            int defaultTimeout = 15000;
            try {
                defaultTimeout = Integer.parseInt(Storage.readData("remote_config_timeout_ms", defaultTimeout + ""));
            } catch (Exception e) {
                System.out.println("Timeout is not valid");
            }

            // A one-element array lets the timer task below change the limit, since the task can
            // only capture effectively final variables.
            final long[] timeout = {defaultTimeout};

            // Polls every 500 ms and counts only while not paused; any value other than -999 from
            // AppInitializeConfig replaces the limit on each tick. With 15000 ms and no pause, 30
            // ticks pass before onTimeout; a 4 s consent pause pushes it to about 19 s. An
            // interrupt, such as shutdownNow in onCreate, ends the wait and calls onTimeout at
            // once.
            remoteConfigTimeoutService.execute(new Runnable() {
                @Override
                public void run() {
                    long localTimer = 0;
                    try {
                        while (localTimer < timeout[0]) {
                            long to = AppInitializeConfig.getInstance().getRemote_config_timeout_ms();
                            if (to != -999) {
                                timeout[0] = to;
                            }
                            Thread.sleep(500);

                            if (!pauseRCTimeout) {
                                localTimer += 500;
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    RemoteConfigManager.onTimeout();
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // The start mark is taken before AppInitializeConfig.init, so the remote-config timing
            // includes that load.
            RemoteConfigManager.markStartTime();
            long st = System.currentTimeMillis();
            AppInitializeConfig.init(false);
            Log.d("ExtensionManager","App Initialize config "+(System.currentTimeMillis() - st));
        } catch (Exception ex) {
            InitTracker.onModuleInitComplete("AppInitConfig.init", InitTracker.status.failed);
        }
        // Read after AppInitializeConfig.init; if that init failed, these flags come from whatever
        // getInstance holds.
        if (AppInitializeConfig.getInstance().enableInstallReferrerViaDeepLink) {
            try {
                IntentDataLogger.onCreate();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if(AppInitializeConfig.getInstance().loadEmptyWebView){
            AdManager.loadEmptyWebView();
        }

        initANRWatchDog();
        RateMeManager.init();
        initStaticsWithoutConsent(idsDictionary);
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadPrivacyPolicyWebPage();
            }
        }).start();
        country = Utility.readData("country", "NA");
        // Paused here and unpaused by initOnConsent, so waiting for consent does not count toward
        // the timeout.
        setPauseRCTimeout(true);
        // When consent is not ready yet, the second phase is not started here.
        if(GDPR.isReady()){
            initOnConsent(context, idsDictionary);
        }
        isReady = true;
    }

    /**
     * A value of -1 means the setting is not configured; when both kill_time and anr_report_time
     * are -1 no watchdog starts. A -1 setting falls back to 5000 ms, and the check interval is the
     * smallest of the two capped at 5000. Example: kill_time 8000 and report -1 give 8000 and
     * 5000, so the interval is 5000.
     */
    private static void initANRWatchDog() {
        try {
            if (AppInitializeConfig.getInstance().kill_time != -1 || AppInitializeConfig.getInstance().anr_report_time != -1) {
                final int kill_time = AppInitializeConfig.getInstance().kill_time == -1 ? 5000 : AppInitializeConfig.getInstance().kill_time;
                final int anr_report_time = AppInitializeConfig.getInstance().anr_report_time == -1 ? 5000 : AppInitializeConfig.getInstance().anr_report_time;
                int time = Math.min(Math.min(kill_time, anr_report_time), 5000);
                // watchInMessageQueue selects RIAnrWatchDog, and none of the listener or
                // interceptor setup below applies to it.
                if (AppInitializeConfig.getInstance().watchInMessageQueue) {
                    new RIAnrWatchDog();
                } else {
                    ANRWatchDog watchDog = new ANRWatchDog(time);
                    watchDog.setANRListener(new ANRWatchDog.ANRListener() {
                        @Override
                        public void onAppNotResponding(ANRError error) {
                            // The crash listener fires only when kill_time was configured, not
                            // when it fell back to 5000.
                            if (AppInitializeConfig.getInstance().kill_time > -1) {
                                if (anrWatchDogCrashListener != null) {
                                    anrWatchDogCrashListener.onANRDetected(error);
                                }
                            }

                        }
                    });

                    if (AppInitializeConfig.getInstance().anr_report_time > -1) {
                        watchDog.setANRInterceptor(new ANRWatchDog.ANRInterceptor() {
                            @Override
                            public long intercept(long duration) {
                                // The report listener fires once per registration, since it is
                                // cleared after the first report.
                                if (duration >= AppInitializeConfig.getInstance().anr_report_time) {

                                    if (anrWatchDogReportListener != null) {
                                        anrWatchDogReportListener.onANRIntercepted(duration);
                                        anrWatchDogReportListener = null;
                                    }
                                }
                                // Returns the time left before kill_time, e.g. 8000 - 5000 = 3000
                                // ms.
                                return (kill_time - duration);
                            }
                        });
                    }
                    watchDog.setLogThreadsWithoutStackTrace(true);


                    watchDog.start();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets the activity and resets per-activity state. Every callback and both listener lists
     * become null here, so they must be registered again after onCreate.
     */
    public static void onCreate(Object anActivity) {
        context = anActivity;
        backupAndroidActivity = anActivity;
        ConsentDialogue.initStatic();
        GDPR.initStatic();
        resetPauseTime();
        InitTracker.init();
        RIAnalyticsAgent.onCreate();
        EventLogger.d();
        EventLogger.e("RI_onCreate");
        PushMessageManager.setExitListener(null);
        PushMessageManager.setMessageListener(null);
        AppsFlyerManager.onCreate();
        crashSaviourListener = null;
        getLocalizedText = null;
        consentListener = null;
        anrWatchDogCrashListener = null;
        anrWatchDogReportListener = null;
        lifeCycleEventListeners = null;
        extendedListeners = null;
        activityResultListener = null;
        // Rebuilt on each onCreate, so getCurrentSymbolForCode depends on onCreate having run.
        currenyCodeVsSymbolMapping = new DictionaryKeyValueTyped<>();
        currenyCodeVsSymbolMapping.put("USD", "$");
        currenyCodeVsSymbolMapping.put("INR", "₹");
        currenyCodeVsSymbolMapping.put("GBP", "£");
        currenyCodeVsSymbolMapping.put("EUR", "€");
        currenyCodeVsSymbolMapping.put("IDR", "Rp");
        currenyCodeVsSymbolMapping.put("BRL", "R$");

        try {
            // Any earlier executor is stopped with shutdownNow, which interrupts a running job;
            // for the timeout timer that triggers RemoteConfigManager.onTimeout.
            if (notificationLoggerService != null) {
                notificationLoggerService.shutdownNow();
            }
            notificationLoggerService = Executors.newSingleThreadExecutor();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (remoteConfigTimeoutService != null) {
                remoteConfigTimeoutService.shutdownNow();
            }
            remoteConfigTimeoutService = Executors.newSingleThreadExecutor();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Class.forName loads and initialises AsyncTask on the thread calling onCreate; a
            // Throwable here is ignored.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
            // ignored
        }


        try {
            DynamicConfigManager.initStatics();
        } catch (Exception e) {
        }
        try {
            AnalyticsManager.initStatics();
        } catch (Exception e) {
        }

        try {
            AdManager.initStatics();
        } catch (Exception e) {

        }

        // The consent info request runs on its own thread so onCreate does not block on it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ConsentDialogue.requestConsentInfoUpdate();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }

    /**
     * Session detection uses pausedTime, which is 0 when onResume or onCreate ran since the last
     * onPause. In this and the other forwarders below, a Throwable from one listener stops the
     * listeners after it.
     */
    public static void onStart() {
        EventLogger.e("RI_onStart");
        Debug.print("ExtensionManager#onStart()");

        Locale.setDefault(Locale.ENGLISH);
        isAppInForeground = true;
        AppInitializeConfig.getInstance().checkForNewSession(pausedTime);
        //Pass onStart to extension listeners
        if (lifeCycleEventListeners == null || lifeCycleEventListeners.size() == 0) return;
        try {
            for (int i = 0; i < lifeCycleEventListeners.size(); i++) {
                lifeCycleEventListeners.get(i).onStart();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores context from backupAndroidActivity and restarts startTime, which the App Set
     * callback uses to report its latency.
     */
    public static void onResume(Object a) {
        isAppInForeground = true;
        resetPauseTime();
        EventLogger.e("RI_onResume");
        context = backupAndroidActivity;
        Debug.print("ExtensionManager#onResume()");
        ExtensionManager.startTime = System.currentTimeMillis();
        Locale.setDefault(Locale.ENGLISH);
        //Pass onResume to extension listeners
        if (lifeCycleEventListeners == null || lifeCycleEventListeners.size() == 0) return;
        try {
            for (int i = 0; i < lifeCycleEventListeners.size(); i++) {
                lifeCycleEventListeners.get(i).onResume(a);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Analytics and cloud sync are paused before the early return, so they run even when no
     * listeners are registered; the game-time thread sits after it and runs only when at least one
     * listener exists and logGameTimeSpent is set.
     */
    public static void onPause(Object o) {
        pausedTime = System.currentTimeMillis();
        EventLogger.e("RI_onPause");
        Debug.print("ExtensionManager#onPause()");

        Locale.setDefault(Locale.ENGLISH);
        isAppInForeground = false;
        RIAnalyticsAgent.onPause();
        CloudSyncManager.onPause();
        //Pass onPause to extension listeners
        if (lifeCycleEventListeners == null || lifeCycleEventListeners.size() == 0) return;
        if(AppInitializeConfig.getInstance().logGameTimeSpent){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Utility.getGameTimeSpent();
                }
            }).start();

        }
        try {
            for (int i = 0; i < lifeCycleEventListeners.size(); i++) {
                lifeCycleEventListeners.get(i).onPause(o);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void onStop() {
        EventLogger.e("RI_onStop");
        Debug.print("ExtensionManager#onStop()");
        //Pass onStop to extension listeners
        if (lifeCycleEventListeners == null || lifeCycleEventListeners.size() == 0) return;
        try {
            for (int i = 0; i < lifeCycleEventListeners.size(); i++) {
                lifeCycleEventListeners.get(i).onStop();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void onBackKey(Object o) {
        Debug.print("ExtensionManager#onBackKey()");
        //Pass onBackKey to extension listeners
        if (lifeCycleEventListeners == null || lifeCycleEventListeners.size() == 0) return;
        try {
            for (int i = 0; i < lifeCycleEventListeners.size(); i++) {
                lifeCycleEventListeners.get(i).onBackKey(o);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void onActivityResult(int aRequestCode, int aResultCode, Object anIntent) {
        Locale.setDefault(Locale.ENGLISH);
        //Pass onActivityResult to extension listeners
        if (lifeCycleEventListeners == null || lifeCycleEventListeners.size() == 0) return;
        try {
            for (int i = 0; i < lifeCycleEventListeners.size(); i++) {
                lifeCycleEventListeners.get(i).onActivityResult(aRequestCode, aResultCode, anIntent);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Queued on the same single-thread executor as the init_2 notification job, so pending
     * received-notification keys are handled before the click from this intent is logged.
     */
    public static void onNewIntent(Intent intent) {

        try {
            notificationLoggerService.execute(new Runnable() {
                @Override
                public void run() {
                    processReceivedNotifications();
                    onAppOpenedByNotification(intent);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs the focus change twice, through AnalyticsManager and as a synchronous event with
     * session and day numbers; a focus loss also notifies RIAnalyticsAgent. Any Throwable,
     * including one from the listener loop, is printed and swallowed.
     */
    public static void onFocusChanged(boolean aHasFocus) {
        try {
            DictionaryKeyValue params = new DictionaryKeyValue();
            params.put("hasFocus", aHasFocus);
            AnalyticsManager.logEvent("onWindowFocusChanged", params, false);
            HashMap<String, String> syncParams = new HashMap<>();
            syncParams.put("hasFocus", aHasFocus + "");
            syncParams.put("session_num", launchCount + "");
            syncParams.put("day_num", ExtensionManager.currentDay);
            RIAnalyticsAgent.logEvent("onWindowFocusChangedSynchronous", syncParams, null);
            if(!aHasFocus){
                RIAnalyticsAgent.onWindowFocusLost();
            }
            //Pass onFocusChanged to extension listeners
            for (int i = 0; i < lifeCycleEventListeners.size(); i++) {
                lifeCycleEventListeners.get(i).onFocusChanged(aHasFocus);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The listeners are cleared after being told of the exit, so later forwarders return early
     * until a new list is set.
     */
    public static void onExit(Object o) {
        RIAnalyticsAgent.onExit();
        IAP.onExit(o);
        EventLogger.e("RI_onExit");
        AdManager.onExit();
        Debug.print("ExtensionManager#onExit()");
        isExit = true;
        if (lifeCycleEventListeners == null || lifeCycleEventListeners.size() == 0) return;
        try {
            for (int i = 0; i < lifeCycleEventListeners.size(); i++) {
                lifeCycleEventListeners.get(i).onExit(o);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        lifeCycleEventListeners.clear();
    }

    public static void setGPGSFlag(boolean b) {
        isGPGSEnabled = b;
    }

    public static boolean isGPGSEnabled() {
        return isGPGSEnabled;
    }

    /**
     * Any string Utility.isUUIDString accepts is always excluded; other keys are compared in lower
     * case, so "UserName" matches an added "username".
     */
    public static boolean excludePostParam(String str) {
        if (Utility.isUUIDString(str)) {
            return true;
        }
        boolean result = false;
        if (postParamExclusionList != null) {
            result = postParamExclusionList.contains(str.toLowerCase(Locale.ENGLISH));
        }
        return result;
    }

    public static void addToExclusionSet(String aDataKey) {
        if (postParamExclusionList == null) {
            postParamExclusionList = new HashSet<>();
        }
        aDataKey = aDataKey.toLowerCase(Locale.ENGLISH);
        postParamExclusionList.add(aDataKey);
    }

    /**
     * The stored listener gets only results with PERMISSION_REQUEST_CODE and is then cleared; the
     * granted or denied analytics run for every request code. An empty grantResults counts each
     * permission as denied, and any exception in the loop is swallowed.
     */
    public static void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        //Permission Stuff
        if (activityResultListener != null && requestCode == PERMISSION_REQUEST_CODE) {
            System.out.println("<<Permission>> onRequestPermissionResult.." + requestCode + "-" + permissions + "-" + grantResults);
            activityResultListener.onRequestPermissionResult(requestCode, permissions, grantResults);
            activityResultListener = null;
        }
        try {
            for(int i=0;i<permissions.length;i++) {
                if(grantResults.length==0 || grantResults[i] !=  PackageManager.PERMISSION_GRANTED){
                    AnalyticsManager.logPermissionDeniedEvent(permissions[i]);
                } else if(grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    AnalyticsManager.logPermissionGrantedEvent(permissions[i]);
                }
            }
        } catch (Exception e) {
        }


    }

    /**
     * Blocking fetch of the server feedback JSON; it waits on asset bundles and the network, so it
     * must run off the main thread. Failures are logged as analytics and leave serverFeedbackJSON
     * null unless a cached response is used.
     */
    public static void getServerFeedback() {
        InitTracker.onModuleInitStarted("getServerFeedback");
        serverFeedbackJSON = null; //resetting the server feedback
        serverFeedbackRequestState = serverFeedbackRequestStates.pending;

        if (testFeedbackJson) {
            String json = Utility.readJsonFromPath(true, "testJson.json");
            try {
                serverFeedbackJSON = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Log.d("ExtensionManager","Getting String Response From Server ");
            // Records the campaign referrer sent with this request so
            // getLastSyncedCampaignParameter can report it.
            setServerSyncedCampaignReferrer(Storage.readData("campaignReferrer", "NA"));
            String params = Utility.getParametersAsString(Utility.getRequestParameters(true));

            long time_when_bundle_accessed = System.currentTimeMillis();
            InitTracker.onModuleInitStarted("AssetBundleManager_wait");

            // Unless PlatformService.isUnity() is true, it waits in 16 ms steps until
            // AssetsBundleManager reports it is initialised, with no upper limit.
            if (!PlatformService.isUnity()) {
                while (!AssetsBundleManager.isInitialized()) {
                    Utility.sleepThread(16);
                }
            }

            if (!AssetsBundleManager.isIsDisabled()) {
                Debug.print("Wait Time>>" + (System.currentTimeMillis() - time_when_bundle_accessed));
                AssetsBundleManager.BundlesMetaData bundlesMetaData = AssetsBundleManager.getPreloadedBundlesMetData();
                // Preloaded bundle names are sent only when present, and initialize=true goes with
                // them.
                if (bundlesMetaData.bundleString != null && !bundlesMetaData.bundleString.isEmpty()) {
                    params += "&bundleName=" + bundlesMetaData.bundleString;
                    params += "&initialize=true";
                }
                InitTracker.onModuleInitComplete("AssetBundleManager_wait", InitTracker.status.success);
            } else {
                InitTracker.onModuleInitComplete("AssetBundleManager_wait", InitTracker.status.disabled);
            }

            long time_before_getting_string = System.currentTimeMillis();
            // ExtensionConstants.NETWORK_CODE_SERVER_FEEDBACK tags this request. The same key is later
            // used to look up the failure reason in the network dictionary.
            String responseFromServer = Utility.getStringResponseFromServer(feedbackURL, params, "POST", ExtensionConstants.NETWORK_CODE_SERVER_FEEDBACK);
            long time_when_string_received = System.currentTimeMillis();

            if (responseFromServer == null) {
                Debug.print("Failed to get ad orders from server");
                try {
                    DictionaryKeyValue data = new DictionaryKeyValue();
                    DictionaryKeyValue dict = Utility.getNetworkDictionary();
                    if (dict != null) {
                        if (dict.containsKey(ExtensionConstants.NETWORK_CODE_SERVER_FEEDBACK)) {
                            data.put("reason", dict.get(ExtensionConstants.NETWORK_CODE_SERVER_FEEDBACK));
                        }
                    }
                    data.put("isInternetConnected", Utility.isInternetConnected());
                    AnalyticsManager.logExtensionEvent("ri_serverFeedbackFailed", data, false);
                } catch (Exception e) {
                }
            } else {
                DictionaryKeyValue data = new DictionaryKeyValue();
                data.put("isInternetConnected", Utility.isInternetConnected());
                // Duration in seconds as a float, e.g. 2500 ms gives 2.5.
                data.put("timeInSec", ((time_when_string_received - time_before_getting_string) / 1000f));
                if (Utility.isInternetConnected()) {
                    data.put("isWiFi", Utility.isWiFiConnected());
                }

                AnalyticsManager.logExtensionEvent("ri_serverFeedbackReceived", data, false);
            }
            // With caching enabled, a failed request falls back to the stored response only if it
            // was saved for the same app version name; otherwise the stale entry is removed. A
            // successful response is saved with the current version.
            if (AppInitializeConfig.getInstance().isEnableCachedServerResponse()) {
                System.out.println("ResponseCache>> Server response cache is enabled");

                if (responseFromServer == null) {
                    String cachedAppVersionName = Utility.readDataByPreferenceName(NON_CLOUD_PREFS, LAST_CACHED_VERSION_NAME_PREFS_KEY, "");

                    if (cachedAppVersionName.equals(Utility.getAppVersionName())) {
                        //Means Cached Server Response Available for App Version: Utility.getAppVersionName()
                        isUsingCachedServerResponse = true;
                        System.out.println("ResponseCache>> Server response will read from cache");
                        responseFromServer = Utility.readDataByPreferenceName(NON_CLOUD_PREFS, SERVER_RESPONSE_PREFS_KEY, null);
                    } else {
                        isUsingCachedServerResponse = false;
                        System.out.println("ResponseCache>> Version does not match for cached Server Response");
                        Utility.removeDataByPreferenceName(NON_CLOUD_PREFS, SERVER_RESPONSE_PREFS_KEY);
                    }
                } else {
                    isUsingCachedServerResponse = false;
                    //Saving the server response for App version: Utility.getAppVersionName()
                    System.out.println("ResponseCache>> Server response will save in cache");
                    saveServerResponseInCache(responseFromServer);
                }
            }

            try {
                if (responseFromServer != null) {
                    serverFeedbackJSON = new JSONObject(responseFromServer);
                    Log.d("ExtensionManager","Successful String response from server ");
                    InitTracker.onModuleInitComplete("getServerFeedback", InitTracker.status.success);
                } else {
                    InitTracker.onModuleInitComplete("getServerFeedback", InitTracker.status.failed);
                }
                // Runs after both outcomes of the parse above, unless the parse throws first.
                Utility.getInstalledApps();
            } catch (Exception e) {
                Debug.print("getServerFeedback Server Response exception");
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when there is no feedback JSON, no "event" object, or no such key; the last
     * case throws JSONException inside and is caught.
     */
    public static String getEventString(String key) {
        if (serverFeedbackJSON != null) {
            try {
                if (serverFeedbackJSON.has("event")) {
                    return serverFeedbackJSON.getJSONObject("event").getString(key);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static void setServerSyncedCampaignReferrer(String lastSyncedCampaignParameter) {
        ExtensionManager.lastSyncedCampaignParameter = lastSyncedCampaignParameter;
    }

    /**
     * Posts the request parameters plus the caller's data and returns the server's text; an empty
     * dialogText shares it with a default prefix. Any exception returns "".
     */
    public static String getSharableLink(String dataFromServerResponse, Boolean showDialog, String dialogText) {
        try {
            String url = "https://backend.example/InstallReferrer/GenerateSharableLink.php?";
            String params = Utility.getParametersAsString(Utility.getRequestParameters(false));
            params += dataFromServerResponse;
            String response = Utility.getStringResponseFromServer(url, params, "POST");
            if (showDialog) {
                if (dialogText.equals("")) {
                    showSharedDialogBox(response, "Hey check out my app at: ");

                } else
                    showSharedDialogBox(response, dialogText);

            }
            return response;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The parameters are built as the caller's params, then the payload, then the standard request
     * parameters.
     */
    public static void consumeDownloads(String trackingLink, String params) {
        try {
            String url = "https://backend.example/InstallReferrer/ConsumeDownloads.php?";
            params += "&payload=" + trackingLink;
            params += Utility.getParametersAsString(Utility.getRequestParameters(false));
            Utility.getStringResponseFromServer(url, params, "POST");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * consumeDownloads receives the raw response; the caller gets it with each "|" replaced, e.g.
     * "a|b" becomes "a&&b". Any exception returns "".
     */
    public static String checkSharedDownloads(String params, Boolean consumeDownloads) {
        try {
            String url = "https://backend.example/InstallReferrer/ChecksDownloads.php?";
            String requestParams = Utility.getParametersAsString(Utility.getRequestParameters(false));
            String response = Utility.getStringResponseFromServer(url, requestParams + params, "POST");
            /* If we are consuming downloads, we call consumeDownloads
            without any additional param*/
            if (consumeDownloads)
                consumeDownloads(response, "");
            return response.replace("|", "&&");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * The shared text is the prefix followed directly by the link, with the app name as the
     * subject.
     */
    public static void showSharedDialogBox(String getFileLink, String appendBeforeFileLink) {
        try {
            Intent sharingIntent = new Intent();
            sharingIntent.setAction(Intent.ACTION_SEND);
            sharingIntent.putExtra(Intent.EXTRA_TEXT, appendBeforeFileLink + getFileLink);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, Utility.getAppName());
            ((Activity) context).startActivity(sharingIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Writes the response and the current version name together, which is the pair that the
     * version check in _init and getServerFeedback compares.
     */
    public static void saveServerResponseInCache(String responseFromServer) {
        if (AppInitializeConfig.getInstance().isEnableCachedServerResponse()) {
            Utility.saveDataByPreferenceName(NON_CLOUD_PREFS, SERVER_RESPONSE_PREFS_KEY, responseFromServer);
            Utility.saveDataByPreferenceName(NON_CLOUD_PREFS, LAST_CACHED_VERSION_NAME_PREFS_KEY, Utility.getAppVersionName());
        }
    }

    public static enum serverFeedbackRequestStates {
        pending,
        finished,
    }

    public static void setConsentListener(ConsentListener consentListener) {
        ExtensionManager.consentListener = consentListener;
    }

    /**
     * One listener serves both roles; the report role is cleared after its first report, while the
     * crash role stays.
     */
    public static void setAnrWatchDogListener(ANRWatchDogListener anrWatchDogListener) {
        ExtensionManager.anrWatchDogCrashListener = anrWatchDogListener;
        ExtensionManager.anrWatchDogReportListener = anrWatchDogListener;
    }

    public static boolean isReady() {
        return isReady;
    }

    /**
     * Blocking request; _init runs it on its own thread and stores the returned page text in
     * PermissionManager.webPage.
     */
    public static void loadPrivacyPolicyWebPage(){
        String params = Utility.getParametersAsString(Utility.getRequestParameters(false));
        PermissionManager.webPage = Utility.getStringResponseFromServer(gdprURL, params, "POST");
    }

    /**
     * Walks the app's data directory, the parent of the files directory, summing file sizes. It
     * resets the static counters first because browseFiles writes its results into them, so two
     * runs must not overlap.
     */
    public static void analyseStorage(android.content.Context context){
        long s = System.currentTimeMillis();
        fileSizes = new DictionaryKeyValueTyped<>();
        dynamiciapSize = 0;
        fileSize = 0;
        sharedPrefSize = 0;
        totalSize = 0;
        // Fills fileSizes and the static size counters as a side effect while returning the grand
        // total.
        long total_space = browseFiles(context.getFilesDir().getParentFile());

        Log.d(STORAGE_RESULT_TAG,"App uses "+total_space+" total bytes Calculated in "+(System.currentTimeMillis()-s)+" MS");

        DictionaryKeyValue data = new DictionaryKeyValue();
        data.put("totalSizeMB",bytesToMB(total_space));


        getPrefsInfo(data,fileSizes);
        getFilesInfo(data,fileSizes);

        data.put("dynamiciap",bytesToMB(dynamiciapSize));

        Log.d(STORAGE_RESULT_TAG,data.toString());
        AnalyticsManager.logExtensionEvent("ri_app_storage_info",data,false);
    }

    /**
     * Set by browseFiles when it meets a directory whose path ends with the matching name.
     */
    static long sharedPrefSize;
    static long fileSize;
    static long dynamiciapSize;
    static long totalSize;

    /**
     * Depth-first sum of file lengths under dir. Directory totals are kept by path suffix, and
     * files whose names contain a marker are kept by file name, so equal names in different
     * directories overwrite each other.
     */
    private static long browseFiles(File dir) {
        long total_space = 0;
        File[] folders = dir.listFiles();

        for (int i = 0; i < folders.length; i++) {
            String path = folders[i].getPath();

            if (folders[i].isDirectory()) {
                long size = browseFiles(folders[i]);
                total_space += size;

                if (path.endsWith("/shared_prefs")) sharedPrefSize = size;
                if (path.endsWith("/app_dynamiciap")) dynamiciapSize = size;
                if (path.endsWith("/files")) fileSize = size;
                // Stored under the folder name, which is the key getFilesInfo reads back.
                if (path.endsWith("/assets_bundles") || path.endsWith("/assets_bundles_extracted")) fileSizes.put(folders[i].getName(), size);


            } else {
                total_space += folders[i].length();

                String fName = folders[i].getName();
                if (fName.contains("com.taltavik"))
                    fileSizes.put(fName, folders[i].length());
                if (fName.contains("_remote_config_"))
                    fileSizes.put(fName, folders[i].length());
                if (fName.contains("_ri_remote_config_"))
                    fileSizes.put(fName, folders[i].length());
                if (fName.contains("analyticsReport_cached"))
                    fileSizes.put(fName, folders[i].length());


            }


        }

        if (dir.isDirectory() && Debug.allowPrinting)
            Log.d(STORAGE_TAG, dir.getAbsolutePath() + " uses " + total_space + " bytes");

        return total_space;
    }

    private static final String STORAGE_RESULT_TAG = "storageAnalyserResult";
    private static final String STORAGE_TAG = "storageAnalyser";

    /**
     * Divides by 1048576 (2^20), e.g. 3145728 bytes gives "3.000"; 500 bytes gives 0.000477, shown
     * as "0.000" and reported as "0".
     */
    public static String bytesToMB(long totalSpace) {
        String str = new DecimalFormat("#0.000").format(totalSpace/1048576f);
        return (str.equals("0.000") ? "0" : str);
    }

    private static void getFilesInfo(DictionaryKeyValue data,DictionaryKeyValueTyped<String,Long> fileSizes){
        try {
            data.put("files_totalSizeMB", bytesToMB(fileSize));
            // These lookups find only entries whose name matches exactly; anything else reports
            // "0".
            data.put("assets_bundles",bytesToMB(fileSizes.get("assets_bundles",0l)));
            data.put("assets_bundles_extracted",bytesToMB(fileSizes.get("assets_bundles_extracted",0l)));
            data.put("analyticsReport_cached", bytesToMB(fileSizes.get("analyticsReport_cached",0l)));

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private static void getPrefsInfo(DictionaryKeyValue data,DictionaryKeyValueTyped<String,Long> fileSizes){
        try {
            data.put("shared_prefs_totalSizeMB", bytesToMB(sharedPrefSize));
            // Shared-preference files are stored under their file names, so these exact names
            // select the two config files.
            data.put("store_data_keys",bytesToMB(fileSizes.get("_remote_config_.xml",0l)));
            data.put("remote_config_keys",bytesToMB(fileSizes.get("_ri_remote_config_.xml",0l)));

            Object[] keySet = fileSizes.getAllKeys();
            for (int i = 0; i < keySet.length; i++) {
                String key = keySet[i].toString();
                // The prefix is stripped for the report key. For example,
                // "com.taltavik.extension.xml" becomes "extension.xml". Backup files containing
                // ".bak" are skipped.
                if (key.contains("com.taltavik.") && !key.contains(".bak")) {
                    // The prefix is stripped for the report key. For example,
                    // "com.taltavik.extension.xml" becomes "extension.xml". Backup files
                    // containing ".bak" are skipped.
                    data.put(key.replace("com.taltavik.", ""),bytesToMB(fileSizes.get(key,0l)));
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Logs one event per stored received-notification record, then deletes those records. It
     * iterates over a copy of the preference map, so the keys can be collected and removed only
     * after the loop.
     */
    private static void processReceivedNotifications(){
        try {
            HashSet<String> keysToDelete = new HashSet<>();
            SharedPreferences preferences = Utility.getExtensionPrefs();
            Map<String, Object> keysAndValues = new HashMap<>();
            keysAndValues.putAll(preferences.getAll());
            Iterator<?> iterator = keysAndValues.entrySet().iterator();


            while (iterator.hasNext()) {
                Map.Entry pair = (Map.Entry) iterator.next();

                if(pair ==null || pair.getKey() ==null){
                    continue;
                }

                String key = (String) pair.getKey();

                // Pipe-separated record of delay, title, content and an optional payload, e.g.
                // "30|Hi|Back soon" gets payload "{}". The key is deleted even when the record has
                // too few parts and its event is skipped.
                if (key.startsWith("alarm_notification_received_")) {
                    keysToDelete.add(key);
                    String keyValue = (String) keysAndValues.get(key);
                    String[] values = keyValue.split("\\|");
                    try {
                        DictionaryKeyValue data = new DictionaryKeyValue();

                        data.put("delay", values[0]);
                        data.put("title",values[1]);
                        data.put("content",values[2]);
                        if(values.length > 3) {
                            data.put("payload",getValueForPayLoad(values));
                        } else {
                            data.put("payload","{}");
                        }
                        AnalyticsManager.logExtensionEvent("ri_notificationReceived", data, false);
                    } catch (Exception e) {
                        //Fail silently
                    }
                }

                // Older records split on "_" into delay, title and content, with no payload.
                if (key.startsWith("notification_received_")) {
                    keysToDelete.add(key);

                    String keyValue = (String) keysAndValues.get(key);
                    String[] values = keyValue.split("_");
                    try {
                        DictionaryKeyValue data = new DictionaryKeyValue();
                        data.put("delay", values[0]);
                        data.put("title",values[1]);
                        data.put("content",values[2]);
                        AnalyticsManager.logExtensionEvent("ri_notificationReceived", data, false);
                    } catch (Exception e) {
                        //Fail silently
                    }
                }
            }

            iterator = keysToDelete.iterator();
            while (iterator.hasNext()) {
                try {
                    Storage.removeData((String) iterator.next());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            // stops silently; collected keys are not removed
        }
    }

    @NonNull
    private static String getValueForPayLoad(String[] values) {
        // The literal text "null" is turned into an empty JSON object "{}".
        String value = values[3];
        if(value != null && !value.equals("null")) {
            value = values[3];
        } else {
            value = "{}";
        }
        return value;
    }

    /**
     * Only intents carrying a "delay" extra count as notification clicks; missing title or content
     * log "NA", and the payload is read from "payload_data" with "{}" as default.
     */
    private static void onAppOpenedByNotification(Intent intent) {
        try {
            if(intent == null || intent.getExtras() == null) {
                return;
            }
            DictionaryKeyValue data = new DictionaryKeyValue();
            if(intent.getExtras().containsKey("delay")){
                String delay = getExtrasString(intent,"delay", "NA");
                String title = getExtrasString(intent,"title", "NA");
                String content = getExtrasString(intent,"content", "NA");
                String payload = getExtrasString(intent,"payload_data", "{}");
                data.put("delay", delay);
                data.put("title",title);
                data.put("content",content);
                data.put("payload",payload);
                AnalyticsManager.logExtensionEvent("ri_notificationClicked", data, false);
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private static String getExtrasString(Intent intent, String key, String defaultValue){
        return intent.getExtras().getString(key, defaultValue);
    }

    private static int getExtasInt(Intent intent, String key, int defaultValue){
        return intent.getExtras().getInt(key, 999);
    }

    public static void setNotificationId(String notification_id){
        ExtensionManager.notification_id = notification_id;
    }

    /**
     * Never returns null; null becomes "NA".
     */
    public static String getNotification_id() {
        return notification_id == null ? "NA" : notification_id;
    }

    /**
     * The focus request runs on a new thread when called from the main thread or from a thread
     * whose name contains "glthread", and inline otherwise.
     */
    public static void pause3rdPartyMusicPlayer(final AudioFocusListener listener) {
        if((Utility.isMainUIThread() || Thread.currentThread().getName().toLowerCase().contains("glthread"))){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    _pause3rdPartyApp(listener);
                }
            }).start();
        }else {
            _pause3rdPartyApp(listener);
        }
    }

    private static void _pause3rdPartyApp(AudioFocusListener listener) {
        try {
            // Requests focus only when the config flag is set and the current activity implements
            // the focus listener; the listener gets the raw request result, such as
            // AUDIOFOCUS_REQUEST_GRANTED.
            if (AppInitializeConfig.getInstance().pause3rdPartyMusic) {
                if(context instanceof AudioManager.OnAudioFocusChangeListener) {

                    int res = -1;
                    AudioManager am = (AudioManager) ((Activity)context).getSystemService(Context.AUDIO_SERVICE);
                    res = am.requestAudioFocus((AudioManager.OnAudioFocusChangeListener)context, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                    System.out.println("<<AUDIO>> EXT "+res);
                    if(listener!=null) {
                        listener.onAudioFocusRequestResult(res);
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private static void resetPauseTime() {
        pausedTime = 0;
    }

    public static void setPauseRCTimeout(boolean pause) {
        System.out.println("RC timer paused: " + pause);
        pauseRCTimeout = pause;
    }

    /**
     * A one-shot callback consumed by the next onRequestPermissionResult with
     * PERMISSION_REQUEST_CODE.
     */
    public static void setActivityListener(PermissionResultListener listener) {
        activityResultListener = listener;
    }

    /**
     * Catches Throwable so that a failure, including one raised while loading classes, is recorded
     * as failed in InitTracker.
     */
    private static void initializeFirebaseLibrary() {
        try {
            InitTracker.onModuleInitStarted("FirebaseApp.init");
            PushMessageManager.initFirebaseLibrary();
            InitTracker.onModuleInitComplete("FirebaseApp.init", InitTracker.status.success);
        } catch (Throwable t) {
            InitTracker.onModuleInitComplete("FirebaseApp.init", InitTracker.status.failed);
            t.printStackTrace();
        }

    }

    /**
     * Unlike the other forwarders, these two use extendedListeners and skip null entries.
     */
    public static void onRestoreInstanceState(Bundle bundle) {
        Debug.print("ExtensionManager#onRestoreInstanceState()");
        //Pass onRestoreInstanceState to extension listeners
        if (extendedListeners == null || extendedListeners.size() == 0) return;
        try {
            for (int i = 0; i < extendedListeners.size(); i++) {
                ExtendedLifeCycleEventListener lifeCycleEventListener = extendedListeners.get(i);
                if (lifeCycleEventListener != null) {
                    lifeCycleEventListener.onRestoreInstanceState(bundle);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void onSaveInstanceState(Bundle bundle) {
        Debug.print("ExtensionManager#onSaveInstanceState()");
        //Pass onSaveInstanceState to extension listeners
        if (extendedListeners == null || extendedListeners.size() == 0) return;
        try {
            for (int i = 0; i < extendedListeners.size(); i++) {
                ExtendedLifeCycleEventListener lifeCycleEventListener = extendedListeners.get(i);
                if (lifeCycleEventListener != null) {
                    lifeCycleEventListener.onSaveInstanceState(bundle);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Null or empty values are ignored; others are saved, and _init reads the value back into
     * country.
     */
    public static void setCountry(String AppCountry) {
        if(AppCountry != null && !AppCountry.equalsIgnoreCase("")) {
            country = AppCountry;
            Storage.saveData("country", country);
        }
    }

    public static Object getDay() {
        // Returns the Integer 0 when no day is known, otherwise the day String.
        return currentDay==null?0:currentDay;
    }
    public static void exit(){
        ((Activity) context).finish();
    }

    public static String getInstalledFromSource() {
        return installedFromSource;
    }

    public static void setInstalledFromSource(String installedFromSource) {
        ExtensionManager.installedFromSource = installedFromSource;
    }

    public static String getAppSetID() {
        return appSetID;
    }

    private static void setAppSetID(String appSetID) {
        ExtensionManager.appSetID = appSetID;
    }

    public static String getLastSyncedCampaignParameter(){
        return lastSyncedCampaignParameter;
    }

    /**
     * Reads, increments and saves the launch count, then the day count. A stored value that does
     * not parse becomes 0 and then 1, so that launch counts as the first; a stored "4" becomes 5.
     */
    public static void initSessionNumAnddayNum(){
        try {
            launchCount = Integer.parseInt(Utility.readData("launchCount", "0"));
        } catch (Exception e) {
            launchCount = 0;
            Debug.print("EXCEPTION IN LAUNCH COUNT" + e.getMessage());
            e.printStackTrace();
        }

        try {
            launchCount++;
            Utility.saveData("launchCount", "" + launchCount);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            //Querying the day count
            currentDay = Utility.getDaysSinceFirstLaunch();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Moves a key only when it holds something other than its default, e.g. any stored server
     * response but not an empty UUID. It is removed from the old store after it has been copied.
     */
    private static void transferDataFromExtensionPrefsToNonCloudPrefs(String key, String defaultValue) {
        String value = Storage.readData(key, defaultValue);
        if (value != null && !value.equals(defaultValue)) {
            Utility.saveDataByPreferenceName(NON_CLOUD_PREFS, key, value);
            Storage.removeData(key);
        }
    }


}
