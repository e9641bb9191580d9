// Stand-in for com.google.android.gms.tasks.TaskCompletionSource (Google Play services Tasks API): a task that its
// maker completes later.
package com.google.android.gms.tasks;

public class TaskCompletionSource<TResult> {
    private final TaskImpl<TResult> task = new TaskImpl<>();

    public Task<TResult> getTask() {
        return task;
    }

    public void setResult(TResult result) {
        task.complete(result, null);
    }
}
