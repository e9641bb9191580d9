/*
 * Queues analytics uploads as WorkManager one-time work run by AnalyticsUploadWorker, and inspects
 * the work tagged ANALYTICS_WORKER_TAG. Both schedule methods first ask getFreeWorkerCount for a
 * free slot under the configured maximum. They then pack the payload, URL, request parameters,
 * delay and timeouts into the work's input Data. getDataFromEnqueuedWorkers and init read back the
 * DATA string that succeeded or running work exposes and hand it to RIAnalyticsAgent; init prunes
 * finished work only after reading it. Every WorkInfo query blocks on the returned future until
 * WorkManager answers.
 */
package com.taltavik.riextensions.analytics.analyticsri.workmanagerutils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.taltavik.ext_gamemanager.PlatformService;
import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.analytics.AnalyticsManager;
import com.taltavik.riextensions.analytics.analyticsri.RIAnalyticsAgent;
import com.taltavik.riextensions.analytics.analyticsri.RIAnalyticsDebug;
import com.taltavik.riextensions.remoteConfig.AppInitializeConfig;
import com.taltavik.riextensions.utilities.DictionaryKeyValue;
import com.taltavik.riextensions.utilities.Storage;
import com.taltavik.riextensions.utilities.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class WorkManagerHelper {

    public static final String ANALYTICS_WORKER_TAG = "ri_analytics"; // Used for normal tasks
    /**
     * Second tag a caller can pass in tags; the state queries in this class only look at
     * ANALYTICS_WORKER_TAG.
     */
    public static final String DELAYED_ANALYTICS_WORKER_TAG = "ri_analytics_reliable";
    /**
     * Keys of the input Data given to each upload work, so anything reading that Data must use the
     * same strings; DATA is also the key read back from output and progress data.
     */
    private static final String REQUEST_PARAMS = "REQUEST_PARAMS";
    private static final String DATA = "DATA";
    private static final String URL = "URL";
    private static final String SCHEDULE_TIME = "SCHEDULE_TIME";

    /**
     * Timeout values are copied from AppInitializeConfig when work is scheduled, so a later config
     * change does not reach work already queued.
     */
    private static final String CONNECTION_TIMEOUT ="CONNECTION_TIMEOUT";
    private static final String RESPONSE_READ_TIMEOUT = "RESPONSE_READ_TIMEOUT";

    public static void cancelAllWorkManagerJobs(String tag) {
        try {
            List<WorkInfo> listOfWorkInfos = WorkManager.getInstance((Context) ExtensionManager.context).getWorkInfosByTag(tag).get();
            for (int i = 0; i < listOfWorkInfos.size(); i++) {
                // Each entry has its own try, so one failed cancel does not stop the rest.
                try {
                    WorkInfo info = listOfWorkInfos.get(i);
                    // Running work is left to finish; enqueued and blocked entries are cancelled,
                    // and cancelling an already finished entry has no effect.
                    if (info.getState() != WorkInfo.State.RUNNING) {
                        WorkManager.getInstance((Context) ExtensionManager.context).cancelWorkById(info.getId());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes every extension preference whose key Utility.isUUIDString accepts, then prints the
     * time taken in milliseconds.
     */
    public static void clearErrorKeys() {
        try {
            long startTime = System.currentTimeMillis();
            ArrayList<String> eventKeys = new ArrayList<>();
            SharedPreferences prefs = com.taltavik.riextensions.utilities.Utility.getExtensionPrefs(); //getting the settings of the application
            Map<String, Object> map = new HashMap<>();
            // The loop works on a copy of the preference map and gathers keys before removing any,
            // so Storage.removeData never changes the map being iterated.
            map.putAll(prefs.getAll());
            Set<Map.Entry<String, Object>> entries = map.entrySet();
            for (Map.Entry<String, Object> entry : entries) {
                String eventKey = entry.getKey();
                if (entry.getKey() != null && Utility.isUUIDString(eventKey)) {
                    eventKeys.add(eventKey);
                }
            }
            for (int i = 0; i < eventKeys.size(); i++) {
                Storage.removeData(eventKeys.get(i));
            }
            long endTime = System.currentTimeMillis();
            System.out.println("CLEAR_TIME>>"+(endTime-startTime));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Get event IDs from succeeded and running workers
    public static com.taltavik.riextensions.utilities.ArrayList<String> getDataFromEnqueuedWorkers() {
        try {
            com.taltavik.riextensions.utilities.ArrayList<String> completedWorkerList = new com.taltavik.riextensions.utilities.ArrayList<>();
            List<WorkInfo> listOfWorkInfos = WorkManager.getInstance((Context) ExtensionManager.context).getWorkInfosByTag(ANALYTICS_WORKER_TAG).get();
            for (int i = 0; i < listOfWorkInfos.size(); i++) {
                WorkInfo info = listOfWorkInfos.get(i);
                // Succeeded work contributes its output DATA and running work its progress DATA;
                // enqueued and all other states add nothing.
                if (info.getState() == WorkInfo.State.SUCCEEDED) {
                    RIAnalyticsDebug.print("succeeded Worker, Data is " + info.getOutputData().getString(DATA), "WorkManagerHelper");
                    completedWorkerList.addElement(info.getOutputData().getString(DATA));
                } else if (info.getState() == WorkInfo.State.RUNNING) {
                    RIAnalyticsDebug.print("Running Worker, Data is " + info.getProgress().getString(DATA), "WorkManagerHelper");
                    completedWorkerList.addElement(info.getProgress().getString(DATA));
                } else if (info.getState() == WorkInfo.State.ENQUEUED) {
                }
            }

            // The strings are merged by RIAnalyticsAgent.getDataFromList and split into lines,
            // each expected to hold one event's JSON; a line of 0 or 1 characters, such as an
            // empty trailing line, is skipped.
            String[] splitData = RIAnalyticsAgent.getDataFromList(completedWorkerList).split("\n");
            com.taltavik.riextensions.utilities.ArrayList<String> enqueuedEvents = new com.taltavik.riextensions.utilities.ArrayList<>();
            for (String data : splitData) {
                // A line that fails to parse is skipped on its own, so the other event IDs are
                // still returned.
                try {
                    if (data.length() > 1) {
                        RIAnalyticsDebug.print("Adding Event to transit list = " + data, "WorkManagerHelper");
                        enqueuedEvents.addElement(RIAnalyticsAgent.getEventIDFromJSON(new JSONObject(data)));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return enqueuedEvents;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when the WorkManager query throws; callers then get an empty list rather
        // than null.
        return new com.taltavik.riextensions.utilities.ArrayList<>();
    }

    /**
     * Counts enqueued and running analytics work and returns how many more may be queued. Example:
     * a limit of 10 with 3 running and 4 enqueued gives 10 - 7 = 3, while 12 active gives max(0,
     * -2) = 0. Succeeded, failed, blocked and cancelled work does not count. If the query throws,
     * the counts stay 0 and the full limit is returned.
     */
    public static int getFreeWorkerCount() {
        Future<List<WorkInfo>> worksListFuture = WorkManager.getInstance((Context) ExtensionManager.context).getWorkInfosByTag(ANALYTICS_WORKER_TAG);
        int totalWorks = 0;
        int runningWorks = 0;
        int enqueuedWorks = 0;
        try {
            List<WorkInfo> for_uploading_works = worksListFuture.get();
            for (int i = 0; i < for_uploading_works.size(); i++) {
                WorkInfo work = for_uploading_works.get(i);
                if (work.getState() == WorkInfo.State.ENQUEUED) {
                    enqueuedWorks++;
                    totalWorks++;
                } else if (work.getState() == WorkInfo.State.RUNNING) {
                    runningWorks++;
                    totalWorks++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        RIAnalyticsDebug.print("Running Workers " + runningWorks + " Enqueued Workers " + enqueuedWorks, "WorkManagerHelper");
        return Math.max(0, AppInitializeConfig.getInstance().getMaxWorkManagerJobs() - totalWorks);
    }

    /**
     * Counts analytics work per state plus TOTAL, hands the output DATA of succeeded work to
     * RIAnalyticsAgent.setCompletedWork, then prunes finished work.
     */
    public static void init() {
        DictionaryKeyValue workerCount = new DictionaryKeyValue();
        workerCount.put("TOTAL", 0);
        com.taltavik.riextensions.utilities.ArrayList<String> completedWorkerList = new com.taltavik.riextensions.utilities.ArrayList<>();

        try {
            List<WorkInfo> listOfWorkInfos = WorkManager.getInstance((Context) ExtensionManager.context).getWorkInfosByTag(ANALYTICS_WORKER_TAG).get();
            for (int i = 0; i < listOfWorkInfos.size(); i++) {
                try {
                    WorkInfo info = listOfWorkInfos.get(i);
                    if (info.getState() == WorkInfo.State.SUCCEEDED) {
                        completedWorkerList.addElement(info.getOutputData().getString(DATA));
                    }
                    // The map keys are the WorkInfo.State values themselves, stored alongside the
                    // string key TOTAL.
                    workerCount.put(info.getState(), ((int) workerCount.get(info.getState(), 0)) + 1);
                    workerCount.put("TOTAL", ((int) workerCount.get("TOTAL", 0)) + 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            RIAnalyticsAgent.setCompletedWork(completedWorkerList);
            // pruneWork deletes the records of finished work, so it has to follow the reads above,
            // or their output data would be gone.
            WorkManager.getInstance((Context) ExtensionManager.context).pruneWork();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Logged even when the query fails, in which case TOTAL is reported as 0.
        AnalyticsManager.logExtensionEvent("workerInfoUpdated", workerCount, false);
    }

    /**
     * Counts work per state the same way init does, without collecting output or pruning, and logs
     * it under the caller's event name. Unlike init, nothing is logged if the query fails, and
     * TOTAL is absent when there is no work.
     */
    public static void logWorkerEvents(String eventName) {
        DictionaryKeyValue workerCount = new DictionaryKeyValue();
        try {
            List<WorkInfo> listOfWorkInfos = WorkManager.getInstance((Context) ExtensionManager.context).getWorkInfosByTag(ANALYTICS_WORKER_TAG).get();
            for (int i = 0; i < listOfWorkInfos.size(); i++) {
                try {
                    WorkInfo info = listOfWorkInfos.get(i);
                    workerCount.put(info.getState(), ((int) workerCount.get(info.getState(), 0)) + 1);
                    workerCount.put("TOTAL", ((int) workerCount.get("TOTAL", 0)) + 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            AnalyticsManager.logExtensionEvent(eventName, workerCount, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Enqueues one upload work that waits for a connected network. It returns true when data is
     * null, since there is nothing to send, and also when enqueueing throws, because the exception
     * is only printed. It returns false only when getFreeWorkerCount reports no free slot.
     */
    public static boolean scheduleWorkManagerJob(String data, String requestParamsJsonString, long delay, String url, String... tags) {
        if (data == null) {
            return true;
        }
        try {
            int maxWaitingWork = getFreeWorkerCount();
            if (maxWaitingWork <= 0) {
                RIAnalyticsDebug.print("Max Worker Limit Reached...", "WorkManagerHelper");
                return false;
            }

            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();

            OneTimeWorkRequest.Builder oneTimeWorkRequestBuilder = new OneTimeWorkRequest.Builder(AnalyticsUploadWorker.class);

            // Delay and schedule time are stored as decimal strings, and the schedule time is in
            // epoch milliseconds.
            oneTimeWorkRequestBuilder.setInputData(new Data.Builder().putString("delay", "" + delay)
                    .putString(SCHEDULE_TIME, "" + System.currentTimeMillis())
                    .putString(URL, url)
                    .putString(DATA, "" + data)
                    .putString(REQUEST_PARAMS, requestParamsJsonString)
                    .putInt(CONNECTION_TIMEOUT,AppInitializeConfig.getInstance().getResponseConnectionTimeout())
                    .putInt(RESPONSE_READ_TIMEOUT,AppInitializeConfig.getInstance().getResponseReadTimeout())
                    .build());
            for (int i = 0; i < tags.length; i++) {
                oneTimeWorkRequestBuilder.addTag(tags[i]);
            }
            WorkRequest workRequest = null;
            // delay is in seconds. A delay of 0 starts the work once the network constraint holds,
            // and any other value, for example 30, adds a 30 second initial delay.
            if (delay != 0) {
                workRequest = oneTimeWorkRequestBuilder
                        .setConstraints(constraints)
                        .setInitialDelay(delay, TimeUnit.SECONDS)
                        .build();
            } else {
                workRequest = oneTimeWorkRequestBuilder
                        .setConstraints(constraints)
                        .build();
            }
            // enqueue returns without waiting for WorkManager to store the request.
            WorkManager.getInstance((Context) ExtensionManager.context).enqueue(workRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Same as scheduleWorkManagerJob, except that no network constraint is set, so the work may
     * start offline, and the call holds the thread until the enqueue operation completes.
     */
    public static boolean scheduleWorkManagerJobBlocking(String data, String requestParamsJsonString, long delay, String url, String... tags) {
        if (data == null) {
            return true;
        }
        try {
            int maxWaitingWork = getFreeWorkerCount();
            if (maxWaitingWork <= 0) {
                RIAnalyticsDebug.print("Max Worker Limit Reached...", "WorkManagerHelper");
                return false;
            }

            OneTimeWorkRequest.Builder oneTimeWorkRequestBuilder = new OneTimeWorkRequest.Builder(AnalyticsUploadWorker.class);

            oneTimeWorkRequestBuilder.setInputData(new Data.Builder().putString("delay", "" + delay)
                    .putString(SCHEDULE_TIME, "" + System.currentTimeMillis())
                    .putString(URL, url)
                    .putString(DATA, "" + data)
                    .putString(REQUEST_PARAMS, requestParamsJsonString)
                    .putInt(CONNECTION_TIMEOUT,AppInitializeConfig.getInstance().getResponseConnectionTimeout())
                    .putInt(RESPONSE_READ_TIMEOUT,AppInitializeConfig.getInstance().getResponseReadTimeout())
                    .build());
            for (int i = 0; i < tags.length; i++) {
                oneTimeWorkRequestBuilder.addTag(tags[i]);
            }
            WorkRequest workRequest = null;
            if (delay != 0) {
                workRequest = oneTimeWorkRequestBuilder
                        .setInitialDelay(delay, TimeUnit.SECONDS)
                        .build();
            } else {
                workRequest = oneTimeWorkRequestBuilder
                        .build();
            }
            Operation operation = WorkManager.getInstance((Context) ExtensionManager.context).enqueue(workRequest);
            // Wait until the enqueue operation has finished
            while (!operation.getResult().isDone()) {
                PlatformService.sleepThread(5);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }
}
