/*
 * Keeps a static registry of RemoteAsset objects by ID and by type, tracks the asset ID equipped
 * for each type, and builds a table that checkAndReplacePath uses to redirect asset paths. init
 * must run first: it scans persisted data for "remoteAsset_" keys, rebuilds each asset from the
 * freshest JSON source, downloads and registers it, re-equips it if its saved flag says so, and
 * passes "expired_" keys to PanelManager. checkForCorrections later rebuilds stored assets whose
 * ID now also appears in PanelManager or remote config. On-load path pairs enter the table when an
 * asset is registered; on-equip pairs enter on equipAsset and leave on unequip.
 */
package com.taltavik.DynamicPanels.RemoteAssets;

import com.taltavik.DynamicPanels.PanelManager;
import com.taltavik.ext_gamemanager.ExtensionGDX;
import com.taltavik.riextensions.analytics.analyticsri.collections.DictionaryKeyValueTyped;
import com.taltavik.riextensions.remoteConfig.RemoteConfigManager;
import com.taltavik.riextensions.utilities.ArrayList;
import com.taltavik.riextensions.utilities.Debug;

import org.json.JSONObject;

public class RemoteAssetManager {
    public static final String STORAGE_PREFIX = "remoteAsset_";
    public static final String EXPIRED_PREFIX = "expired_";
    public static final String EQUIPPED_SUFFIX = "_isEquipped";
    public static DictionaryKeyValueTyped<String, RemoteAsset> allRemoteAssets;
    /**
     * Lists of registered assets keyed by their type string.
     */
    public static DictionaryKeyValueTyped<String, ArrayList<RemoteAsset>> remoteAssetTypeMapping;
    /**
     * Maps a type to the ID last equipped for it; equipAsset stores the ID even when no asset with
     * that ID is registered.
     */
    public static DictionaryKeyValueTyped<String, String> typeVsEquippedAssetMapping;
    /**
     * Storage keys seen by init; checkForCorrections walks this list and looks each key up as an
     * asset ID.
     */
    public static ArrayList<String> remoteAssetKeysInStorage;
    /**
     * Maps an original path to its replacement path, filled from the on-load pairs of registered
     * assets and the on-equip pairs of equipped ones.
     */
    public static DictionaryKeyValueTyped<String, String> replacementTable;

    /**
     * Keeps checkForCorrections from running until init completes; initStatics clears it again.
     */
    private static boolean initialized = false;

    public static void init() {
        allRemoteAssets = new DictionaryKeyValueTyped<>();
        remoteAssetTypeMapping = new DictionaryKeyValueTyped<>();
        replacementTable = new DictionaryKeyValueTyped<>();
        typeVsEquippedAssetMapping = new DictionaryKeyValueTyped<>();
        remoteAssetKeysInStorage = new ArrayList<>();

        for(String key : ExtensionGDX.getDataInMap().keySet()){
            if(key != null) {
                // Equipped flags are stored under the asset key plus "_isEquipped", so they also
                // match the prefix and have to be excluded here.
                if (key.startsWith(STORAGE_PREFIX) && !key.endsWith(EQUIPPED_SUFFIX)) {
                    if(!remoteAssetKeysInStorage.contains(key)) remoteAssetKeysInStorage.addElement(key);
                    try {
                        // A parse, JSON or download error for one key is printed and only that key
                        // is skipped; the key stays in remoteAssetKeysInStorage because it was
                        // added before the try.
                        JSONObject jsonObject = new JSONObject(getValueFromStorage(key));
                        RemoteAsset remoteAsset = new RemoteAsset(jsonObject);
                        remoteAsset.download();
                        addRemoteAsset(remoteAsset);
                        // The saved flag was read in the RemoteAsset constructor; equipAsset puts
                        // the asset's on-equip pairs into replacementTable and records it for its
                        // type.
                        if(remoteAsset.isEquipped()) equipAsset(remoteAsset.type,remoteAsset.ID);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else if (key.startsWith(EXPIRED_PREFIX)){
                    PanelManager.addToExpiredList(key);
                }
            }
        }
        initialized = true;
    }

    public static void addRemoteAsset(RemoteAsset remoteAsset) {
        // The first asset registered for an ID is kept; later ones with the same ID are ignored,
        // and so are their on-load pairs.
        if(!allRemoteAssets.containsKey(remoteAsset.ID)) {
            allRemoteAssets.put(remoteAsset.ID, remoteAsset);
            ArrayList<RemoteAsset> remoteAssetsList = remoteAssetTypeMapping.get(remoteAsset.type);
            if(remoteAssetsList == null) remoteAssetsList = new ArrayList<>();
            remoteAssetsList.addElement(remoteAsset);
            remoteAssetTypeMapping.put(remoteAsset.type, remoteAssetsList);
            onLoadAsset(remoteAsset);
        }
    }

    /**
     * Removes the asset from the ID map and every entry with the same ID from its type list,
     * leaving replacementTable untouched.
     */
    public static void removeRemoteAsset(RemoteAsset remoteAsset) {
        allRemoteAssets.remove(remoteAsset.ID);
        ArrayList<RemoteAsset> remoteAssetsList = remoteAssetTypeMapping.get(remoteAsset.type);
        if(remoteAssetsList != null) {
            for (int j = 0; j < remoteAssetsList.size(); j++) {
                RemoteAsset rA = remoteAssetsList.elementAt(j);
                if (rA.ID.equals(remoteAsset.ID)) {
                    remoteAssetsList.removeElementAt(j);
                    // Stepping back keeps j on the element that shifted into the removed slot.
                    --j;
                }
            }
        }
    }

    /**
     * Copies each on-load original-to-replacement pair of the asset into the shared
     * replacementTable.
     */
    private static void onLoadAsset(RemoteAsset remoteAsset) {
        DictionaryKeyValueTyped<String, String> pathsToReplaceonLoad = remoteAsset.pathsToReplaceOnLoad;
        Object[] keys = pathsToReplaceonLoad.getAllKeys();
        for (int i = 0; i < keys.length; i++) {
            String key = (String) keys[i];
            replacementTable.put(key, pathsToReplaceonLoad.get(key));
        }
    }

    public static void checkForCorrections() {
        if(!initialized) return;
        for(int i=0; i<remoteAssetKeysInStorage.size(); ++i){
            RemoteAsset correctedAsset = null;
            try {
                String key = remoteAssetKeysInStorage.elementAt(i);
                // Storage keys are looked up as asset IDs, so a key is only corrected when it
                // equals its asset's ID.
                RemoteAsset remoteAsset = allRemoteAssets.get(key);
                if(hasCorrections(remoteAsset)){
                    JSONObject jsonObject = new JSONObject(getValueFromStorage(key));
                    correctedAsset = new RemoteAsset(jsonObject);
                    // Marks the rebuilt asset so hasCorrections returns false for it on later
                    // passes.
                    correctedAsset.RECENT_READ_TYPE = RemoteAsset.READ_TYPE_CORRECTION;
                    // Order matters here. unequipAsset(ID) acts on the old instance still in
                    // allRemoteAssets, removing its on-equip paths and saving "false", while the
                    // new instance keeps the equipped flag it read in its constructor. saveData
                    // cannot swap instances because addRemoteAsset skips a known ID, so
                    // removeRemoteAsset and then addRemoteAsset do it, and an asset that was
                    // equipped is re-equipped last with its new paths.
                    unequipAsset(correctedAsset.ID);
                    onLoadAsset(correctedAsset);
                    correctedAsset.saveData();
                    correctedAsset.download();
                    removeRemoteAsset(correctedAsset);
                    addRemoteAsset(correctedAsset);
                    if(correctedAsset.isEquipped()) equipAsset(correctedAsset.type,correctedAsset.ID);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static String getValueFromStorage(String key) {
        String jsonString = null;

        // Source priority: PanelManager's copy (only for keys recorded from storage), then a
        // remote config parameter, then the persisted value, which comes back null when nothing is
        // stored.
        if(PanelManager.remoteAssets.get(key) != null && remoteAssetKeysInStorage.contains(key))
            jsonString = PanelManager.remoteAssets.get(key).jsonObject.toString();
        else if(RemoteConfigManager.remoteConfigParameters != null && RemoteConfigManager.remoteConfigParameters.get(key) != null)
            jsonString = (String) RemoteConfigManager.remoteConfigParameters.get(key);
        else
            jsonString = ExtensionGDX.readData(key, null);

        return jsonString;
    }

    public static boolean hasCorrections(RemoteAsset currentRemoteAsset) {
        boolean hasCorrections = false;

        if(currentRemoteAsset == null)
            return hasCorrections;

        // Only assets read from storage can have corrections, and one counts as corrected when
        // PanelManager or remote config has an entry under its ID.
        if(currentRemoteAsset.RECENT_READ_TYPE.equals(RemoteAsset.READ_TYPE_STORAGE)) {
            boolean isAvailableInPanels = false;
            boolean isAvailableInRemoteConfig = false;

            if(PanelManager.remoteAssets.get(currentRemoteAsset.ID) != null)
                isAvailableInPanels = true;

            if(RemoteConfigManager.remoteConfigParameters != null && RemoteConfigManager.getString(currentRemoteAsset.ID) != null)
                isAvailableInRemoteConfig = true;

            if(isAvailableInPanels || isAvailableInRemoteConfig)
                hasCorrections = true;
        }
        return hasCorrections;
    }

    public static void equipAsset(String type, String assetID) {
        RemoteAsset toEquip = allRemoteAssets.get(assetID);
        // The previous asset's on-equip keys are removed before the new pairs are put, so when
        // both map the same original path the new replacement is the one left in the table;
        // toEquip.unequipAsset saves "false", which toEquip.equipAsset overwrites with "true"
        // below.
        String preEquippedAsset = typeVsEquippedAssetMapping.get(type);
        if(preEquippedAsset != null) {
            if(toEquip != null)
                toEquip.unequipAsset();
            unequipAsset(typeVsEquippedAssetMapping.get(type));
        }
        if(toEquip != null) {
            DictionaryKeyValueTyped<String, String> pathsToReplaceonEquip = toEquip.pathsToReplaceonEquip;
            Object[] keys = pathsToReplaceonEquip.getAllKeys();
            for (int i = 0; i < keys.length; i++) {
                String key = (String) keys[i];
                replacementTable.put(key, pathsToReplaceonEquip.get(key));
            }
            toEquip.equipAsset();
        }
        // Recorded even when assetID is not registered.
        typeVsEquippedAssetMapping.put(type, assetID);
    }

    private static void unequipAsset(String assetID) {
        RemoteAsset current = allRemoteAssets.get(assetID);
        if(current != null) {
            current.unequipAsset();
            // Each on-equip key is removed outright, without restoring any on-load replacement for
            // the same path.
            Object[] keys = current.pathsToReplaceonEquip.getAllKeys();
            for (int i = 0; i < keys.length; i++) {
                String key = (String) keys[i];
                replacementTable.remove(key);
            }
        }
    }

    public static void initStatics() {
        initialized = false;
    }

    public static String checkAndReplacePath(String path){
        String replacement = null;
        // Before init the table is null and every path comes back unchanged; e.g. with "a.png"
        // mapped to "b.png", "a.png" returns "b.png" and any other path is returned as given.
        if(replacementTable != null) replacement = replacementTable.get(path);

        if(replacement != null){
            Debug.print("Replacing Path..." + path + " with " + replacement,Debug.WARNING);
            path = replacement;
        }
        return path;
    }

}
