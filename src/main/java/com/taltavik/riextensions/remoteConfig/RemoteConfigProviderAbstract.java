/*
 * Base for configuration sources: subclasses overlay a server response onto the manager's
 * dictionary and answer single-key lookups; readiness stays false until onFinished is called.
 */
package com.taltavik.riextensions.remoteConfig;

import com.taltavik.riextensions.utilities.Debug;
import com.taltavik.riextensions.utilities.DictionaryKeyValue;

import org.json.JSONObject;

public abstract class RemoteConfigProviderAbstract
{
    private boolean isReady;
    public boolean NO_STUB = false;

    public boolean isReady()
    {
        return isReady;
    }

    protected void log(String functionName, String message)
    {
        Debug.print(functionName + ":" + message);
    }

    public abstract void activateConfigFromServerResponse(JSONObject serverResponse, DictionaryKeyValue RC_Parameters);

    public abstract String getString(String key);

    public void syncRefetchedValues()
    {
    }

    /**
     * Does nothing and never calls the listener.
     */
    public void refetch(RemoteConfigRefetchListener listener, DictionaryKeyValue remoteConfigParametersRefetched)
    {

    }

    public void onFinished()
    {
        isReady = true;
    }
}
