package com.taltavik.riextensions.pushmessage.dynamicConfig.dynamicIAP;

import com.taltavik.riextensions.utilities.DictionaryKeyValue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One subscription plan of a DynamicSubProduct ("weekly", "monthly", ...). The plan object gives
 * "sku_id", and "daily_rewards" and "subscription_unlocks" as arrays of "key|value" entries, the
 * form of a product's "output_ids": ["coins|500"] maps coins to 500. A missing array leaves its
 * dictionary empty and a missing sku_id gives "".
 */
public class SubData {
    public String sku_id;
    public int periodInDays;
    public DictionaryKeyValue dailyRewards;
    public DictionaryKeyValue subscriptionUnlocks;

    public SubData(JSONObject planJson, int periodInDays) throws JSONException {
        this.periodInDays = periodInDays;
        sku_id = planJson.optString("sku_id");
        dailyRewards = readKeyValues(planJson.optJSONArray("daily_rewards"));
        subscriptionUnlocks = readKeyValues(planJson.optJSONArray("subscription_unlocks"));
    }

    private static DictionaryKeyValue readKeyValues(JSONArray entries) throws JSONException {
        DictionaryKeyValue keyValues = new DictionaryKeyValue();
        if (entries != null) {
            for (int i = 0; i < entries.length(); i++) {
                String[] param = entries.getString(i).split("\\|");
                keyValues.put(param[0], param[1]);
            }
        }
        return keyValues;
    }
}
