/*
 * Manages dynamically configured in-app purchase offers. It reconciles incoming main and
 * subscription JSON configs with stored copies by signature, and builds product objects from them.
 * Store details are fetched on a worker thread, and each product is checked for expiry and spot
 * state before the listener is notified. Spine animation assets are downloaded or copied as well.
 * init resets the shared static state, recreates the singleton and runs performOperations. That
 * method registers the listener, resolves and builds the subscription product, then resolves and
 * builds the IAP products. iapProductsInitialized and errorDownloadingAssets report the outcome of
 * the worker thread.
 */
package com.taltavik.riextensions.pushmessage.dynamicConfig.dynamicIAP;

import com.taltavik.riextensions.PriceUtils;
import com.taltavik.riextensions.admanager.promoanims.PromoAnimationManager;
import com.taltavik.riextensions.analytics.analyticsri.collections.DictionaryKeyValueTyped;
import com.taltavik.riextensions.iap.IAP;
import com.taltavik.riextensions.iap.IAPProduct;
import com.taltavik.riextensions.iap.IAPPurchase;
import com.taltavik.riextensions.pushmessage.dynamicConfig.DynamicConfigManager;
import com.taltavik.riextensions.pushmessage.dynamicConfig.dynamicIAP.DynamicShop.BackgroundSpineAssets;
import com.taltavik.riextensions.pushmessage.dynamicConfig.dynamicIAP.DynamicShop.DynamicShopPalleteAssets;
import com.taltavik.riextensions.utilities.Debug;
import com.taltavik.riextensions.utilities.DictionaryKeyValue;
import com.taltavik.riextensions.utilities.Utility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton whose working data is almost all static and reset by init; the instance itself carries
 * the spot registry and is what gets registered as the config listener.
 */
public class DynamicIAPManager extends DynamicConfigManager {
    /**
     * Recreated on every init call, because init nulls it before calling getInstance.
     */
    public static DynamicIAPManager instance;
    private static boolean initialized;

    /**
     * JSON keys for product objects; of these, MAXIMUM_LAUNCH_COUNT and SIGNATURE are read or
     * written in this class.
     */
    public static final String DELAY = "delay";
    public static final String EXPIRE_TIME = "expire_time";
    public static final String IAP_ANIMATION_TO_SET = "animation";
    public static final String IAP_PRODUCT = "iap_product";
    public static final String IAP_PRODUCT_CURRENCY = "iap_item_currency";
    public static final String IAP_PRODUCT_ID = "iap_product_id";
    public static final String IAP_PRODUCT_NAME = "iap_item_name";
    public static final String IAP_PRODUCT_PRICE = "iap_item_price";
    public static final String MAXIMUM_LAUNCH_COUNT = "maximum_launch_count";
    public static final String MINIMUM_LAUNCH_COUNT = "minimum_launch_count";
    public static final String SIGNATURE = "signature";
    public static final String SPOT = "spot";

    /**
     * Storage keys under which the main and subscription configs are persisted whole through
     * Utility.saveData.
     */
    public static final String IAP_JSON = "iap_dynamic_config";
    public static final String SUB_IAP_JSON = "sub_dynamic_config";
    /**
     * Subdirectory passed to getDirectoryPath to form dirPath, the root for all downloaded spine
     * files.
     */
    public static final String DYNAMIC_IAP_DIR = "dynamiciap";
    /**
     * Filled by loadShopPalleteSpine with handles to the four skeleton files of the shop palette
     * animation.
     */
    public DynamicShopPalleteAssets dynamicPalleteAssets;
    /**
     * When true, store lookups are replaced by the fixed name "TEST", price "0.99" and currency
     * "$".
     */
    public static boolean useTestIds = false;
    /**
     * In the store path this turns true only after product evaluation and asset loading have
     * finished; in the test-id path it is set right after the worker thread is started.
     */
    public static boolean iapProductsInitialized = false;
    /**
     * Limits launch-count decrements to one per init across all products: with two timed products
     * whose counts are 3 and 5, only the first one evaluated drops to 2 and the other stays at 5.
     */
    private static boolean launchCountUpdated = false;
    /**
     * Set by any JSON, path, copy or download failure while loading assets; cleared only by init.
     */
    public static boolean errorDownloadingAssets = false;


    /**
     * Background entries with a non-numeric key are stored here under that key, while entries with
     * a numeric key go into backgroundAssets.
     */
    public static DictionaryKeyValue backgroundAssetsDKV;
    public static ArrayList<BackgroundSpineAssets> backgroundAssets;
    /**
     * Campaign key to merged product array; "default" maps to the unmerged base array.
     */
    private static DictionaryKeyValue variantsMapping;
    /**
     * Stays "not_set" unless the request parameter iap_campaign_id names an existing key in
     * variantsMapping.
     */
    public static String iap_campaign_id = "not_set";

    /**
     * Returns whether the product may still be shown: purchased gives false; scrolling gives true;
     * a launch count above zero with a timer not below zero gives true; a negative timer with
     * last-chance eligibility gives true once; any other negative timer gives false; everything
     * else gives false, for example a count of 0 with a timer of 30.
     */
    public static boolean evaluateExpiry(DynamicIAPProduct product) {
        try {
            if (product.productState == DynamicIAPProduct.State.PURCHASED) return false;

            if (product.displayType == DynamicIAPProduct.DisplayType.SCROLLING) return true;

            JSONObject iapJson = product.iapJson;

            int launchCountItem = product.max_launchCount;
            // Example: max_launchCount 3 and expireTme 120 gives true, and on the first such call
            // since init the count becomes 2 and is written back into the product JSON.
            if (launchCountItem > 0 && product.expireTme >= 0) { // Both timer & launchCount are given
                if (!launchCountUpdated) {
                    launchCountUpdated = true;
                    product.max_launchCount = (launchCountItem - 1);
                    // saveJson persists the static iapJson, not product.iapJson, so the new count
                    // is saved only where the product object is part of that config.
                    iapJson.put(MAXIMUM_LAUNCH_COUNT, product.max_launchCount);
                    if (product.productType == DynamicIAPProduct.Type.IAP)
                        saveJson();
                }

                return true;
            } else if (product.expireTme < 0 && product.isLastChanceEligible) {
                // Persists a per-product expiry flag under the key "Dynamic_<id>_timeExpired".
                Utility.saveData("Dynamic_" + product.product_ID + "_timeExpired", "true");

                // the last chance is used up once the timer has expired
                iapJson.put("last_chance", "false");

                if (product.productType == DynamicIAPProduct.Type.IAP)
                    saveJson();
                return true;

            } else if (product.expireTme < 0) {
                Utility.saveData("Dynamic_" + product.product_ID + "_timeExpired", "true");
                return false;
            }
            // Reached when the launch count is zero or less while the timer is still zero or
            // above.
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure during evaluation lets the product through as not expired.
            return true;
        }

    }

    /**
     * Writes the whole static main config; it relies on iapJson being set.
     */
    private static void saveJson() {
        Utility.saveData(IAP_JSON, iapJson.toString());
    }

    /**
     * Persists the whole subscription config under SUB_IAP_JSON.
     */
    private static void saveSubJson() {
        DynamicIAPManager dynamicIapManagerManager = DynamicIAPManager.getInstance();
        Utility.saveData(SUB_IAP_JSON, subDynamicJson.toString());
    }

    /**
     * Lazy creation with no locking; init always calls this just after nulling instance, so each
     * init gets a fresh manager.
     */
    public static DynamicIAPManager getInstance() {
        if (instance == null)
            instance = new DynamicIAPManager();
        return instance;
    }

    /**
     * After processJson and processSubJson these hold either the incoming config or the stored
     * copy, and they are the objects later saved back.
     */
    public static JSONObject iapJson;
    public static JSONObject subDynamicJson;
    private static final int MAX_OFFLINE_LAUNCH_COUNT = 10;

    /**
     * Product ID, or "subscription" for the subscription product, mapped to its product object;
     * products found already purchased are removed.
     */
    public static DictionaryKeyValue iapProducts;
    /**
     * Read and then reset by the worker started in evaluateSpotConditions.
     */
    public static ArrayList<DynamicIAPProduct> currentSpotProducts;
    public static String currentSpotConditions = "";

    /**
     * Root folder for downloaded assets, resolved by init before any asset loading runs.
     */
    public static String dirPath = null;


    /**
     * Instances are created only through getInstance.
     */
    private DynamicIAPManager() {
    }

    /**
     * Must run before spot evaluation, since it creates iapProducts, variantsMapping and the
     * instance spotList; either argument may be null, and the process steps then fall back to
     * stored copies.
     */
    public static void init(JSONObject iapJsonObject, JSONObject subDynamicJsonObject) {
        iapProductsInitialized = false;
        errorDownloadingAssets = false;
        d("init called");
        iap_campaign_id = "not_set";
        // Forces getInstance to build a new manager, so spot registrations from a previous init
        // are not kept.
        instance = null;
        launchCountUpdated = false;
        iapProducts = new DictionaryKeyValue();
        variantsMapping = new DictionaryKeyValue();
        currentSpotProducts = new ArrayList<>();
        currentSpotConditions = null;
        iapJson = null;
        dirPath = null;
        initialized = false;


        instance = DynamicIAPManager.getInstance();

        iapJson = iapJsonObject;
        subDynamicJson = subDynamicJsonObject;

        dirPath = getDirectoryPath(DYNAMIC_IAP_DIR);
        d("Received directory path");

        // spotList is inherited from DynamicConfigManager; it is replaced before performOperations
        // so registerSpot starts from an empty map.
        instance.spotList = new DictionaryKeyValue();
        instance.performOperations();
    }

    /**
     * Each process step decides which JSON the following initialize step reads, so the order
     * matters; any exception skips all remaining steps.
     */
    private void performOperations() {
        try {
            d("instance added as listner");
            DynamicConfigManager.addListeners(instance);
            processSubJson();
            initializeSubProducts();
            processJson();
            initializeIAPProducts();
        } catch (Exception e) {
            d("Exception: instance added as listner");
            e.printStackTrace();
        }
    }

    /**
     * Null or empty subscription config means no subscription product; otherwise it is stored
     * under the fixed key "subscription", marked as a subscription and evaluated.
     */
    private void initializeSubProducts() {
        if (subDynamicJson == null) return;
        if (subDynamicJson.length() == 0) {
            return;
        }
        iapProducts.put("subscription", new DynamicSubProduct(subDynamicJson, "subscription"));
        DynamicIAPProduct product = (DynamicIAPProduct) iapProducts.get("subscription");
        product.displayType = DynamicIAPProduct.DisplayType.SUBSCRIPTION;
        evaluateSubProducts("subscription");
    }

    /**
     * Drops the product when the static DynamicSubProduct.enabled flag is false; otherwise
     * evaluates it and persists the subscription config, including any changes made during
     * evaluation.
     */
    private void evaluateSubProducts(String productID) {
        d("evaluate Sub Products");
        try {
            DynamicIAPProduct product = (DynamicIAPProduct) iapProducts.get(productID);

            if (!DynamicSubProduct.enabled) {
                iapProducts.remove(productID);
            } else {
                evaluateConditions(product, true);
                Utility.saveData(SUB_IAP_JSON, subDynamicJson.toString());
            }
        } catch (Exception e) {
            d("evaluate IAP Products exception");
            e.printStackTrace();
        }

    }

    /**
     * Cases: incoming null uses the stored copy if present; incoming without a signature is kept
     * as is; with a signature and nothing stored, incoming is saved; a stored copy lacking a
     * signature, or a different signature (compared ignoring case), clears old assets and saves
     * incoming; equal signatures switch to the stored copy so locally saved values survive.
     */
    private void processSubJson() {
        JSONObject storedJsonObj = null;
        String savedJson = Utility.readData(SUB_IAP_JSON, null);
        if (savedJson != null) {
            try {
                storedJsonObj = new JSONObject(savedJson);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (subDynamicJson == null || !subDynamicJson.has(SIGNATURE)) {
            // Not received signature or received null payload
            if (subDynamicJson == null && storedJsonObj != null) {
                subDynamicJson = storedJsonObj;
            }
        } else {
            try {
                if (storedJsonObj == null) {
                    saveSubJson();
                } else {
                    if (!storedJsonObj.has(SIGNATURE) && subDynamicJson.has(SIGNATURE)) {
                        clearPreviousSubData(storedJsonObj);
                        saveSubJson();
                    } else if (!storedJsonObj.getString(SIGNATURE).equalsIgnoreCase(subDynamicJson.getString(SIGNATURE))) {
                        // Signature mismatch: clear all previous data
                        clearPreviousSubData(storedJsonObj);
                        saveSubJson();
                    } else {
                        subDynamicJson = storedJsonObj;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Deletes the downloaded asset folder and the saved main config, so a new signature starts
     * without stale files.
     */
    private void clearPreviousData(JSONObject oldJson) {
        File oldJsonFile = new File(PromoAnimationManager.getDirPath(DYNAMIC_IAP_DIR));
        Utility.deleteRecursive(oldJsonFile);
        Utility.removeData(IAP_JSON);
    }

    /**
     * Same clearing for the subscription config and its "subdynamiciap" folder.
     */
    private void clearPreviousSubData(JSONObject oldJson) {
        File subDir = new File(getDirectoryPath("subdynamiciap"));
        Utility.deleteRecursive(subDir);
        Utility.removeData(SUB_IAP_JSON);
    }

    /**
     * Optionally merges campaign variants into the base product list and picks one by request
     * parameter. It then builds each product object and sorts it for evaluation: products whose
     * "type" is not "iap" are evaluated at once, and IAP products go into the scrolling, combo or
     * plain lists.
     */
    private void initializeIAPProducts() {
        if (iapJson == null || !iapJson.has(IAP_PRODUCT)) return;
        try {
            JSONArray iapArray = iapJson.getJSONArray(IAP_PRODUCT);
            try {
                // getJSONObject throws when "variants" is absent, and the catch below then leaves
                // iapArray as the base array.
                if (iapJson.getJSONObject("variants") != null) {
                    JSONObject variantsObject = iapJson.getJSONObject("variants");
                    variantsMapping.put("default", iapArray);
                    Iterator<String> itr = variantsObject.keys();
                    while (itr.hasNext()) {
                        String key = itr.next();
                        JSONObject varientArr = variantsObject.getJSONObject(key);
                        JSONArray iapVarientArray = varientArr.getJSONArray(IAP_PRODUCT);
                        // Each variant entry takes any key it lacks from the base entry at the
                        // same index, for example base {"iap_product_id":"p1","delay":5} and
                        // variant {"iap_product_id":"p2"} give {"iap_product_id":"p2","delay":5};
                        // a variant array longer than the base throws and abandons the remaining
                        // variant handling.
                        for (int i = 0; i < iapVarientArray.length(); i++) {
                            JSONObject defaultJson = iapArray.getJSONObject(i);
                            if (defaultJson == null) break;
                            JSONObject varientJson = iapVarientArray.getJSONObject(i);
                            if (varientJson == null) break;
                            Iterator<String> defaultItr = defaultJson.keys();
                            while (defaultItr.hasNext()) {
                                String defaultKey = defaultItr.next();
                                if (!varientJson.has(defaultKey)) {
                                    varientJson.put(defaultKey, defaultJson.get(defaultKey));
                                }
                            }
                            Debug.print("" + varientJson);
                            // one variant product merged with the remaining keys of the default product

                        }
                        // Merged default Products Array with variant iapProduct array
                        variantsMapping.put(key, iapVarientArray);
                    }
                    Debug.print("DONE");
                    // Only a campaign ID that names a key in variantsMapping replaces the product
                    // list, and a value of "default" selects the base array.
                    DictionaryKeyValue requestParameters = Utility.getRequestParameters(false);
                    if (requestParameters.containsKey("iap_campaign_id")) {
                        JSONArray variantArray = (JSONArray) variantsMapping.get(requestParameters.get("iap_campaign_id"));
                        if (variantArray != null) {
                            iapArray = variantArray;
                            iap_campaign_id = (String) requestParameters.get("iap_campaign_id");
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            String[] productIDs;
            ArrayList<DynamicIAPProduct> comboTypePacks = new ArrayList<>();

            ArrayList<String> nonConsumableIAPProducts = new ArrayList<>();

            ArrayList<DynamicIAPProduct> packsIDsInScrollingScreen = new ArrayList<>();
            // Every product is put into iapProducts before evaluation; an entry without a "type"
            // key counts as IAP, and a missing product ID throws, ending the whole method through
            // the outer catch.
            for (int j = 0; j < iapArray.length(); j++) {
                JSONObject iapProdObj = iapArray.getJSONObject(j);
                String iapProductID = iapProdObj.getString(IAP_PRODUCT_ID);
                DynamicIAPProduct curPack = new DynamicIAPProduct(iapProdObj, iapProductID);
                iapProducts.put(iapProductID, curPack);

                if (iapProdObj.has("type") && !(iapProdObj.getString("type").equalsIgnoreCase("iap"))) {
                    evaluateConditions((DynamicIAPProduct) iapProducts.get(iapProductID), true);
                } else {
                    if (curPack.displayType == DynamicIAPProduct.DisplayType.SCROLLING) {
                        packsIDsInScrollingScreen.add(curPack);
                    } else if (curPack.displayType == DynamicIAPProduct.DisplayType.COMBO) {
                        comboTypePacks.add(curPack);
                    } else {
                        nonConsumableIAPProducts.add(iapProductID);
                    }
                }
            }

            // Array order follows the plain list, and the worker pairs products[count] with
            // productIDs[count] by index.
            productIDs = new String[nonConsumableIAPProducts.size()];
            for (int i = 0; i < productIDs.length; i++) {
                productIDs[i] = nonConsumableIAPProducts.get(i);
            }

            evaluateIAPProducts(productIDs, comboTypePacks, packsIDsInScrollingScreen);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Test mode fills fixed product info without asking the store; the store path does its lookups
     * and asset loading on a new thread, so this returns before products are evaluated.
     */
    private void evaluateIAPProducts(String[] productIDs, ArrayList<DynamicIAPProduct> comboPacks, ArrayList<DynamicIAPProduct> packsIDsInScrollingScreen) {
        if (useTestIds)
        {
            useTestIdsAndEvalueIAP_Product(productIDs, comboPacks, packsIDsInScrollingScreen);
            // Set as soon as the test worker starts, not when it ends.
            iapProductsInitialized = true;
        }
        else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        d("Evaluate IAP Products getProductInfo");

                        IAPProduct[] products = IAP.getProductInfoById(productIDs);


                        d("IAP Products Info " + (products != null));
                        // A null store result skips this loop, but scrolling and combo packs are
                        // still evaluated below.
                        for (int count = 0; products != null && count < products.length; count++) {
                            try {
                                // The first "@"-separated field of getString() is taken as the
                                // product title.
                                String[] details = products[count].getString().split("@");
                                String productName = "";
                                // When the store title holds "(", only the part before "(" is
                                // kept. Example: "Gem Pack (My Game)" gives "Gem Pack".
                                if (details[0].contains("(")) {
                                    productName = details[0].substring(0, details[0].indexOf("(")).trim();
                                } else {
                                    productName = details[0];
                                }
                                // The price text is built by PriceUtils from the store price in
                                // micros.
                                String productPrice = PriceUtils.formatPrice(products[count].priceInMicros);
                                String productCurrency = products[count].currencyCode;

                                IAPPurchase productPurchase = products[count].purchases;
                                String productKey = productIDs[count];

                                DynamicIAPProduct curPack = (DynamicIAPProduct) iapProducts.get(productKey);
                                /* A product that has already been purchased and is not kept after
                                   purchase is dropped from the iapProducts collection */
                                if (!debug && productPurchase != null && !curPack.keepAfterPurchase) {
                                    d("removing product because already purchased");
                                    // Persists a purchased marker under "Dynamic_<id>"; in debug
                                    // mode this whole branch is skipped, so purchased products
                                    // stay listed.
                                    Utility.saveData("Dynamic_" + products[count].productId, "true");
                                    iapProducts.remove(products[count].productId);
                                } else {
                                    DictionaryKeyValue iapProductInfo = new DictionaryKeyValue();
                                    iapProductInfo.put(IAP_PRODUCT_NAME, productName);
                                    iapProductInfo.put(IAP_PRODUCT_PRICE, productPrice);
                                    iapProductInfo.put(IAP_PRODUCT_CURRENCY, productCurrency);
                                    curPack.loadIAPProductInfo(iapProductInfo);

                                    evaluateConditions(curPack, true);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Scrolling packs need a second store lookup; afterwards the whole config
                        // is saved so launch-count and last-chance edits made during evaluation
                        // are kept.
                        evalulateScrollingScreenPacks(packsIDsInScrollingScreen);
                        evaluateIAPProductsComboPacks(comboPacks);
                        Utility.saveData(IAP_JSON, iapJson.toString());

                    } catch (Exception e) {
                        d("evaluate IAP Products exception");
                        e.printStackTrace();
                    }
                    // Assets load even when product evaluation failed; a missing "backgroundSpine"
                    // or "shopPalleteSpine" key throws and sets the error flag.
                    try {
                        loadBackgroundSpine(iapJson.getJSONObject("backgroundSpine"));
                    } catch (JSONException e) {
                        errorDownloadingAssets = true;
                        e.printStackTrace();
                    }
                    try {
                        loadShopPalleteSpine(iapJson.getJSONObject("shopPalleteSpine"));
                    } catch (JSONException e) {
                        errorDownloadingAssets = true;
                        e.printStackTrace();
                    }
                    // Set only after asset loading returns, so it also marks that asset work has
                    // ended.
                    iapProductsInitialized = true;
                }
            }).start();
        }

    }

    /**
     * Unlike the plain list, purchased scrolling packs stay listed: consumable ones are consumed
     * through IAP.consume and the rest are flagged isAlreadyPurchased; every pack then gets its
     * store info and is evaluated.
     */
    private void evalulateScrollingScreenPacks(ArrayList<DynamicIAPProduct> packsIDsInScrollingScreen) {
        if (useTestIds) userTestIdsAndEvalueteScroolingPacks(packsIDsInScrollingScreen);
        else {
            String[] productIDs = new String[packsIDsInScrollingScreen.size()];
            for (int j = 0; j < productIDs.length; j++) {
                productIDs[j] = packsIDsInScrollingScreen.get(j).product_ID;
            }
            IAPProduct[] products = IAP.getProductInfoById(productIDs);
            for (int i = 0; i < packsIDsInScrollingScreen.size(); i++) {

                // Relies on the store result having one entry per requested ID, in the same order.
                String[] details = products[i].getString().split("@");
                String productName = "";
                if (details[0].contains("(")) {
                    productName = details[0].substring(0, details[0].indexOf("(")).trim();
                } else {
                    productName = details[0];
                }
                String productPrice = PriceUtils.formatPrice(products[i].priceInMicros);
                String productCurrency = products[i].currencyCode;

                IAPPurchase productPurchase = products[i].purchases;


                if (!debug && productPurchase != null) {
                    if (packsIDsInScrollingScreen.get(i).isConsumable) {
                        IAP.consume(productPurchase);
                    } else {
                        packsIDsInScrollingScreen.get(i).isAlreadyPurchased = true;
                    }
                }


                DictionaryKeyValue iapProductInfo = new DictionaryKeyValue();
                iapProductInfo.put(IAP_PRODUCT_NAME, productName);
                iapProductInfo.put(IAP_PRODUCT_PRICE, productPrice);
                iapProductInfo.put(IAP_PRODUCT_CURRENCY, productCurrency);
                packsIDsInScrollingScreen.get(i).loadIAPProductInfo(iapProductInfo);

                evaluateConditions(packsIDsInScrollingScreen.get(i), true);
            }
        }
    }

    /**
     * Same flow as the store version with fixed name, price and currency, and no purchase
     * handling.
     */
    private void userTestIdsAndEvalueteScroolingPacks(ArrayList<DynamicIAPProduct> packsIDsInScrollingScreen) {
        String[] productIDs = new String[packsIDsInScrollingScreen.size()];
        for (int j = 0; j < productIDs.length; j++) {
            productIDs[j] = packsIDsInScrollingScreen.get(j).product_ID;
        }
        IAPProduct[] products = IAP.getProductInfoById(productIDs);
        for (int i = 0; i < packsIDsInScrollingScreen.size(); i++) {
            String testString = "TEST";
            String[] details = testString.split("@");
            String productName = "TEST";
            String productPrice = "0.99";
            String productCurrency = "$";
            boolean debug = DynamicConfigManager.debug;

            DictionaryKeyValue iapProductInfo = new DictionaryKeyValue();
            iapProductInfo.put(IAP_PRODUCT_NAME, productName);
            iapProductInfo.put(IAP_PRODUCT_PRICE, productPrice);
            iapProductInfo.put(IAP_PRODUCT_CURRENCY, productCurrency);
            packsIDsInScrollingScreen.get(i).loadIAPProductInfo(iapProductInfo);

            evaluateConditions(packsIDsInScrollingScreen.get(i), true);
        }
    }

    /**
     * A combo pack whose items are all purchased is persisted as bought and removed from
     * iapProducts, but evaluateConditions still runs for every pack.
     */
    private void evaluateIAPProductsComboPacks(ArrayList<DynamicIAPProduct> comboPacks) {

        for (int i = 0; i < comboPacks.size(); i++) {

            DynamicIAPProduct curPack = comboPacks.get(i);
            curPack.evaluatePurchaseState();
            if (curPack.areAllItemsInComboPurchased()) {
                d("removing product because already purchased");
                Utility.saveData("Dynamic_" + curPack.product_ID, "true");
                iapProducts.remove(curPack.product_ID);

            }
            evaluateConditions(curPack, true);
        }
    }

    /**
     * Same reconciliation as processSubJson, except testJson forces the clear-and-save path; a
     * stored copy without a signature makes getString throw, and the catch keeps the incoming
     * config without clearing or saving it here.
     */
    private void processJson() {
        JSONObject storedJsonObj = null;
        String savedJson = Utility.readData(IAP_JSON, null);
        if (savedJson != null) {
            try {
                storedJsonObj = new JSONObject(savedJson);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        if (iapJson == null || !iapJson.has(SIGNATURE)) {
            // Not received signature or received null payload
            if (iapJson == null && storedJsonObj != null) {
                iapJson = storedJsonObj;
            }
        } else {
            try {
                if (storedJsonObj == null) {
                    saveJson();
                } else {
                    if (testJson || (!storedJsonObj.getString(SIGNATURE).equalsIgnoreCase(iapJson.getString(SIGNATURE)))) {
                        // Signature mismatch: clear all previous data
                        clearPreviousData(storedJsonObj);
                        saveJson();
                    } else {
                        iapJson = storedJsonObj;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Notifies the listener at once with false as the second argument; exceptions from the
     * listener are printed and dropped.
     */
    private static void showAfterDelay(DynamicIAPProduct product) {
        try {
            dynamicConfigListener.onDynamicIAPReady(product, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prefixes every log line so messages from this manager can be filtered.
     */
    public static void d(String message) {
        Debug.print("<<Dynamic_IAP>> " + message);
    }

    /**
     * Expired products only log. Otherwise, with markAsDisplayed and spots present, it registers
     * the spots, applies the current spot state and notifies with true. In every other case it
     * applies state and notifies through showAfterDelay with false. Because evaluateExpiry runs
     * first, each call can update launch counts and last-chance data.
     */
    public void evaluateConditions(DynamicIAPProduct product, boolean markAsDisplayed) {
        d("evaluateConditions");

        // Expiry means (Expiry Time,Expiry max launch count)
        boolean canEvaluateByFrequency = evaluateExpiry(product);

        if (canEvaluateByFrequency) { // Not expired

            if (markAsDisplayed && product.spots != null) {
                d("evaluateConditions 11");
                registerSpot(product.spots, product.product_ID);
                d("evaluateConditions spots");
                checkStateToSetConditions(product);
                // The second argument is always true here, since this branch already requires
                // non-null spots.
                dynamicConfigListener.onDynamicIAPReady(product, (product.spots != null));
                d("dynamicConfigListener ");
            } else {
                // markAsDisplayed == false, i.e. evaluated for a spot
                if (product != null) {
                    checkStateToSetConditions(product); // Handles change in state of product when minimized , showing
                }
                showAfterDelay(product);
            }

        } else {
            // Product is expired
            d("expired");
        }
    }

    // stateToSet Condition stored by json
    private void checkStateToSetConditions(DynamicIAPProduct product) {

        // currentSpot comes from the base class; -1 means no spot is active, and then the product
        // state is left untouched.
        int spot = currentSpot;
        if (spot == -1) return;
        DictionaryKeyValueTyped<Integer, DynamicIAPProduct.SpotData> spotDataDKV = product.spotDataDKV;
        DynamicIAPProduct.SpotData spotData = null;
        if (spotDataDKV != null) {

            // Trace: stateToSet "SHOWING" on a non-recurring spot makes the product SHOWING with
            // an auto impression, then flips the spot to "MINIMIZED" so the next evaluation there
            // minimizes it; recurring spots are reset to "SHOWING" every time.
            spotData = spotDataDKV.get(spot);

            // Recurring popups are always shown
            if (spotData.recurringPopup) spotData.stateToSet = "SHOWING";

            if (product.productState != DynamicIAPProduct.State.PURCHASED) {
                if (spotData.stateToSet.equals("SHOWING")) {
                    product.productState = DynamicIAPProduct.State.SHOWING;
                    product.isAutoImpression = true;
                } else if (spotData.stateToSet.equals("MINIMIZED")) {
                    product.productState = DynamicIAPProduct.State.MINIMIZED;
                }
            }

            if (spotData.stateToSet.equals("SHOWING") && !spotData.recurringPopup) {
                spotData.stateToSet = "MINIMIZED";
            }
        }
    }

    /**
     * Copies the spot's product list under the same lock registerSpot holds, so registrations made
     * during the loop cannot disturb the iteration; matching products are evaluated without
     * re-registering spots.
     */
    @Override
    public void evaluateSpot(String spot) {
        if (spot == null) return;

        d("evaluateSpot");
        ArrayList<String> spotProducts = null;
        synchronized (this) {
            if (spotList.containsKey(spot))
                spotProducts = new ArrayList<>((ArrayList<String>) spotList.get(spot));
        }
        if (spotProducts != null) {
            d(" inside evaluateSpot");
            for (String productID : spotProducts) {
                d(" inside productID");
                DynamicIAPProduct product = (DynamicIAPProduct) iapProducts.get(productID);
                if (product.checkProductSpot(spot))
                    evaluateConditions(product, false);
            }
        }
    }

    /**
     * Works on a new thread; afterwards it always empties the spot conditions and the product
     * list, so each batch is handled once.
     */
    public void evaluateSpotConditions() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (currentSpotProducts != null && !currentSpotConditions.equals(""))
                        checkConditionFromServer();
                    currentSpotConditions = "";

                    currentSpotProducts.clear();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void checkConditionFromServer() {
        d("Check condition from Server");

    }

    /**
     * Each value in spots is a String array of spot names, and each spot maps to a list of product
     * IDs. Example: product "p1" with spots ["s1","s2"] gives s1:[p1] and s2:[p1]; registering
     * "P1" again adds nothing, since duplicates are compared ignoring case.
     */
    @Override
    public synchronized void registerSpot(DictionaryKeyValue spots, String productID) {
        // Adding product to spotList dictionary i.e DKV<String ~ Spot , ArrayList<String> ~ Products list >
        for (Object arr : spots.getAllValues()) {
            if (arr == null) continue;
            String[] spotT = (String[]) arr;
            for (String curSpot : spotT) {
                if (curSpot == null) continue;
                if (spotList.containsKey(curSpot)) {
                    ArrayList<String> productIDs = (ArrayList<String>) spotList.get(curSpot);
                    boolean uniqueEntry = true;
                    for (String products : productIDs) {
                        if (products.equalsIgnoreCase(productID)) {
                            uniqueEntry = false;
                        }
                    }
                    if (uniqueEntry) productIDs.add(productID);
                } else if (curSpot != null) {
                    ArrayList<String> productIDs = new ArrayList<>();
                    productIDs.add(productID);
                    spotList.put(curSpot, productIDs);
                }
            }
        }
    }

    /**
     * Builds one background asset per key of the config object, fetching each listed file unless
     * it already exists or test assets are in use. A numeric key becomes the level ID and the
     * asset goes into backgroundAssets; any other key gives -1 and goes into backgroundAssetsDKV.
     * Any path or fetch failure returns at once, keeping entries built so far and dropping the
     * rest.
     */
    private void loadBackgroundSpine(JSONObject backgroundSpineObject) {
        backgroundAssets = new ArrayList<>();
        backgroundAssetsDKV = new DictionaryKeyValue();
        Iterator<String> keys = backgroundSpineObject.keys();
        while (keys.hasNext()) {
            String key;
            JSONObject bgAssetObject;
            BackgroundSpineAssets backgroundSpineAsset;
            try {
                key = keys.next();
                bgAssetObject = (JSONObject) backgroundSpineObject.get(key);
                backgroundSpineAsset = new BackgroundSpineAssets();
            } catch (JSONException e) {
                // An unreadable entry stops loading of the remaining entries
                errorDownloadingAssets = true;
                e.printStackTrace();
                break;
            }
            try {
                // A key like "3" gives level 3; a key like "intro" fails to parse and gives -1.
                backgroundSpineAsset.levelId = Integer.parseInt(key);
            } catch (Exception e) {
                backgroundSpineAsset.levelId = -1;
                e.printStackTrace();
            }
            try {
                if(bgAssetObject.has("import_scale"))
                {
                    backgroundSpineAsset.backgroundImportScale = Float.parseFloat(bgAssetObject.getString("import_scale"));
                }
                JSONArray assetArray = bgAssetObject.getJSONArray("files");
                String assetId = "";
                for (int count = 0; count < assetArray.length(); count++) {
                    String url = assetArray.getString(count);
                    String[] nameArray = url.split("/");
                    String fileNameToSaveAs = nameArray[nameArray.length - 1];
                    // Without "shopAssetId", the folder name comes from the first file's parent
                    // path segment and stays for later files: "x/bg01/skeleton.png" saves to
                    // dirPath/backgroundSpine/bg01/skeleton.png.
                    if (bgAssetObject.has("shopAssetId")) {
                        assetId = bgAssetObject.getString("shopAssetId");
                    }
                    if (assetId == null || assetId.equals("") || assetId.equals("null")) {
                        assetId = nameArray[nameArray.length - 2];
                    }


                    String filePath = dirPath + "/backgroundSpine/" + assetId + "/" + fileNameToSaveAs;
                    // Rejects any asset ID or file name that resolves outside the backgroundSpine
                    // folder, such as one containing "..", and stops loading.
                    if (!isInsideDirectory(dirPath + "/backgroundSpine", filePath)) {
                        errorDownloadingAssets = true;
                        d("Invalid file path " + url);
                        return;
                    }

                    File testFile = new File(filePath);
                    // With test assets enabled nothing is fetched, yet the file handles below are
                    // still set.
                    if (DynamicIAPProduct.useTestAssets || testFile.exists()) {
                        continue;
                    } else {
                        if (url.startsWith("assets/")) {
                            //copy in file from assets.
                            if (!Utility.copyFileFromAssets(url, filePath)) {
                                errorDownloadingAssets = true;
                                d("Failed to copy file " + url);
                                return;
                            }


                        } else {
                            //download file from url.
                            if (!Utility.downloadFileFromServer(url, filePath)) {
                                errorDownloadingAssets = true;
                                d("Failed to download file " + url);
                                return;
                            }
                        }
                    }
                }
                if (bgAssetObject.has("animations")) {
                    JSONArray animJsonArray = bgAssetObject.getJSONArray("animations");
                    backgroundSpineAsset.animations = new String[animJsonArray.length()];
                    for (int l = 0; l < animJsonArray.length(); l++) {
                        backgroundSpineAsset.animations[l] = animJsonArray.getString(l);
                    }
                }
                // The handles use fixed skeleton file names, whether or not those names were among
                // the listed files.
                backgroundSpineAsset.backgroundSpineAtlas = new File(dirPath + "/backgroundSpine/" + assetId + "/" + "skeleton.atlas");
                backgroundSpineAsset.backgroundSpinePng = new File(dirPath + "/backgroundSpine/" + assetId + "/" + "skeleton.png");
                backgroundSpineAsset.backgroundSpineJson = new File(dirPath + "/backgroundSpine/" + assetId + "/" + "skeleton.json");
                backgroundSpineAsset.backgroundSpineSkel = new File(dirPath + "/backgroundSpine/" + assetId + "/" + "skeleton.skel");

                if (backgroundSpineAsset.levelId == -1)
                    backgroundAssetsDKV.put(key, backgroundSpineAsset);
                else backgroundAssets.add(backgroundSpineAsset);
            } catch (JSONException e) {
                errorDownloadingAssets = true;
                e.printStackTrace();
            }
        }
    }


    /**
     * Single palette animation: the folder name is always the parent path segment of the first
     * file, and any failure returns without setting the file handles.
     */
    private void loadShopPalleteSpine(JSONObject shopPalleteObject) {
        dynamicPalleteAssets = new DynamicShopPalleteAssets();
        try {

            JSONArray assetArray = shopPalleteObject.getJSONArray("files");
            String assetId = "";
            for (int count = 0; count < assetArray.length(); count++) {
                String url = assetArray.getString(count);
                String[] nameArray = url.split("/");
                String fileNameToSaveAs = nameArray[nameArray.length - 1];

                if (assetId == null || assetId.equals("") || assetId.equals("null")) {
                    assetId = nameArray[nameArray.length - 2];
                }
                String filePath = dirPath + "/dynamicShopPalleteSpine/" + assetId + "/" + fileNameToSaveAs;
                if (!isInsideDirectory(dirPath + "/dynamicShopPalleteSpine", filePath)) {
                    errorDownloadingAssets = true;
                    d("Invalid file path " + url);
                    return;
                }

                File testFile = new File(filePath);
                if (!DynamicIAPProduct.useTestAssets && !testFile.exists()) {
                    if (url.startsWith("assets/")) {
                        //copy in file from assets.
                        if (!Utility.copyFileFromAssets(url, filePath)) {
                            errorDownloadingAssets = true;
                            d("Failed to copy file " + url);
                            return;
                        }
                    } else {
                        //download file from url.
                        if (!Utility.downloadFileFromServer(url, filePath)) {
                            errorDownloadingAssets = true;
                            d("Failed to download file " + url);
                            return;
                        }
                    }
                }
            }
            dynamicPalleteAssets.shopPalleteAtlas = new File(dirPath + "/dynamicShopPalleteSpine/" + assetId + "/" + "skeleton.atlas");
            dynamicPalleteAssets.shopPalletePng = new File(dirPath + "/dynamicShopPalleteSpine/" + assetId + "/" + "skeleton.png");
            dynamicPalleteAssets.shopPalleteJson = new File(dirPath + "/dynamicShopPalleteSpine/" + assetId + "/" + "skeleton.json");
            dynamicPalleteAssets.shopPalleteSkel = new File(dirPath + "/dynamicShopPalleteSpine/" + assetId + "/" + "skeleton.skel");

        } catch (JSONException e) {
            errorDownloadingAssets = true;
            e.printStackTrace();
        }
    }


    /**
     * Compares canonical paths and requires the base plus a separator as prefix, so the base
     * itself and a sibling like "backgroundSpineX" are both rejected; an IOException also gives
     * false.
     */
    private static boolean isInsideDirectory(String baseDir, String filePath) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(filePath).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Test-mode worker with the same steps as the store path but fixed product info; asset loading
     * sits inside the outer try, so an earlier exception skips it, and iapProductsInitialized is
     * left to the caller.
     */
    private void useTestIdsAndEvalueIAP_Product(String[] productIDs, ArrayList<DynamicIAPProduct> comboPacks, ArrayList<DynamicIAPProduct> packsIDsInScrollingScreen) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    d("Evaluate IAP Products getProductInfo");


                    for (int count = 0; productIDs != null && count < productIDs.length; count++) {

                            String productName = "TEST";
                            String productPrice = "0.99";
                            String productCurrency = "$";

                            DynamicIAPProduct curPack = (DynamicIAPProduct) iapProducts.get(productIDs[count]);

                            DictionaryKeyValue iapProductInfo = new DictionaryKeyValue();
                            iapProductInfo.put(IAP_PRODUCT_NAME, productName);
                            iapProductInfo.put(IAP_PRODUCT_PRICE, productPrice);
                            iapProductInfo.put(IAP_PRODUCT_CURRENCY, productCurrency);
                            curPack.loadIAPProductInfo(iapProductInfo);

                            evaluateConditions(curPack, true);

                    }

                    evalulateScrollingScreenPacks(packsIDsInScrollingScreen);
                    evaluateIAPProductsComboPacks(comboPacks);
                    Utility.saveData(IAP_JSON, iapJson.toString());

                    try {
                        loadBackgroundSpine(iapJson.getJSONObject("backgroundSpine"));
                    } catch (JSONException e) {
                        errorDownloadingAssets = true;
                        e.printStackTrace();
                    }
                    try {
                        loadShopPalleteSpine(iapJson.getJSONObject("shopPalleteSpine"));
                    } catch (JSONException e) {
                        errorDownloadingAssets = true;
                        e.printStackTrace();
                    }


                } catch (Exception e) {
                    d("evaluate IAP Products exception");
                    e.printStackTrace();
                }
            }
        }).start();
    }

}
