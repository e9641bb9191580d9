/*
 * Reports cloud sync events to the analytics layer: each static method builds a fresh parameter
 * dictionary and passes it, with a fixed event name, to AnalyticsManager.logExtensionEvent.
 * Sign-in and sign-out methods turn a null platform into the text "null". Raw server responses are
 * sent only while the shared static flag showServerResponseInAnalytics is set. The uploading event
 * works out the platform from the upload request or, failing that, from stored login data.
 */
package com.taltavik.riextensions.cloudsync2;

import com.taltavik.riextensions.analytics.AnalyticsManager;
import com.taltavik.riextensions.utilities.DictionaryKeyValue;
import com.taltavik.riextensions.utilities.Utility;

public class CloudSyncAnalytics {
    /**
     * Shared switch, false until something sets it, that decides whether server response text goes
     * into upload events; a failed upload is still logged without the response, while the
     * response-received event is skipped entirely.
     */
    public static boolean showServerResponseInAnalytics;
    public static void signInSuccessAnalytics(String platform){
        // A null platform is logged as the text "null" instead of being left out, so the event
        // always carries a platform key; each sign-in and sign-out method repeats this
        // substitution.
        if(platform == null){
            platform = "null";
        }
        DictionaryKeyValue params = new DictionaryKeyValue();
        params.put("platform", platform);
        AnalyticsManager.logExtensionEvent("cloudSyncSignInSuccess",params,false);
    }
    public static void signInFailedAnalytics(String platform){
        if(platform == null){
            platform = "null";
        }
        DictionaryKeyValue params = new DictionaryKeyValue();
        params.put("platform", platform);
        AnalyticsManager.logExtensionEvent("cloudSyncSignInFailed",params,false);
    }
    public static void signInClickedAnalytics(String platform){
        if(platform == null){
            platform = "null";
        }
        DictionaryKeyValue params = new DictionaryKeyValue();
        params.put("platform", platform);
        AnalyticsManager.logExtensionEvent("cloudSyncSignInClicked",params,false);
    }

    public static void signOutSuccessAnalytics(String platform){
        if(platform == null){
            platform = "null";
        }
        DictionaryKeyValue params = new DictionaryKeyValue();
        params.put("platform", platform);
        AnalyticsManager.logExtensionEvent("cloudSyncSignOutSuccess",params,false);

    }
    public static void signOutFailAnalytics(String platform){
        if(platform == null){
            platform = "null";
        }
        DictionaryKeyValue params = new DictionaryKeyValue();
        params.put("platform", platform);
        AnalyticsManager.logExtensionEvent("cloudSyncSignOutFail",params,false);

    }
    public static void signOutClickedAnalytics(String platform){
        if(platform == null){
            platform = "null";
        }
        DictionaryKeyValue params = new DictionaryKeyValue();
        params.put("platform", platform);
        AnalyticsManager.logExtensionEvent("cloudSyncSignOutClicked",params,false);
    }
    public static void cloudDataUploadFailed(String uploadResponse){
        if(uploadResponse == null){
            uploadResponse = "null";
        }
        DictionaryKeyValue params = new DictionaryKeyValue();
        // With the flag off, the failure is still counted, but with empty parameters.
        if(showServerResponseInAnalytics) {
            params.put("uploadResponse", uploadResponse);
        }
        AnalyticsManager.logExtensionEvent("cloudDataUploadFailed",params,false);
    }
    public static void cloudSyncDataUploadedAnalytics(){
        DictionaryKeyValue params = new DictionaryKeyValue();
        AnalyticsManager.logExtensionEvent("cloudSyncDataUploaded",params,false);
    }
    public static void cloudUploadResponseReceived(String response){
        // Unlike the failure event, nothing at all is logged when the flag is off.
        if(!showServerResponseInAnalytics){
            return;
        }
        if(response == null){
            response = "null";
        }
        DictionaryKeyValue params = new DictionaryKeyValue();
        params.put("response", response);
        AnalyticsManager.logExtensionEvent("cloudUploadResponseReceived",params,false);
    }
    public static void cloudSyncConflictAnalytics(){
        DictionaryKeyValue params = new DictionaryKeyValue();
        AnalyticsManager.logExtensionEvent("cloudSyncConflict",params,false);
    }
    public static void cloudSyncDataUploadingAnalytics(SendPrefsToCloudInfo uploadPrefsToCloudInfo){
        DictionaryKeyValue params = new DictionaryKeyValue();
        // A login still being attempted takes priority, with Google checked before Facebook; the
        // argument must be non-null or this line throws.
        if(uploadPrefsToCloudInfo.attemptingLogInGoogleInfo != null){
            params.put("platform", "Google");
        }else if(uploadPrefsToCloudInfo.attemptingLogInFacebookInfo != null){
            params.put("platform", "Facebook");
        }else{
            // With no login in progress, the stored login strings are read, each defaulting to
            // "---" when absent; stored Facebook data wins over stored Google data, and if both
            // are missing the event goes out with no platform key.
            String facebookStorageInfo = Utility.readDataByPreferenceName("com.taltavik.non_cloud_prefs", "facebookStorageStr","---");
            String googleStorageInfo = Utility.readDataByPreferenceName("com.taltavik.non_cloud_prefs", "googleStorageStr","---");
            if(!facebookStorageInfo.equalsIgnoreCase("---")){
                params.put("platform", "Facebook");
            }else if(!googleStorageInfo.equalsIgnoreCase("---")){
                params.put("platform", "Google");
            }
        }
        AnalyticsManager.logExtensionEvent("cloudSyncDataUploading",params,false);
    }

    public static void cloudSyncRestartAnalytics(boolean clearStorage){
        DictionaryKeyValue params = new DictionaryKeyValue();
        // Concatenation turns the flag into the text "true" or "false".
        params.put("clearStorage", clearStorage+"");
        AnalyticsManager.logExtensionEvent("cloudSyncDataUploaded",params,false);
    }
}
