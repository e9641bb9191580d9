/*
 * A WorkManager job that sends its input data to a server as one POST request. It appends the
 * URL-encoded payload, the job's tags and the schedule time to the given request parameters.
 */
package com.taltavik.riextensions.utilities.scheduledNotifications;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.taltavik.riextensions.analytics.analyticsri.RIAnalyticsHelper;

import java.net.URLEncoder;
import java.util.Set;

public class NotificationPingWorker extends Worker
{
    public NotificationPingWorker(@NonNull Context context, @NonNull WorkerParameters workerParams)
    {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork()
    {
        System.out.println("<<ALARM>>Starting to upload data..");
        String payload = getInputData().getString("payload");
        try
        {
                System.out.println("<<ALARM>>Uploading :-" + getInputData().getString("url"));
                // If "payload" is missing, URLEncoder.encode receives null and throws, which ends
                // in Result.failure().
                String request = getInputData().getString("requestParams")+"&payload=" + URLEncoder.encode(payload, "UTF-8");
                Set<String> tags = getTags();
                // WorkManager tags each job with its worker class name; removing it leaves only
                // the enqueuer's tags, appended in Set.toString() form such as "[tag]".
                tags.remove(NotificationPingWorker.class.getName());
                request += "&requestSource=uploadWorker" + tags;
                request += "&workerScheduleTime=" + getInputData().getString("scheduleTime");
                System.out.println("<<ALARM>> Sending Request: " + request);
                String response = RIAnalyticsHelper.getStringResponseFromServer(getInputData().getString("url"), 30000, 30000, request, "POST");
                System.out.println("<<ALARM>> Response: " + response);
        }
        catch (Exception e)
        {
            // Any exception returns failure rather than retry, so the job is not run again; the
            // response content is never checked.
            return Result.failure();
        }
        return Result.success();
    }
}
