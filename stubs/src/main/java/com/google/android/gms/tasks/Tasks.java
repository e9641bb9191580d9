// Stand-in for com.google.android.gms.tasks.Tasks (Google Play services Tasks API): already completed tasks.
package com.google.android.gms.tasks;

public final class Tasks {
    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        TaskImpl<TResult> task = new TaskImpl<>();
        task.trySetResult(result);
        return task;
    }

    public static <TResult> Task<TResult> forException(Exception e) {
        TaskImpl<TResult> task = new TaskImpl<>();
        task.trySetException(e);
        return task;
    }

    public static <TResult> Task<TResult> forCanceled() {
        TaskImpl<TResult> task = new TaskImpl<>();
        task.trySetCanceled();
        return task;
    }
}
