package com.taltavik.riextensions.analytics.analyticsri.workmanagerutils;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.taltavik.riextensions.analytics.analyticsri.RIAnalyticsDebug;
import com.taltavik.riextensions.analytics.analyticsri.RIAnalyticsHelper;
import com.taltavik.riextensions.utilities.DictionaryKeyValue;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Posts one encoded analytics chunk that WorkManagerHelper scheduled, the same way
 * ExecutorUploadModule posts it directly: the stored request parameters followed by data,
 * requestSource, requestTime, scheduleTime and simplifiedJSONResponse. While it runs its progress,
 * and after a successful upload its output, carry the chunk under "DATA", which
 * WorkManagerHelper reads to tell which events are in transit or already uploaded.
 */
public class AnalyticsUploadWorker extends Worker {

    private static final String REQUEST_PARAMS = "REQUEST_PARAMS";
    private static final String DATA = "DATA";
    private static final String URL = "URL";
    private static final String SCHEDULE_TIME = "SCHEDULE_TIME";
    private static final String CONNECTION_TIMEOUT = "CONNECTION_TIMEOUT";
    private static final String RESPONSE_READ_TIMEOUT = "RESPONSE_READ_TIMEOUT";

    public AnalyticsUploadWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Succeeds only when the server answers {"response":"ok"}. Any other answer, no answer or an
     * exception fails the run: the events stay in the agent's cache and go with a later upload.
     */
    @NonNull
    @Override
    public Result doWork() {
        try {
            String url = getInputData().getString(URL);
            String data = getInputData().getString(DATA);
            if (url == null || data == null) {
                return Result.failure();
            }
            Data dataOut = new Data.Builder().putString(DATA, data).build();
            setProgressAsync(dataOut);

            // WorkManager tags every worker with its class name; only the caller's tags are sent.
            Set<String> tags = new HashSet<>(getTags());
            tags.remove(AnalyticsUploadWorker.class.getName());

            DictionaryKeyValue parameters = new DictionaryKeyValue();
            parameters.put("data", data);
            parameters.put("requestSource", "uploadWorker" + tags);
            parameters.put("requestTime", System.currentTimeMillis() + "");
            parameters.put("scheduleTime", "" + getInputData().getString(SCHEDULE_TIME));
            parameters.put("simplifiedJSONResponse", "true");
            String request = getInputData().getString(REQUEST_PARAMS) + RIAnalyticsHelper.getParametersAsString(parameters);

            RIAnalyticsDebug.print("Worker uploading " + data.getBytes().length + " bytes, delay " + getInputData().getString("delay"), "AnalyticsUploadWorker");
            String response = RIAnalyticsHelper.getStringResponseFromServer(url,
                    getInputData().getInt(CONNECTION_TIMEOUT, 30000),
                    getInputData().getInt(RESPONSE_READ_TIMEOUT, 30000),
                    request, "POST");
            RIAnalyticsDebug.print("Worker received response " + response, "AnalyticsUploadWorker");

            if (response != null) {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.has("response") && jsonObject.getString("response").equals("ok")) {
                    return Result.success(dataOut);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Result.failure();
    }
}
