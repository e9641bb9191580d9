/*
 * Builds a combo product from one JSON config entry, then fills in its store name, price, currency
 * and purchase from the IAP layer. The constructor only parses config fields. Store data and the
 * purchase stay null until evaluatePurchaseState runs, so isPurchased is false before that call.
 */
package com.taltavik.riextensions.pushmessage.dynamicConfig.dynamicIAP;

import com.taltavik.riextensions.iap.IAP;
import com.taltavik.riextensions.iap.IAPProduct;
import com.taltavik.riextensions.iap.IAPPurchase;
import com.taltavik.riextensions.utilities.DictionaryKeyValue;
import com.taltavik.riextensions.utilities.Utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DynamicComboProduct {
    public DictionaryKeyValue outputIds;
    public String parentID;
    public String sku;
    public String boundingBox = "";
    public DynamicIAPProduct.ActionType actionType = DynamicIAPProduct.ActionType.NONE;
    public String priceBoneName;
    public float priceScale = 1f;
    public IAPPurchase IAPPurchase;
    public String productPrice;
    public String productCurrency;
    public String productName;
    public boolean isConsumable;

    private void logIapDebug(String message){
    }


    public DynamicComboProduct(JSONObject jsonObject, String parentID) {
        try {
            this.parentID = parentID;
            outputIds = new DictionaryKeyValue();
            // A missing "id" throws JSONException, which the outer catch logs; every field after
            // it keeps its default and outputIds stays empty.
            this.sku = jsonObject.getString("id");

            if (jsonObject.has("boundingBox")) {
                boundingBox = jsonObject.getString("boundingBox");
            }

            if (jsonObject.has("priceBone")) {
                priceBoneName = jsonObject.getString("priceBone");
            }

            if (jsonObject.has("price_font_scale")) {
                // The value is read as a string and parsed, so "0.8" gives a scale of 0.8f;
                // without the key the scale stays 1.
                priceScale = Float.parseFloat(jsonObject.getString("price_font_scale"));
            }

            if (jsonObject.has("actionType")) {
                String actionType = jsonObject.getString("actionType");

                // Only "shop" maps to SHOP; any other string leaves NONE, and so does a missing
                // key.
                switch (actionType) {
                    case "shop":
                        this.actionType = DynamicIAPProduct.ActionType.SHOP;
                        break;

                    default:
                        this.actionType = DynamicIAPProduct.ActionType.NONE;
                        break;
                }
            }
            // Presence of the key alone sets the flag; its value is never read, so "isConsumable":
            // false still yields true.
            if(jsonObject.has("isConsumable")){
                this.isConsumable = true;
            }

            if(jsonObject.has("output_ids")){
                JSONArray outputIdArray = null;
                outputIdArray = jsonObject.getJSONArray("output_ids");
                for (int i = 0;i< outputIdArray.length();i++){
                    String outputId = null;
                    try {
                        outputId = outputIdArray.getString(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Each entry is split on '|' into key and value, so "coins|500" stores key
                    // "coins" with value "500".
                    outputIds.put(outputId.split("\\|")[0],outputId.split("\\|")[1]);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }


    /**
     * Reads name, price, currency and purchase state of this sku from the store.
     */
    public void evaluatePurchaseState(){
        try {
            logIapDebug("Evaluate IAP Products getProductInfo");
            // Asks the store for this one sku; a null result skips the loop and leaves every store
            // field as it was.
            IAPProduct products[] = IAP.getProductInfoById(new String[]{this.sku});
            logIapDebug("IAP Products Info " + (products!=null));
            for(int i = 0; products != null && i < products.length; i++){
                String productNameTemp = "";
                // The store string is split on '@', with the name at index 0, price at index 3 and
                // currency at index 4; fewer than five parts throws, and the catch below keeps any
                // fields already set.
                String []productComponents = products[i].getString().split("@");
                if(productComponents[0].contains("(")){
                    // The substring ends before '(', so "Gems (Pack)" becomes "Gems".
                    productNameTemp = productComponents[0].substring(0, productComponents[0].indexOf("(")).trim();
                }else{
                    productNameTemp = productComponents[0];
                }
                productName = productNameTemp;
                productPrice = productComponents[3];
                productCurrency = productComponents[4];
                IAPPurchase currentIAPPurchase = products[i].purchases;
                if(currentIAPPurchase != null){
                    // Records a "Dynamic_" + productId flag in saved data whenever the store
                    // reports a purchase.
                    Utility.saveData("Dynamic_" + currentIAPPurchase.productId, "true");
                }
                // Assigned even when null, so the last product in the latest lookup decides
                // isPurchased.
                IAPPurchase = currentIAPPurchase;

            }
        }catch(Exception e){
            logIapDebug("evaluate IAP Products exception");
            e.printStackTrace();
        }
    }

    public boolean isPurchased(){
        return IAPPurchase != null;
    }
}
