/*
 * Records how long each startup module takes and how it ends, then sends everything as one
 * analytics event. init resets the counters and creates the maps, so it must run before the module
 * callbacks; otherwise those callbacks fail on null maps and only print the exception.
 * onModuleInitStarted stores a start time, and onModuleInitComplete turns it into elapsed seconds,
 * a status and a thread name. Both give a module a sequence number the first time it is seen.
 * fireAnalytics then logs "ri_ext_initialized" with the totals and one JSON entry per slow module.
 */
package com.taltavik.riextensions;

import android.util.Log;

import com.taltavik.riextensions.analytics.AnalyticsManager;
import com.taltavik.riextensions.utilities.DictionaryKeyValue;
import com.taltavik.riextensions.utilities.Utility;

import java.util.HashMap;

import org.json.JSONObject;

public class InitTracker
{
    /**
     * Outcome recorded for a module by onModuleInitComplete.
     */
    public enum status
    {
        success, failed, disabled, pending
    }

    private final static String INIT_TRACKER = "initTracker";
    /**
     * Module names used by callers. Dots become underscores when a name is used as a key, e.g.
     * "FacebookSdk.init" is stored as "FacebookSdk_init".
     */
    public final static String FB_SDK_INIT = "FacebookSdk.init";
    public final static String RI_ANALYTICS_INIT = "RIAnalyticsAgent.init";
    public final static String FIREBASE_ANALYTICS_INIT = "FirebaseAnalytics.init";
    public final static String RC_FETCH_AND_ACTIVATE = "RC.fetchAndActivate";
    public final static String PROCESS_DYNAMIC_CONFIG = "DynamicConfig.Process";
    public final static String IN_APP_BILLING = "InAppBilling";
    public final static String FIREBASE_SDK = "FirebaseApp.init";
    public final static String GAME_ANALYTICS_INIT = "GameAnalytics.init";
    public final static String NOTIFICATIONS = "NotifManager.init";
    public final static String PROMO = "getNotifFromServer";
    public final static String APPS_FLYER_ATTRIBUTION = "AppsFlyerManager.init";
    public final static String AF_WAIT_FOR_ATTRIBUTION = "AF.waitForAttribution";
    public final static String INSTALL_REFERRER_ATTRIBUTION = "InstallReferrer.init";
    public final static String INSTALL_REFERRER_WAIT_FOR_ATTRIBUTION = "IR.waitForAttribution";
    public final static String INSTALL_SOURCE_INFO = "getInstallSourceInfo";
    public final static String ASSET_BUNDLE_WAIT = "AssetBundleManager_wait";
    public final static String BACK_END_MANAGER_REQ = "getServerFeedback";
    public final static String CLOUD_SYNC_INIT = "CloudSyncManager.init";
    public final static String ANALYSE_STORAGE = "AnalyseStorage";
    public final static String APP_INIT_CONFIG_REQ = "AppInitConfig.init";
    public final static String GDPR = "GDPR";
    public final static String APP_INIT_CONFIG_LOOP_BACK_REQ = "AppInitConfig_loopBack";
    /**
     * Wall-clock milliseconds taken in init; fireAnalytics measures the total init time from here.
     */
    public static long startTime;

    /**
     * Running totals fed by onPostParamRequestedFinished and onParamStringConversionFinished;
     * sequenceNum counts distinct modules seen so far.
     */
    public static int reqParamCount;
    public static long paramEncodeTime;
    public static long reqParamTime;
    public static int sequenceNum;

    /**
     * Maps a module key to the order in which it was first seen.
     */
    private static HashMap<String, Integer> sequence;

    /**
     * Per-module maps, all keyed by the underscored module name.
     */
    private static HashMap<String, Long> moduleStartTime;
    private static HashMap<String, Float> modulesInitTime;
    private static HashMap<String, status> modulesInitStatus;
    private static HashMap<String, String> modulesInitThreadIds;

    private static void logDebug(String message)
    {
        Log.d(INIT_TRACKER, message);
    }

    /**
     * Calling init again discards everything recorded so far.
     */
    public static void init()
    {
        reqParamCount = 0;
        paramEncodeTime = 0;
        reqParamTime = 0;
        startTime = System.currentTimeMillis();
        moduleStartTime = new HashMap<>();
        modulesInitTime = new HashMap<>();
        modulesInitStatus = new HashMap<>();
        modulesInitThreadIds = new HashMap<>();
        sequence = new HashMap<>();
        sequenceNum = 0;
    }

    public static void fireAnalytics()
    {
        try
        {
            long endTime = System.currentTimeMillis();
            DictionaryKeyValue args = new DictionaryKeyValue();

            // Milliseconds become seconds before rounding; e.g. 2345 ms gives 2.345, which is
            // passed to roundOff with 1.
            float totalTime = Utility.roundOff((endTime - startTime) / 1000f, 1);
            args.put("isInternetConnected", Utility.isInternetConnected());
            args.put("initTimeInSec", totalTime);
            // The accumulated request and encode times are divided by 1000, the same way as the
            // total.
            args.put("postParamReqTime", Utility.roundOff(((float) reqParamTime / 1000), 1));
            args.put("postParamEncTime", Utility.roundOff(((float) paramEncodeTime / 1000), 1));
            args.put("postParamReqCount", reqParamCount);

            // Only modules that reached onModuleInitComplete have a time here. Modules that
            // started but never completed, or that took 0.1 s or less, are left out.
            for (String key : modulesInitTime.keySet())
            {
                if (modulesInitTime.get(key) > 0.1)
                {
                    JSONObject jo = new JSONObject();
                    // Each module key maps to a JSON string with seq, tname, status and tsec.
                    jo.put("seq", sequence.get(key));
                    jo.put("tname", modulesInitThreadIds.get(key));
                    jo.put("status", "" + modulesInitStatus.get(key).toString());
                    jo.put("tsec", modulesInitTime.get(key));
                    args.put(key, jo.toString());
                }
            }

            // Any exception while building the arguments skips the whole event.
            AnalyticsManager.logEvent("ri_ext_initialized", args, false);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void onModuleInitStarted(String _moduleName)
    {
        try
        {
            // Dots are replaced here as in onModuleInitComplete, so both calls use the same key.
            String moduleName = _moduleName.replace(".", "_");
            long startTime = System.currentTimeMillis();
            logDebug("onModuleInitStarted  " + moduleName + " time : " + startTime + " tid " + Thread.currentThread().getId());

            // A module keeps its first sequence number; starting it again only overwrites its
            // start time.
            if(!sequence.containsKey(moduleName))
            {
                sequence.put(moduleName, ++sequenceNum);
            }

            moduleStartTime.put(moduleName, startTime);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void onModuleInitComplete(String _moduleName, status _initStatus)
    {
        try
        {
            logDebug("initTracker onModuleComplete: " + _moduleName);
            String moduleName = _moduleName.replace(".", "_");

            // If no start was recorded, unboxing the null throws. The catch below then leaves the
            // module unrecorded.
            long startInitTime = moduleStartTime.get(moduleName);
            float totalTime = Utility.roundOff((System.currentTimeMillis() - startInitTime) / 1000f, 1);

            logDebug("onModuleInitSuccessful  " + moduleName + " time : " + totalTime + " status: " + _initStatus + " tname " + Thread.currentThread().getName());

            // Assigns a sequence number if one is missing, using the same rule as
            // onModuleInitStarted.
            if(!sequence.containsKey(moduleName))
            {
                sequence.put(moduleName, ++sequenceNum);
            }

            modulesInitTime.put(moduleName, totalTime);
            modulesInitStatus.put(moduleName, _initStatus);
            modulesInitThreadIds.put(moduleName, Thread.currentThread().getName());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Each finished request adds its duration and increases the count reported as
     * postParamReqCount.
     */
    public static void onPostParamRequestedFinished(long time)
    {
        reqParamTime += time;
        reqParamCount++;
    }

    public static void onParamStringConversionFinished(long time)
    {
        paramEncodeTime += time;
    }
}
