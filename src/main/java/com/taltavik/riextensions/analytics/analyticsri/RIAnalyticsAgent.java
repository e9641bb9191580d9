/*
 * Records analytics events as one-line JSON strings in a local cache file and an in-memory bucket,
 * then hands the bucket's not-yet-uploaded events to an upload module. build must run first: it
 * restores the persisted event counter and first-session time, creates three single-thread
 * executors, and reconciles the cache file with the uploaded-events file before the first upload
 * pass. logEvent numbers each event, then queues an append to the cache file on one executor and
 * an append to the bucket on another. createUploadBucket reads the bucket on that same editor
 * thread. onDataUploaded records the uploaded IDs, queues their removal from the bucket and
 * appends them to the uploaded file.
 */
package com.taltavik.riextensions.analytics.analyticsri;

import androidx.annotation.NonNull;

import com.taltavik.ext_gamemanager.PlatformService;
import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.InitTracker;
import com.taltavik.riextensions.analytics.AnalyticsManager;
import com.taltavik.riextensions.analytics.analyticsri.compression.Base64EncoderAndroid;
import com.taltavik.riextensions.analytics.analyticsri.compression.Encoder;
import com.taltavik.riextensions.analytics.analyticsri.workmanagerutils.WorkManagerHelper;
import com.taltavik.riextensions.remoteConfig.AppInitializeConfig;
import com.taltavik.riextensions.utilities.ArrayList;
import com.taltavik.riextensions.utilities.DictionaryKeyValue;
import com.taltavik.riextensions.utilities.Storage;
import com.taltavik.riextensions.utilities.Utility;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import static com.taltavik.riextensions.analytics.analyticsri.RIAnalyticsDebug.ANALYTICS_AGENT;
import static com.taltavik.riextensions.analytics.analyticsri.RIAnalyticsDebug.ERROR;
import static com.taltavik.riextensions.analytics.analyticsri.RIAnalyticsDebug.EXECUTOR_MODULE;

public class RIAnalyticsAgent {
    /**
     * Records in the cache file, the uploaded file, the bucket and decoded upload payloads are
     * separated by this character and split on it.
     */
    public static final String SEPARATOR = "\n";
    /**
     * Key under which GLOBAL_EVENT_COUNTER is persisted, so event numbering continues across
     * launches.
     */
    public static final String EVENT_COUNTER = "EVENT_COUNTER";
    /**
     * Written once by build, only when no value is stored yet.
     */
    public static final String FIRST_SESSION_TIME_STAMP = "firstSessionTimeStamp";
    /**
     * Written through Storage rather than RIAnalyticsHelper, at most once per session, by
     * logEvent.
     */
    public static final String LAST_SESSION_TIME_STAMP = "lastSessionTimeStamp";
    /**
     * Holds events reported as uploaded; build strips them from the cache and then empties this
     * file, so it only carries confirmations that arrived after the last build.
     */
    public static final String FILENAME_UPLOADED = "analyticsReport_uploaded";
    /**
     * Every logged event is appended here; build rewrites it from the bucket minus the uploaded
     * events.
     */
    public static final String FILENAME_CACHE = "analyticsReport_cached";

    //..............................................Part1.Variables....................................................
    private static boolean isInitialized;

    //Base64 Encoder
    public static Encoder encoderBase64;

    //1. Thread Variables...............................................................................................
    private static ExecutorService cacheBucketEditorService, cacheFileWriterService, uploadedFileWriterService, autoUploadService;

    //3. StringBuilder Variables .......................................................................................
    private static StringBuilder cacheBucket;

    //4.Upload Variables...............................................................................................
    private static ExecutorUploadModule executorUploadModule;
    /**
     * IDs, as built by getEventIDFromJSON, of events confirmed uploaded in this process;
     * createUploadBucket skips matching events. Recreated empty by each build.
     */
    private static ArrayList<String> uploadedEvents;

    //5.Date and Time Variables......................................................................................
    public static DateFormat dateFormat;
    /**
     * Epoch millis of the first session ever recorded; the stored value -1 means none was saved
     * yet.
     */
    private static long firstSessionTimeStamp;
    /**
     * Set by startNewSession; stays 0 until that runs.
     */
    private static long currentSessionTimeStamp;
    /**
     * Whether this session's start has been written under LAST_SESSION_TIME_STAMP; startNewSession
     * and initStatics clear it.
     */
    private static boolean sessionTimeStampCached;

    //6.Automatic flush variables.......................................................................
    private static long autoFlushDelta;
    /**
     * update adds the time since this value to autoFlushDelta on each call, then moves this value
     * forward to the current time.
     */
    private static long autoFlushPrevTime;

    //7.Global Events Counter
    public static int GLOBAL_EVENT_COUNTER;


    //..............................................Part2.Methods....................................................

    //..1.Init Methods............................................................................................................

    public static void build() {
        InitTracker.onModuleInitStarted("RIAnalyticsAgent.init");
        // Without a helper client, build returns and isInitialized stays false, so logEvent and
        // the lifecycle calls do nothing; the disabled status and toast are shown only when the
        // install source reads "UnknownSource".
        if (RIAnalyticsHelper.getAnalyticsClient() == null) {
            if (ExtensionManager.getInstalledFromSource().equals("UnknownSource")) {
                InitTracker.onModuleInitComplete("RIAnalyticsAgent.init", InitTracker.status.disabled);
                Utility.showToast("RI ANALYTICS ERROR, Analytics Helper Client not set...", 10000);
            }
            return;
        }

        // Remote config can switch the agent off; it then stays uninitialized.
        if (!AppInitializeConfig.getInstance().isRIAnalyticsEnabled()) {
            InitTracker.onModuleInitComplete("RIAnalyticsAgent.init", InitTracker.status.disabled);
            return;
        }

        if (AppInitializeConfig.getInstance().isEnableAnalyticsDebug()) {
            RIAnalyticsDebug.enableDebug();
        }

        // Day-level pattern with year, month and day joined by underscores, fixed to English and
        // UTC so every device formats the same instant to the same string.
        RIAnalyticsAgent.dateFormat = new SimpleDateFormat("yyyy_MM_dd", Locale.ENGLISH);

        RIAnalyticsAgent.dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        encoderBase64 = new Base64EncoderAndroid();
        WorkManagerHelper.init();

        // Resumes numbering from the stored counter, defaulting to "0"; a stored value that is not
        // an integer makes parseInt throw out of build.
        GLOBAL_EVENT_COUNTER = Integer.parseInt(RIAnalyticsHelper.readData(RIAnalyticsAgent.EVENT_COUNTER, "0"));
        firstSessionTimeStamp = Long.parseLong(RIAnalyticsHelper.readData(RIAnalyticsAgent.FIRST_SESSION_TIME_STAMP, "-1"));
        // When no first session is stored, the current session start is used if startNewSession
        // already ran, otherwise the current time.
        if (firstSessionTimeStamp == -1) {
            firstSessionTimeStamp = currentSessionTimeStamp != 0 ? currentSessionTimeStamp : System.currentTimeMillis();
            RIAnalyticsHelper.saveData(RIAnalyticsAgent.FIRST_SESSION_TIME_STAMP, firstSessionTimeStamp + "");
        }


        //creating executorService
        cacheBucketEditorService = Executors.newSingleThreadExecutor();
        cacheFileWriterService = Executors.newSingleThreadExecutor();
        uploadedFileWriterService = Executors.newSingleThreadExecutor();

        executorUploadModule = new ExecutorUploadModule();

        RIAnalyticsAgent.uploadedEvents = new ArrayList<>();

        // Must come after the executors and upload module exist, because it calls
        // performUploadTask; this is the only place isInitialized becomes true.
        isInitialized = loadDataAndCreateLiveBucket();
        if (isInitialized) {
            InitTracker.onModuleInitComplete("RIAnalyticsAgent.init", InitTracker.status.success);
        } else {
            InitTracker.onModuleInitComplete("RIAnalyticsAgent.init", InitTracker.status.failed);
        }

    }

    /**
     * Returns the agent to its uninitialized state: shutdownNow drops queued cache and
     * uploaded-file writes and interrupts running ones, and debug printing is turned off. The
     * counter, bucket and timestamps are left as they are; build must run again before events are
     * logged.
     */
    public static void initStatics() {
        isInitialized = false;
        sessionTimeStampCached = false;
        if (cacheBucketEditorService != null) {
            cacheBucketEditorService.shutdownNow();
        }
        cacheBucketEditorService = null;

        if (cacheFileWriterService != null) {
            cacheFileWriterService.shutdownNow();
        }
        cacheFileWriterService = null;

        if (uploadedFileWriterService != null) {
            uploadedFileWriterService.shutdownNow();
        }
        uploadedFileWriterService = null;

        RIAnalyticsDebug.initStatics();
    }


    //..2.Creating Bucket Methods............................................................................................................


    private static boolean loadDataAndCreateLiveBucket() {
        // Creates both files if absent, loads the cache into the bucket and removes events listed
        // in the uploaded file. It does this on the calling thread, because no executor is editing
        // the bucket yet. The uploaded file is cleared only after the trim, and the cache is
        // rewritten from the trimmed bucket. An OutOfMemoryError skips the upload pass and makes
        // build report failure; other exceptions are only printed and still count as success.
        boolean isOOM = false;

        if (!RIAnalyticsHelper.isFileExists(FILENAME_CACHE)) {
            RIAnalyticsHelper.saveFileAsString(FILENAME_CACHE, "");
        }

        if (!RIAnalyticsHelper.isFileExists(FILENAME_UPLOADED)) {
            RIAnalyticsHelper.saveFileAsString(FILENAME_UPLOADED, "");
        }

        try {

            RIAnalyticsAgent.cacheBucket = new StringBuilder(RIAnalyticsHelper.loadFileAsString(FILENAME_CACHE));
            removeUploadedEventsFromCache(RIAnalyticsHelper.loadFileAsString(FILENAME_UPLOADED), true);
            RIAnalyticsHelper.saveFileAsString(FILENAME_UPLOADED, "");
            RIAnalyticsHelper.saveFileAsString(FILENAME_CACHE, RIAnalyticsAgent.cacheBucket.toString());
        } catch (OutOfMemoryError error) {
            isOOM = true;
            AnalyticsManager.logExtensionEvent("ri_analytics_oom", new DictionaryKeyValue(), false);
            error.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!isOOM) {
            try {
                // Passes false as the first argument, the same value used when the window loses
                // focus.
                performUploadTask(false, "build");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return !isOOM;
    }


    //.. Log Events...........................................................................
    public static void logEvent(String eventName, Map<String, String> params, String eventOffsetKey) {

        // Runs before the initialization check, so the session start is saved even when the agent
        // is disabled; if saving throws, the flag stays false and the next call retries.
        if (!sessionTimeStampCached) {
            try {
                Storage.saveData(LAST_SESSION_TIME_STAMP, currentSessionTimeStamp + "");
                sessionTimeStampCached = true;
            } catch (Exception ignored) {

            }
        }

        if (!isInitialized) {
            RIAnalyticsDebug.print("Agent not initialized, unable to log event", ANALYTICS_AGENT);
            return;
        }

        if (eventName == null) {
            RIAnalyticsDebug.print("Event Name is null, unable to log event", ANALYTICS_AGENT);
            return;
        }

        // A null map is replaced by a one-entry marker map, so the event is still recorded.
        if (params == null) {
            params = new java.util.HashMap<>();
            params.put("params", "passed null");
            RIAnalyticsDebug.print("parameters passed to log event were null", ANALYTICS_AGENT);
        }

        try {
            // Pre-increment: with 41 stored, this event gets 42 and 42 is saved at once, so the
            // next launch continues from 43.
            RIEventJSON event = new RIEventJSON(++RIAnalyticsAgent.GLOBAL_EVENT_COUNTER, eventName, params);
            RIAnalyticsHelper.saveData(EVENT_COUNTER, RIAnalyticsAgent.GLOBAL_EVENT_COUNTER + "");

            // With a null key, "eventOffset" exists only if RIEventJSON adds it; without it
            // getEventIDFromJSON returns "" for this event.
            if (eventOffsetKey != null)
                event.getJSON().put("eventOffset", eventOffsetKey);
            JSONObject json = event.getJSON();
            // The returned time covers only queuing the two write tasks, not the writes
            // themselves.
            long timeElapsed = writeToCacheFile(eventName, json.toString(), new CacheWriteListener() {
                @Override
                public void onEventWritten(String eventName) {
                    //Intentionally do nothing
                }
            }, new BucketWriteListener() {
                @Override
                public void onEventWritten(String eventName) {
                    // Runs on the editor thread after the append, so a critical event is already
                    // in the bucket when the upload is requested.
                    if (AnalyticsManager.isCriticalEvent(eventName)) {
                        performUploadTask(true, "criticalEvent");
                    }
                }
            });
            RIAnalyticsDebug.print("Log Event Scheduled[took " + timeElapsed + " ms]" + json, ANALYTICS_AGENT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //..Component Lifecycle Methods...................................................................................
    public static void onCreate() {
        // Starts the session whose timestamp logEvent stores and the auto-upload timer measures
        // from.
        startNewSession();
    }

    /**
     * Intentionally empty.
     */
    public static void onPause() {
    }

    public static void onWindowFocusLost() {
        //..upload data
        if (!isInitialized)
            return;
        // Passes false as the first argument, the same value used at build.
        performUploadTask(false, "onWindowFocusLost");

    }

    public static void onExit() {
        // Delegates exit handling to the upload module; nothing is flushed here.
        if (!isInitialized)
            return;
        //..upload data
        executorUploadModule.onExit();
    }

    /**
     * Called repeatedly. It accumulates the elapsed time between calls and fires once the
     * configured number of seconds has passed. With a duration of 30, the threshold is 30000 ms,
     * and calls every 16 ms fire after about 1875 calls. Math.abs counts a backward clock jump by
     * its size. Until startNewSession runs, autoFlushPrevTime is 0, so the first call adds the
     * whole epoch time and fires at once. Exceptions are swallowed.
     */
    public static void update() {
        try {
            if (!isInitialized)
                return;
            if (AppInitializeConfig.getInstance().getAutoUploadDuration() > 0) {
                long currTime = System.currentTimeMillis();
                autoFlushDelta += Math.abs(currTime - autoFlushPrevTime);
                autoFlushPrevTime = currTime;

                if (autoFlushDelta >= AppInitializeConfig.getInstance().getAutoUploadDuration() * 1000f) {
                    // Reset before the foreground check, so a period spent in the background does
                    // not leave an upload owed.
                    autoFlushDelta = 0;
                    if (ExtensionManager.isAppInForeground) {
                        // Config picks the path: the worker-based upload, or a direct upload that
                        // runs only while the internet is connected.
                        if (AppInitializeConfig.getInstance().allowWorkersInAutoUploadTask())
                            performUploadTask(true, "auto");
                        else {
                            performAutoUploadTask();
                        }
                    }
                }

            }
        } catch (Exception ignored) {

        }


    }


    private static void performAutoUploadTask() {

        try {
            if (Utility.isInternetConnected()) {
                executorUploadModule.uploadViaUpdate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //.. Upload...........................................................................................
    private static void performUploadTask(boolean trueUploadFalseCleanStuckWorkers, String source) {
        // Catches everything, so upload failures never reach lifecycle callers or the editor
        // thread.
        try {
            executorUploadModule.upload(trueUploadFalseCleanStuckWorkers, source);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the bucket's events joined by SEPARATOR, leaving out those already held by enqueued
     * workers and those in uploadedEvents; returns "" for an empty bucket. The snapshot is taken
     * on the editor thread, so it reflects every append and trim queued before it. The caller
     * busy-waits in 5 ms steps and stops early only if the executor terminates after initStatics.
     * Calling this from the editor thread would wait forever, because the snapshot task is queued
     * behind the caller.
     */
    public static String createUploadBucket() {
        final String[] data = {null};
        // The one-element array and the atomic flag let the anonymous Runnable hand values back to this thread.
        final AtomicBoolean isDataSet = new AtomicBoolean(false);
        final ExecutorService editorService = cacheBucketEditorService;

        editorService.execute(new Runnable() {
            @Override
            public void run() {

                if (RIAnalyticsAgent.cacheBucket.length() > 0) {
                    data[0] = RIAnalyticsAgent.cacheBucket.toString();
                }
                isDataSet.set(true);
            }
        });
        //..Waiting for the editor thread to copy the current cache..
        while (!isDataSet.get() && !editorService.isTerminated()) {
            PlatformService.sleepThread(5);
        }

        if (!isDataSet.get() || data[0] == null) {
            return "";
        }

        String dataStringArray[] = data[0].split(SEPARATOR);

        ArrayList<String> eventsList = WorkManagerHelper.getDataFromEnqueuedWorkers();
        StringBuilder temp = new StringBuilder();
        for (int j = 0; j < dataStringArray.length; j++) {
            String jsonString = "";
            try {
                JSONObject eventJson = new JSONObject(dataStringArray[j]);
                String eventID = getEventIDFromJSON(eventJson);
                // Matching is by ID, so events sharing eventName, sessionTimestamp and eventOffset
                // are treated as one event. Both skipped cases leave nothing appended.
                if (eventsList != null && eventsList.contains(eventID)) {
                    RIAnalyticsDebug.print("Data already in transit.." + eventID, ANALYTICS_AGENT);
                    continue;
                } else if (uploadedEvents.contains(eventID)) {
                    RIAnalyticsDebug.print("Event Already uploaded.." + eventID, ANALYTICS_AGENT);
                } else {
                    jsonString = dataStringArray[j];
                }

            } catch (Exception e) {
                e.printStackTrace();
                RIAnalyticsDebug.print("Error parsing event: " + jsonString, EXECUTOR_MODULE);
            }
            // Lines of length 0 or 1 are dropped, which removes blank lines and lines skipped
            // above.
            if (jsonString.length() > 1) {
                temp.append(jsonString).append(SEPARATOR);
            }
        }

        String result = temp.toString();

        return result;


    }

    /**
     * Builds a set of uploaded lines re-serialized through JSONObject and removes bucket lines
     * equal to one of them. A bucket line is removed only if it is textually identical to that
     * re-serialized form; lines that fail to parse are logged and ignored.
     */
    private static void removeUploadedEventsFromCache(String sourceString, boolean runInCurrentThread) {
        final String text = sourceString;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                String[] previouslyUploadedEvents = formatString(text).split(SEPARATOR);
                HashSet<String> uploadedEventSet = new HashSet<>();
                for (int i = 0; i < previouslyUploadedEvents.length; i++) {
                    JSONObject eventJson;
                    try {
                        eventJson = new JSONObject(previouslyUploadedEvents[i]);
                        uploadedEventSet.add(eventJson.toString());
                    } catch (Exception e) {

                        RIAnalyticsDebug.print("Error Parsing JSON : " + previouslyUploadedEvents[i]);
                        e.printStackTrace();
                    }
                }


                if (!uploadedEventSet.isEmpty())
                    formatStringBuilderWithExclusion(RIAnalyticsAgent.cacheBucket, uploadedEventSet);
            }
        };

        // True only during build; otherwise the trim is queued on the editor thread, behind
        // earlier appends.
        if (runInCurrentThread) {
            runnable.run();
        } else {
            cacheBucketEditorService.execute(runnable);
        }

    }


    //..File Operations.........................................................

    public static void onDataUploaded(String uploadedEventsString, boolean writeInBackground) {
        try {
            String events[] = formatString(uploadedEventsString).split(SEPARATOR);
            for (int i = 0; i < events.length; i++) {
                try {
                    JSONObject eventJSOn = new JSONObject(events[i]);
                    String eventID = getEventIDFromJSON(eventJSOn);
                    RIAnalyticsAgent.uploadedEvents.addElement(eventID);

                } catch (Exception e) {
                    RIAnalyticsDebug.print("Error Parsing uploaded JSON for event : " + events[i]);
                    e.printStackTrace();
                }
            }

            try {
                removeUploadedEventsFromCache(uploadedEventsString, false);
            } catch (Exception e) {
                e.printStackTrace();
            }


            // The bucket is trimmed on the editor thread. With writeInBackground false, the append
            // finishes before this returns.
            writeToUploadedFile(uploadedEventsString, writeInBackground);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes the workers' base64 payloads and appends the events to the uploaded file that build
     * reads. Unlike onDataUploaded, it leaves uploadedEvents and the bucket unchanged.
     */
    public static void setCompletedWork(ArrayList<String> uploadedData) {
        final String data = getDataFromList(uploadedData);

        RIAnalyticsHelper.saveFileAsString(FILENAME_UPLOADED, data, true);

    }

    /**
     * Keeps only lines longer than one character, each followed by SEPARATOR; for example
     * "x\n\n{}" becomes "{}\n". Any Throwable, such as from a null input, yields "".
     */
    public static String formatString(String inputString) {
        String formattedString = "";
        try {
            String[] splitString = inputString.split(RIAnalyticsAgent.SEPARATOR);
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < splitString.length; i++) {
                if (splitString[i].length() > 1) {
                    builder.append(splitString[i]).append(RIAnalyticsAgent.SEPARATOR);
                }
            }
            formattedString = builder.toString();
        } catch (Throwable e) {
            e.printStackTrace();
            RIAnalyticsDebug.print("Error in formatting string " + inputString, ERROR);
        }

        return formattedString;
    }

    /**
     * In-place form of formatString; returns the same builder after clearing and refilling it.
     */
    public static StringBuilder formatStringBuilder(StringBuilder stringToFormat) {
        final String SEPARATOR = RIAnalyticsAgent.SEPARATOR;

        try {
            String str = stringToFormat.toString();
            String oldString[] = str.split(SEPARATOR);
            int arrLength = oldString.length;

            stringToFormat.setLength(0);

            for (int i = 0; i < arrLength; i++) {
                if (oldString[i].length() > 1) {
                    stringToFormat.append(oldString[i]).append(SEPARATOR);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            RIAnalyticsDebug.print("Error in formatting string " + stringToFormat, ERROR);
        }

        return stringToFormat;
    }

    /**
     * Like formatStringBuilder, but also drops lines that exactly equal a member of exclusionSet.
     */
    public static StringBuilder formatStringBuilderWithExclusion(StringBuilder stringToFormat, HashSet<String> exclusionSet) {
        final String SEPARATOR = RIAnalyticsAgent.SEPARATOR;

        try {
            String str = stringToFormat.toString();
            String oldString[] = str.split(SEPARATOR);
            int arrLength = oldString.length;

            stringToFormat.setLength(0);

            for (int i = 0; i < arrLength; i++) {
                if (oldString[i].length() > 1 && !exclusionSet.contains(oldString[i])) {
                    stringToFormat.append(oldString[i]).append(SEPARATOR);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            RIAnalyticsDebug.print("Error in formatting string " + stringToFormat, ERROR);
        }

        return stringToFormat;
    }

    /**
     * The background path runs on a dedicated single thread, so appends to the uploaded file keep
     * their call order; the other path blocks the caller until the write is done.
     */
    private static void writeToUploadedFile(@NonNull final String data, boolean writeInBackground) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    long startTime = System.currentTimeMillis();
                    RIAnalyticsHelper.saveFileAsString(FILENAME_UPLOADED, formatString(data), true);

                    startTime = Math.abs(startTime - System.currentTimeMillis());
                    RIAnalyticsDebug.print("Uploaded Report Saved.." + "in " + startTime + " ms", ANALYTICS_AGENT);

                } catch (Exception e) {
                    RIAnalyticsDebug.print("Error in writing in uploaded file..", ANALYTICS_AGENT, ERROR);
                }
            }
        };

        if (writeInBackground) {
            uploadedFileWriterService.execute(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Queues a file append and a bucket append on separate executors. Each keeps per-event order,
     * but the two are not ordered against each other. Both re-check isInitialized when they run.
     * The bucket task re-normalizes the whole bucket on every append, and its listener runs only
     * after the append succeeds.
     */
    public static long writeToCacheFile(String eventName, String data, final CacheWriteListener writeListener, final BucketWriteListener bucketWriteListener) {
        // Any newline inside the event data gets a backslash placed before it.
        final String finalData = data.replace(SEPARATOR, "\\" + SEPARATOR);
        long sTime = System.currentTimeMillis();

        //..1.Task to Run on File Writer...........
        cacheFileWriterService.execute(new Runnable() {
            @Override
            public void run() {
                if (!isInitialized)
                    return;
                long fileWriteST = System.currentTimeMillis();
                try {

                    RIAnalyticsHelper.saveFileAsString(FILENAME_CACHE, finalData + SEPARATOR, true);

                    if (writeListener != null) {
                        writeListener.onEventWritten(eventName);
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }

                fileWriteST = Math.abs(fileWriteST - System.currentTimeMillis());
                RIAnalyticsDebug.print("Cached Event in [" + fileWriteST + " ms]" + data, ANALYTICS_AGENT + "_TIME");

            }
        });

        //..2.Task to Run on Bucket Editor Service...................................
        cacheBucketEditorService.execute(new Runnable() {
            @Override
            public void run() {
                try {

                    if (!isInitialized)
                        return;
                    cacheBucket = cacheBucket.append(finalData).append(SEPARATOR);

                    formatStringBuilder(cacheBucket);

                    if (bucketWriteListener != null) {
                        bucketWriteListener.onEventWritten(eventName);
                    }

                } catch (Throwable e) {
                    RIAnalyticsDebug.print("Error updating cache bucket..", ANALYTICS_AGENT);
                }
            }
        });
        // Measures only the time spent queuing the two tasks.
        sTime = Math.abs(sTime - System.currentTimeMillis());
        return sTime;
    }


    //..Uploader Methods..............................................................

    public static String getDataFromList(ArrayList<String> list) {
        StringBuilder completedWork = new StringBuilder();

        for (int i = 0; i < list.size(); i++) {
            try {
                String decodedString = RIAnalyticsAgent.encoderBase64.decodeBase64(list.elementAt(i));
                String dataSplit[] = decodedString.split(SEPARATOR);

                for (int j = 0; j < dataSplit.length; j++) {
                    if (dataSplit[j].length() > 1) {
                        completedWork.append(dataSplit[j]).append(SEPARATOR);

                        if (RIAnalyticsDebug.isDebugEnabled())
                            System.out.println("Completed Work.." + dataSplit[j]);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                RIAnalyticsDebug.print("Error in decoding data while setting completed work..." + list.elementAt(i), ANALYTICS_AGENT, ERROR);
            }
        }

        return formatString(completedWork.toString());
    }


    /**
     * Groups events into base64 chunks. It encodes the text gathered so far at i = 10, 20, … and
     * at the last index, overwriting the current slot, and moves to the next slot only once that
     * encoding reaches chunkSize bytes. Example: chunkSize 1000 and 25 events of 60 chars: at
     * i=10, 11 events (about 880 encoded bytes) stay in slot 0; at i=20, 21 events (about 1680)
     * fill slot 0; at i=24, events 21–24 go to slot 1. Chunks can exceed chunkSize, unused slots
     * stay null, and events past the last slot are left out.
     */
    public static String[] getStringToUploadInChunks(String dataToProcess, long chunkSize, int numberOfChunks) {

        long sTime = System.currentTimeMillis();

        String[] eventsUploadArray = new String[numberOfChunks];

        String eventsToUpload[] = dataToProcess.split("\n");

        int numOfEventsToMerge = 10; //..events merged before each encode..
        StringBuilder eventStringArray = new StringBuilder();
        int arrPointer = 0;

        for (int i = 0; i < eventsToUpload.length && arrPointer < numberOfChunks; i++) {
            try {
                if (eventsToUpload[i].length() > 1) {
                    eventStringArray.append(eventsToUpload[i]).append("\n");
                }

                if ((i > 0 && i % numOfEventsToMerge == 0) || (i == eventsToUpload.length - 1)) {
                    String eventsString = eventStringArray.toString();
                    eventsString = encoderBase64.encodeBase64(eventsString);
                    eventsUploadArray[arrPointer] = eventsString;


                    if (eventsString.getBytes().length >= chunkSize) {
                        arrPointer++;
                        eventStringArray.setLength(0);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        sTime = Math.abs(sTime - System.currentTimeMillis());
        RIAnalyticsDebug.print("Took " + sTime + " ms, to chunkify data" + "..compression time: 0", EXECUTOR_MODULE);
        return eventsUploadArray;
    }


    //.....Getters and Setters
    public static long getFirstSessionStartTimeStamp() {
        return firstSessionTimeStamp;
    }

    public static long getSessionStartTimeStamp() {
        return currentSessionTimeStamp;
    }

    /**
     * Clearing the flag makes the next logEvent store this session's start; the auto-upload timer
     * restarts from now.
     */
    public static void startNewSession() {
        sessionTimeStampCached = false;
        currentSessionTimeStamp = System.currentTimeMillis();
        autoFlushDelta = 0;
        autoFlushPrevTime = currentSessionTimeStamp;
    }

    /**
     * Builds the ID as eventName_sessionTimestamp_eventOffset; for example "level_end", "1700" and
     * "3" give "level_end_1700_3". If any of the three fields is missing, "" is returned.
     */
    public static String getEventIDFromJSON(JSONObject eventJson) {
        String eventID = "";

        try {
            String eventSessionTimestamp = eventJson.getString("sessionTimestamp");
            String eventName = eventJson.getString("eventName");
            String eventOffSet = eventJson.getString("eventOffset");
            eventID = eventName + "_" + eventSessionTimestamp + "_" + eventOffSet;
        } catch (Exception e) {
            e.printStackTrace();
            RIAnalyticsDebug.print("Error in getting Event ID for event for json " + eventJson.toString(), ANALYTICS_AGENT, ERROR);
        }

        return eventID;

    }


}
