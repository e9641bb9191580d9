/*
 * Builds one in-app purchase offer from a JSON configuration object and runs its purchase. The
 * constructor reads the attributes first, then copies or downloads the skeleton and icon files
 * into DynamicIAPManager.dirPath, then loads attachments, shop pallet data, icon placement and
 * per-spot data. Later steps rely on fields that earlier steps set, such as asset_id for file
 * paths and the "spot" list for icon positions. Purchases run on one static background thread that
 * calls the IAP layer, turns its response code into completion or cancellation, and reports to
 * DynamicConfigManager's listener. Combo offers keep DynamicComboProduct items keyed by SKU, and
 * several methods search through them.
 */
package com.taltavik.riextensions.pushmessage.dynamicConfig.dynamicIAP;

import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.LifeCycleEventListener;
import com.taltavik.riextensions.analytics.AnalyticsManager;
import com.taltavik.riextensions.analytics.analyticsri.collections.DictionaryKeyValueTyped;
import com.taltavik.riextensions.iap.IAP;
import com.taltavik.riextensions.iap.IAPPurchase;
import com.taltavik.riextensions.iap.PendingIAPInfo;
import com.taltavik.riextensions.iap.billing.IAPPurchaseResponse;
import com.taltavik.riextensions.pushmessage.dynamicConfig.DynamicConfigManager;
import com.taltavik.riextensions.pushmessage.dynamicConfig.dynamicIAP.DynamicShop.DynamicShopPallete;
import com.taltavik.riextensions.utilities.DictionaryKeyValue;
import com.taltavik.riextensions.utilities.LinkedDictionaryKeyValue;
import com.taltavik.riextensions.utilities.Utility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as a lifecycle listener when constructed, but every lifecycle callback it
 * implements is empty.
 */
public class DynamicIAPProduct implements LifeCycleEventListener {
    /**
     * Analytics event names. logAnalytics uses the SUBSCRIPTION_ name when displayType is
     * SUBSCRIPTION and the PACK_ name for every other display type.
     */
    public static final String PACK_IMPRESSION = "iappack_impression";
    public static final String PACK_STICKER_IMPRESSION = "iappack_sticker_impression";
    public static final String PACK_PURCHASE = "iappack_purchase";
    public static final String PACK_DISMISS = "iappack_dismiss";
    public static final String PACK_PURCHASE_SUCCESSFUL = "iappack_purchaseFinished";
    public static final String PACK_PURCHASE_CANCELLED = "iappack_purchaseCancelled";
    public static final String SUBSCRIPTION_IMPRESSION = "subscription_impression";
    public static final String SUBSCRIPTION_STICKER_IMPRESSION = "subscription_sticker_impression";
    public static final String SUBSCRIPTION_PURCHASE = "subscription_purchase";
    public static final String SUBSCRIPTION_DISMISS = "subscription_dismiss";
    public static final String SUBSCRIPTION_PURCHASE_SUCCESSFUL = "subscription_purchaseFinished";
    public static final String SUBSCRIPTION_PURCHASE_CANCELLED = "subscription_purchaseCancelled";
    /**
     * When true, loadShopPalletFiles neither copies nor downloads pallet files and uses whatever
     * already sits at each target path.
     */
    public static boolean useTestAssets = false;
    /**
     * Static, so it is shared by every product. _performAction drops a new request while this
     * thread is still alive, so at most one purchase flow started here runs at a time.
     */
    public static Thread purchaseThread;
    /**
     * Set to this in the constructor and handed to the listener in onPurchaseComplete.
     */
    public DynamicIAPProduct instance = null;
    public String product_ID;
    public Type productType;
    public boolean isAlreadyPurchased;
    public State productState;
    public String productName = "";
    public String productPrice;
    public String productCurrency;
    /**
     * Holds String arrays under "spot" (where the offer may appear) and "icon_spot" (where its
     * icon may appear). checkProductSpot and loadIAPIcon read "spot", and the constructor replaces
     * both entries when spotData is present.
     */
    public DictionaryKeyValue spots = new DictionaryKeyValue();
    /**
     * Keyed by the integer ID from getSpotID. Only enabled spotData entries are stored, and the
     * map stays null when the JSON has no spotData.
     */
    public DictionaryKeyValueTyped<Integer, SpotData> spotDataDKV;
    public String condition_ID;
    public String asset_id;
    /**
     * import_scale is reset to 1 in loadIAPAttributes before an optional override.
     * icon_import_scale starts at 1, may be set from the attributes, and is then overwritten by
     * loadIAPIcon, which runs later.
     */
    public float import_scale, icon_import_scale = 1;
    public float scale;
    public float posX, posY;
    public float iconScale = 1;
    public String[] iconStates;
    /**
     * These three maps are keyed by integer spot ID. loadIAPIcon fills them first, and the
     * spotData step in the constructor then adds entries to the same maps.
     */
    public DictionaryKeyValue iconScaleDKV;
    public DictionaryKeyValue iconPOSX;
    public DictionaryKeyValue iconPOSY;
    /**
     * Maps the text before '|' to the text after it for each output_ids entry. For combo offers,
     * getOutPutIds returns the per-SKU map instead when a SKU matches.
     */
    public DictionaryKeyValue outputIDS = new DictionaryKeyValue();
    //scene data
    public String animation;
    public File jsonFile;
    public File pngFile;
    public File skelFile;
    public File atlasFile;
    public File iconFile;
    public File icon_jsonFile;
    public File icon_pngFile;
    public File icon_skelFile;
    public File icon_atlasFile;
    public String priceBone;
    public float priceScale;
    public String timeBone;
    public float timeScale;
    /**
     * Milliseconds left, measured once at construction. It does not count down afterwards, and it
     * is negative when expire_time is already in the past.
     */
    public long expireTme;
    public int unlocksAtLevel;
    public int min_launchCount;
    public int max_launchCount;
    /**
     * isConsumable is forced true for SCROLLING display unless a later consumable attribute
     * overrides it. keepAfterPurchase stops a non-combo purchase from moving productState to
     * PURCHASED.
     */
    public boolean isConsumable, keepAfterPurchase;
    public int delay;
    /**
     * The purchase object from the last IAP response in performIAPAction; it may be null.
     */
    public IAPPurchase iapPurchase;
    ////////////Dynamic shop pallete
    public DynamicShopPallete dynamicShopPallete;
    public ShopPalletData shopPalletData;
    public DictionaryKeyValue dynamicComboProducts;
    protected boolean fulfillOnResume = false;
    /**
     * Parsed from the string value of "last_chance". Only "true" in any letter case gives true.
     */
    boolean isLastChanceEligible;
    /**
     * actionDelay, actionURL, actionType and fulfillMessage keep these defaults unless
     * loadIAPAction finds the matching key in the optional action object.
     */
    public int actionDelay = 0;
    public long currentActionTime = 0;
    public String actionURL = null;
    public ActionType actionType = ActionType.NONE;
    public String fulfillMessage = null;
    public DisplayType displayType = DisplayType.POPUP;
    /**
     * Stays "showing" unless the top-level JSON has an initialState key.
     */
    public String initialState = "showing";
    public File bg_atlasFile;
    public File bg_jsonFile;
    public File bg_pngFile;
    public File bg_skelFile;
    /**
     * Keyed by each element's placementBone and filled in JSON array order by
     * loadSkeletonsToBeAttached.
     */
    public LinkedDictionaryKeyValue skeletonsToAttachDKV = new LinkedDictionaryKeyValue();
    JSONObject iapJson;
    public String displayNameBone;
    public float iconTimeScale = 1;
    public String iconTimeBone;
    /**
     * Copied key by key from the storageValuesToCheck attribute object, with every value read as a
     * string.
     */
    public DictionaryKeyValueTyped<String, String> storageValuesToCheckToSetState = new DictionaryKeyValueTyped<>();
    public String displayName = "";
    /**
     * Sticky across events: once logAnalytics receives an isAutoImpression entry, later events
     * reuse that value until another entry arrives.
     */
    boolean isAutoImpression = false;


    public DynamicIAPProduct(JSONObject iapjson, String product_ID) {
        instance = this;
        // The global listener list keeps a reference to this product from here on.
        ExtensionManager.lifeCycleEventListeners.add(this);
        this.product_ID = product_ID;
        DynamicIAPManager.d("Product ID to be displayed" + product_ID);
        iapJson = iapjson;
        // Starts IDLE. The purchase path later sets PURCHASED.
        productState = State.IDLE;
        productType = Type.IAP;
        // A JSONException in any step below is printed and ends the constructor early, so every
        // later section keeps its default values.
        try {
            // Attributes must load first. They set asset_id, which loadIAPFiles and
            // loadSkeletonsToBeAttached use to build paths, and the "spot" list, which loadIAPIcon
            // reads. A missing attributes object throws before anything else loads.
            JSONObject attributes = iapjson.getJSONObject("attributes");
            loadIAPAttributes(attributes);

            if (iapjson.has("files")) {
                JSONArray filesArr = iapjson.getJSONArray("files");
                if (filesArr != null) {
                    loadIAPFiles(filesArr);
                }
            }
            if (iapjson.has("skeletonsToAttach")){
                JSONArray skeletonsToAttachJSONArray=iapjson.getJSONArray("skeletonsToAttach");
                if (skeletonsToAttachJSONArray!=null){
                    loadSkeletonsToBeAttached(skeletonsToAttachJSONArray);

                }

            }

            if (iapjson.has("shopPallet")) {
                JSONObject shopPallet = iapjson.getJSONObject("shopPallet");
                if (shopPallet != null) {
                    loadShopPalletFiles(shopPallet);
                }
            }
            if (iapjson.has("dynamicShopPallete")){
                JSONObject jsonObject = iapjson.getJSONObject("dynamicShopPallete");
                if (jsonObject != null) {
                    loadDynamicShopPalleteData(jsonObject);
                }
            }


            // unlocksAtLevel stays 0 when the key is absent.
            if (iapjson.has("unlockLevel")) {
                unlocksAtLevel = iapjson.getInt("unlockLevel");
            }

            // Runs after the attributes so the icon can be positioned for each configured spot. It
            // replaces the icon position and scale maps with new ones.
            if (iapjson.has("icon")) {
                JSONObject icon = iapjson.getJSONObject("icon");
                if (icon != null) {
                    loadIAPIcon(icon);
                }
            }

            // Each key is a spot name turned into an ID by getSpotID. Every name that getSpotID
            // does not know maps to -1.
            if (iapJson.has("spotData")) {
                JSONObject spotData = iapJson.getJSONObject("spotData");
                Iterator keys = spotData.keys();
                ArrayList<String> spotNameList = new ArrayList<>();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    JSONObject data = spotData.getJSONObject(key);
                    int spotID = getSpotID(key);

                    // Disabled spots are skipped and left out of both spot lists. A missing
                    // enable, iconPos or scale key throws and ends the constructor's parsing.
                    if (data.getBoolean("enable")) {
                        // iconPos is "x,y". For example, "0.5,0.8" stores X 0.5 and Y 0.8 under
                        // this spot's ID.
                        String iconPos = data.getString("iconPos");
                        String pos[] = iconPos.split(",");
                        // All four maps are created together only when loadIAPIcon did not run.
                        // spotDataDKV is checked on its own because loadIAPIcon creates the
                        // position maps but not this one.
                        if (iconPOSX == null) {
                            iconPOSX = new DictionaryKeyValue();
                            iconPOSY = new DictionaryKeyValue();
                            iconScaleDKV = new DictionaryKeyValue();
                            spotDataDKV = new DictionaryKeyValueTyped<>();

                        }
                        if (spotDataDKV == null) spotDataDKV = new DictionaryKeyValueTyped<>();
                        iconPOSX.put(spotID, Float.parseFloat(pos[0]));
                        iconPOSY.put(spotID, Float.parseFloat(pos[1]));
                        SpotData spotDataObj = new SpotData(data);
                        spotDataDKV.put(spotID, spotDataObj);
                        String scaleStr = data.getString("scale");
                        iconScaleDKV.put(spotID, Float.parseFloat(scaleStr));
                        spotNameList.add(key);
                    }
                }
                // The enabled spot names replace both the "spot" and "icon_spot" lists from the
                // attributes and the icon. For example, menu enabled and shop disabled gives
                // ["menu"] for both.
                Object[] objects = spotNameList.toArray();
                String[] strSpotNames = new String[objects.length];

                for (int i = 0; i < objects.length; i++) {
                    strSpotNames[i] = (String) objects[i];
                }

                spots.put("spot", strSpotNames);
                spots.put("icon_spot", strSpotNames);


            }

            // The value is kept exactly as written in the JSON, with no check against State names.
            if (iapJson.has("initialState"))
                initialState = iapJson.getString("initialState");

            // Parsed last, so a malformed action object can only lose the action settings.
            if (iapJson.has("action")) {
                loadIAPAction(iapJson.getJSONObject("action"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns a spot name into the integer key used by the icon and spot-data maps. Matching is
     * case-sensitive, unlike checkProductSpot, and any other name gives -1. For example,
     * "level_pause" gives 4 and "Level_Pause" gives -1.
     */
    public static int getSpotID(String key) {

        switch (key) {
            case "menu":
                return 0;
            case "level_select":
                return 1;
            case "character_select":
                return 2;
            case "level_loading":
                return 3;
            case "level_pause":
                return 4;
            case "level_complete":
                return 5;
            case "level_over":
                return 6;
            case "help":
                return 7;
            case "credits":
                return 8;
            case "gameplay":
                return 9;
            case "shop":
                return 10;
            case "save_me":
                return 11;

            default:
                return -1;
        }
    }

    /**
     * Reports a failed or cancelled purchase to the shared listener.
     * DynamicConfigManager.dynamicConfigListener must already be set.
     */
    private void onPurchasedFailed() {
        DynamicConfigManager.dynamicConfigListener.onPurchaseCancelled(this);
    }

    /**
     * Starts the purchase on a new background thread and returns at once, so the result only
     * reaches callers through the listener. While the previous purchase thread is alive, the call
     * is dropped with just a console message and no listener callback.
     */
    protected void _performAction(final String sku, final boolean showPurchaseSuccessDialogue, final String spot) {
        if (purchaseThread != null && purchaseThread.isAlive()) {
            System.out.println("Returning from perform Action");
            return;
        }
        try {
            purchaseThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Checked on the worker thread. With no connection the user sees a message
                    // box, and nothing is logged or reported to the listener.
                    if (!Utility.isInternetConnected()) {
                        IAP.showMessageBox(1010, "Failed", "Purchase Failed, Please connect to the internet and try again", new String[]{"OK"}, null);
                        return;
                    }
                    // Type has a single value, IAP, so this switch leads to performIAPAction.
                    switch (productType) {
                        case IAP:
                            performIAPAction(sku, showPurchaseSuccessDialogue, spot);
                    }

                }
            });
            purchaseThread.start();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns true when each combo item is purchased or has actionType SHOP, so SHOP items never
     * keep the offer open. An empty combo map also gives true. It needs dynamicComboProducts,
     * which is created only for COMBO display with at least one sku_meta entry.
     */
    public boolean areAllItemsInComboPurchased() {
        Object[] comboProducts = dynamicComboProducts.getAllValues();
        for (int i = 0; i < comboProducts.length; i++) {
            if (!((DynamicComboProduct) comboProducts[i]).isPurchased() && ((DynamicComboProduct) comboProducts[i]).actionType != ActionType.SHOP) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares currentSpot with the "spot" list, ignoring case, and returns false when no list is
     * stored. For example, the list ["Menu"] with currentSpot "menu" gives true.
     */
    boolean checkProductSpot(String currentSpot) {
        if (spots.containsKey("spot")) {
            String spotNames[] = (String[]) spots.get("spot");
            for (String spotName : spotNames) {
                if (spotName.equalsIgnoreCase(currentSpot)) return true;
            }
        }
        return false;
    }

    /**
     * Passes the call to every combo item. dynamicComboProducts must exist, which holds only for
     * COMBO offers.
     */
    public void evaluatePurchaseState() {
        Object[] products = dynamicComboProducts.getAllValues();
        for (int i = 0; i < products.length; i++)
            ((DynamicComboProduct) products[i]).evaluatePurchaseState();
    }

    /**
     * For COMBO offers, returns the outputIds of the item whose sku matches exactly. A SKU with no
     * match, or any other display type, falls back to the offer-wide outputIDS.
     */
    public DictionaryKeyValue getOutPutIds(String sku) {
        if (displayType == DisplayType.COMBO) {
            Object[] products = dynamicComboProducts.getAllValues();
            for (int i = 0; i < products.length; i++) {
                DynamicComboProduct product = (DynamicComboProduct) products[i];
                if (product.sku.equals(sku)) return product.outputIds;
            }
        }
        return outputIDS;
    }

    /**
     * Turns a bounding box name into its combo item's SKU. When no item matches, it returns the
     * box name itself, so callers always get a string.
     */
    public String getSKUAccordingToBoundingBox(String BBox) {
        Object[] products = dynamicComboProducts.getAllValues();
        for (int i = 0; i < products.length; i++) {
            DynamicComboProduct product = (DynamicComboProduct) products[i];
            if (product.boundingBox.equals(BBox)) return product.sku;
        }
        return BBox;
    }

    /**
     * Hands the whole dynamicShopPallete object to DynamicShopPallete to parse.
     */
    protected void loadDynamicShopPalleteData(JSONObject jsonObject){
        dynamicShopPallete=new DynamicShopPallete(jsonObject);
    }

    /**
     * Each key is optional. A value that is present but has the wrong type throws and skips the
     * keys after it, while keys already read stay set. For example, type "install_app" gives
     * INSTALL_APP, and an unknown type gives NONE.
     */
    protected void loadIAPAction(JSONObject actionJSON) {
        try {
            if (actionJSON.has("type")) {
                String action = actionJSON.getString("type");
                switch (action) {
                    case "rate_app":
                        actionType = ActionType.RATE_APP;
                        break;
                    case "install_app":
                        actionType = ActionType.INSTALL_APP;
                        break;
                    default:
                        actionType = ActionType.NONE;
                        break;
                }
            }
            if (actionJSON.has("url")) {
                actionURL = actionJSON.getString("url");
            }
            if (actionJSON.has("delay")) {
                actionDelay = actionJSON.getInt("delay");
            }
            if (actionJSON.has("fulfillMessage")) {
                fulfillMessage = actionJSON.getString("fulfillMessage");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads some keys from the top-level iapJson and the rest from the attributes object passed
     * in, and does nothing when product_ID is null. Numbers are parsed from strings, and a
     * non-numeric value throws NumberFormatException, which the JSONException handlers here and in
     * the constructor do not catch.
     */
    protected void loadIAPAttributes(JSONObject jsonObject) {

        if (product_ID != null) {
            try {
                if (iapJson.has("expire_time")) {
                    // time left until the product expires
                    expireTme = iapJson.getLong("expire_time") - System.currentTimeMillis();
                }
                // delay, maximum_launch_count and minimum_launch_count must be JSON strings
                // holding whole numbers, for example "3".
                if (iapJson.has("delay")) {
                    String delayString = iapJson.getString("delay");
                    delay = Integer.parseInt(delayString);
                }
                if (iapJson.has("maximum_launch_count")) {
                    String max_lc = iapJson.getString("maximum_launch_count");
                    max_launchCount = Integer.parseInt(max_lc);
                }
                if (iapJson.has("minimum_launch_count")) {
                    String min_lc = iapJson.getString("minimum_launch_count");
                    min_launchCount = Integer.parseInt(min_lc);
                }
                if (iapJson.has("type")) {
                    String productTypeString = iapJson.getString("type");
                    switch (productTypeString) {
                        case "subscription":
                            productType = Type.IAP;
                            break;
                        default:
                            productType = Type.IAP;
                    }
                }
                if (jsonObject.has("animation")) {
                    animation = jsonObject.getString("animation");
                }
                if (jsonObject.has("last_chance")) {
                    boolean lastChance = Boolean.parseBoolean(jsonObject.getString("last_chance"));
                    isLastChanceEligible = lastChance;
                }

                // Becomes the "spot" list that loadIAPIcon and checkProductSpot read. The
                // constructor's spotData step may replace it later.
                if (jsonObject.has("spot")) {
                    JSONArray spotArray = jsonObject.getJSONArray("spot");
                    if (spotArray != null) {
                        String[] spotNames = new String[spotArray.length()];
                        for (int i = 0; i < spotNames.length; i++) {
                            spotNames[i] = (String) spotArray.get(i);
                        }
                        spots.put("spot", spotNames);
                    } else productState = State.ENABLED;
                }
                // position is "x,y", so "120,40" gives posX 120 and posY 40.
                if (jsonObject.has("position")) {
                    String position = jsonObject.getString("position");
                    String pos[] = position.split(",");
                    posX = Float.parseFloat(pos[0]);
                    posY = Float.parseFloat(pos[1]);
                }
                // Set before the optional key, so an absent import_scale always yields 1.
                import_scale = (float) 1;
                if (jsonObject.has("import_scale")) {
                    String importScale = jsonObject.getString("import_scale");
                    import_scale = Float.parseFloat(importScale);
                }

                if (jsonObject.has("icon_import_scale")) {
                    String importScaleIcon = jsonObject.getString("icon_import_scale");
                    icon_import_scale = Float.parseFloat(importScaleIcon);
                }

                // Only the first comma-separated value is used, so "1.2,0.8" gives scale 1.2.
                if (jsonObject.has("scale")) {
                    String scaleString = jsonObject.getString("scale");
                    String scaleValues[] = scaleString.split(",");
                    scale = Float.parseFloat(scaleValues[0]);
                }
                if (jsonObject.has("priceBone")) {
                    priceBone = jsonObject.getString("priceBone");
                }
                if (jsonObject.has("price_font_scale")) {
                    priceScale = Float.parseFloat(jsonObject.getString("price_font_scale"));
                }
                if (jsonObject.has("timeBone")) {
                    timeBone = jsonObject.getString("timeBone");
                }
                if (jsonObject.has("time_font_scale")) {
                    timeScale = Float.parseFloat(jsonObject.getString("time_font_scale"));
                }
                // The literal string "null", in any letter case, counts as absent and leaves
                // condition_ID null.
                if (jsonObject.has("condition_id") && !jsonObject.getString("condition_id").equalsIgnoreCase("null")) {
                    condition_ID = jsonObject.getString("condition_id");
                }
                // Each entry is "key|value". The pipe is escaped because split takes a regular
                // expression. For example, "coins|500" maps coins to "500".
                if (jsonObject.has("output_ids")) {
                    JSONArray jsonArray = jsonObject.getJSONArray("output_ids");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String param[] = jsonArray.getString(i).split("\\|");
                        outputIDS.put(param[0], param[1]);
                    }
                }
                // Defaults to the empty string, which loadIAPFiles treats like "null" by storing
                // files directly in dirPath.
                if (jsonObject.has("asset_id")) {
                    asset_id = jsonObject.getString("asset_id");
                } else {
                    asset_id = "";
                }
                // Unknown displayType strings fall back to POPUP.
                if (jsonObject.has("displayType")) {
                    String type = jsonObject.getString("displayType");
                    switch (type) {
                        case "screen":
                            displayType = DisplayType.SCREEN;
                            break;
                        case "comboPopUp":
                            displayType = DisplayType.COMBO;
                            break;
                        case "scrollingScreen":
                            displayType = DisplayType.SCROLLING;
                            break;
                        default:
                            displayType = DisplayType.POPUP;
                            break;
                    }
                }
                // COMBO requires a sku_meta array. Each element becomes a DynamicComboProduct
                // stored under its own sku, and the map is created on the first element.
                if (displayType == DisplayType.COMBO) {
                    JSONArray comboSKUs = jsonObject.getJSONArray("sku_meta");
                    for (int i = 0; i < comboSKUs.length(); i++) {
                        JSONObject skuObjecet = comboSKUs.getJSONObject(i);
                        DynamicComboProduct comboIapSKU = new DynamicComboProduct(skuObjecet, product_ID);
                        if (dynamicComboProducts == null)
                            dynamicComboProducts = new DictionaryKeyValue();
                        dynamicComboProducts.put(comboIapSKU.sku, comboIapSKU);
                    }
                }
                // Set before the consumable key is read, so an explicit consumable value still
                // overrides this default.
                if (displayType == DisplayType.SCROLLING) {
                    isConsumable = true;
                }
                if (jsonObject.has("consumable")) {
                    String delay = jsonObject.getString("consumable");
                    isConsumable = Boolean.parseBoolean(delay);
                }
                if (jsonObject.has("keepAfterPurchase")) {
                    String delay = jsonObject.getString("keepAfterPurchase");
                    keepAfterPurchase = Boolean.parseBoolean(delay);
                }
                if (jsonObject.has("displayName")) {
                    displayName = jsonObject.getString("displayName");
                }
                if (jsonObject.has("displayNameBone")) {
                    displayNameBone = jsonObject.getString("displayNameBone");
                }

                if (jsonObject.has("storageValuesToCheck")) {
                    JSONObject storageData = jsonObject.getJSONObject("storageValuesToCheck");
                    Iterator storageValues = storageData.keys();
                    while (storageValues.hasNext()) {
                        String key = (String) storageValues.next();
                        String value = storageData.getString(key);
                        storageValuesToCheckToSetState.put(key, value);
                    }

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches each listed file into a local folder, reusing files that already exist, then points
     * the skeleton and icon File fields at fixed names in that folder. A path or fetch failure
     * returns before those fields are set, leaving them null. A JSON error ends the loop but still
     * sets them.
     */
    protected void loadIAPFiles(JSONArray filesArr) {
        File file;
        String iconFileName = "";
        String path;
        try {
            for (int i = 0; i < filesArr.length(); i++) {
                String url = filesArr.getString(i);
                String fileNameArr[] = new String[10];
                // The file name is everything after the last '/'. A URL with no slash gives
                // lastIndexOf -1, so the whole URL becomes the name.
                int lastSlashIndex = (url.lastIndexOf('/'));
                fileNameArr[0] = url.substring(lastSlashIndex + 1);
                // Names containing "icon" are remembered, and the last one in the list becomes
                // iconFile.
                if (fileNameArr[0].contains("icon")) {
                    iconFileName = fileNameArr[0];
                }
                path = "";
                if (asset_id != null && !asset_id.equals("") && !asset_id.equals("null")) {
                    // URLs with a /button/ segment go to the button subfolder, where the icon
                    // skeleton fields below look for their files.
                    if (url.contains("/button/"))
                        path = DynamicIAPManager.dirPath + "/" + asset_id + "/button/" + fileNameArr[0];
                    else
                        path = DynamicIAPManager.dirPath + "/" + asset_id + "/" + fileNameArr[0];
                } else {
                    path = DynamicIAPManager.dirPath + "/" + fileNameArr[0];
                }
                // Refuses any path whose canonical form falls outside dirPath, for example when
                // asset_id contains ".." segments, and stops processing the rest of the list.
                if (!isInsideFolder(DynamicIAPManager.dirPath, path)) {
                    DynamicIAPManager.d("Failed to download file " + url);
                    return;
                }
                file = new File(path);
                // A file that already exists is reused without checking its content. URLs starting
                // with "assets/" are copied from the bundled assets, and any other URL is
                // downloaded.
                if (!file.exists()) {
                    if (url.startsWith("assets/")) {
                        if (!Utility.copyFileFromAssets(url, path)) {
                            DynamicIAPManager.d("Failed to copy file " + url);
                            return;
                        }
                    } else if (!Utility.downloadFileFromServer(url, path)) {
                        DynamicIAPManager.d("Failed to download file " + url);
                        return;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Without an asset_id the files above went straight into dirPath.
        String assetFolder = DynamicIAPManager.dirPath + (asset_id != null && !asset_id.equals("") && !asset_id.equals("null") ? "/" + asset_id : "");
        // These file names are fixed. The downloaded names only affect iconFile.
        atlasFile = new File(assetFolder + "/" + "skeleton.atlas");
        pngFile = new File(assetFolder + "/" + "skeleton.png");
        jsonFile = new File(assetFolder + "/" + "skeleton.json");
        skelFile = new File(assetFolder + "/" + "skeleton.skel");
        icon_atlasFile = new File(assetFolder + "/button/" + "skeleton.atlas");
        icon_pngFile = new File(assetFolder + "/button/" + "skeleton.png");
        icon_jsonFile = new File(assetFolder + "/button/" + "skeleton.json");
        icon_skelFile = new File(assetFolder + "/button/" + "skeleton.skel");

        // Falls back to icon.png when no listed file name contained "icon".
        if (iconFileName.equalsIgnoreCase("")) {
            iconFile = new File(assetFolder + "/" + "icon.png");
        } else {
            iconFile = new File(assetFolder + "/" + iconFileName);
        }

    }

    /**
     * The import_scale and scale keys are required, and spot must be an array. A missing one
     * throws, and any keys not yet read keep their previous values. Positions are resolved for the
     * "spot" list before the icon's own spot list is read.
     */
    protected void loadIAPIcon(JSONObject jsonObject) {
        try {
            if (jsonObject.has("buttonStates")) {
                try {
                    iconStates = jsonObject.getString("buttonStates").split(",");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            icon_import_scale = Float.parseFloat(jsonObject.getString("import_scale"));
            if (jsonObject.has("iconTimeBone")) {
                iconTimeBone = jsonObject.getString("iconTimeBone");
            }
            if (jsonObject.has("iconTimeScale")) {
                iconTimeScale = Float.parseFloat(jsonObject.getString("iconTimeScale"));
            }

            // New maps discard any earlier positions. The constructor's spotData step later adds
            // its entries to these same maps.
            iconPOSX = new DictionaryKeyValue();
            iconPOSY = new DictionaryKeyValue();
            iconScaleDKV = new DictionaryKeyValue();
            iconScale = Float.parseFloat(jsonObject.getString("scale"));

            if (spots != null) {
                String spotNames[] = (String[]) spots.get("spot");
                if (spotNames != null) {
                    for (int i = 0; i < spotNames.length; i++) {
                        int spotID = getSpotID(spotNames[i]);
                        // spot_position entries match the "spot" list by index. For example, with
                        // spots ["menu","shop"] and one spot_position "10,20", menu (ID 0) gets
                        // 10,20 and shop (ID 10) falls back to position, or gets no entry when
                        // position is absent.
                        if (jsonObject.has("spot_position")) {
                            JSONArray spotPositions = jsonObject.getJSONArray("spot_position");
                            if (i < spotPositions.length()) {
                                String spotPosition = spotPositions.getString(i);
                                String coords[] = spotPosition.split(",");
                                iconPOSX.put(spotID, Float.parseFloat(coords[0]));
                                iconPOSY.put(spotID, Float.parseFloat(coords[1]));
                                iconScaleDKV.put(spotID, iconScale);
                            }else{
                                if (jsonObject.has("position")) {
                                    String position = jsonObject.getString("position");
                                    String pos[] = position.split(",");
                                    iconPOSX.put(spotID, Float.parseFloat(pos[0]));
                                    iconPOSY.put(spotID, Float.parseFloat(pos[1]));
                                    iconScaleDKV.put(spotID, iconScale);
                                }
                            }
                        } else {
                            if (jsonObject.has("position")) {
                                String position = jsonObject.getString("position");
                                String pos[] = position.split(",");
                                iconPOSX.put(spotID, Float.parseFloat(pos[0]));
                                iconPOSY.put(spotID, Float.parseFloat(pos[1]));
                                iconScaleDKV.put(spotID, iconScale);
                            }
                        }
                    }
                }
            }

            // Stored as "icon_spot" only when at least one entry was counted, so an empty array
            // leaves the earlier list in place.
            JSONArray iconSpotArray = jsonObject.getJSONArray("spot");
            String iconSpotNames[] = new String[iconSpotArray.length()];
            int count = 0;
            for (int i = 0; i < iconSpotArray.length(); i++) {
                if (iconSpotArray.getString(i) != null) {
                    iconSpotNames[i] = iconSpotArray.getString(i);
                    count++;
                }
            }
            if (count > 0) {
                spots.put("icon_spot", iconSpotNames);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Fills the name, price and currency shown by the store. productName is what logAnalytics
     * reports as packName.
     */
    void loadIAPProductInfo(DictionaryKeyValue productInfo) {
        productName = productInfo.get("iap_item_name").toString();
        productPrice = productInfo.get("iap_item_price").toString();
        productCurrency = productInfo.get("iap_item_currency").toString();
    }

    /**
     * Each file goes to dirPath/shopPallet/<shopAssetId>/<name>. Any failure sets the shared
     * DynamicIAPManager.errorDownloadingAssets flag and stops. Without a shopAssetId, a URL ending
     * "pallets/blue/frame.png" is stored as shopPallet/blue/frame.png.
     */
    protected void loadShopPalletFiles(JSONObject shopPalletObject) {
        try {
            JSONArray shopPalletFiles = shopPalletObject.getJSONArray("files");
            // kept across iterations: once resolved, later files use the same asset folder
            String shopAssetId = "";
            for (int i = 0; i < shopPalletFiles.length(); i++) {
                String url = shopPalletFiles.getString(i);
                String urlSegments[] = url.split("/");
                String fileName = urlSegments[urlSegments.length - 1];
                if (shopPalletObject.has("shopAssetId")) {
                    shopAssetId = shopPalletObject.getString("shopAssetId");
                }
                if (shopAssetId == null || shopAssetId.equals("") || shopAssetId.equals("null"))
                    shopAssetId = urlSegments[urlSegments.length - 2];
                String path = DynamicIAPManager.dirPath + "/shopPallet/" + shopAssetId + "/" + fileName;
                // Confines every pallet file to the shopPallet folder, using the same
                // canonical-path check as loadIAPFiles.
                if (!isInsideFolder(DynamicIAPManager.dirPath + "/shopPallet", path)) {
                    DynamicIAPManager.errorDownloadingAssets = true;
                    DynamicIAPManager.d("Failed to download file " + url);
                    return;
                }
                File shopPalletFile = new File(path);
                if (!useTestAssets) {
                    if (!shopPalletFile.exists()) {
                        if (url.startsWith("assets/")) {
                            if (!Utility.copyFileFromAssets(url, path)) {
                                DynamicIAPManager.errorDownloadingAssets = true;
                                DynamicIAPManager.d("Failed to copy file " + url);
                                return;
                            }
                        } else if (!Utility.downloadFileFromServer(url, path)) {
                            DynamicIAPManager.errorDownloadingAssets = true;
                            DynamicIAPManager.d("Failed to download file " + url);
                            return;
                        }
                    }
                }
                // Rebuilt after each file, so the object kept is the one made once all files are
                // in place. An empty file list leaves shopPalletData null.
                shopPalletData = new ShopPalletData(DynamicIAPManager.dirPath, shopAssetId, shopPalletObject);
            }
        } catch (JSONException e) {
            DynamicIAPManager.errorDownloadingAssets = true;
            e.printStackTrace();
        }
    }
    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the prefix
     * test. The separator is appended so that base "/data/iap" does not accept "/data/iap2/x". The
     * base folder itself and any IOException both count as outside.
     */
    private static boolean isInsideFolder(String base, String path) {
        try {
            String basePath = new File(base).getCanonicalPath();
            String targetPath = new File(path).getCanonicalPath();
            return targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Uses asset_id, so it must run after loadIAPAttributes. The catch sits inside the loop, so a
     * bad element is printed and skipped while later elements still load.
     */
    protected void loadSkeletonsToBeAttached(JSONArray skeletonsToAttachJSONArr){
        for (int i=0;i<skeletonsToAttachJSONArr.length();i++){
            try {
                skeletonsToAttachDKV.put(skeletonsToAttachJSONArr.getJSONObject(i).getString("placementBone"), new SkeletonToAttachInfo(asset_id,skeletonsToAttachJSONArr.getJSONObject(i).getString("placementBone"),skeletonsToAttachJSONArr.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Logs against the offer's own product_ID, with no extra data.
     */
    public void logAnalytics(EVENTS event) {
        logAnalytics(event, product_ID, null);
    }


    /**
     * The listener makes the decision, and its answer is returned unchanged.
     */
    public boolean onPendingPurchaseCompleted(IAPPurchase purchase) {
        boolean shouldIgnore = DynamicConfigManager.dynamicConfigListener.onPendingPurchaseCompeted(this, purchase);
        return shouldIgnore;
    }

    /**
     * Saves the bought SKU as "Dynamic_" plus its productId in storage and tells the listener
     * before any consume step. For COMBO, the offer-wide key and the PURCHASED state are set only
     * once every non-SHOP item reports purchased. Otherwise a consumable purchase is consumed, and
     * the state becomes PURCHASED unless keepAfterPurchase is set.
     */
    public void onPurchaseComplete(IAPPurchase purchase) {
        if (purchase == null) return;
        IAP.removeFromPendingList(product_ID);
        Utility.saveData("Dynamic_" + purchase.productId, "true");
        DynamicConfigManager.dynamicConfigListener.onPurchaseComplete(instance, purchase.productId);

        if (displayType == DisplayType.COMBO) {
            onPurchaseCompleteCallConsumeIfConsumable(purchase);
            if (areAllItemsInComboPurchased()) {
                Utility.saveData("Dynamic_" + product_ID, "true");
                productState = State.PURCHASED;
            }
        } else {
            if (isConsumable) {
                try {
                    // A failed consume is only printed, and the state change below still happens.
                    IAP.consume(purchase);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (!keepAfterPurchase) productState = State.PURCHASED;
        }
    }

    /**
     * Finds the combo item with the purchase's SKU. A consumable item is consumed, and any other
     * item stores the purchase object. Only the first match is handled, and a SKU with no match
     * does nothing.
     */
    protected void onPurchaseCompleteCallConsumeIfConsumable(IAPPurchase purchase){
        if (purchase == null) return;
        String sku = purchase.productId;
        Object[] comboProducts = dynamicComboProducts.getAllValues();
        for (int i = 0; i < comboProducts.length; i++) {
            DynamicComboProduct checkProduct = (DynamicComboProduct) comboProducts[i];
            if (checkProduct.sku.equals(sku)) {
                if (checkProduct.isConsumable) {
                    IAP.consume(purchase);
                }else{
                    checkProduct.IAPPurchase=purchase;
                }
                break;
            }
        }
    }
    @Override
    public void onFocusChanged(boolean hasFocus) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Object result) {

    }

    @Override
    public void onResume(Object extra) {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onPause(Object extra) {

    }

    @Override
    public void onBackKey(Object result) {

    }

    @Override
    public void onExit(Object extra) {

    }

    //=========================================================================================== ACTIONS ====================================================================================================

    public void performAction(String sku) {
        // Passes no spot and shows the purchase success dialogue.
        performAction(sku, null);
    }

    /**
     * Runs on the purchase thread and waits for the IAP call to return. The PendingIAPInfo carries
     * the SKU, the consumable flag and the offer-wide output IDs to purchaseProduct.
     */
    protected void performIAPAction(String sku, boolean showPurchaseSuccessDialogue, String spot) {
        IAPPurchaseResponse iapPurchaseResponse;
        logAnalytics(EVENTS.PURCHASE, sku);
        //Pending IAP Information
        PendingIAPInfo iapInfo = new PendingIAPInfo(sku, isConsumable, outputIDS);

        // Subscriptions use purchaseSubscription, which receives no PendingIAPInfo.
        if (displayType == DisplayType.SUBSCRIPTION) {
            iapPurchaseResponse = IAP.purchaseSubscription(sku, showPurchaseSuccessDialogue);
        } else {
            iapPurchaseResponse = IAP.purchaseProduct(sku, iapInfo, showPurchaseSuccessDialogue);
        }

        // A null response is reported as a failure, but no cancellation event is logged.
        if(iapPurchaseResponse == null){
            onPurchasedFailed();
            return;
        }

        int responseCode = iapPurchaseResponse.responseCode;
        iapPurchase = iapPurchaseResponse.purchase;

        // 101 logs a finished purchase and completes it. 103 completes it without logging. 102 and
        // 105 report failure and log a cancellation. Any other code only leaves iapPurchase
        // updated.
        switch (responseCode) {

            case 101: {
                IAP.removeFromPendingList(iapInfo.productID);
                logAnalytics(EVENTS.PURCHASE_FINISHED, sku);
                onPurchaseComplete(iapPurchase);
                break;
            }
            case 103: {
                IAP.removeFromPendingList(iapInfo.productID);
                onPurchaseComplete(iapPurchase);
                break;
            }
            case 102:
            case 105: {
                onPurchasedFailed();
                logAnalytics(EVENTS.PURCHASE_CANCELLED, sku);
                break;
            }
        }
    }

    public void logAnalytics(EVENTS event, String sku) {
        logAnalytics(event, sku, null);
    }


    /**
     * Always shows the purchase success dialogue.
     */
    public void performAction(String sku, String spot) {
        _performAction(sku, true, spot);
    }

    /**
     * Builds the parameters in this order: isAutoImpression (skipped for sticker impressions),
     * pack (the SKU or product_ID), packName, the current spot, and finally the caller's data.
     * CLICK and ALREADY_PURCHASED have no case below, so they build parameters but log nothing.
     */
    public void logAnalytics(EVENTS event, String sku, DictionaryKeyValue data) {
        DictionaryKeyValue eventParams = new DictionaryKeyValue();
        if (data != null && data.containsKey("isAutoImpression")) {
            try {
                // Expects a String value. Any other type fails the cast, is printed, and the
                // previous flag stays.
                isAutoImpression = Boolean.parseBoolean((String) data.get("isAutoImpression"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (event!=EVENTS.STICKER_IMPRESSION)
            eventParams.put("isAutoImpression", isAutoImpression);
        if (sku == null) eventParams.put("pack", product_ID);
        else eventParams.put("pack", sku);
        eventParams.put("packName", productName);

        // Read at logging time, so the spot reported is wherever DynamicConfigManager is when the
        // event fires, not where the offer was shown.
        String currentSpotString = DynamicConfigManager.currentSpotString;
        if (currentSpotString != null)
            eventParams.put("spot", currentSpotString);

        if(data != null) eventParams.putAll(data);

        switch (event) {
            case IMPRESSION:
                if (displayType == DisplayType.SUBSCRIPTION)
                    AnalyticsManager.logExtensionEvent(SUBSCRIPTION_IMPRESSION, eventParams, false);
                else
                    AnalyticsManager.logExtensionEvent(PACK_IMPRESSION, eventParams, false);
                break;
            case STICKER_IMPRESSION:
                if (displayType == DisplayType.SUBSCRIPTION)
                    AnalyticsManager.logExtensionEvent(SUBSCRIPTION_STICKER_IMPRESSION, eventParams, false);
                else
                    AnalyticsManager.logExtensionEvent(PACK_STICKER_IMPRESSION, eventParams, false);
                break;
            case PURCHASE:
                if (displayType == DisplayType.SUBSCRIPTION)
                    AnalyticsManager.logExtensionEvent(SUBSCRIPTION_PURCHASE, eventParams, false);
                else
                    AnalyticsManager.logExtensionEvent(PACK_PURCHASE, eventParams, false);
                break;
            case PURCHASE_FINISHED:
                if (displayType == DisplayType.SUBSCRIPTION)
                    AnalyticsManager.logExtensionEvent(SUBSCRIPTION_PURCHASE_SUCCESSFUL, eventParams, false);
                else
                    AnalyticsManager.logExtensionEvent(PACK_PURCHASE_SUCCESSFUL, eventParams, false);
                break;
            case PURCHASE_CANCELLED:
                if (displayType == DisplayType.SUBSCRIPTION)
                    AnalyticsManager.logExtensionEvent(SUBSCRIPTION_PURCHASE_CANCELLED, eventParams, false);
                else
                    AnalyticsManager.logExtensionEvent(PACK_PURCHASE_CANCELLED, eventParams, false);
                break;
            case DISMISS:
                if (displayType == DisplayType.SUBSCRIPTION)
                    AnalyticsManager.logExtensionEvent(SUBSCRIPTION_DISMISS, eventParams, false);
                else
                    AnalyticsManager.logExtensionEvent(PACK_DISMISS, eventParams, false);
                break;
        }
    }

    /**
     * Buys the offer's own product_ID with no spot.
     */
    public void performAction(boolean showPurchaseSuccessDialogue) {
        _performAction(product_ID, showPurchaseSuccessDialogue, null);
    }

    public enum State {IDLE, ENABLED, SHOWN, PURCHASED, SHOWING, MINIMIZED}

    public enum EVENTS {IMPRESSION, STICKER_IMPRESSION, CLICK, PURCHASE, PURCHASE_FINISHED, ALREADY_PURCHASED, PURCHASE_CANCELLED, DISMISS}

    /**
     * A single value, so every product has the same Type.
     */
    public enum Type {IAP}

    public enum DisplayType {POPUP, SCREEN, COMBO, SCROLLING, SUBSCRIPTION}

    public enum ActionType {NONE, RATE_APP, INSTALL_APP, SHOP}

    /**
     * Holds per-spot settings from one enabled spotData entry. As an inner class, each instance
     * keeps a reference to its product.
     */
    public class SpotData {
        public String useXoffsetRatio, useYoffsetRatio;
        boolean recurringPopup;
        String stateToSet = "";

        /**
         * Every key is optional. Any exception stops reading silently and keeps the fields already
         * read.
         */
        public SpotData(JSONObject jsonObject) {
            try {
                if (jsonObject.has("useXAspectRatioOffset"))
                    useXoffsetRatio = jsonObject.getString("useXAspectRatioOffset");
                if (jsonObject.has("useYAspectRatioOffset"))
                    useYoffsetRatio = jsonObject.getString("useYAspectRatioOffset");
                if (jsonObject.has("recurringPopup"))
                    recurringPopup = jsonObject.getBoolean("recurringPopup");
                // autoPopUp true sets stateToSet to "SHOWING" and false sets "MINIMIZED". When the
                // key is absent, stateToSet stays empty.
                if (jsonObject.has("autoPopUp")) {
                    if (jsonObject.getBoolean("autoPopUp")) {
                        stateToSet = "SHOWING";
                    } else {
                        stateToSet = "MINIMIZED";
                    }
                }


            } catch (Exception e) {
            }
        }


    }

}
