/*
 * Parses one remote asset description from a JSONObject (type, id, bundle, optional string
 * attributes and two lists of original-to-replacement path pairs) and keeps its equipped flag
 * persisted through ExtensionGDX under the ID plus "_isEquipped". RemoteAssetManager builds these
 * from stored or fetched JSON, calls download to queue the bundle, and copies the two path maps
 * into its replacement table when the asset loads and when it is equipped. saveData registers the
 * asset with the manager and persists its JSON under its ID, which the manager reloads at init
 * only when that ID starts with its "remoteAsset_" prefix.
 */
package com.taltavik.DynamicPanels.RemoteAssets;

import com.taltavik.ext_gamemanager.ExtensionGDX;
import com.taltavik.ext_gamemanager.assetbundles.AssetsBundleManager;
import com.taltavik.riextensions.analytics.analyticsri.collections.DictionaryKeyValueTyped;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemoteAsset {
    /**
     * Values for RECENT_READ_TYPE: RemoteAssetManager.hasCorrections only looks for newer data
     * while this holds READ_TYPE_STORAGE, and it sets READ_TYPE_CORRECTION on each rebuilt asset
     * so that asset is not corrected again.
     */
    public static final String READ_TYPE_STORAGE = "_storage";
    public static final String READ_TYPE_CORRECTION = "_correction";

    public static final String TYPE_SKIN = "skin";
    public static final String TYPE_LEVEL = "level";
    public JSONObject jsonObject;
    public String type, ID, bundleName;

    public DictionaryKeyValueTyped<String,String> customKeyValuePairs;
    public DictionaryKeyValueTyped<String,String> pathsToReplaceonEquip;
    public DictionaryKeyValueTyped<String,String> pathsToReplaceOnLoad;
    private boolean isEquipped = false;
    public String RECENT_READ_TYPE = READ_TYPE_STORAGE;

    public RemoteAsset(JSONObject jsonObject) throws Exception {
        this.jsonObject = jsonObject;

        // "type", "id" and "bundle" are required, because getString throws JSONException when a
        // key is missing, which fails the whole construction; the manager catches that and skips
        // the asset.
        type = jsonObject.getString("type");
        ID = jsonObject.getString("id");
        bundleName = jsonObject.getString("bundle");

        customKeyValuePairs = new DictionaryKeyValueTyped<>();
        // "attributes" is optional, and customKeyValuePairs stays empty when it is absent.
        if(jsonObject.has("attributes")) {
            JSONObject attributes = jsonObject.getJSONObject("attributes");

            Iterator<String> keys = attributes.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String attribute = attributes.getString(key);
                customKeyValuePairs.put(key, attribute);
            }
        }

        pathsToReplaceonEquip = new DictionaryKeyValueTyped<>();
        // Unlike attributes, both replacement arrays are required; each entry maps the path in
        // "original" to the path in "replace".
        JSONArray assetsToReplaceOnEquip = jsonObject.getJSONArray("assetsToReplaceOnEquip");

        for(int i=0; i < assetsToReplaceOnEquip.length(); i++){
            JSONObject assetToReplace = assetsToReplaceOnEquip.getJSONObject(i);
            String original = assetToReplace.getString("original");
            String replace = assetToReplace.getString("replace");
            pathsToReplaceonEquip.put(original, replace);
        }

        pathsToReplaceOnLoad = new DictionaryKeyValueTyped<>();
        JSONArray assetsToReplaceOnLoad = jsonObject.getJSONArray("assetsToReplaceOnLoad");

        for(int i=0; i < assetsToReplaceOnLoad.length(); i++){
            JSONObject assetToReplace = assetsToReplaceOnLoad.getJSONObject(i);
            String original = assetToReplace.getString("original");
            String replace = assetToReplace.getString("replace");
            pathsToReplaceOnLoad.put(original, replace);
        }

        // Restores the state saved by equipAsset or unequipAsset; Boolean.parseBoolean yields true
        // only for "true" in any case, so a missing key reads as false.
        isEquipped = Boolean.parseBoolean(ExtensionGDX.readData(ID + "_isEquipped", "false"));
    }

    public void download() {
        // A preloaded bundle is not downloaded again, but every call still registers the bundle
        // path with each underscore turned into a slash, e.g. "skins_red" becomes "skins/red".
        if (!AssetsBundleManager.isPreloadedBundle(bundleName)) {
            AssetsBundleManager.downloadViaQueue(bundleName);
        }

        AssetsBundleManager.addToNonDefaultListFromMapInfo(bundleName.replace("_", "/"));
    }

    public void unequipAsset() { isEquipped = false; ExtensionGDX.saveData(ID + "_isEquipped", "false"); }
    public void equipAsset() {
        isEquipped = true;
        ExtensionGDX.saveData(ID + "_isEquipped", "true");
    }
    public boolean isEquipped() { return isEquipped; }
    /**
     * Uses the same check that download uses to decide whether to fetch the bundle.
     */
    public boolean isDownloaded() { return AssetsBundleManager.isPreloadedBundle(bundleName); }

    public void saveData(){
        // addRemoteAsset ignores an ID that is already registered, so when this ID is present the
        // call only rewrites the stored JSON.
        RemoteAssetManager.addRemoteAsset(this);
        ExtensionGDX.saveData(ID, jsonObject.toString());
    }
}
