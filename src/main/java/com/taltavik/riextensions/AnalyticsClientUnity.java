/*
 * Bridges remote config and analytics for the game engine side. init creates the single static
 * instance, registers it as a remote config listener and stores the default parameters; when
 * remote config reports ready, onRemoteConfigInitialized merges those defaults with the fetched
 * values and passes them as one string through UnityWrapper. The event helpers trim names, attach
 * the config variant and hand events to AnalyticsManager, logging rather than throwing on failure.
 */
package com.taltavik.riextensions;

import com.taltavik.riextensions.analytics.AnalyticsManager;
import com.taltavik.riextensions.remoteConfig.RemoteConfigListener;
import com.taltavik.riextensions.remoteConfig.RemoteConfigManager;
import com.taltavik.riextensions.utilities.Debug;
import com.taltavik.riextensions.utilities.DictionaryKeyValue;

public class AnalyticsClientUnity implements RemoteConfigListener {
    public static AnalyticsClientUnity instance;

    private static final String HOME_PRESSED = "homePressed";
    public static final String CONFIG_VARIANT = "variantName";
    public static final String NULL = "null";
    public static DictionaryKeyValue defaultDKV;
    public static void d(String msg) {
        Debug.print("<<AnalyticsClient>> "+msg);
    }

    ///////////////////////////////REMOTE CONFIG WRAPPER ///////////////////////////////

    public static String getConfigVariant() {
        return getParameterStringVal(CONFIG_VARIANT, NULL);
    }

    /**
     * A null from RemoteConfigManager is replaced by defaultValue, so getConfigVariant gets the
     * literal string "null" rather than null when the variant is unset.
     */
    public static String getParameterStringVal(String key, String defaultValue) {
        String value = RemoteConfigManager.getParameterValue(key, defaultValue);
        return (value != null) ? value : defaultValue;
    }

    @Override
    public void onRemoteConfigInitialized(RemoteConfigManager.RemoteConfigState state) {
        System.out.println("<<RemoteConfig>>\tonRemoteConfigInitialized");
        DictionaryKeyValue paramsDKV = new DictionaryKeyValue();
        paramsDKV.putAll(defaultDKV);

        String[] rcKeys = RemoteConfigManager.getAllKeys();
        if (rcKeys != null) {
            for (String key : rcKeys) {
                // Any default stored under the same key is dropped before the fetched value is
                // put, so remote values win over defaults.
                if (paramsDKV.containsKey(key))
                    paramsDKV.remove(key);
                paramsDKV.put(key, RemoteConfigManager.remoteConfigParameters.get(key));
            }
        }

        Object[] keys = paramsDKV.getAllKeys();
        StringBuilder params = new StringBuilder();
        // Keys and values share the "#&" separator and none trails the last value, e.g. entries
        // a=1 and b=5 become "a#&1#&b#&5", so the receiver splits on "#&" and reads alternating
        // keys and values.
        for (int i = 0; i < keys.length; i++) {
            Object key = keys[i];
            params.append(key.toString());
            params.append("#&");
            params.append(paramsDKV.get(key).toString());
            if (i < keys.length - 1) {
                params.append("#&");
            }
        }
        System.out.println("<<RemoteConfig>>\t " + params);
        UnityWrapper.sendRemoteConfigInitializedCallback(params.toString());
    }

    ///////////////////////////////ANALYTICS WRAPPER ///////////////////////////////
    public static void init(DictionaryKeyValue dkv ){
        try {
            if (instance == null) {
                instance = new AnalyticsClientUnity();
            }
            RemoteConfigManager.registerListener(instance);
            // The callback copies whatever defaultDKV holds at the moment it runs, so defaults set
            // after it fired are not sent.
            initializeDefaultParameters(dkv);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
    public static void initializeDefaultParameters(DictionaryKeyValue dkv) {
        // A null map becomes an empty one, so once init has run the callback always has a defaults
        // map to copy.
        if (dkv == null) {
            dkv = new DictionaryKeyValue();
        }
        defaultDKV = dkv;
    }

    public static void logEvent(String name, DictionaryKeyValue dkv) {
        try {
            // The name is trimmed first; a null name throws there and ends in the catch, which
            // only logs.
            AnalyticsManager.logEvent(name.trim(), dkv, false);
        }catch (Exception e){
            d( "Error While Creating Analytics Event");
        }
    }

    public static void logHomePressed(String viewName, String playTimeInLevel) {
        try {
            DictionaryKeyValue dkv = new DictionaryKeyValue();
            dkv.put("view",viewName);
            dkv.put("screen",playTimeInLevel);
            setConfigVariant(dkv);
            logEvent(HOME_PRESSED,dkv);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Adds variantName to the given map; when no variant is configured the stored value is the
     * string "null".
     */
    public static void setConfigVariant(DictionaryKeyValue dkv) {
        String variant = getConfigVariant();
        if (variant != null) {
            try {
                dkv.put(CONFIG_VARIANT, variant);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
