/*
 * Buffers analytics events in a Room database and uploads them in batches when one of several
 * triggers fires. init() must succeed before logging, focus and upload calls do anything: it opens
 * the data access object, restores the saved event counter, creates the executors and reads the
 * thresholds and URL from config, and only then sets isInitialized. logEvent numbers each event
 * and writes it on a single database thread; a critical event then starts an upload. update()
 * starts periodic uploads, and focus loss or exit both uploads at once and schedules a WorkManager
 * job. Each upload run first reports worker states and records the schedule time, then runs an
 * RIAnalyticsDBUploadTask and logs its result.
 */
package com.taltavik.riextensions.analytics.analyticsri_db.analytics_room;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.taltavik.ext_gamemanager.PlatformService;
import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.InitTracker;
import com.taltavik.riextensions.analytics.AnalyticsManager;
import com.taltavik.riextensions.analytics.analyticsri.RIAnalyticsDebug;
import com.taltavik.riextensions.analytics.analyticsri.RIEventJSON;
import com.taltavik.riextensions.analytics.analyticsri_db.analytics_room.utils.RIAnalyticsDBManager;
import com.taltavik.riextensions.analytics.analyticsri_db.analytics_room.utils.RIAnalyticsDBUploadTask;
import com.taltavik.riextensions.analytics.analyticsri_db.analytics_room.utils.RIAnalyticsDBUploadTaskResult;
import com.taltavik.riextensions.analytics.analyticsri_db.analytics_room.workers.RIAnalyticsDBRoomWorker;
import com.taltavik.riextensions.remoteConfig.AppInitializeConfig;
import com.taltavik.riextensions.utilities.DictionaryKeyValue;
import com.taltavik.riextensions.utilities.Storage;
import com.taltavik.riextensions.utilities.Utility;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class RIAnalyticsAgentRoomDBClient
{
    //set once init() completes successfully
    private static boolean isInitialized;

    //Periodic upload triggered from update(), critical events excluded
    public static final String AUTO = "auto";

    //Uploads right after a critical event is stored
    public static final String CRITICAL_EVENT = "criticalEvent";

    //Uploads when the window focus changes or the app exits
    public static final String ON_WINDOW_FOCUS_CHANGED = "onWindowFocusChanged";

    /**
     * Largest number of events handed to each upload task and to the scheduled worker.
     */
    private static int max_events_per_request = 1000;
    /**
     * update() compares this against millisecond differences from System.currentTimeMillis(), and
     * it is also passed to the scheduled worker.
     */
    private static long uploadThreshold_in_seconds_auto_dump;
    private static long uploadThreshold_in_ms_for_window_focus_changed;
    private static String url;

    /**
     * Written by onWindowFocusChanged and startNewSession even before init, so worker status
     * events always report the latest focus state.
     */
    public static  boolean hasWindowFocus;
    /**
     * Single thread, so critical-event uploads run one at a time in the order they were requested.
     */
    private static ExecutorService criticalEventUploadExecutor;
    /**
     * Runs auto and focus-change uploads, up to five at the same time.
     */
    private static ExecutorService autoUploadExecutor;
    private static ExecutorService focusLossExecutor;
    /**
     * Single thread, so event rows are inserted in the order logEvent was called.
     */
    private static ExecutorService databaseLogger;


    public static final String DB_NAME = "ri_analytics_events_db";
    public static final String DB_NAME_TEST = "ri_analytics_events_db_test";
    private static RIAnalyticsDBAccessor dbRowAccessor;
    /**
     * Storage key for the millisecond time at which the last upload run started; update() reads it
     * to skip auto uploads that would come too soon after another one.
     */
    public static final String LAST_UPLOAD_SCHEDULE_TIME = "RIAnalyticsDBUploadScheduleTime";
    private static RIAnalyticEventDB db;
    /**
     * Storage key for the event counter, so numbering carries on after the app restarts.
     */
    private static final String ROOM_DB_EVENT_COUNTER_KEY = "globalEventCounter_db_room";
    public static void init()
    {
        try
        {
            if(!AppInitializeConfig.getInstance().db_analytics_enabled())
            {
                InitTracker.onModuleInitComplete("ri_analytics_db_client", InitTracker.status.disabled);
                isInitialized = false;
                return;
            }

            InitTracker.onModuleInitStarted("ri_analytics_db_client");

            //init dao
            db = RIAnalyticsDBManager.getInstance(ExtensionManager.context).getDb();
            dbRowAccessor = db.getDataAccessObject();

            // A stored value that is not a number makes parseInt throw, which lands in the catch
            // block and reports the module as failed.
            GLOBAL_EVENT_COUNTER_DB = Integer.parseInt(Storage.readData(ROOM_DB_EVENT_COUNTER_KEY, "0"));

            criticalEventUploadExecutor = Executors.newSingleThreadExecutor();
            autoUploadExecutor = Executors.newFixedThreadPool(5);
            focusLossExecutor = Executors.newSingleThreadExecutor();
            databaseLogger = Executors.newSingleThreadExecutor();

            uploadThreshold_in_seconds_auto_dump = AppInitializeConfig.getInstance().getDb_analytics_upload_threshold_remaining_data_dump();
            uploadThreshold_in_ms_for_window_focus_changed = AppInitializeConfig.getInstance().getDb_analytics_upload_threshold_focus_loss();
            url = AppInitializeConfig.getInstance().getDb_analytics_url();

            // Runs before isInitialized is set; this method does not check the flag, so it works
            // here.
            logDbWorkerStatusEvent("init", hasWindowFocus);
            InitTracker.onModuleInitComplete("ri_analytics_db_client", InitTracker.status.success);
            // Set last, so an exception at any earlier step leaves every guarded entry point
            // inactive.
            isInitialized = true;
        }
        catch (Exception exp)
        {
            // Failure path: the exception message is reported, and isInitialized is not set to
            // true.
            DictionaryKeyValue params = new DictionaryKeyValue();
            params.put("reason", exp.getMessage());
            AnalyticsManager.logExtensionEvent("db_analytics_client_exception",params, false);
            InitTracker.onModuleInitComplete("ri_analytics_db_client", InitTracker.status.failed);
        }
    }

    /**
     * Restores the flag defaults (focused, not initialized) and resets the DB manager's statics.
     */
    public static void initStatics()
    {
        hasWindowFocus = true;
        isInitialized = false;
        RIAnalyticsDBManager.initStatics();
    }

    /**
     * Running event number, stored after each increment; a stored "41" gives the next event the
     * number 42.
     */
    private static int  GLOBAL_EVENT_COUNTER_DB;
    /**
     * Builds one analytics event that covers every WorkManager job tagged analytics_db_worker,
     * plus any leftover worker entries in the preferences that no longer have a job.
     */
    public static void logDbWorkerStatusEvent(String place, boolean hasWindowFocus)
    {
        try
        {
            SharedPreferences dbWorkerPrefs = Utility.getDbWorkerPrefs();
            Map<String, ?> allWorkerIds = dbWorkerPrefs.getAll();
            HashMap <String, String> runningWorkers = new HashMap<>();
            DictionaryKeyValue prefs = new DictionaryKeyValue();
            prefs.put("total_workers", 0);
            WorkManager workerManager = WorkManager.getInstance(ExtensionManager.context);
            // get() blocks the calling thread until WorkManager returns the list.
            List<WorkInfo> workinfos = workerManager.getWorkInfosByTag("analytics_db_worker").get();
            int workerIndex = 0;
            for(int i=0; i<workinfos.size(); i++)
            {
                WorkInfo workerInfo = workinfos.get(i);
                JSONObject info = new JSONObject();
                info.put("state", workerInfo.getState());
                // Finished and running workers get the info saved under their job id, or "{}" when
                // there is none.
                if(workerInfo.getState() == WorkInfo.State.SUCCEEDED || workerInfo.getState() == WorkInfo.State.FAILED)
                {
                    String donePref =  dbWorkerPrefs.getString(String.valueOf(workerInfo.getId()), "{}");
                    info.put("info", donePref);
                }
                else if(workerInfo.getState() == WorkInfo.State.RUNNING)
                {

                    String key = String.valueOf(workerInfo.getId());
                    String runningPref =  dbWorkerPrefs.getString(key, "{}");
                    info.put("info", runningPref);
                    runningWorkers.put(key, key);
                }
                prefs.put(workerInfo.getId(), info);
                // Removing each known job id means the loop below sees only entries with no
                // matching WorkManager job.
                allWorkerIds.remove(String.valueOf(workerInfo.getId()));
                workerIndex++;
            }

            for (Object id :allWorkerIds.keySet())
            {
                JSONObject info = new JSONObject();
                String idStr = (String)id;
                if(runningWorkers.containsKey(idStr))
                {

                    continue;
                }
                // Orphaned entries are reported with state "NA" and then deleted from the
                // preferences, so each one is reported only once.
                info.put("state", "NA");
                info.put("info", dbWorkerPrefs.getString(idStr, "{}"));
                prefs.put(idStr, info);
                dbWorkerPrefs.edit().remove(idStr).apply();
            }

            // Counts WorkManager jobs only: 3 jobs plus 2 orphaned entries gives 3.
            prefs.put("total_workers", workerIndex);
            prefs.put("place", place);
            prefs.put("hasWindowFocus", hasWindowFocus);
            AnalyticsManager.logExtensionEvent("db_workerInfoUpdated", prefs, false);
            // Clears finished work records, so jobs that already succeeded or failed drop out of
            // later reports.
            WorkManager.getInstance(ExtensionManager.context).pruneWork();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Asynchronous by default: returns before the row is written.
     */
    public static void logEvent(String eventName, Map<String, String> eventParams, String eventOffset)
    {
        logEvent(eventName, eventParams, eventOffset, false);
    }

    public static void logEvent(String eventName, Map<String, String> eventParams, String eventOffset, boolean forceSynchronous)
    {
        if (!isInitialized)
        {
            RIAnalyticsDebug.print("Agent not initialized, unable to log event", "RIAnalyticsAgent");
            return;
        }

        if (eventName == null)
        {
            RIAnalyticsDebug.print("Event Name is null, unable to log event", "RIAnalyticsAgent");
            return;
        }

        if (eventParams == null)
        {
            // Null parameters are replaced by a marker map, so the event is still stored.
            eventParams = new HashMap<String, String>();
            eventParams.put("params", "passed null");
            RIAnalyticsDebug.print("parameters passed to log event were null", "RIAnalyticsAgent");
        }

        try
        {
            // The counter is incremented and saved on the caller's thread, so event numbers follow
            // the order of the calls.
            GLOBAL_EVENT_COUNTER_DB++;
            Storage.saveData(ROOM_DB_EVENT_COUNTER_KEY, "" + GLOBAL_EVENT_COUNTER_DB);
            RIEventJSON riEvent = new RIEventJSON(GLOBAL_EVENT_COUNTER_DB, eventName, eventParams);

            if(eventOffset != null)
            {
                riEvent.getJSON().put("eventOffset", eventOffset);
            }
            final JSONObject eventJSONObject = riEvent.getJSON();


            // One-element array that lets the runnable signal completion; it is set on both
            // success and failure so the wait loop below always ends.
            final boolean[] triggeredLog = {false};
            databaseLogger.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        long start = System.currentTimeMillis();
                        dbRowAccessor.insertEvent(new RIAnalyticEventsTableRow(eventJSONObject.toString()));
                        long end = System.currentTimeMillis();
                        if(RIAnalyticsDebug.isDebugEnabled()) RIAnalyticsDebug.print("Log Event Scheduled[took "+(end - start)+" ms]" + String.valueOf(eventJSONObject), "DATABASE_ROOM");
                        // The critical check runs after the insert, so the upload it starts can
                        // include this event.
                        if(AnalyticsManager.isCriticalEvent(eventName))
                        {
                            performUploadTask(CRITICAL_EVENT);
                        }
                        triggeredLog[0] = true;
                    }
                    catch (Exception exp)
                    {
                        triggeredLog[0] = true;
                        exp.printStackTrace();
                    }
                }
            });

            //wait until the event has been written to the database
            if(forceSynchronous)
            {
                // Polls until the insert has finished, blocking the caller.
                while (triggeredLog[0] == false)
                {
                    PlatformService.sleepThread(2);
                }
            }
        }
        catch (Exception exp)
        {
            exp.printStackTrace();
        }
    }

    private static void markUploadScheduleTime(long uploadScheduleTime_ms)
    {
        Storage.saveData(LAST_UPLOAD_SCHEDULE_TIME, "" + uploadScheduleTime_ms);
    }


    /**
     * Runs the exit upload and scheduling first, then closes the database; a failure while closing
     * is only printed.
     */
    public static void onDestroy()
    {
        onExit();
        try {
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Exit is handled like a focus loss, with isExit set so the logged place reads "onExit".
     */
    public static void onExit()
    {
        if(isInitialized)
        {
            onWindowFocusChangedInternal(false, true);
        }
    }

    public static void onWindowFocusChanged(boolean hasFocus)
    {
        hasWindowFocus = hasFocus;
        if(isInitialized)
        {
            onWindowFocusChangedInternal(hasFocus, false);
        }
    }

    /**
     * Every call starts an immediate upload on the auto pool; a focus loss also logs the event and
     * schedules a WorkManager job 200 ms later as a backup.
     */
    private static void onWindowFocusChangedInternal(boolean hasFocus, boolean isExit)
    {
        if(!isInitialized)
            return;

        String place = ON_WINDOW_FOCUS_CHANGED;
        performUploadTask(place);
        if(!hasFocus)
        {
            DictionaryKeyValue params = new DictionaryKeyValue();
            params.put("place", (isExit ? "onExit":place));
            params.put("hasFocus", hasFocus);
            long delay = 200;
            params.put("delayMs", delay);

            AnalyticsManager.logExtensionEvent("db_worker_scheduled", params, false);

            DictionaryKeyValue requestParams = Utility.getRequestParameters();
            requestParams.put("requestInitiator", "onStopped");
            String requestParamsString = Utility.getParametersAsString(requestParams);
            // Even on exit the worker gets ON_WINDOW_FOCUS_CHANGED as its place, while the request
            // parameters mark the initiator as "onStopped".
            RIAnalyticsDBRoomWorker.scheduleWorkManagerJobBlocking(ExtensionManager.context,
                    "analytics_db_worker",
                    ON_WINDOW_FOCUS_CHANGED,
                    requestParamsString,
                    delay,
                    url,
                    uploadThreshold_in_seconds_auto_dump,
                    max_events_per_request,
                    true,
                    true);
        }
    }

    /**
     * Wraps one upload run in a runnable and hands it to the executor that matches the trigger.
     */
    public static void performUploadTask(final String place)
    {
        if(!isInitialized)
            return;

        RIAnalyticsDBRoomWorker.logGlobal("Upload Request Received..." + place);
        Runnable uploadTaskRunnable = new Runnable() {
            @Override
            public void run() {
                logDbWorkerStatusEvent(place, hasWindowFocus);
                // Stamped when the run starts, not when it ends, so update() treats the upload as
                // recent from that moment.
                markUploadScheduleTime(System.currentTimeMillis());
                DictionaryKeyValue requestParams = Utility.getRequestParameters(false);
                requestParams.put("requestInitiator", place);
                String requestParamsString = Utility.getParametersAsString(requestParams);
                // Each run builds a new task over the database instance from the manager.
                RIAnalyticsDBUploadTask uploadTask = new RIAnalyticsDBUploadTask(RIAnalyticsDBManager.getInstance(ExtensionManager.context).getDb(), Utility.getExtensionPrefs(), null);
                RIAnalyticsDBUploadTaskResult result = uploadTask.performTask(max_events_per_request, url, place, requestParamsString);
                DictionaryKeyValue infoParams = new DictionaryKeyValue();
                infoParams.put("isSuccessful", result.isSuccessful());
                infoParams.put("taskInfo", uploadTask.getTaskInfo());
                AnalyticsManager.logExtensionEvent("ri_db_uploadTaskInfoUpdated", infoParams, false);
            }
        };

        if(place.equals(CRITICAL_EVENT))
        {
            criticalEventUploadExecutor.execute(uploadTaskRunnable);
        }
        else
        {
            autoUploadExecutor.execute(uploadTaskRunnable);
        }
    }

    /**
     * Wall time gathered since the last auto upload, in milliseconds.
     */
    private static long autoFlushPrevTime = 0;
    private static long autoFlushDelta = 0;
    /**
     * Resets the gathered time, so the first auto upload comes a full interval after the session
     * starts.
     */
    public static void startNewSession(long currentTime)
    {
        hasWindowFocus = true;
        autoFlushDelta = 0;
        autoFlushPrevTime = currentTime;
    }


    /**
     * Meant to be called repeatedly; it adds the time since the previous call and fires an auto
     * upload once the configured interval has passed.
     */
    public static void update()
    {
        try
        {
            if (!isInitialized || AppInitializeConfig.getInstance().getDB_autoUploadDurationInSeconds() <= 0)
                return;

            final long currentTime = System.currentTimeMillis();
            // abs() makes a backward clock jump add time instead of taking it away.
            autoFlushDelta += Math.abs(currentTime - autoFlushPrevTime);
            autoFlushPrevTime = currentTime;

            // With a duration of 60 seconds, this fires once the gathered time reaches 60000 ms.
            if (autoFlushDelta >= (AppInitializeConfig.getInstance().getDB_autoUploadDurationInSeconds() * 1000))
            {
                //skip update, if same update was dumped near current upload
                long lastUploadScheduleTime = Long.parseLong(Storage.readData(LAST_UPLOAD_SCHEDULE_TIME, "0"));
                long timeDeltaSinceLastUpload = Math.abs(currentTime - lastUploadScheduleTime);
                // If an upload ran recently, the remaining gap is taken off the gathered time:
                // with a threshold of 30000, a last upload 10000 ago and a delta of 60000, the
                // delta becomes 40000, so about 20000 more must pass before the next check
                // succeeds.
                if(timeDeltaSinceLastUpload < uploadThreshold_in_seconds_auto_dump)
                {
                    long prevAutoFlushDelta = autoFlushDelta;
                    autoFlushDelta = autoFlushDelta -(uploadThreshold_in_seconds_auto_dump - timeDeltaSinceLastUpload);
                    RIAnalyticsDBRoomWorker.logGlobal("Skipping Auto update, " +
                            "Adjusting threshold to " + (uploadThreshold_in_seconds_auto_dump - timeDeltaSinceLastUpload) +
                            "old delta : " + prevAutoFlushDelta+
                            " new delta : " + autoFlushDelta);
                    return;
                }
                // Reset even in the background, so time spent in the background skips that upload
                // rather than putting it off.
                autoFlushDelta = 0;
                if(ExtensionManager.isAppInForeground)
                {
                    performUploadTask(AUTO);
                }
            }
        }
        catch (Exception exp)
        {
        }
    }

}
