/*
 * Mutable holder of flags and sign-in JSON for a prefs upload; fields default to false or null.
 */
package com.taltavik.riextensions.cloudsync2;

import org.json.JSONObject;

public class SendPrefsToCloudInfo {
    public boolean userAttemptingLogIn = false;
    public boolean userAttemptingLogOut = false;
    public boolean deleteData_debug = false;
    public JSONObject attemptingLogInGoogleInfo;
    public JSONObject attemptingLogInFacebookInfo;
    public String dataSelectedToResolveConflict;
}
