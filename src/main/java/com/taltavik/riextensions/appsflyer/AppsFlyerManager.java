/*
 * Starts the AppsFlyer SDK's attribution flow and decides from the app's initialize config and the
 * install referrer campaign whether to enable it. It turns the SDK's conversion callbacks into
 * analytics events and stored campaign text. init resets the single instance and a one-thread
 * executor, then initialize either completes attribution at once when disabled or registers a
 * listener and starts the SDK. The first listener callback to run ends in onAttributionComplete,
 * which sets the shared isAttributed flag and may queue a server refetch that updates ad orders
 * and possibly remote config. onCreate has to run before populateKeysToConsiderForConversionData
 * and before a conversion-data success callback, since both use the key set it creates.
 */
package com.taltavik.riextensions.appsflyer;

import android.content.Context;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.taltavik.ext_gamemanager.PlatformService;
import com.taltavik.riextensions.ExtensionConstants;
import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.InitTracker;
import com.taltavik.riextensions.InstallReferrer.InstallReferrerUtility;
import com.taltavik.riextensions.R;
import com.taltavik.riextensions.admanager.AdManager;
import com.taltavik.riextensions.analytics.AnalyticsManager;
import com.taltavik.riextensions.remoteConfig.AppInitializeConfig;
import com.taltavik.riextensions.remoteConfig.RemoteConfigManager;
import com.taltavik.riextensions.utilities.ArrayList;
import com.taltavik.riextensions.utilities.Debug;
import com.taltavik.riextensions.utilities.DictionaryKeyValue;
import com.taltavik.riextensions.utilities.Storage;
import com.taltavik.riextensions.utilities.Utility;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Per-run state lives in the instance reached through getInstance, while the executor and the key
 * set are static and outlive the instance reset that init performs.
 */
public class AppsFlyerManager {
    private static final String TAG = "AppsFlyerManager";

    /**
     * init sets this to null so that getInstance builds a fresh object with every flag and string
     * cleared.
     */
    private static AppsFlyerManager instance = null;
    private boolean isInitialized = false;
    /**
     * Set only by onConversionDataSuccess, to the same comma-joined key=value text as campaign,
     * and stays null until such a callback carries an af_status entry.
     */
    private String attribution = null;
    /**
     * Volatile so that the polling loop in waitForAttribution sees the write that
     * onAttributionComplete makes on another thread; once it is true, every listener callback
     * returns at once.
     */
    private volatile boolean isAttributed = false;
    /**
     * Set by startTracking; the callbacks and logAttributionEvent subtract it from the current
     * time to report how long the SDK took to answer, in milliseconds.
     */
    private long startTime = 0 ;
    private String campaign =null;
    /**
     * Conversion-data keys that onConversionDataSuccess keeps; an entry "all" keeps every key. It
     * stays null until onCreate runs.
     */
    private static HashSet<String> keysToLogFromAttributionDKV;
    /**
     * Runs the refetch task that onAttributionComplete queues; init replaces it on each call.
     */
    private static ExecutorService refetchExecutor;

    private AppsFlyerManager() {

    }

    /**
     * Logs the install referrer campaign as "campaign_referrer" on every onAttributionComplete
     * call; any exception is printed, not thrown.
     */
    private void fireCampaignReferrer() {
        try {
            DictionaryKeyValue dkv = new DictionaryKeyValue();
            dkv.put("campaign", InstallReferrerUtility.getInstance().getCampaign());
            AnalyticsManager.logExtensionEvent("campaign_referrer", dkv, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the instance lazily on first use; after init nulls it, the next call creates a new
     * one.
     */
    public static AppsFlyerManager getInstance() {
        if (instance == null) {
            instance = new AppsFlyerManager();
        }
        return instance;
    }

    /**
     * shutdownNow on the earlier executor interrupts a refetch that is still sleeping in its wait
     * loops before a new executor takes its place. Each of the two steps has its own try, so a
     * failure while building the executor still lets initialization run.
     */
    public static void init() {
        try {
            if (refetchExecutor != null) {
                //shutdown the already executed thread if it is running.
                refetchExecutor.shutdownNow();
            }

            //create a new thread to refetch the response
            refetchExecutor = Executors.newSingleThreadExecutor();

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Clearing the instance drops isInitialized, isAttributed, attribution and campaign
            // from any earlier run before initialize sets them again.
            instance = null;
            AppsFlyerAnalytics.init();
            Log.d(TAG, "Called on normal Thread ");
            AppsFlyerManager.getInstance().initialize();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * When disabled, it waits for the install referrer up to its timeout, marks the module
     * disabled and completes attribution at once, so anything blocked in waitForAttribution is
     * released. Otherwise it reads the dev key, registers the listener and starts tracking.
     * Exceptions are swallowed, so a failure before the SDK init returns leaves isInitialized
     * false and startTracking does nothing.
     */
    private void initialize() {
        Log.d(TAG, "AppsFlyer initialize ");
        try {
            InitTracker.onModuleInitStarted("AppsFlyerManager.init");
            if (!isEnabled()) {
                waitForInstallReferrerToAttribute();
                InitTracker.onModuleInitComplete("AppsFlyerManager.init", InitTracker.status.disabled);
                onAttributionComplete();
                return;
            }
            Log.d(TAG, "AppsFlyer is Enabled ");
            String devKey = ((Context) ExtensionManager.context).getString(R.string.appsflyer_dev_key);

            // All four callbacks follow one pattern: return if attribution already completed, log
            // and record the result, then call onAttributionComplete in finally, so waiters are
            // released even when recording throws.
            AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
                @Override
                public void onAppOpenAttribution(Map<String, String> conversionData) {
                    // attribution callback
                    if (isAttributed){
                        return;
                    }

                    try {
                        // Unlike onConversionDataSuccess, this callback keeps every key, with no
                        // filtering by keysToLogFromAttributionDKV.
                        Log.d(TAG, "onAppOpenAttribution() " + (System.currentTimeMillis() - startTime));
                        DictionaryKeyValue keyValues = new DictionaryKeyValue();
                        Iterator<String> i = conversionData.keySet().iterator();
                        // attr collects "k1=v1,k2=v2" in the map's iteration order and stays null
                        // for an empty map; for example {source=a, id=7} gives "source=a,id=7".
                        String attr = null;

                        while (i.hasNext()) {
                            String key = i.next();

                            if (attr == null) {
                                attr = key + "=" + conversionData.get(key);
                            } else {
                                attr += ","+key + "=" + conversionData.get(key);
                            }
                            String attributeValue = null;

                           // A null value is stored as the text "null", the same text the
                           // concatenation into attr produces for it.
                           if(conversionData.get(key)==null){
                               attributeValue = "" + "null";
                           }
                           else {
                               attributeValue ="" + conversionData.get(key);
                           }

                            keyValues.put(key,  attributeValue);

                            Log.d(TAG, "attribute: " + key + " = " + attributeValue);
                        }

                        // The joined text is handed to the install referrer utility with the "AF_"
                        // tag, logged as a success event and stored under
                        // "afly_ri_campaign_attribution".
                        InstallReferrerUtility.getInstance().writeToCampaignValue(attr,"AF_");

                        logAttributionEvent(ExtensionConstants.APPSFLYER_ATTRIBUTION_SUCCESS,attr,keyValues);
                        Storage.saveData("afly_ri_campaign_attribution", attr);

                        // Reached only when every step above succeeded; an exception skips this
                        // InitTracker completion, although finally still completes attribution.
                        InitTracker.onModuleInitComplete("AppsFlyerManager.init", InitTracker.status.success);

                    }catch (Exception e){

                    }finally {
                        onAttributionComplete();
                    }
                }

                @Override
                public void onAttributionFailure(String errorMessage) {
                    // Failure events carry a null attribute, so logAttributionEvent records
                    // "null_attribution" and adds no key values.
                    if (isAttributed) {
                        return;
                    }

                    try {
                        Log.d(TAG, "onAttributionFailure() " + (System.currentTimeMillis() - startTime));
                        Log.d(TAG, "error onAttributionFailure : " + errorMessage);
                        logAttributionEvent(ExtensionConstants.APPSFLYER_ATTRIBUTION_FAILED, null, null);
                        InitTracker.onModuleInitComplete("AppsFlyerManager.init", InitTracker.status.failed);
                    } catch (Exception ignored) {

                    } finally {
                        onAttributionComplete();

                    }
                }


                @Override
                public void onConversionDataFail(String errorMessage) {
                    // Handled the same way as onAttributionFailure: a failed event, a failed
                    // module status and then attribution completion.
                    if (isAttributed){
                        return;
                    }
                    try {
                        Log.d(TAG, "onConversionDataFail() " + (System.currentTimeMillis() - startTime));
                        Log.d(TAG, "error getting conversion data: " + errorMessage);
                        logAttributionEvent(ExtensionConstants.APPSFLYER_ATTRIBUTION_FAILED, null, null);
                        InitTracker.onModuleInitComplete("AppsFlyerManager.init", InitTracker.status.failed);
                    } catch (Exception e) {

                    }finally {
                        onAttributionComplete();

                    }

                }
                @Override
                public void onConversionDataSuccess(Map<String, Object> conversionData) {
                    if (isAttributed){
                        return;
                    }
                    try {
                        Log.d(TAG, "onConversionDataSuccess() " + (System.currentTimeMillis() - startTime));
                        DictionaryKeyValue keyValues = new DictionaryKeyValue();
                        // Only data with an af_status entry is recorded; without one, nothing is
                        // logged or stored, yet the module is still marked as a success below.
                        if(conversionData.get("af_status")!=null) {
                            Iterator<String> i = conversionData.keySet().iterator();
                            String attr = null;

                            while (i.hasNext()) {
                                String key = i.next();

                                // A key is kept when it is listed in keysToLogFromAttributionDKV
                                // or when that set holds "all". For example, with the set
                                // {"media_source"} and data {af_status=Organic, media_source=x},
                                // attr is "media_source=x". A null set throws here into the catch
                                // below.
                                if (keysToLogFromAttributionDKV.contains(key) || keysToLogFromAttributionDKV.contains("all")) {
                                    String attributionValue = "" + conversionData.get(key);

                                    if (attr == null) {
                                        attr = key + "=" + attributionValue;
                                    } else {
                                        attr += "," + key + "=" + attributionValue;
                                    }

                                    String valueOfKey = null;

                                    if(conversionData.get(key)==null){
                                        valueOfKey = "null";
                                    }
                                    else {
                                        valueOfKey ="" + conversionData.get(key);
                                    }

                                    keyValues.put(key,  valueOfKey);
                                }
                            }

                            // When no key passes the filter, attr stays null, so attribution and
                            // campaign become null and the success event carries
                            // "null_attribution".
                            getInstance().attribution = attr;
                            getInstance().campaign = attr;
                            InstallReferrerUtility.getInstance().writeToCampaignValue(attr, "AF_");
                            logAttributionEvent(ExtensionConstants.APPSFLYER_ATTRIBUTION_SUCCESS, attr,keyValues);
                            Storage.saveData("afly_ri_campaign_attribution", attr);
                        }
                        InitTracker.onModuleInitComplete("AppsFlyerManager.init", InitTracker.status.success);
                    } catch (Exception e) {
                        Log.d(TAG, "EXCECPTION OCCURED!");
                        e.printStackTrace();

                    } finally {
                        onAttributionComplete();
                    }
                }

            };
            // The SDK receives the listener before tracking starts, so no callback can be missed.
            // isInitialized is set only after the SDK init and the customer user id succeed, and
            // startTracking checks that flag.
            AppsFlyerLib.getInstance().init(devKey, conversionListener, (Context) ExtensionManager.context);
            AppsFlyerLib.getInstance().setCustomerUserId(Utility.getUUID());
            isInitialized = true;
            startTracking();
        } catch (Exception e) {

        }
    }

    /**
     * Returns false unless the dev key string differs from "default" (ignoring case) and
     * enableAppflyer is true; the campaign filters can then still turn it off. It also configures
     * AppsFlyerAnalytics logging and event filters, which the "default" dev key return skips
     * entirely.
     */
    private boolean isEnabled() {
        boolean isAppsFlyerEnabled = false;
        try {
            if (((Context) ExtensionManager.context).getString(R.string.appsflyer_dev_key).equalsIgnoreCase("default")) {
                Log.d(TAG, "No dev key ");
                return false;
            }
            // With a null config the flag check leaves the result false, and the later analytics
            // block throws into its catch before setting anything.
            JSONObject initializeConfig = AppInitializeConfig.getInstance().getInitializeConfig();

            //if enableAppflyer flag is defined, its value is used. If not, it defaults to false
            if (initializeConfig != null && initializeConfig.has("enableAppflyer") && !initializeConfig.isNull("enableAppflyer")) {
                isAppsFlyerEnabled = initializeConfig.getBoolean("enableAppflyer");
                Log.d(TAG, "Flag status " + isAppsFlyerEnabled);
            }

            if (isAppsFlyerEnabled) {
                // Key filtering happens only when at least one list is present; the calling thread
                // then blocks until the install referrer attributes or times out, so that its
                // campaign text can be matched.
                if (initializeConfig.has("attributionKeysToConsiderForAFlyer") || initializeConfig.has("attributionKeysToExcludeForAFlyer")) {
                    InitTracker.onModuleInitStarted("IR.waitForAttribution");
                    waitForInstallReferrerToAttribute();   //IF WE WANT KEY FILTERING, INSTALL REFERRER IS REQUIRED.
                    InitTracker.onModuleInitComplete("IR.waitForAttribution", InitTracker.status.success);

                    boolean shouldEnableBasedOnCampaign = true; //stays enabled unless the campaign filters below disable it
                    //FILTER ON CAMPAIGN PARAMETERS
                    try {
                        if (initializeConfig.has("attributionKeysToConsiderForAFlyer")) {
                            JSONArray keysToConsiderForConversionData = initializeConfig.getJSONArray("attributionKeysToConsiderForAFlyer");
                            // Once a consider list exists, only a match enables; "all" matches any
                            // campaign. For example, the list ["promo"] with the campaign
                            // "src=promo_1" enables, because contains matches substrings.
                            shouldEnableBasedOnCampaign = false;
                            for (int i = 0; i < keysToConsiderForConversionData.length(); i++) {
                                if (keysToConsiderForConversionData.getString(i).equals("all") || InstallReferrerUtility.getInstance().getCampaign().contains(keysToConsiderForConversionData.getString(i))) {
                                    shouldEnableBasedOnCampaign = true;
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    //EXCLUDE CAMPAIGNS
                    try {
                        // Exclusion runs after inclusion and overrides it: a campaign containing
                        // any excluded entry disables AppsFlyer, even when ["all"] was considered.
                        // For example, exclude ["test"] with the campaign "x_test" gives false.
                        if (initializeConfig.has("attributionKeysToExcludeForAFlyer")) {
                            JSONArray keysToExcludeFromConversionData = initializeConfig.getJSONArray("attributionKeysToExcludeForAFlyer");
                            for (int i = 0; i < keysToExcludeFromConversionData.length(); i++) {
                                if (InstallReferrerUtility.getInstance().getCampaign().contains(keysToExcludeFromConversionData.getString(i))) {
                                    shouldEnableBasedOnCampaign = false;
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    isAppsFlyerEnabled = shouldEnableBasedOnCampaign;
                }
            }
            //aflyer service filters
            try {
                // Analytics logging defaults to false when the key is absent. Entries from
                // event_filter are appended to the included and excluded lists. This block runs
                // whether or not AppsFlyer itself ends up enabled.
                if (initializeConfig.has("enableAppsFlyerAnalytics")) {
                    AppsFlyerAnalytics.enableLogEvents = initializeConfig.getBoolean("enableAppsFlyerAnalytics");
                    Log.d("enableAppsflyerLogEvents", "Flag status " + AppsFlyerAnalytics.enableLogEvents);
                }
                else {
                    AppsFlyerAnalytics.enableLogEvents = false;
                }
                if(initializeConfig.has("event_filter") && (!initializeConfig.isNull("event_filter"))){
                    JSONObject event_filter = initializeConfig.getJSONObject("event_filter");
                    if(event_filter.has("includedEvents") && (!event_filter.isNull("includedEvents"))){
                        JSONArray includedEvents = event_filter.getJSONArray("includedEvents");
                        for(int i = 0; i< includedEvents.length(); i++){
                            AppsFlyerAnalytics.addEventsToIncludedList(includedEvents.getString(i));
                        }
                    }
                    if(event_filter.has("excludedEvents") && (!event_filter.isNull("excludedEvents"))){
                        JSONArray excludedEvents = event_filter.getJSONArray("excludedEvents");
                        for(int i = 0; i< excludedEvents.length(); i++){
                            AppsFlyerAnalytics.addEventsToExcludedList(excludedEvents.getString(i));
                        }
                    }
                }
            }
            catch (Exception ex){
                Log.d(TAG, "isEnabled Exception ");
            }
        } catch (Exception e) {
            Log.d(TAG, "isEnabled Exception ");
        }


        return isAppsFlyerEnabled;
    }

    /**
     * Any status code other than the success constant produces the failed event name.
     */
    private void logAttributionEvent(int statusCode, String attribute, DictionaryKeyValue keyValues) {
        Log.d(TAG, "Logging Attribution Event");

        long responseDelay = System.currentTimeMillis() - startTime;

        DictionaryKeyValue dkv;

        String eventName;
        dkv = new DictionaryKeyValue();

        if (statusCode == ExtensionConstants.APPSFLYER_ATTRIBUTION_SUCCESS) {
            eventName = "aflyer_attribution_success";
        } else {
            eventName = "aflyer_attribution_failed";
        }

        // Key values are merged only when the attribute is present, so failure events carry just
        // the placeholder and the delay.
        if(attribute == null){
            dkv.put("attribution", "null_attribution");
        }
        else{
            dkv.put("attribution", attribute);
            dkv.putAll(keyValues);
        }

        // responseDelay is in milliseconds since startTracking; for example, a start at 1000 and a
        // call at 3500 give 2500.
        dkv.put("responseDelay", responseDelay);
        AnalyticsManager.logExtensionEvent(eventName, dkv, false);

    }

    public static void onCreate(){
        // Creates a new empty key set; calling it again discards keys that
        // populateKeysToConsiderForConversionData added earlier.
        keysToLogFromAttributionDKV = new HashSet<>();
    }

    /**
     * Adds each array entry to the key set, which only grows between onCreate calls. A bad element
     * is skipped by the per-element catch, and the set must already exist.
     */
    public static void populateKeysToConsiderForConversionData(JSONArray keys){
        for(int i =0;i<keys.length();i++){
            try {
                keysToLogFromAttributionDKV.add(keys.getString(i));
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

    /**
     * Posts the usual request parameters plus isRequestForRefetch=true. A null response logs
     * "ri_serverFeedbackRefetchFailed" with the recorded reason and connectivity, then returns
     * null. An exception while sending returns null without logging that event.
     */
    private static String refetchServerResponse(){
        String serverResponse = null;
        try {
            DictionaryKeyValue requestParameters = Utility.getRequestParameters(true);
            requestParameters.put("isRequestForRefetch","true");

            // The same id ExtensionConstants.NETWORK_CODE_SERVER_FEEDBACK_REFETCH is used below to
            // read the failure reason from the network dictionary.
            serverResponse = Utility.getStringResponseFromServer("https://backend.example/BackendManager/BackendManager.php", Utility.getParametersAsString(requestParameters), "POST", ExtensionConstants.NETWORK_CODE_SERVER_FEEDBACK_REFETCH);

        } catch (Exception e) {
            return null;
        }


        if(serverResponse == null){
            try {
                DictionaryKeyValue keyValues = new DictionaryKeyValue();

                DictionaryKeyValue networkDictionary = Utility.getNetworkDictionary();
                if(networkDictionary!=null && networkDictionary.containsKey(ExtensionConstants.NETWORK_CODE_SERVER_FEEDBACK_REFETCH)) {
                    Object reason = networkDictionary.get(ExtensionConstants.NETWORK_CODE_SERVER_FEEDBACK_REFETCH);
                    keyValues.put("reason", reason);
                }
                keyValues.put("isInternetConnected", Utility.isInternetConnected());

                AnalyticsManager.logExtensionEvent("ri_serverFeedbackRefetchFailed", keyValues, false);
            } catch (Exception e) {
            }

            return null;
        }

        return serverResponse;


    }

    /**
     * Polls every 100 ms against the install referrer timeout from the config. If attribution is
     * not yet done, at least one sleep happens even with a timeout of 0. For example, 250 ms gives
     * three sleeps (150, 50, -50) before the break.
     */
    private static void waitForInstallReferrerToAttribute() throws InterruptedException {
        int maxWaitIntervalForInstallReferrer = AppInitializeConfig.getInstance().getInstallReferrerTimeout();
        while (!InstallReferrerUtility.getInstance().isAttributed) {
            Thread.sleep(100);
            maxWaitIntervalForInstallReferrer -= 100;
            if (maxWaitIntervalForInstallReferrer <= 0) {
                break;
            }

        }
    }

    public String getAttribution() {
        return attribution;
    }
    public String getCampaign(){
        return campaign;
    }
    public boolean isInitialized() {
        return isInitialized;
    }

    /**
     * The flag is set first so that later callbacks return and waitForAttribution stops polling;
     * then the campaign event is logged and the refetch check runs.
     */
    public void onAttributionComplete() {
        isAttributed = true;
        fireCampaignReferrer();


        try {
            String parametersWhichWereLastSyncedWithServer = ExtensionManager.getLastSyncedCampaignParameter();

            // A last-synced value of "init" ends the method here, so no refetch is queued.
            if (parametersWhichWereLastSyncedWithServer.equals("init")) {
                return;
            }

            String campaignReferrer = InstallReferrerUtility.getInstance().getCampaign();
            // A server refetch is queued only when the campaign referrer differs from the one last
            // synced with the server. It is read where it is kept, not from storage: a save made
            // on the main thread, as the conversion callbacks run, is queued.
            if (!parametersWhichWereLastSyncedWithServer.equals(campaignReferrer)) {
                // The task runs on refetchExecutor one at a time, and a later init interrupts it
                // through shutdownNow.
                refetchExecutor.execute(new Runnable() {
                    // Joins the elements with commas and no trailing comma, so ["a","b","c"] gives
                    // "a,b,c" and an empty list gives "".
                    private String getCSV(ArrayList<String> arr){
                        StringBuilder result = new StringBuilder();

                        for (int i = 0;i< arr.size();i++){

                            result.append(arr.elementAt(i));

                            if(i<arr.size()-1){
                                result.append(",");
                            }

                        }

                        return  result.toString();
                    }

                    @Override
                    public void run() {
                        long requestStartTime = 0;
                        long waitTimeForAdManagerInit = 0;
                        long waitTimeForRefetchToComplete = 0;
                        try {
                            //WAIT FOR AD MANAGER TO INITIALIZE
                            while (true) {
                                if (AdManager.isInitialized) {
                                    break;
                                }

                                waitTimeForAdManagerInit += 100;
                                PlatformService.sleepThread(100);
                            }

                            //WAIT WHILE A SERVER FEEDBACK REQUEST IS STILL PENDING
                            while (ExtensionManager.getServerFeedbackRequestState() == ExtensionManager.serverFeedbackRequestStates.pending) {
                                waitTimeForRefetchToComplete += 100;
                                Thread.sleep(100);
                            }

                            // Before the request is sent, the client-saved referrer is removed and
                            // the current campaign is recorded as the server-synced one.
                            Utility.removeData("campaignReferrer_clientsave");
                            ExtensionManager.setServerSyncedCampaignReferrer(campaignReferrer);

                            requestStartTime = System.currentTimeMillis();
                            String response = refetchServerResponse();
                            long requestEndTime = System.currentTimeMillis();

                            try {
                                JSONObject refetchResponse = null;

                                // A null or non-JSON response throws here and lands in the outer
                                // catch, which still marks the request finished.
                                refetchResponse = new JSONObject(response);
                                AdManager.getOrdersFromServer(refetchResponse);
                                ArrayList<String> adsToDrop = AdManager.getAdsToDrop();

                                try {
                                    DictionaryKeyValue keyValues = new DictionaryKeyValue();

                                    keyValues.put("isInternetConnected", Utility.isInternetConnected());
                                    // The elapsed milliseconds are divided by 1000f, so a request
                                    // of 2500 ms is logged as 2.5.
                                    keyValues.put("timeInSec", (requestEndTime - requestStartTime)/1000f);  //total response time in seconds
                                    keyValues.put("adsToDrop", getCSV(adsToDrop));

                                    keyValues.put("waitTime",  waitTimeForAdManagerInit + waitTimeForRefetchToComplete );
                                    if (Utility.isInternetConnected()) {
                                        keyValues.put("isWiFi", Utility.isWiFiConnected());
                                    }

                                    AnalyticsManager.logExtensionEvent("ri_serverFeedbackRefetch", keyValues, false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }



                                // Each spot named in the response's drop list is invalidated after
                                // the refetch event is logged.
                                for (int i = 0; i < adsToDrop.size(); i++) {
                                    AdManager.invalidateSpot(adsToDrop.elementAt(i));
                                }

                                // Marked finished before the remote-config comparison, so waiters
                                // are released even if that comparison throws.
                                ExtensionManager.setServerFeedbackRequestState(ExtensionManager.serverFeedbackRequestStates.finished);

                                try{
                                    JSONObject alreadyRespondedRefetchJSON = ExtensionManager.serverFeedbackJSON;
                                    // -1 stands for no earlier response; for example, an earlier
                                    // "3" and a new "5" trigger the re-sync, while "3" and "3"
                                    // leave remote config as it is.
                                    int alreadyRespondedSdRuleNumber = -1;
                                    if(alreadyRespondedRefetchJSON != null){
                                        JSONObject remoteConfig = alreadyRespondedRefetchJSON.getJSONObject("remote_config");
                                        String alreadyRespondedStringSdRuleNumber = remoteConfig.getString("sd_rule_number");
                                        alreadyRespondedSdRuleNumber = Integer.parseInt(alreadyRespondedStringSdRuleNumber);
                                    }

                                    JSONObject newlyRespondedRefetchJSON = refetchResponse;
                                    JSONObject remoteConfig = newlyRespondedRefetchJSON.getJSONObject("remote_config");
                                    String newlyRespondedStringSdRuleNumber = remoteConfig.getString("sd_rule_number");
                                    int newlyRespondedSdRuleNumber = Integer.parseInt(newlyRespondedStringSdRuleNumber);
                                    if(alreadyRespondedSdRuleNumber != newlyRespondedSdRuleNumber){
                                        RemoteConfigManager.setServerResponseAfterAttribution(refetchResponse);
                                        RemoteConfigManager.checkAndReSyncAfterAttribution();
                                    }
                                }
                                catch (Exception e){
                                    Debug.print("Error in remote config re-fetching");
                                    e.printStackTrace();
                                }

                            } catch (Exception e) {
                                //unblock any waiters if the response could not be processed
                                try {
                                    ExtensionManager.setServerFeedbackRequestState(ExtensionManager.serverFeedbackRequestStates.finished);
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing until initialize has succeeded; it resets startTime so that response delays are
     * measured from the SDK start.
     */
    public void startTracking() {
        if (isInitialized) {
            startTime = System.currentTimeMillis();
            AppsFlyerLib.getInstance().start((Context) ExtensionManager.context);
            Log.d(TAG, "Start Tracking ");
        }
    }
    /**
     * Blocks the caller in 100 ms steps for up to the AppsFlyer timeout; an interrupt is printed
     * and the loop continues. InitTracker is told success even when the wait timed out.
     */
    public void waitForAttribution(){
        InitTracker.onModuleInitStarted("AF.waitForAttribution");
        int maxWaitTime = AppInitializeConfig.getInstance().getAppsFlyerTimeout();

        while (!isAttributed) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            maxWaitTime -= 100;

            if (maxWaitTime <= 0) {
                break;
            }
        }

        InitTracker.onModuleInitComplete("AF.waitForAttribution",InitTracker.status.success);
    }
}
