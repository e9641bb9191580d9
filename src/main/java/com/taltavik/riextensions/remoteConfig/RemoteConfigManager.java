/*
 * Holds the app's remote configuration as a static key/value dictionary, first filled from an XML
 * defaults file and then overlaid with a server response through the provider. Initial activation
 * happens once, through activateConfig (fresh response) or onTimeout (cached response or defaults
 * only), both serialized by lock and isInitialFetchComplete. Each activation then applies
 * side-effect keys (ads, storage, analytics, notifications), checks asset bundle checksums and
 * hands the resulting state to the registered listener. Later, refetch stages new values in a
 * separate dictionary that syncRefetchedConfigWithCurrentConfig swaps in, and an attribution
 * response can replace the config through checkAndReSyncAfterAttribution. Lookups check the
 * dictionary first and fall back to the provider. activateConfig and onTimeout need initStatic
 * first, since they use the provider and dictionaries it creates.
 */
package com.taltavik.riextensions.remoteConfig;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.badlogic.gdx.Gdx;
import com.google.firebase.remoteconfig.internal.DefaultsXmlParser;
import com.taltavik.ext_gamemanager.ExtensionGDX;
import com.taltavik.ext_gamemanager.PlatformService;
import com.taltavik.ext_gamemanager.assetbundles.AssetsBundleManager;
import com.taltavik.riextensions.ExtensionConstants;
import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.R;
import com.taltavik.riextensions.admanager.AdManager;
import com.taltavik.riextensions.analytics.AnalyticsManager;
import com.taltavik.riextensions.noStubMethod;
import com.taltavik.riextensions.remoteConfig.providers.RIRemoteConfigProvider;
import com.taltavik.riextensions.utilities.Debug;
import com.taltavik.riextensions.utilities.DictionaryKeyValue;
import com.taltavik.riextensions.utilities.Storage;
import com.taltavik.riextensions.utilities.Utility;
import com.taltavik.riextensions.utilities.scheduledNotifications.NotificationManager;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RemoteConfigManager
{
    /**
     * @enum <br>
     * Defined states of Remote Config
     */
    @noStubMethod
    public enum RemoteConfigState
    {
        offline,
        online,
        cached,
        refetched,
        NO_STUB,
        loading
    }
    /**
     * Receives the initialization callback; onRemoteConfigInitialized waits until it is set and
     * clears it afterwards, so each registration gets one callback.
     */
    public static RemoteConfigListener configListener;

    /**
     * Set once the first activation finishes; after that activateConfig and onTimeout return at
     * once, and refetch and resync are allowed.
     */
    private static boolean isInitialFetchComplete;
    /**
     * The attribution response waits here until checkAndReSyncAfterAttribution applies and clears
     * it; the refetched response is stored by the refetch callback and cleared by
     * onRefetchedConfigSynced.
     */
    private static JSONObject serverResponseAfterAttribution, lastRefetchedServerResponse;
    /**
     * Lookups fall back to this provider when the dictionary has no non-empty value, and its
     * isReady gates refetch, resync and prefix lookups.
     */
    private static RemoteConfigProviderAbstract remoteConfigProvider;
    /**
     * Taken from the "enabled" field of the SHOW_NO_INTERNET_POPUP JSON value; stays as it was
     * when the key is missing or unparsable.
     */
    private static boolean displayNoInternetPopUp;
    /**
     * Live configuration: XML defaults first, then overwritten by the provider with server values.
     */
    public static DictionaryKeyValue remoteConfigParameters;
    /**
     * Staging area the provider fills during refetch; merged into the live dictionary and emptied
     * by syncRefetchedConfigWithCurrentConfig.
     */
    public static DictionaryKeyValue remoteConfigParametersRefetched;
    /**
     * Serializes initial activation, the swap of refetched values and the attribution resync so
     * none of them sees a half-rebuilt dictionary.
     */
    private static final Object lock = new Object();
    /**
     * Base for the elapsed milliseconds written into ExtensionManager.remoteConfigState.
     */
    private static long startTime;
    public boolean NO_STUB = true;

    /**
     * @public static <br>
     * Initializes all static resources
     */
    public static void initStatic()
    {
        displayNoInternetPopUp = false;
        isInitialFetchComplete = false;
        remoteConfigParametersRefetched = new DictionaryKeyValue();
        remoteConfigProvider = new RIRemoteConfigProvider();
        remoteConfigParameters = new DictionaryKeyValue();

        // Must come after the dictionary is created, because the reset clears and fills it;
        // afterwards getParameterValue returns defaults before any fetch.
        resetConfigToDefaultState(); // loading default XML file
    }

    /**
     * @private static <br>
     * To reset the configuration to it's default state
     */
    private static void resetConfigToDefaultState()
    {
        // Clearing first drops keys that an earlier server response added, so the next overlay
        // starts from defaults alone.
        remoteConfigParameters.clear();
        fillDefaultValuesFromXML();
    }

    /**
     * @public static <br>
     * Activating config from server response on the basis of default or cached
     */
    public static void activateConfig()
    {
        synchronized (lock)
        {
            // Whichever of activateConfig and onTimeout comes second is ignored, so the listener
            // is told only once.
            if (isInitialFetchComplete)
                return;
            // Overlays the fresh response on the defaults loaded by initStatic; unlike onTimeout
            // there is no reset here.
            remoteConfigProvider.activateConfigFromServerResponse(ExtensionManager.serverFeedbackJSON, remoteConfigParameters);

            // Side-effect keys and bundle checks run before the listener is told, so it sees
            // settings already applied; both may block while lock is held.
            readAndProcessMandatoryKeys();
            readBundleChecksumResponse();
            onRemoteConfigInitialized(getCurrentStateOfConfig());
            // Set only after the listener callback returns, which itself can wait for a listener
            // to register.
            isInitialFetchComplete = true;

            // The state is derived again; for example a fresh response after 850 ms gives
            // "online:850 ms".
            ExtensionManager.remoteConfigState = getCurrentStateOfConfig().name() + ":" + (System.currentTimeMillis() - startTime) + " ms";
        }
    }

    /**
     * @private static <br>
     * Returns state of server response
     */
    private static RemoteConfigState getCurrentStateOfConfig()
    {
        // A present response counts as cached or online according to
        // ExtensionManager.isUsingCachedServerResponse; with none, only defaults are active.
        if (ExtensionManager.serverFeedbackJSON != null)
        {
            if (ExtensionManager.isUsingCachedServerResponse)
                return RemoteConfigState.cached;
            else
                return RemoteConfigState.online;
        }
        return RemoteConfigState.offline;
    }

    /**
     * @public static <br>
     * To mark the start time of the configuration
     */
    public static void markStartTime()
    {
        startTime = System.currentTimeMillis();
    }

    /**
     * @public static <br>
     * To update the configuration
     * <li>In case of Valid Responses: Online, Cached
     * <li>In case of No Valid Response: Default XML
     * <p> For Default, Online and Cached:
     * <ol> Read and Proces Controls
     * <ol> Read Meta Data
     * <ol> Notify Listener about it's Completion
     */
    public static void onTimeout()
    {
        synchronized (lock)
        {
            if (isInitialFetchComplete)
                return;

            // Starts again from the XML defaults so only defaults plus the cached response are
            // active.
            resetConfigToDefaultState(); // loading default XML file

            remoteConfigProvider.activateConfigFromServerResponse(ExtensionManager.serverFeedbackJSONCached, remoteConfigParameters);
            readAndProcessMandatoryKeys();
            readBundleChecksumResponse();
            // Offline when there is no cached response, cached otherwise; the status string then
            // reads, for example, "cached:(Timed Out)1200 ms".
            onRemoteConfigInitialized(ExtensionManager.serverFeedbackJSONCached == null ? RemoteConfigState.offline : RemoteConfigState.cached);
            isInitialFetchComplete = true;

            ExtensionManager.remoteConfigState = (ExtensionManager.serverFeedbackJSONCached == null ? RemoteConfigState.offline : RemoteConfigState.cached).name() + ":(Timed Out)" + (System.currentTimeMillis() - startTime) + " ms";
        }
    }

    /**
     * Desktop path: takes no lock, skips the initial-fetch check and the bundle checksum step,
     * creates a new provider on every call and always reports online.
     */
    public static void fetchAndActivateRIRemoteConfigForDekstop()
    {
        if(remoteConfigParameters == null)
            initStatic();
        remoteConfigProvider = new RIRemoteConfigProvider();
        remoteConfigProvider.activateConfigFromServerResponse(ExtensionManager.serverFeedbackJSON, remoteConfigParameters);
        readAndProcessMandatoryKeys();

        onRemoteConfigInitialized(RemoteConfigState.online);
        isInitialFetchComplete = true;
    }

    /**
     * @private static <br>
     * Reading and Processing of Mandatory Set of Controls from the configuration
     * <p>
     * "store_data" is a meta data of {key,value} for the storage.
     * <ol> Sequentally fetch and store dynamic data in permanent available storage.
     * <ol> JSON Format Example:
     * <li> {"key_1" : "value_1", "key_2" : "value_2" }
     * <p>
     * "clear_data" is a collection of {key} for the storage.
     * <ol> Sequentally fetch and clear dynamic data from permanent available storage.
     * <ol> JSON Format Example:
     * <li> {"key_1" : "value_1", "key_2" : "value_2" }
     */
    private static void readAndProcessMandatoryKeys()
    {

        // Each key is handled in its own try, so a malformed value only skips that key; absent
        // keys leave the current static settings unchanged.
        try
        {
            // Expects a JSON object such as {"enabled":"true"}; any text other than "true" (case
            // ignored) gives false.
            if (getParameterValue(ExtensionConstants.SHOW_NO_INTERNET_POPUP, null) != null)
                displayNoInternetPopUp = Boolean.parseBoolean(new JSONObject(getParameterValue(ExtensionConstants.SHOW_NO_INTERNET_POPUP, null)).getString("enabled"));
        }
        catch (Exception e)
        {
        }
        try
        {
            if (getParameterValue("show_event_log_toast", null) != null)
            {
                boolean showToast = false;
                try
                {
                    // parseBoolean is case-insensitive and gives false for anything but "true", so
                    // "yes" turns the toast off.
                    showToast = Boolean.parseBoolean(getParameterValue("show_event_log_toast", "false"));
                }
                catch (Exception e)
                {
                }
                AnalyticsManager.setShowEventLogToast(showToast);
            }

        }
        catch (Exception e)
        {
        }

        try
        {
            if (getParameterValue("store_data", null) != null)
            {
                // For example {"coins":"100"} writes coins=100 into the "_remote_config_"
                // preferences; if the dictionary cannot be built, nothing is stored.
                DictionaryKeyValue toStore = parseJsonToDictionary(new JSONObject(getParameterValue("store_data", null)));
                if (toStore != null)
                    for (Object key : toStore.getAllKeys())
                    {
                        print("|---- Key: " + key + ", Value: " + toStore.get(key));
                        if (toStore.containsKey(key.toString()))
                            storeDynamicData((String) key, (String) toStore.get(key));
                    }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Debug.print("Store Data");
        }

        try
        {
            if (getParameterValue("clear_data", null) != null)
            {
                // Only the keys matter here; {"coins":""} removes coins and the values are
                // ignored.
                DictionaryKeyValue toClear = parseJsonToDictionary(new JSONObject(getParameterValue("clear_data", null)));
                if (toClear != null)
                    for (Object key : toClear.getAllKeys())
                    {
                        print("|---- Key: " + key + ", Value: " + toClear.get(key));
                        if (toClear.containsKey(key.toString()))
                            removeDynamicDataFromStorage((String) key);
                    }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Debug.print("Clear Data");
        }

        try
        {
            // The value itself is not read: any non-empty clear_all empties every entry in
            // "_remote_config_", keeping the file, and because it runs after store_data it also
            // wipes values stored in this same pass.
            if (getParameterValue("clear_all", null) != null)
            {
                mRemoveAllDynamicDataFromStorage(false);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Debug.print("Clear All Data");
        }

        try
        {
            // A non-numeric value throws NumberFormatException, which is caught and leaves the
            // previous AdManager.ad_interval in place.
            if (getParameterValue("adInterval", null) != null)
                AdManager.ad_interval = Integer.parseInt(getParameterValue("adInterval", "60"));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Debug.print("Failed to set Ad Interval..");
        }

        try
        {
            if (getParameterValue("log_data", null) != null)
            {
                AnalyticsManager.logServerData(new JSONObject(getParameterValue("log_data", "{}")));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            if (getParameterValue("user_property", null) != null)
            {
                AnalyticsManager.setUserProperties(new JSONObject(getParameterValue("user_property", "{}")));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            if (getParameterValue("DELETE_OLD_LEVELS_BUFFER", null) != null)
            {
                AssetsBundleManager.noOfLevelsToKeepAfterDeleting = Integer.parseInt(getParameterValue("DELETE_OLD_LEVELS_BUFFER", "10"));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Debug.print("Failed to set Ad Interval..");
        }

        try
        {
            if (getParameterValue("CHAINING_LEVELS", null) != null)
            {
                AssetsBundleManager.setNoOfLevelsInChain(Integer.parseInt(getParameterValue("CHAINING_LEVELS", "10")));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Debug.print("Failed to set Ad Interval..");
        }

        try
        {
            if (getParameterValue("checksum_changed_preload_count", null) != null)
            {
                // Saved as the raw string without parsing, so a non-numeric value is stored as it
                // is.
                Storage.saveData("checksum_changed_preload_count", getParameterValue("checksum_changed_preload_count", "3"));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Debug.print("Failed to set Ad Interval..");
        }

        try
        {
            if (getParameterValue("perSessionFirstAdTime", null) != null)
            {
                AdManager.perSessionFirstAdTime = Integer.parseInt(getParameterValue("perSessionFirstAdTime", "0"));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Debug.print("Failed to set perSessionFirstAdTime..");
        }
        try
        {
            if (getParameterValue("sleepDownloadAdWhileShowing", null) != null)
            {
                AdManager.sleepDownloadAdWhileShowing = Boolean.parseBoolean(getParameterValue("sleepDownloadAdWhileShowing", "false"));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Debug.print("Failed to set perSessionFirstAdTime..");
        }

        // Outside any try because scheduleNotificationFromRemoteConfig catches its own exceptions.
        scheduleNotificationFromRemoteConfig();
        try
        {
            // Unlike the parseBoolean checks above, this match is case-sensitive: only the exact
            // text "true" triggers the popup.
            String showNotificationPopup = getParameterValue("showAutoNotificationPermission", "false");
            if (showNotificationPopup.equals("true"))
            {
                // The POST_NOTIFICATIONS runtime permission exists only from Android 13 (API level
                // 33) onwards.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                {
                    // The cast needs ExtensionManager.context to be an Activity; a failure here is
                    // caught by the Throwable handler below.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale((Activity) ExtensionManager.context, Manifest.permission.POST_NOTIFICATIONS))
                    {
                        NotificationManager.showPermissionPopUp();
                    }
                }
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Waits for the GDX extension to be initialized, then verifies the checksums of the preloaded bundles against the server response
     */
    private static void readBundleChecksumResponse()
    {

        // Unity builds skip the whole bundle check.
        if(PlatformService.isUnity())
            return;

        long totalSleepTimeForInit = 0;
        try
        {
            // Polls every 10 ms with no upper bound; while it waits the caller still holds lock
            // and the listener callback is delayed. Twenty-five rounds log a total of 250.
            while (!ExtensionGDX.isInitialized())
            {
                totalSleepTimeForInit += 10;
                Utility.sleepThread(10);
            }
            System.out.println("Total Sleep for Remote Asset init " + totalSleepTimeForInit);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        try
        {
            // Reads serverFeedbackJSON whichever response was activated; when it is null or has no
            // "remote_asset", verifyChecksums receives null.
            AssetsBundleManager.BundlesMetaData preloadedMetaData = AssetsBundleManager.getPreloadedBundlesMetData();
            if (ExtensionManager.serverFeedbackJSON != null && ExtensionManager.serverFeedbackJSON.has("remote_asset"))
            {
                JSONObject remoteResponse = ExtensionManager.serverFeedbackJSON.getJSONObject("remote_asset");
                AssetsBundleManager.verifyChecksums(preloadedMetaData.bundles, remoteResponse);
            }
            else
                AssetsBundleManager.verifyChecksums(preloadedMetaData.bundles, null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reflects the last mandatory-key pass; false until one sets it.
     */
    public static boolean noInternetPopUpEnabled()
    {
        return displayNoInternetPopUp;
    }

    /**
     * Replaces any earlier listener; may be called before or after activation starts, since
     * onRemoteConfigInitialized polls until one is set.
     */
    public static void registerListener(RemoteConfigListener configListener)
    {
        RemoteConfigManager.configListener = configListener;
    }

    /**
     * @public static <br>
     * To stores the obtained setting parameters of the key-value pairs in Storage
     */
    public static void storeDynamicData(String Key, String Value)
    {
        print("Storing Config Data - Key: " + Key + ", Value: " + Value);
        // All dynamic data lives in the "_remote_config_" preference store, the same one the
        // remove methods below act on.
        Utility.saveDataByPreferenceName("_remote_config_", Key, Value);
    }

    /**
     * @public static <br>
     * Remove the setting parameters of the Key in Storage
     */
    public static void removeDynamicDataFromStorage(String Key)
    {
        print("removeConfigDataFromStorage");
        Utility.removeDataByPreferenceName("_remote_config_", Key);
    }

    /**
     * @public static <br>
     * Remove/Reset all the setting parameters of the key-value pairs in Storage
     */
    public static void mRemoveAllDynamicDataFromStorage(boolean shouldRemove_preference_file)
    {
        print("removeAllConfigDataFromStorage");

        // True deletes the whole preference file; false only empties its entries, which is what
        // the clear_all key uses.
        if (shouldRemove_preference_file)
            Utility.removePreferenceFileByPreferenceName("_remote_config_");
        else
            Utility.removeAllDataByPreferenceName("_remote_config_");

    }

    /**
     * @private static <br>
     * Load config from XML file, stored in local storage
     */
    private static void fillDefaultValuesFromXML()
    {
        // On any failure, such as a missing file or bad XML, the dictionary keeps whatever entries
        // were loaded so far, possibly none, and lookups fall back to the provider.
        try
        {
            int key = R.xml.remote_config_defaults;
            if(PlatformService.isDesktop())
            {
                DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                documentBuilderFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
                // The path is the local storage path cut at its last "/assets" segment plus
                // res/xml/remote_config_defaults.xml; "/game/android/assets/" becomes
                // "/game/android/res/xml/remote_config_defaults.xml". With no such segment,
                // substring throws and no defaults load.
                Document remoteConfigDefaults = documentBuilderFactory.newDocumentBuilder().parse(new File(Gdx.files.getLocalStoragePath().substring(0,Gdx.files.getLocalStoragePath().lastIndexOf(File.separator+"assets"))+File.separator+"res"+File.separator +"xml"+ File.separator+"remote_config_defaults.xml" ));

                Element element = (Element)remoteConfigDefaults.getDocumentElement().getElementsByTagName("entry").item(44);
                if (element != null)
                {
                    Node node = element.getElementsByTagName("value").item(0);
                    String value = node.getTextContent();
                }

                NodeList nodelist = remoteConfigDefaults.getDocumentElement().getElementsByTagName("entry");

                // Each entry needs both a key and a value element; a missing one raises an
                // exception that ends the loop, keeping the entries read before it.
                for (int i = 0; i < nodelist.getLength(); i++) {
                    Element element1 = (Element)nodelist.item(i);
                    Node key1 = element1.getElementsByTagName("key").item(0);
                    Node value1 = element1.getElementsByTagName("value").item(0);
                    remoteConfigParameters.put(key1.getTextContent(),value1.getTextContent());
                }

            }
            else
            {
                // On Android the same defaults come from the XML resource through the Firebase
                // DefaultsXmlParser.
                Map<String, String> configMap = DefaultsXmlParser.getDefaultsFromXml((Context) ExtensionManager.context, key);

                for (Map.Entry<String, String> entry : configMap.entrySet())
                    remoteConfigParameters.put(entry.getKey(), entry.getValue());
            }

        }
        catch (Exception e)
        {//xml not found
        }
    }

    /**
     * @public static <br>
     * Retrieves the setting parameters of the key <ol> Primary: Retrieved from dictionary
     */
    public static String getParameterValue(String Key, String defaultValue)
    {
        // An empty string in the dictionary counts as unset. For example, adInterval="" with no
        // provider value returns defaultValue.
        if (remoteConfigParameters != null && remoteConfigParameters.containsKey(Key) && !remoteConfigParameters.get(Key).toString().equalsIgnoreCase(""))
            return remoteConfigParameters.get(Key).toString();
        else if (remoteConfigProvider != null)
        {
            String value = remoteConfigProvider.getString(Key);
            if (value != null && !value.equals(""))
                return value;
        }
        return defaultValue;
    }
    
    /**
     * @public static <br>
     * Retrieves the setting String parameters of the Key <ol> Primary: Retrieved from dictionary
     */
    public static String getString(String Key)
    {
        // Unlike getParameterValue, there is no null check on the provider, an empty provider
        // value is returned as it is, and "" is returned when neither source has the key.
        if (remoteConfigParameters != null && remoteConfigParameters.containsKey(Key) && !remoteConfigParameters.get(Key).toString().equalsIgnoreCase(""))
            return remoteConfigParameters.get(Key).toString();
        else
        {
            String value = remoteConfigProvider.getString(Key);
            if (value != null)
                return value;
        }
        return "";
    }

    /**
     * Scans only the live dictionary, and returns an empty set until the provider is ready. Prefix
     * "level_" over level_1, level_2 and coins gives {level_1, level_2} in no set order.
     */
    public static Set<String> getKeysByPrefix(String prefix)
    {
        Set<String> keys = new HashSet<>();
        if(remoteConfigProvider != null && remoteConfigProvider.isReady())
        {
            try
            {
                Object[] allKeys = remoteConfigParameters.getAllKeys();
                for (int i = 0; i < allKeys.length; i++)
                {
                    String key = (String)allKeys[i];
                    if (key.startsWith(prefix))
                        keys.add(key);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return keys;
    }
    
    /**
     * Copies the dictionary keys into a new array; the cast assumes every key is a String.
     */
    public static String[] getAllKeys()
    {
        Object[] allKeys = remoteConfigParameters.getAllKeys();
        String[] allString = new String[allKeys.length];
        for (int i = 0; i < allKeys.length; i++)
            allString[i] = (String) allKeys[i];
        return allString;
    }
    
    /**
     * @public static <br>
     * Returns the state of initial fetching
     */
    public static boolean isIsInitialFetchComplete()
    {
        return isInitialFetchComplete;
    }

    /**
     * @public static <br>
     * Refetching the updates from the config <br>
     * Parameters: <br>
     * <b>listener</b> -> provides entry to the Refetching Moments
     */
    public static void refetch(RemoteConfigRefetchListener listener)
    {
        // Fails at once, on the calling thread, until initial activation is done and the provider
        // is ready.
        if (!isInitialFetchComplete || remoteConfigProvider == null || !remoteConfigProvider.isReady())
        {
            if (listener != null)
                listener.onRemoteConfigRefetchFailed();
        }
        else
        {
            markStartTime();
            // New values land in remoteConfigParametersRefetched, not the live dictionary, and
            // take effect only after syncRefetchedConfigWithCurrentConfig.
            remoteConfigProvider.refetch(new RemoteConfigRefetchListener()
            {
                public boolean NO_STUB = true;

                @Override
                public void onRemoteConfigRefetchComplete(JSONObject serverResponse, String source)
                {
                    if (listener != null)
                        listener.onRemoteConfigRefetchComplete(serverResponse, source);
                    lastRefetchedServerResponse = serverResponse;

                    ExtensionManager.remoteConfigState = "(Refetched/UnSynced):" + (System.currentTimeMillis() - startTime) + " ms";
                }

                @Override
                public void onRemoteConfigRefetchFailed()
                {
                    if (listener != null)
                        listener.onRemoteConfigRefetchFailed();
                }
            }, remoteConfigParametersRefetched);
        }
    }

    public static void syncRefetchedConfigWithCurrentConfig()
    {
        // Returns without effect when nothing is staged, for example before a refetch completes or
        // after an earlier sync has emptied the staging dictionary.
        if (!isInitialFetchComplete || remoteConfigProvider == null || !remoteConfigProvider.isReady() || remoteConfigParametersRefetched.size() == 0)
            return;

        logCallbackAnalytics(RemoteConfigState.refetched);
        synchronized (lock)
        {
            // Rebuilds the live dictionary as defaults plus refetched values, then empties staging
            // so a second call returns early.
            resetConfigToDefaultState(); // loading default XML file
            remoteConfigParameters.putAll(remoteConfigParametersRefetched);
            remoteConfigParametersRefetched.clear();
        }
        ExtensionManager.remoteConfigState = "(Refetched/Synced)";
        // Activating the stored response and rerunning the mandatory keys happen on a new thread,
        // so the caller does not wait for that locked work.
        new Thread(new Runnable()
        {

            @Override
            public void run()
            {
                onRefetchedConfigSynced(lastRefetchedServerResponse);
            }
        }).start();

    }

    protected static void onRefetchedConfigSynced(JSONObject serverResponse)
    {

        // Nothing to apply unless a refetch callback has stored a response since the last sync.
        if (lastRefetchedServerResponse == null)
            return;
        synchronized (lock)
        {
            // Cleared first so a later sync with no new refetch stops at the null check above; the
            // response is then laid over defaults plus refetched values.
            lastRefetchedServerResponse = null;
            remoteConfigProvider.activateConfigFromServerResponse(serverResponse, remoteConfigParameters);
            readAndProcessMandatoryKeys();
            ExtensionManager.saveServerResponseInCache(serverResponse.toString());
        }

    }

    public static void setServerResponseAfterAttribution(JSONObject serverResponse)
    {
        serverResponseAfterAttribution = serverResponse;
    }

    /**
     * Returns false without changes unless the initial fetch is done, the provider is ready and an
     * attribution response is waiting; otherwise the config becomes defaults plus that response.
     * The nested synchronized block in onRefetchedConfigSyncedAfterAttribution reenters the same
     * lock, which Java allows.
     */
    public static boolean checkAndReSyncAfterAttribution()
    {
        if (Utility.isMainUIThread() || Thread.currentThread().getName().toLowerCase().contains("glthread"))
            new Exception("It is a blocking method. Do not call this method from main thread or glthread.");

        if (!isInitialFetchComplete || remoteConfigProvider == null || !remoteConfigProvider.isReady() || serverResponseAfterAttribution == null)
            return false;

        logCallbackAnalytics(RemoteConfigState.refetched);
        synchronized (lock)
        {
            resetConfigToDefaultState(); // loading default XML file
            ExtensionManager.remoteConfigState = "(Refetched/Synced)";
            onRefetchedConfigSyncedAfterAttribution(serverResponseAfterAttribution);
        }
        return true;
    }

    protected static void onRefetchedConfigSyncedAfterAttribution(JSONObject serverResponse)
    {
        synchronized (lock)
        {
            remoteConfigProvider.activateConfigFromServerResponse(serverResponse, remoteConfigParameters);
            readAndProcessMandatoryKeys();
            ExtensionManager.saveServerResponseInCache(serverResponse.toString());
            // Cleared after applying, so the next checkAndReSyncAfterAttribution returns false
            // until a new response is set.
            serverResponseAfterAttribution = null;
        }
    }

    /**
     * Polls every 100 ms with no timeout until a listener is registered; called under lock, so
     * activation waits for registerListener. Exceptions thrown by the listener are swallowed by
     * the outer catch.
     */
    private static void onRemoteConfigInitialized(RemoteConfigState configState)
    {
        try
        {
            while (configListener == null)
            {
                try
                {
                    Thread.sleep(100);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            logCallbackAnalytics(configState);
            configListener.onRemoteConfigInitialized(configState);
            configListener = null;

            if (AnalyticsManager.isShowEventLogToast())
            {
                Utility.showToast("FlurryKey = " + ExtensionManager.idsDictionary.get("flurry_key"), 4000);
                System.out.println("FlurryKey=" + ExtensionManager.idsDictionary.get("flurry_key"));
            }
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Logs a "remote_config_callback" event carrying the state, both for initial activation and
     * for resyncs; failures are only printed.
     */
    public static void logCallbackAnalytics(RemoteConfigState configState)
    {
        try
        {
            DictionaryKeyValue params = new DictionaryKeyValue();
            params.put("configState", configState);
            AnalyticsManager.logExtensionEvent("remote_config_callback", params, false);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * @public static <br>
     * Parses the string key-value pairs in JSONObject
     */
    public static DictionaryKeyValue parseJsonToDictionary(JSONObject obj)
    {
        // {"a":"1","b":"2"} gives a=1 and b=2; an object with no keys gives an empty dictionary;
        // null comes back when obj is null or any entry cannot be read.
        try
        {
            DictionaryKeyValue dict = new DictionaryKeyValue();
            JSONArray names = obj.names();
            if (names == null)
                return dict;
            for (int i = 0; i < names.length(); i++)
            {
                String currentKey = names.getString(i);
                dict.put(currentKey, obj.getString(currentKey));
            }
            return dict;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Tags every message with "<<RemoteConfig>> ".
     */
    private static void print(String text)
    {
        Debug.print("<<" + "RemoteConfig" + ">> " + text);
    }

    public static void scheduleNotificationFromRemoteConfig()
    {
        try
        {
            // Passes the notificationConfig value as raw JSON text; runs in every mandatory-key
            // pass, so each activation and resync schedules again.
            if (getParameterValue("notificationConfig", null) != null)
            {
                String notificationJson = getParameterValue("notificationConfig", "");
                NotificationManager.scheduleNotificationsFromJSON(notificationJson);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Debug.print("Failed to schedule Notifications from remote config..");
        }
    }
}
