// Stand-in for com.google.android.gms.tasks.Tasks (Google Play services Tasks API): already completed tasks.
package com.google.android.gms.tasks;

public final class Tasks {
    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new TaskImpl<>(result, null);
    }

    public static <TResult> Task<TResult> forException(Exception e) {
        return new TaskImpl<>(null, e);
    }
}
