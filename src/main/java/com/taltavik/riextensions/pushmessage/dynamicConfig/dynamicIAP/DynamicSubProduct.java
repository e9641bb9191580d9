/*
 * A subscription product that extends the dynamic IAP product with per-period data read from
 * "subs_data" and its own asset layout. The constructor fills idVersusSubData, keyed by period,
 * and getDailyReward and getOutPutIds then look entries up by store sku. loadIAPFiles copies or
 * downloads the listed files into the sub directory. It then points the inherited Spine and icon
 * File fields at fixed names inside that directory. enabled is static, so every construction with
 * "subs_data" overwrites the one value shared by all instances.
 */
package com.taltavik.riextensions.pushmessage.dynamicConfig.dynamicIAP;

import com.taltavik.riextensions.analytics.analyticsri.collections.DictionaryKeyValueTyped;
import com.taltavik.riextensions.utilities.DictionaryKeyValue;
import com.taltavik.riextensions.utilities.Utility;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DynamicSubProduct extends DynamicIAPProduct {
    private static String LockDate = "LOCKDATE";
    public DictionaryKeyValueTyped<String, SubData> idVersusSubData = new DictionaryKeyValueTyped<>();
    public static boolean enabled = false;

    public DynamicSubProduct(JSONObject jsonObject, String parentID) {
        super(jsonObject, parentID);
        productName = "Subscription";
        keepAfterPurchase = true;
        if (jsonObject.has("subs_data")) {
            try {
                // True when the config flag is set or the "dynamicSubPurchased" preference is
                // non-empty, so a stored purchase keeps it enabled even if the config turns it
                // off. A missing "enabled" key throws before any period is read, leaving
                // idVersusSubData empty.
                enabled = jsonObject.getJSONObject("subs_data").getBoolean("enabled") || !Utility.getGamePreference(true).getString("dynamicSubPurchased", "").equals("");

                // Each period present becomes one SubData, with 7, 30, 90 or 365 passed alongside
                // it; absent periods add nothing.
                if (jsonObject.getJSONObject("subs_data").has("weekly")) {
                    idVersusSubData.put("weekly",new SubData(jsonObject.getJSONObject("subs_data").getJSONObject("weekly"),7));
                }

                if (jsonObject.getJSONObject("subs_data").has("monthly")) {
                    idVersusSubData.put("monthly",new SubData(jsonObject.getJSONObject("subs_data").getJSONObject("monthly"),30));
                }

                if (jsonObject.getJSONObject("subs_data").has("quarterly")) {
                    idVersusSubData.put("quarterly",new SubData(jsonObject.getJSONObject("subs_data").getJSONObject("quarterly"),90));
                }
                // The JSON key is "yearly" but the entry is stored under "annual", so lookups by
                // period name must use "annual".
                if (jsonObject.getJSONObject("subs_data").has("yearly")) {
                    idVersusSubData.put("annual",new SubData(jsonObject.getJSONObject("subs_data").getJSONObject("yearly"),365));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }


        }
    }
    /**
     * Scans every period and returns the daily rewards of the first whose sku_id equals sku; the
     * result is null when none matches, including when no period was configured.
     */
    public DictionaryKeyValue getDailyReward(String sku){
        Object keys [] = idVersusSubData.getAllKeys();
        for(int i = 0;i<keys.length;i++){
            SubData tempSubData = idVersusSubData.get((String) keys[i]);
            if(tempSubData.sku_id.equals(sku)){
                return tempSubData.dailyRewards;
            }
        }
        return null;
    }
    @Override
    public DictionaryKeyValue getOutPutIds(String productId) {
        Object keys [] = idVersusSubData.getAllKeys();
        for(int i = 0;i<keys.length;i++){
            SubData data = idVersusSubData.get(((String) keys[i]));
            if(data.sku_id.equals(productId)){
                return data.subscriptionUnlocks;
            }
        }
        return null;

    }


    public boolean isEnabled() {
        return enabled;
    }



    @Override
    protected void loadIAPFiles(JSONArray filesArray) {
        String iconFileOriginalName = "";
        try {
            for (int i = 0; i < filesArray.length(); ++i) {

                String filePathInAssets = filesArray.getString(i);
                // Keeps only the part after the last '/', so "assets/sub/button/skeleton.png"
                // gives "skeleton.png"; a path with no '/' is used whole.
                String fileOriginalName = filePathInAssets.substring(filePathInAssets.lastIndexOf('/') + 1);
                // The last name containing "icon" wins and later decides iconFile.
                if (fileOriginalName.contains("icon")) {
                    iconFileOriginalName = fileOriginalName;
                }
                String filePath = null;
                // An asset_id that is null, empty or the text "null" counts as absent. Otherwise
                // files go under a folder named by it, keeping the button or bg subfolder from the
                // source path.
                if (asset_id != null && !asset_id.equals("") && !asset_id.equals("null")) {
                    if (filePathInAssets.contains("/button/")) {
                        filePath = DynamicIAPManager.getInstance().getSubDirPath() + "/" + asset_id + "/button/" + fileOriginalName;
                    } else if (filePathInAssets.contains("/bg/")) {
                        filePath = DynamicIAPManager.getInstance().getSubDirPath() + "/" + asset_id + "/bg/" + fileOriginalName;
                    } else {
                        filePath = DynamicIAPManager.getInstance().getSubDirPath() + "/" + asset_id + "/" + fileOriginalName;
                    }
                } else {
                    filePath = DynamicIAPManager.getInstance().getSubDirPath() + "/" + fileOriginalName;
                }

                File file = new File(filePath);
                // A file already on disk is kept as it is and never copied or downloaded again.
                if (!file.exists()) {
                    // Paths beginning with "assets/" come from the bundled assets; any other path
                    // is downloaded from the server.
                    if (filePathInAssets.startsWith("assets/")) {
                        if (!Utility.copyFileFromAssets(filePathInAssets, filePath)) {
                            DynamicIAPManager.d("Failed to copy file " + filePathInAssets);
                            // Returning here skips the remaining files and the File field
                            // assignments below, which keep their earlier values.
                            return;
                        }
                    } else {
                        if (!Utility.downloadFileFromServer(filePathInAssets, filePath)) {
                            DynamicIAPManager.d("Failed to download file " + filePathInAssets);
                            return;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // A JSON error ends the loop early, but the File fields below are still assigned.
            e.printStackTrace();
        }
        // Expects fixed skeleton.* names under the asset folder and its button and bg subfolders;
        // without an asset_id the files above went straight into the sub directory.
        String assetFolder = DynamicIAPManager.getInstance().getSubDirPath() + (asset_id != null && !asset_id.equals("") && !asset_id.equals("null") ? "/" + asset_id : "");
        atlasFile = new File(assetFolder + "/skeleton.atlas");
        pngFile = new File(assetFolder + "/skeleton.png");
        jsonFile = new File(assetFolder + "/skeleton.json");
        skelFile = new File(assetFolder + "/skeleton.skel");
        icon_atlasFile = new File(assetFolder + "/button/skeleton.atlas");
        icon_pngFile = new File(assetFolder + "/button/skeleton.png");
        icon_jsonFile = new File(assetFolder + "/button/skeleton.json");
        icon_skelFile = new File(assetFolder + "/button/skeleton.skel");
        bg_atlasFile = new File(assetFolder + "/bg/skeleton.atlas");
        bg_pngFile = new File(assetFolder + "/bg/skeleton.png");
        bg_jsonFile = new File(assetFolder + "/bg/skeleton.json");
        bg_skelFile = new File(assetFolder + "/bg/skeleton.skel");

        // When no file name contained "icon", the icon falls back to icon.png in the asset folder.
        if (iconFileOriginalName.equalsIgnoreCase("")) {
            iconFile = new File(assetFolder + "/icon.png");
        } else {
            iconFile = new File(assetFolder + "/" + iconFileOriginalName);
        }
    }
}
