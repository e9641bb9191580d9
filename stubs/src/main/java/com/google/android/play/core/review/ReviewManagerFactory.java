// Stand-in for com.google.android.play.core.review.ReviewManagerFactory (Play In-App Review 2.x): a review request
// succeeds at once. A launched flow shows a plain sheet in place of the Play Store's review card, and its task
// completes when the sheet is closed, as the real flow completes when the user leaves it (the API never tells
// whether the user reviewed). Task listeners run on the main thread.
package com.google.android.play.core.review;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

public final class ReviewManagerFactory {
    private ReviewManagerFactory() {
    }

    public static ReviewManager create(Context context) {
        return new ReviewManager() {
            @Override
            public Task<ReviewInfo> requestReviewFlow() {
                return Tasks.forResult((ReviewInfo) new ReviewInfo() {
                });
            }

            @Override
            public Task<Void> launchReviewFlow(final Activity activity, ReviewInfo reviewInfo) {
                final TaskCompletionSource<Void> flow = new TaskCompletionSource<>();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(activity)
                                .setTitle("Rate this app")
                                .setMessage("Play in-app review (stand-in)")
                                .setNegativeButton("Not now", null)
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        flow.setResult(null);
                                    }
                                })
                                .show();
                    }
                });
                return flow.getTask();
            }
        };
    }
}
