/*
 * Holds the outcome of one upload attempt: the server text or an exception message, the count of
 * events still waiting, and whether the batch was accepted.
 */
package com.taltavik.riextensions.analytics.analyticsri_db.analytics_room.utils;

public class RIAnalyticsDBUploadTaskResult {
    private String response;
    /**
     * On failure paths performTask sets this to total rows minus the fetch limit, so it can be
     * negative.
     */
    private int remainingEventsToUploadCount;
    private boolean isSuccessful;
    public RIAnalyticsDBUploadTaskResult(String response, int remainingEventsToUploadCount, boolean isSuccessful) {
        this.isSuccessful = isSuccessful;
        this.response = response;
        this.remainingEventsToUploadCount = remainingEventsToUploadCount;
    }

    public int getRemainingEventsToUploadCount() {
        return remainingEventsToUploadCount;
    }
    public String getResponse() {
        return response;
    }
    public boolean isSuccessful() {
        return isSuccessful;
    }
}
