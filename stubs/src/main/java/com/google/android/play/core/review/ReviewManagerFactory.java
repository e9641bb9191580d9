// Stand-in for com.google.android.play.core.review.ReviewManagerFactory (Play In-App Review 2.x): a review request
// succeeds at once, and a launched flow completes at once, as the Play Store does when it decides not to show the
// dialog (the API never tells whether the user reviewed). Task listeners run on the main thread.
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.Task;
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
            public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
                return Tasks.forResult(null);
            }
        };
    }
}
