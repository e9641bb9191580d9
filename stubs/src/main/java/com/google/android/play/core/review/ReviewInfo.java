// Stand-in for com.google.android.play.core.review.ReviewInfo (Play In-App Review 2.x): the handle of one review flow.
package com.google.android.play.core.review;

public abstract class ReviewInfo {
}
