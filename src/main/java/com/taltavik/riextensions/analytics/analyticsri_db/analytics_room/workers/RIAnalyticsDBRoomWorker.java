/*
 * Uploads stored analytics events in the background through WorkManager. Callers enqueue a
 * one-time request with scheduleWorkManagerJobBlocking, which packs the URL, request params, batch
 * size, place and network flag into the request's input data. doWork later reads those keys back,
 * runs one RIAnalyticsDBUploadTask against the Room database, and saves upload progress into a
 * private SharedPreferences file. When events are left and the app is not in the foreground, or
 * when an upload without a network constraint fails, a continuation worker is queued that
 * re-enqueues this worker with a network requirement. The input keys must therefore match in both
 * scheduling paths.
 */
package com.taltavik.riextensions.analytics.analyticsri_db.analytics_room.workers;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.taltavik.ext_gamemanager.PlatformService;
import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.analytics.AnalyticsManager;
import com.taltavik.riextensions.analytics.analyticsri_db.analytics_room.RIAnalyticEventDB;
import com.taltavik.riextensions.analytics.analyticsri_db.analytics_room.RIAnalyticsAgentRoomDBClient;
import com.taltavik.riextensions.analytics.analyticsri_db.analytics_room.utils.RIAnalyticsDBManager;
import com.taltavik.riextensions.analytics.analyticsri_db.analytics_room.utils.RIAnalyticsDBUploadTask;
import com.taltavik.riextensions.analytics.analyticsri_db.analytics_room.utils.RIAnalyticsDBUploadTaskProgressListener;
import com.taltavik.riextensions.analytics.analyticsri_db.analytics_room.utils.RIAnalyticsDBUploadTaskResult;
import com.taltavik.riextensions.utilities.DictionaryKeyValue;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class RIAnalyticsDBRoomWorker extends Worker {
    /**
     * Default unique work name, used when a caller passes a null or empty name.
     */
    public static final String ANALYTICS_DB_WORKER = "analytics_db_worker";
    /**
     * Keys of the input Data shared by the scheduler, doWork and the Data-based overload. That
     * overload reads name, place and URL by their literal strings, so renaming a value here must
     * be matched there.
     */
    private static final String NAME = "name";
    private static final String REQUEST_PARAMS = "REQUEST_PARAMS";
    private static final String AUTO_DUMP_THRESHOLD = "AUTO_DUMP_THRESHOLD";
    private static final String DELAY = "DELAY";
    private static final String URL_PARAMS = "URL";
    private static final String max_events_per_request = "max_events_per_request";
    private static final String HAS_INTERNET_CONSTRAINT = "APPLY_INTERNET_CONSTRAINT";
    private static final String PLACE = "place";
    private final Context context;
    /**
     * Private preferences file that holds upload progress JSON, one entry per work request id; it
     * is also handed to the upload task.
     */
    private final SharedPreferences sharedPrefs;
    /**
     * Static flag gating every log method in this class; it is false unless something sets it.
     */
    public static boolean enableLogging;


    public RIAnalyticsDBRoomWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        RIAnalyticsDBRoomWorker.logGlobal("Worker Created>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>" + context + " Ext Context : " + ExtensionManager.context + " needs internet ? " + (getInputData().getBoolean(HAS_INTERNET_CONSTRAINT, false)));
        this.context = context;
        // WorkManager creates a new worker instance for each run, so the preferences are looked up
        // once per run.
        sharedPrefs = context.getSharedPreferences("com.taltavik.db_worker_stats", Context.MODE_PRIVATE);
    }


    /**
     * Records a db_worker_cancelled analytics event with the place and the current window-focus
     * flag, then cancels the unique work with this name. Any exception is printed and swallowed,
     * so the caller never sees a failure.
     */
    public static void cancelAllJobs(String name, String place, Context context) {
        try {
            DictionaryKeyValue extra = new DictionaryKeyValue();
            extra.put("place", place);
            extra.put("hasFocus", RIAnalyticsAgentRoomDBClient.hasWindowFocus);
            AnalyticsManager.logExtensionEvent("db_worker_cancelled", extra, false);
            RIAnalyticsDBRoomWorker.logGlobal("Cancelling DB worker, since focus is regained..." + name);
            WorkManager.getInstance(context).cancelUniqueWork(name);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when the app is in the background or the extension context is null. doWork uses it to
     * decide whether leftover events need a continuation run.
     */
    private static boolean isAppNotRunning() {
        return !ExtensionManager.isAppInForeground || ExtensionManager.context == null;
    }

    public static void logGlobal(String msg) {
        if (enableLogging) {
            System.out.println("DBRoomWorker>> " + msg);
        }
    }

    private void logInternal(String msg) {
        if (enableLogging) {
            System.out.println("DBRoomWorkerInternal>> " + msg);
        }
    }

    /**
     * Uses commit rather than apply, so the progress JSON is written before the callback returns,
     * at the cost of blocking the worker thread.
     */
    private void saveData(String key, String val) {
        sharedPrefs.edit().putString(key, val).commit();
        log("Saving Data>> " + key + "-->" + val);
    }

    /**
     * The KEEP policy ignores this request while a continuation with the same unique name is still
     * enqueued or running, so at most one is pending. The continuation copies this run's input
     * data unchanged and waits for a connected network.
     */
    private void scheduleContinuationTask(Context context) {
        try {
            OneTimeWorkRequest.Builder workRequestBuilder = new OneTimeWorkRequest.Builder(RIAnalyticsDBRoomTaskContinuationWorker.class);
            workRequestBuilder.setInputData(getInputData());
            workRequestBuilder.setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build());
            OneTimeWorkRequest workRequest = workRequestBuilder.build();
            WorkManager.getInstance(context).enqueueUniqueWork("analytics_db_worker_continuation_task", ExistingWorkPolicy.KEEP, workRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Rebuilds a scheduling call from stored input data, falling back to a 5000 ms delay, a -999
     * threshold and 1000 events per request when keys are absent. It always sets the network
     * constraint and never blocks, so a continuation created from an unconstrained run becomes
     * constrained.
     */
    public static void scheduleWorkManagerJobBlocking(Context context, Data inputData) {
        RIAnalyticsDBRoomWorker.scheduleWorkManagerJobBlocking(context, inputData.getString("name"), inputData.getString("place"), inputData.getString(REQUEST_PARAMS), inputData.getLong(DELAY, 5000), inputData.getString("URL"), inputData.getLong(AUTO_DUMP_THRESHOLD, -999), inputData.getInt(max_events_per_request, 1000), false, true);
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            // A worker already stopped before it starts reports failure instead of touching the
            // database.
            if (isStopped()) {
                return Result.failure();
            }
            log("Worker Started>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> delay ? " + getInputData().getLong(DELAY, 0), "started");
            // Without a URL there is nothing to post to. The failure is final, so no retry or
            // continuation follows, and the output data carries result=url_null.
            if (getInputData().getString(URL_PARAMS) == null) {
                log("URL is null, Server Request Failed", "url_invalid");
                return Result.failure(new Data.Builder().putString("result", "url_null").build());
            }
            int maxEventsPerRequest = getInputData().getInt(max_events_per_request, 1000);
            RIAnalyticEventDB db = RIAnalyticsDBManager.getInstance(context).getDb();
            RIAnalyticsDBUploadTask uploadTask = new RIAnalyticsDBUploadTask(db, sharedPrefs, new RIAnalyticsDBUploadTaskProgressListener() {
                @Override
                public void onDataUpdated(JSONObject data) {
                    // Each progress update overwrites the entry keyed by this request's UUID, so
                    // only the latest JSON for the run is kept.
                    saveData(getId().toString(), data.toString());
                }
            });
            // The place sent with the request gets the suffix _DBRoomWorker. For requests built by
            // the scheduler, place is never null, because the scheduler replaces a null or empty
            // place with NA.
            RIAnalyticsDBUploadTaskResult result = uploadTask.performTask(maxEventsPerRequest, getInputData().getString(URL_PARAMS), getInputData().getString(PLACE) + "_DBRoomWorker", getInputData().getString(REQUEST_PARAMS));
            if (result.isSuccessful()) {
                long totalRows = db.getDataAccessObject().getTotalRows();
                // Continues when either the task's remaining count or the table's row count is
                // positive. For example, remaining 0 with 40 rows still stored still triggers it.
                // While the app is in the foreground, no continuation is queued.
                if ((result.getRemainingEventsToUploadCount() > 0 || totalRows > 0) && isAppNotRunning()) {
                    logInternal("Task Will continue..." + Math.max(result.getRemainingEventsToUploadCount(), totalRows));
                    scheduleContinuationTask(context);
                }
                logInternal("Worker Ended>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>Success - remaining events : " + Math.max(result.getRemainingEventsToUploadCount(), totalRows));
                return Result.success();
            } else {
                // A failed run without a network constraint is not retried in place. It fails and
                // hands over to the continuation, whose re-enqueue adds the network constraint.
                if (!(getInputData().getBoolean(HAS_INTERNET_CONSTRAINT, false))) {
                    log("Scheduling Worker...Internally with continuation task..");
                    scheduleContinuationTask(context);
                    return Result.failure();
                }
                log("Worker Ended>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>Retry");
                // Retry uses the linear backoff set at scheduling, so WorkManager waits about 10
                // s, then 20 s, then 30 s between attempts.
                return Result.retry();
            }
        } catch (Exception e) {
            // Any exception during the upload ends the run as a permanent failure, with no retry
            // or continuation.
            return Result.failure();
        }
    }

    public void log(String msg, String code) {
        if (enableLogging) {
            System.out.println("DBRoomWorker>> " + msg);
        }
    }

    @Override
    public void onStopped() {
        super.onStopped();
    }

    public void log(String msg) {
        if (enableLogging) {
            System.out.println("DBRoomWorker>> " + msg);
        }
    }


    /**
     * Enqueues the upload worker under a unique name with REPLACE, so a new call cancels any
     * pending or running request of that name and restarts its delay. Empty names fall back to
     * ANALYTICS_DB_WORKER and empty places to NA. Exceptions are printed and swallowed, and the
     * method always returns true whether or not enqueuing worked.
     */
    public static boolean scheduleWorkManagerJobBlocking(Context context, String uniqueWorkName, String place, String requestParams, long notificationDelay, String url, long autoDumpThreshold, int max_events_per_req, boolean blocking, boolean hasInternetConstraint) {

        try {
            RIAnalyticsDBRoomWorker.logGlobal("Scheduling Worker... place = " + place + " unique_work_name = " + uniqueWorkName + " delay " + notificationDelay);
            if (uniqueWorkName == null || uniqueWorkName.isEmpty())
                uniqueWorkName = ANALYTICS_DB_WORKER;
            if (place == null || place.isEmpty()) {
                place = "NA";
            }
            OneTimeWorkRequest.Builder workRequestBuilder = new OneTimeWorkRequest.Builder(RIAnalyticsDBRoomWorker.class);
            workRequestBuilder.setInputData(
                    new Data.Builder()
                            .putString(NAME, uniqueWorkName)
                            .putString(REQUEST_PARAMS, requestParams)
                            .putLong(AUTO_DUMP_THRESHOLD, autoDumpThreshold)
                            .putLong(DELAY, notificationDelay)
                            .putString(URL_PARAMS, url)
                            .putInt(max_events_per_request, max_events_per_req)
                            .putBoolean(HAS_INTERNET_CONSTRAINT, hasInternetConstraint)
                            .putString(PLACE, place)
                            .build());
            Constraints constraints;
            if (hasInternetConstraint) {
                constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
            } else {
                constraints = new Constraints.Builder().build();
            }
            OneTimeWorkRequest workRequest;
            // A zero delay lets the work run as soon as its constraints allow; for example, 5000
            // gives a 5 s initial delay. Both branches use the same linear 10 s backoff for
            // Result.retry.
            if (notificationDelay != 0) {
                workRequest = workRequestBuilder.setConstraints(constraints).setInitialDelay(notificationDelay, TimeUnit.MILLISECONDS).setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.SECONDS).build();
            } else {
                workRequest = workRequestBuilder.setConstraints(constraints).setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.SECONDS).build();
            }
            Operation operation = WorkManager.getInstance(context).enqueueUniqueWork(uniqueWorkName, ExistingWorkPolicy.REPLACE, workRequest);
            // When blocking, the loop polls the enqueue result with short PlatformService sleeps,
            // so the caller returns only after WorkManager has finished the enqueue operation.
            if (blocking) {
                // Wait until the enqueue operation has completed
                while (!operation.getResult().isDone()) {
                    PlatformService.sleepThread(5);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }
}
