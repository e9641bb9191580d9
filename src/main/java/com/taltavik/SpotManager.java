/*
 * Loads a mapping from view ids to lists of spot names, plus a background-thread flag. It reads
 * them first from the bundled iap_tool_config.json via init and later from a remote app-init
 * config. Both readers parse view_ids_vs_spots, where each view id holds an object with a spots
 * array, into a fresh map. They swap that map in only when at least one view id was read. The
 * mapping field stays null until init or a successful remote config sets it.
 */
package com.taltavik;

import com.badlogic.gdx.Gdx;
import com.taltavik.riextensions.analytics.analyticsri.collections.DictionaryKeyValueTyped;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpotManager {

    private static JSONObject defaultJSON;
    public boolean NO_STUB = false;
    public static boolean useBackgroundThread;

    public static DictionaryKeyValueTyped<String, ArrayList<String>> viewIDsVsSpotMapping;

    //************************************************ INIT *******************************************************************************************
    public static void init() {
        // Reset first, so a missing or malformed bundled file leaves an empty map and the flag
        // false rather than older values.
        useBackgroundThread = false;
        viewIDsVsSpotMapping = new DictionaryKeyValueTyped<>();

        try {
            String text = Gdx.files.internal("iap_tool_config.json").readString();
            defaultJSON = new JSONObject(text);

            DictionaryKeyValueTyped<String, ArrayList<String>> tempDic = new DictionaryKeyValueTyped<>();
            ArrayList<String> spots;
            JSONObject jsonObject = defaultJSON.getJSONObject("view_ids_vs_spots");

            for (Iterator<String> it = jsonObject.keys(); it.hasNext(); ) {
                spots = new ArrayList<>();
                String viewID = it.next();
                JSONObject spotObject = jsonObject.getJSONObject(viewID);
                JSONArray jsonArray = spotObject.getJSONArray("spots");
                for (int i = 0; i < jsonArray.length(); i++) {
                    spots.add(jsonArray.getString(i));
                }
                tempDic.put(viewID, spots);
            }
            // An empty view_ids_vs_spots object keeps the current map instead of clearing it.
            if (tempDic.size() > 0) {
                viewIDsVsSpotMapping = tempDic;
            }
            if (defaultJSON.has("useBackgroundThread")) {
                useBackgroundThread = defaultJSON.getBoolean("useBackgroundThread");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void onAppInitConfigReceived(JSONObject config) {
        try {
            DictionaryKeyValueTyped<String, ArrayList<String>> tempDic = new DictionaryKeyValueTyped<>();
            ArrayList<String> spots;
            JSONObject jsonObject = config.getJSONObject("view_ids_vs_spots");

            for (Iterator<String> it = jsonObject.keys(); it.hasNext(); ) {
                spots = new ArrayList<>();
                String viewID = it.next();
                JSONObject spotObject = jsonObject.getJSONObject(viewID);
                JSONArray jsonArray = spotObject.getJSONArray("spots");
                for (int i = 0; i < jsonArray.length(); i++) {
                    spots.add(jsonArray.getString(i));
                }
                tempDic.put(viewID, spots);
            }
            if (tempDic.size() > 0) {
                viewIDsVsSpotMapping = tempDic;
            }
            if (config.has("useBackgroundThread")) {
                useBackgroundThread = config.getBoolean("useBackgroundThread");
            }
        } catch (Exception e) {
            // Any parse failure in the remote config falls back to the bundled file, which also
            // resets the flag and clears the map before reloading.
            init();
            e.printStackTrace();
        }
    }
}
