/*
 * Callback that receives the task's progress JSON whenever it changes.
 */
package com.taltavik.riextensions.analytics.analyticsri_db.analytics_room.utils;

import org.json.JSONObject;

public interface RIAnalyticsDBUploadTaskProgressListener {
    public void onDataUpdated(JSONObject data);
}
