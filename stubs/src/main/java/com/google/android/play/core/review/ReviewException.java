// Stand-in for com.google.android.play.core.review.ReviewException (Play In-App Review 2.x): a failed review request.
package com.google.android.play.core.review;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;

public class ReviewException extends ApiException {
    public ReviewException(int errorCode) {
        super(new Status(errorCode, "Review Error"));
    }

    public int getErrorCode() {
        return getStatusCode();
    }
}
