package com.taltavik.riextensions.pushmessage.dynamicConfig.dynamicIAP;

import org.json.JSONObject;

import java.io.File;

/**
 * A product's "shopPallet" config and the folder its files were stored in,
 * &lt;dirPath&gt;/shopPallet/&lt;shopAssetId&gt;.
 */
public class ShopPalletData {
    public String shopAssetId;
    public File shopPalletFolder;
    public JSONObject shopPalletObject;

    public ShopPalletData(String dirPath, String shopAssetId, JSONObject shopPalletObject) {
        this.shopAssetId = shopAssetId;
        this.shopPalletFolder = new File(dirPath + "/shopPallet/" + shopAssetId);
        this.shopPalletObject = shopPalletObject;
    }
}
