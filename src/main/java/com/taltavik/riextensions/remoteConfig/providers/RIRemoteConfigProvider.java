/*
 * Supplies remote config values from a backend response by merging the pairs found under
 * remote_config params into a caller-supplied DictionaryKeyValue. activateConfigFromServerResponse
 * handles a response already in hand and reports progress to InitTracker. refetch posts a new
 * request on a background thread and reports the result through a RemoteConfigRefetchListener. A
 * process-wide request state in ExtensionManager stops a second refetch from starting while one is
 * pending. Values in the "_ri_remote_config_" preference group are read back only when they were
 * cached for the running app version.
 */
package com.taltavik.riextensions.remoteConfig.providers;

import android.content.SharedPreferences;

import com.taltavik.riextensions.ExtensionConstants;
import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.InitTracker;
import com.taltavik.riextensions.remoteConfig.RemoteConfigProviderAbstract;
import com.taltavik.riextensions.remoteConfig.RemoteConfigRefetchListener;
import com.taltavik.riextensions.utilities.Debug;
import com.taltavik.riextensions.utilities.DictionaryKeyValue;
import com.taltavik.riextensions.utilities.Storage;
import com.taltavik.riextensions.utilities.Utility;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class RIRemoteConfigProvider extends RemoteConfigProviderAbstract {
    public boolean NO_STUB = false;
    /**
     * Storage key for the app version name that the cached config was written for;
     * readConfigDataFromStorage compares it with the running version.
     */
    public static final String LAST_CACHED_VERSION_NAME = "last_cached_version_name_serverside";
    /**
     * Created on the first refetch and reused afterwards, so refetch requests run one after
     * another on a single thread.
     */
    private ExecutorService serverResponseRefetchExecutorService;

    /**
     * Ignores the fetched data and wipes the stored config group, so it stays empty after
     * activation until something saves to it again.
     */
    private static void onFetchComplete(DictionaryKeyValue remoteConfigData) {
        removeAllConfigDataFromStorage();
    }

    private static void print(String message) {
        Debug.print("<<RI_Remote_Config - ServerSideRemoteConfig>> " + message);
    }

    /**
     * Fetches remote config from the server.
     */
    private static String refetchRemoteConfig() {
        String response = null;
        String urlString = "https://backend.example/BackendManager/BackendManager.php";
        try {
            // Sends the standard request parameters as a POST body. Any exception yields null,
            // which the caller's JSON parse turns into a failure report.
            response = Utility.getStringResponseFromServer(urlString,
                    Utility.getParametersAsString(Utility.getRequestParameters(true)), "POST",
                    ExtensionConstants.NETWORK_CODE_SERVER_FEEDBACK_REFETCH);
        } catch (Exception e) {
            return null;
        }
        if (response == null) {
            return null;
        }
        return response;
    }

    protected static void removeAllConfigDataFromStorage() {
        try {
            Utility.removeAllDataByPreferenceName("_ri_remote_config_");
        } catch (Exception pException) {
        }
    }

    private static void storeConfigDataWithoutCommit(String mKey, String mValue) {
        try {
            print("Storing Config Data - Key: " + mKey + ", Value: " + mValue);
            Utility.saveDataByPreferenceNameWithoutCommit("_ri_remote_config_", mKey, mValue);
        } catch (Exception pException) {
        }
    }

    @Override
    public void activateConfigFromServerResponse(JSONObject serverResponse, DictionaryKeyValue defaultConfigValues) {
        // Parsing into defaultConfigValues comes first, then the stored group is cleared, then
        // onFinished runs. Parse errors are caught inside fetchRemoteConfigFromServerResponse, so
        // a malformed response still ends with success status; only an exception from the later
        // steps marks the module failed.
        try {
            InitTracker.onModuleInitStarted("RC.fetchAndActivate");
            fetchRemoteConfigFromServerResponse(serverResponse, defaultConfigValues);
            onFetchComplete(defaultConfigValues);
            onFinished();
            InitTracker.onModuleInitComplete("RC.fetchAndActivate", InitTracker.status.success);
        } catch (Exception ignored) {
            InitTracker.onModuleInitComplete("RC.fetchAndActivate", InitTracker.status.failed);
        }
    }

    /**
     * Expects a shape like {"remote_config":{"params":{"level_cap":"10"}}}, which puts level_cap →
     * "10". Values are read with getString, so numbers and booleans arrive as strings. Existing
     * keys are overwritten and other keys are kept. An error partway keeps the keys already
     * copied.
     */
    public void fetchRemoteConfigFromServerResponse(JSONObject remoteConfigResponse, DictionaryKeyValue defaultConfigValues) {
        try {
            if (remoteConfigResponse == null) return;
            if (remoteConfigResponse.has("remote_config")) {
                JSONObject rcResponseJSON = remoteConfigResponse.getJSONObject("remote_config").getJSONObject("params");
                JSONArray remote_configKeys = rcResponseJSON.names();
                if (remote_configKeys != null) {
                    for (int i = 0; i < remote_configKeys.length(); i++) {
                        String key = remote_configKeys.getString(i);
                        defaultConfigValues.put(key, rcResponseJSON.getString(key));
                    }
                }
            }
        } catch (Exception e) {
            log("RI_RemoteConfig", "Error while parsing data");
        }
    }

    @Override
    public String getString(String s) {
        return null;
    }

    /**
     * Copies the stored pairs only when the saved version name equals the running app's version
     * name; otherwise configValues is left unchanged. Values keep whatever types SharedPreferences
     * returns, unlike parsed values, which are strings.
     */
    public void readConfigDataFromStorage(DictionaryKeyValue configValues) {
        try {
            String cachedConfigVersion = Storage.readData(LAST_CACHED_VERSION_NAME, "");
            String currentAppVersion = Utility.getAppVersionName();
            if (cachedConfigVersion.equals(currentAppVersion)) {
                log("RI_RemoteConfig", "Reading Config Data from storage");
                SharedPreferences mSavedInfo = Utility.getExtensionPrefsByName("_ri_remote_config_");
                Map<String, ?> keys = mSavedInfo.getAll();
                if (keys != null)
                    for (String key : keys.keySet()) {
                        Object value = keys.get(key);
                        configValues.put(key, value);
                        log("RI_RemoteConfig", "|---- Offline Key: " + key + ", Value: " + value);
                    }
            }
        } catch (Exception ignored) {
        }
    }



    @Override
    public void refetch(final RemoteConfigRefetchListener hostInterfaceRef, final DictionaryKeyValue configValues) {
        // While the shared state is pending, the caller is told at once that the refetch failed,
        // and no request is sent.
        if (ExtensionManager.getServerFeedbackRequestState() == ExtensionManager.serverFeedbackRequestStates.pending) {
            if (hostInterfaceRef != null) {
                hostInterfaceRef.onRemoteConfigRefetchFailed();
            }
            return;
        }
        ExtensionManager.setServerFeedbackRequestState(ExtensionManager.serverFeedbackRequestStates.pending);
        if (serverResponseRefetchExecutorService == null)
            serverResponseRefetchExecutorService = Executors.newSingleThreadExecutor();
        serverResponseRefetchExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                // Runs on the executor thread, so listener callbacks also arrive on that thread.
                String response = refetchRemoteConfig();
                try {
                    // A null or non-JSON response throws here, and the catch tells the listener
                    // the refetch failed.
                    JSONObject resNew = new JSONObject(response);
                    fetchRemoteConfigFromServerResponse(resNew, configValues);
                    if (hostInterfaceRef != null) {
                        hostInterfaceRef.onRemoteConfigRefetchComplete(resNew, "Refetch Completed");
                    }
                    // Both outcomes reset the state to finished; without this reset every later
                    // refetch would be refused as pending.
                    ExtensionManager.setServerFeedbackRequestState(ExtensionManager.serverFeedbackRequestStates.finished);
                } catch (Exception e) {
                    if (hostInterfaceRef != null) {
                        hostInterfaceRef.onRemoteConfigRefetchFailed();
                    }
                    ExtensionManager.setServerFeedbackRequestState(ExtensionManager.serverFeedbackRequestStates.finished);
                }
            }
        });
    }

    @Override
    public void syncRefetchedValues() {
        super.syncRefetchedValues();
    }
}
