/*
 * Runs as a WorkManager background job: it zips the current prefs and uploads the archive to the
 * "url" from its input data, sending "requestParams" with a source marker appended. Errors are
 * printed and the job still finishes as a success.
 */
package com.taltavik.riextensions.cloudsync2;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.util.ArrayList;

public class CloudSyncWorker extends Worker {
    private Context context;

    public CloudSyncWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
        this.context = appContext;
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            CloudSyncUtils.print("Worker start", CloudSyncWorker.class);
            long start = System.currentTimeMillis();

            String url = getInputData().getString("url");
            // The appended requestSource field marks this upload as coming from the worker.
            String requestParams = getInputData().getString("requestParams") + "&requestSource=uploadWorker";

            ArrayList<File> files = new ArrayList<>();

            // Add normal file to the list
            files.add(CloudSyncUtils.zipPrefsDir(context));

            String uploadFileToServer = CloudSyncUploader.uploadFileToServer(
                    url, requestParams,
                    files);
            CloudSyncUtils.print("<<Worker :(Done)  "+uploadFileToServer, CloudSyncWorker.class);


            long end = System.currentTimeMillis();
            CloudSyncUtils.print("<<Worker :(time taken)  "+(end-start), CloudSyncWorker.class);
        } catch (Exception e) {
            CloudSyncUtils.print("Worker exception", CloudSyncWorker.class);

            e.printStackTrace();
        }

        // Report success even if the upload failed
        return Result.success();
    }
}
