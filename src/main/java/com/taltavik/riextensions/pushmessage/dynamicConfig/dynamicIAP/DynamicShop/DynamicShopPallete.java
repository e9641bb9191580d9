package com.taltavik.riextensions.pushmessage.dynamicConfig.dynamicIAP.DynamicShop;

import org.json.JSONObject;

/**
 * The "dynamicShopPallete" object of a product's config, kept as given.
 */
public class DynamicShopPallete {
    public JSONObject palleteData;

    public DynamicShopPallete(JSONObject palleteData) {
        this.palleteData = palleteData;
    }
}
