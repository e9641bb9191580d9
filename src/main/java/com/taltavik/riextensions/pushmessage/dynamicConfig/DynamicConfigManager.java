/*
 * Loads the dynamic in-app purchase configuration, hands it to DynamicIAPManager and reports which
 * game screen is active to registered listener instances. The iap config comes from a local test
 * file, a dedicated server request or the shared ExtensionManager.serverFeedbackJSON, and the
 * subscription config comes from that feedback or its own test file. processDynamicConfig passes
 * both to DynamicIAPManager.init and then persists any save_data entries. An IAP-only request runs
 * on a single-thread executor, guarded by a pending/finished flag, and returns its result through
 * the IAP pack listener. All of this state is static and shared, so initStatics should run before
 * use, and the server feedback must already be set for the feedback paths to find anything.
 */
package com.taltavik.riextensions.pushmessage.dynamicConfig;

import android.content.Context;

import com.badlogic.gdx.Gdx;
import com.taltavik.ext_gamemanager.PlatformService;
import com.taltavik.riextensions.ExtensionConstants;
import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.InitTracker;
import com.taltavik.riextensions.iap.IAPPurchase;
import com.taltavik.riextensions.pushmessage.dynamicConfig.dynamicIAP.DynamicIAPManager;
import com.taltavik.riextensions.pushmessage.dynamicConfig.dynamicIAP.DynamicIAPProduct;
import com.taltavik.riextensions.remoteConfig.AppInitializeConfig;
import com.taltavik.riextensions.utilities.Debug;
import com.taltavik.riextensions.utilities.DictionaryKeyValue;
import com.taltavik.riextensions.utilities.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance is one spot listener: subclasses implement evaluateSpot and registerSpot, join
 * through addListeners, and take the directory path from getSubDirPath.
 */
public abstract class DynamicConfigManager {
    private static final String IAP_CONFIG = "iap";
    /**
     * Name of the directory that getSubDirPath resolves through getDirectoryPath.
     */
    public static final String SUB_DYNAMIC_IAP_DIR = "subdynamiciap";
    protected static final String SUB_IAP_CONFIG_SDTC_SYSTEM = "sub_pack";
    public static DynamicConfigListener dynamicConfigListener = null;
    /**
     * Instances whose evaluateSpot runs on each spot change; initStatics replaces the list, which
     * drops every registered instance.
     */
    private static ArrayList<DynamicConfigManager> listeners = new ArrayList<>();
    /**
     * Read only by getIapResponse; it starts as null, which counts as not pending, so the first
     * request goes through even before initStatics.
     */
    public static iapOnlyRequestStates iapOnlyRequestState;
    private static IAPPackListener iapPackListener;
    public static ExecutorService iapPackResponseExecutorService;
    /**
     * Set by processDynamicConfig or requestDynamicConfig; read by saveData and passed to
     * DynamicIAPManager.init.
     */
    private static JSONObject iapConfigJSON;
    protected static JSONObject subConfigJSON;
    public static boolean testJson;
    public static boolean useTestSubJson;
    private String subDirPath;
    public DictionaryKeyValue spotList;
    /**
     * -1 means no spot; onSpotChanged compares against it to skip notifying twice for the same
     * spot.
     */
    public static int currentSpot;
    public static String currentSpotString;
    public static boolean debug;

    public static void addListeners(final DynamicConfigManager listener) {
        DynamicConfigManager.listeners.add(listener);
    }

    private static void logDebugMessage(final String message) {
        Debug.print("<<DynamicConfigManager>> " + message);
    }

    public static void enableDebug(final boolean val) {
        DynamicConfigManager.debug = val;
    }

    /**
     * On desktop the path must contain "\assets", or substring gets -1 and throws; for example, a
     * local storage path of C:\game\assets\ yields C:\game\extensionAssetDir\subdynamiciap.
     */
    public static String getDirectoryPath(final String subDirName) {
        if (PlatformService.isDesktop()) {
            // On desktop the directory sits next to the assets folder
            return Gdx.files.getLocalStoragePath().substring(0, Gdx.files.getLocalStoragePath().lastIndexOf("\\assets")) + "\\extensionAssetDir\\" + subDirName;
        }
        final Context context = (Context)ExtensionManager.context;
        // Mode 0 is Context.MODE_PRIVATE, and getDir creates the directory if it does not exist.
        final File file = context.getDir(subDirName, 0);
        return file.getPath();
    }

    /**
     * Returns at once while a request is pending; otherwise it posts a single POST request whose
     * result reaches iapPackListener on the executor thread, either as the iap_pack object or as
     * null if the response was not valid JSON.
     */
    public static void getIapResponse(final DictionaryKeyValue gameParameter) {
        if (DynamicConfigManager.iapOnlyRequestState == iapOnlyRequestStates.pending) {
            return;
        }
        DynamicConfigManager.iapOnlyRequestState = iapOnlyRequestStates.pending;
        if (DynamicConfigManager.iapPackResponseExecutorService == null) {
            DynamicConfigManager.iapPackResponseExecutorService = Executors.newSingleThreadExecutor();
        }
        DynamicConfigManager.iapPackResponseExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    final DictionaryKeyValue mRequestParameters = Utility.getRequestParameters(true);
                    if (gameParameter != null) {
                        mRequestParameters.putAll(gameParameter);
                    }
                    // Put after the game parameters, so this flag overrides any game entry with
                    // the same key.
                    mRequestParameters.put("IAPPackOnlyRequest", "true");
                    final String response = Utility.getStringResponseFromServer("https://backend.example/BackendManager/BackendManager.php", Utility.getParametersAsString(mRequestParameters), "POST");
                    Debug.print("IAPOnly Server Response " + response);
                    JSONObject demoStatusJSON = null;
                    try {
                        demoStatusJSON = new JSONObject(response);
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (DynamicConfigManager.iapPackListener != null) {
                        JSONObject data = demoStatusJSON;
                        if (demoStatusJSON != null) {
                            // Throws if the response has no iap_pack, which skips the listener
                            // call and falls to the catch below.
                            data = demoStatusJSON.getJSONObject("iap_pack");
                        }
                        DynamicConfigManager.iapPackListener.onIapPackReceived(data);
                    }
                    DynamicConfigManager.iapOnlyRequestState = iapOnlyRequestStates.finished;
                }
                catch (Exception e2) {
                    // Any failure, network or parsing, still marks the request finished, so a
                    // later call can retry.
                    DynamicConfigManager.iapOnlyRequestState = iapOnlyRequestStates.finished;
                }
            }
        });
    }

    /**
     * Resets the config and spot state, but leaves iapPackListener, the test flags, debug and the
     * executor as they are.
     */
    public static void initStatics() {
        DynamicConfigManager.currentSpot = -1;
        DynamicConfigManager.iapConfigJSON = null;
        DynamicConfigManager.subConfigJSON = null;
        DynamicConfigManager.dynamicConfigListener = null;
        DynamicConfigManager.listeners = new ArrayList<>();
        DynamicConfigManager.iapOnlyRequestState = iapOnlyRequestStates.finished;
    }

    public static void initializeDynamicConfigs() {
        processDynamicConfig();
    }

    /**
     * Passes the iap_pack object to each listener inside its own try, so a failure for one does
     * not stop the other; when there is no feedback at all, only iapPackListener is told, with
     * null, and when iap_pack is absent neither listener is called.
     */
    public static void initializeServerResponseConfigs() {
        if (ExtensionManager.serverFeedbackJSON == null) {
            if (DynamicConfigManager.iapPackListener != null) {
                DynamicConfigManager.iapPackListener.onIapPackReceived(null);
            }
            return;
        }
        JSONObject receivedData = null;
        if (ExtensionManager.serverFeedbackJSON.has("iap_pack")) {
            try {
                if (DynamicConfigManager.dynamicConfigListener != null) {
                    receivedData = ExtensionManager.serverFeedbackJSON.getJSONObject("iap_pack");
                    DynamicConfigManager.dynamicConfigListener.onIapPackReceived(receivedData);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (DynamicConfigManager.iapPackListener != null) {
                    receivedData = ExtensionManager.serverFeedbackJSON.getJSONObject("iap_pack");
                    DynamicConfigManager.iapPackListener.onIapPackReceived(receivedData);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void onInternetConnected() {
        // The request is made on the caller's thread, because requestDynamicConfig uses no
        // executor, and the returned null is ignored.
        requestDynamicConfig(false, null);
    }

    /**
     * currentSpotString is updated on every call, but listeners are told only when the spot
     * differs from currentSpot; calling twice with SPOT_SHOP notifies once with "shop" and then
     * only returns "shop".
     */
    public static String onSpotChanged(final int spot) {
        String spotName = null;
        switch (spot) {
            case ExtensionConstants.SPOT_MENU: {
                spotName = "menu";
                break;
            }
            case ExtensionConstants.SPOT_LEVEL_SELECT: {
                spotName = "level_select";
                break;
            }
            case ExtensionConstants.SPOT_CHARACTER_SELECT: {
                spotName = "character_select";
                break;
            }
            case ExtensionConstants.SPOT_LEVEL_LOADING: {
                spotName = "level_loading";
                break;
            }
            case ExtensionConstants.SPOT_GAMEPLAY: {
                spotName = "gameplay";
                break;
            }
            case ExtensionConstants.SPOT_SHOP: {
                spotName = "shop";
                break;
            }
            case ExtensionConstants.SPOT_HELP: {
                spotName = "help";
                break;
            }
            case ExtensionConstants.SPOT_CREDITS: {
                spotName = "credits";
                break;
            }
            case ExtensionConstants.SPOT_LEVEL_PAUSE: {
                spotName = "level_pause";
                break;
            }
            case ExtensionConstants.SPOT_LEVEL_OVER: {
                spotName = "level_over";
                break;
            }
            case ExtensionConstants.SPOT_SAVE_ME: {
                spotName = "save_me";
                break;
            }
            case ExtensionConstants.SPOT_LEVEL_COMPLETE: {
                spotName = "level_complete";
                break;
            }
            default: {
                // Spots outside the known constants are named through PlatformService.getString.
                spotName = PlatformService.getString(spot);
                if (spotName == null) {
                    // With no name, currentSpot drops to -1, so for any spot other than -1 the
                    // check below still passes and listeners get evaluateSpot(null).
                    DynamicConfigManager.currentSpot = -1;
                    break;
                }
                break;
            }
        }
        DynamicConfigManager.currentSpotString = spotName;
        // currentSpot is left unchanged while no listeners are registered, so the first listener
        // added later is notified on the next call, even if the spot is the same.
        if (DynamicConfigManager.currentSpot != spot && !DynamicConfigManager.listeners.isEmpty()) {
            logDebugMessage("onSpotChanged");
            DynamicConfigManager.currentSpot = spot;
            final String changedSpot = spotName;
            // Listeners evaluate the new spot off the calling thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (final DynamicConfigManager manager : DynamicConfigManager.listeners) {
                        manager.evaluateSpot(changedSpot);
                    }
                }
            }).start();
        }
        return spotName;
    }

    /**
     * The iap source is chosen by precedence: the test file, then the dedicated request if
     * AppInitializeConfig enables it, then the iap_pack params in the server feedback. The
     * subscription config comes from the feedback's sub_pack params, unless the sub test file
     * replaces it.
     */
    private static void processDynamicConfig() {
        try {
            InitTracker.onModuleInitStarted("DynamicConfig.Process");
        }
        catch (Exception initTrackerException) {
            initTrackerException.printStackTrace();
            // When the tracker cannot start, nothing is processed and no completion status is
            // reported.
            return;
        }
        try {
            JSONObject iapConfigObj = null;
            // A local test file replaces the server config when enabled
            if (DynamicConfigManager.testJson) {
                final String iapTestString = Utility.readJsonFromPath(true, "iap_test.json");
                JSONObject testJSON = iapConfigObj;
                try {
                    testJSON = new JSONObject(iapTestString);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                DynamicConfigManager.iapConfigJSON = testJSON.getJSONObject("iap");
                // A non-null iapConfigObj here makes the check below skip both server sources.
                iapConfigObj = testJSON;
            }
            if (iapConfigObj == null) {
                // This path stores the top-level iap object of a fresh response, while the
                // feedback path stores iap_pack.params, so the two sources supply differently
                // nested objects.
                if (AppInitializeConfig.getInstance().useDynamicConfigOnlyRequest) {
                    final DictionaryKeyValue mRequestParameters = Utility.getRequestParameters(true);
                    mRequestParameters.put("DynamicConfigOnlyRequest", "true");
                    final String response = Utility.getStringResponseFromServer("https://backend.example/BackendManager/BackendManager.php", Utility.getParametersAsString(mRequestParameters), "POST");
                    Debug.print("getDynamicFeedback Server Response " + response);
                    final JSONObject demoStatusJSON = new JSONObject(response);
                    if (demoStatusJSON.has("iap")) {
                        DynamicConfigManager.iapConfigJSON = demoStatusJSON.getJSONObject("iap");
                    }
                }
                else if (ExtensionManager.serverFeedbackJSON != null) {
                    if (ExtensionManager.serverFeedbackJSON.has("iap_pack")) {
                        DynamicConfigManager.iapConfigJSON = ExtensionManager.serverFeedbackJSON.getJSONObject("iap_pack").getJSONObject("params");
                    }
                }
            }
            // Read whenever feedback exists, even in test mode.
            if (ExtensionManager.serverFeedbackJSON != null) {
                if (ExtensionManager.serverFeedbackJSON.has("sub_pack")) {
                    DynamicConfigManager.subConfigJSON = ExtensionManager.serverFeedbackJSON.getJSONObject("sub_pack").getJSONObject("params");
                }
            }
        }
        catch (Exception dynamicPackException) {
            try {
                Debug.print("getDynamicFeedback Server Response exception");
                dynamicPackException.printStackTrace();
            }
            catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        try {
            // Replaces any subscription config from the feedback; if parsing fails, the earlier
            // value is kept.
            if (DynamicConfigManager.useTestSubJson) {
                final String subIapTestString = Utility.readJsonFromPath(true, "sub_iap_test.json");
                try {
                    DynamicConfigManager.subConfigJSON = new JSONObject(subIapTestString);
                }
                catch (JSONException e3) {
                    e3.printStackTrace();
                }
            }
            try {
                // Either config may be null here if no source supplied it.
                DynamicIAPManager.init(DynamicConfigManager.iapConfigJSON, DynamicConfigManager.subConfigJSON);
                saveData();
                // saveData catches its own exceptions, so a failed status can only come from init
                // or the tracker call itself.
                InitTracker.onModuleInitComplete("DynamicConfig.Process", InitTracker.status.success);
            }
            catch (Exception dynamicConfigInitializationException) {
                InitTracker.onModuleInitComplete("DynamicConfig.Process", InitTracker.status.failed);
                dynamicConfigInitializationException.printStackTrace();
            }
        }
        catch (Exception subConfigException) {
            subConfigException.printStackTrace();
        }
    }

    /**
     * Game parameters are copied pair by pair from aligned key and value arrays, and the flag is
     * added after them. With the flag set, the raw response is returned untouched; otherwise any
     * iap object replaces iapConfigJSON and the method returns null.
     */
    public static String requestDynamicConfig(final boolean dynamicConfigOnlyRequest, final DictionaryKeyValue gameParameter) {
        final DictionaryKeyValue mRequestParameters = Utility.getRequestParameters(true);
        if (gameParameter != null) {
            final Object[] keys = gameParameter.getAllKeys();
            final Object[] values = gameParameter.getAllValues();
            for (int i = 0; i < keys.length; ++i) {
                mRequestParameters.put(keys[i], values[i]);
            }
        }
        if (dynamicConfigOnlyRequest) {
            mRequestParameters.put("DynamicConfigOnlyRequest", "true");
        }
        final String response = Utility.getStringResponseFromServer("https://backend.example/BackendManager/BackendManager.php", Utility.getParametersAsString(mRequestParameters), "POST");
        Debug.print("getDynamicFeedback Server Response " + response);
        if (dynamicConfigOnlyRequest) {
            return response;
        }
        try {
            final JSONObject demoStatusJSON = new JSONObject(response);
            if (demoStatusJSON.has("iap")) {
                DynamicConfigManager.iapConfigJSON = demoStatusJSON.getJSONObject("iap");
            }
        }
        catch (Exception e) {
            Debug.print("getDynamicFeedback Server Response exception");
            e.printStackTrace();
        }
        return null;
    }

    private static void saveData() {
        try {
            // Each entry under save_data is stored through Utility.saveData under its own key; an
            // exception on one entry ends the loop, so the later keys are not saved.
            if (DynamicConfigManager.iapConfigJSON != null && DynamicConfigManager.iapConfigJSON.has("save_data")) {
                final JSONObject saveDataObj = DynamicConfigManager.iapConfigJSON.getJSONObject("save_data");
                final Iterator<String> keys = saveDataObj.keys();
                while (keys.hasNext()) {
                    final String key = keys.next();
                    if (saveDataObj.getString(key) != null) {
                        Utility.saveData(key, saveDataObj.getString(key));
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setDynamicConfigListener(final DynamicConfigListener listener) {
        DynamicConfigManager.dynamicConfigListener = listener;
    }

    public static void setIapPackListener(final IAPPackListener listener) {
        DynamicConfigManager.iapPackListener = listener;
    }

    /**
     * Resolved once per instance and cached, so the directory is looked up only on the first call.
     */
    public String getSubDirPath() {
        if (this.subDirPath == null) {
            this.subDirPath = getDirectoryPath("subdynamiciap");
        }
        return this.subDirPath;
    }

    /**
     * Called from the thread started by onSpotChanged, never on the caller's thread; the spot name
     * may be null.
     */
    public abstract void evaluateSpot(final String spot);

    public abstract void registerSpot(final DictionaryKeyValue spots, final String productID);

    static {
        DynamicConfigManager.testJson = false;
        DynamicConfigManager.currentSpot = -1;
        DynamicConfigManager.currentSpotString = "";
        DynamicConfigManager.debug = false;
    }

    /**
     * While pending, getIapResponse ignores new calls; both success and failure set it back to
     * finished.
     */
    public enum iapOnlyRequestStates
    {
        pending,
        finished;
    }

    public interface DynamicConfigListener {
        void onDynamicIAPReady(final DynamicIAPProduct product, final boolean hasSpots);

        /**
         * Given the iap_pack object by initializeServerResponseConfigs when server feedback
         * contains one.
         */
        void onIapPackReceived(final JSONObject iapPack);

        void onPurchaseCancelled(final DynamicIAPProduct product);

        void onPurchaseComplete(final DynamicIAPProduct product, final String productId);

        boolean onPendingPurchaseCompeted(final DynamicIAPProduct product, final IAPPurchase purchase);
    }
}
