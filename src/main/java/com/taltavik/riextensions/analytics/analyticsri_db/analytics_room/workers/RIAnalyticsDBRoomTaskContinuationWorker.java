/*
 * Worker that does no upload work of its own: when run, it passes its input data back to
 * RIAnalyticsDBRoomWorker's scheduler, which re-enqueues the upload worker with a network
 * constraint, and then reports success.
 */
package com.taltavik.riextensions.analytics.analyticsri_db.analytics_room.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class RIAnalyticsDBRoomTaskContinuationWorker extends Worker {

    private Context context;

    public RIAnalyticsDBRoomTaskContinuationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    @NonNull
    @Override
    public Result doWork() {
        RIAnalyticsDBRoomWorker.scheduleWorkManagerJobBlocking(context, getInputData());
        return Result.success();
    }
}
