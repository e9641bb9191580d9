/*
 * Callbacks for a configuration refetch: completion with the server response and its source, or
 * failure.
 */
package com.taltavik.riextensions.remoteConfig;

import org.json.JSONObject;

public interface RemoteConfigRefetchListener
{
    public void onRemoteConfigRefetchComplete(JSONObject serverFeedback, String source);

    public void onRemoteConfigRefetchFailed();
}
