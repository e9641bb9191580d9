/*
 * Checks Google Play purchases with a remote validation server and logs purchase analytics. init
 * must run first: it creates the concurrent map of unverified purchases, reloads it from Storage,
 * and starts a background thread that retries each stored entry. verifyPurchase posts the purchase
 * details to the server. When no reply arrives it stores the purchase parameters under a
 * productId@token key, and on success it removes that key; every change is written straight back
 * to Storage. PurchaseUpdatesListener calls verifyPurchase and getIAPResponseCode while it
 * processes billing updates.
 */
package com.taltavik.riextensions.iap;

import com.android.billingclient.api.Purchase;
import com.taltavik.DynamicPanels.DictionaryKeyValueTypedConcurrent;
import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.analytics.AnalyticsManager;
import com.taltavik.riextensions.ui.dialogbox.DialogboxManager;
import com.taltavik.riextensions.ui.dialogbox.ProgressDialog;
import com.taltavik.riextensions.ui.dialogbox.implementations.ProgressDialogAndroid;
import com.taltavik.riextensions.utilities.ArrayList;
import com.taltavik.riextensions.utilities.Debug;
import com.taltavik.riextensions.utilities.DictionaryKeyValue;
import com.taltavik.riextensions.utilities.Storage;
import com.taltavik.riextensions.utilities.Utility;

import org.json.JSONObject;

public class IapUtil {
    /**
     * Storage key under which the map's string form is saved by add and remove and read back by
     * init.
     */
    public static final String UNVERIFIED_PURCHASES = "unverifiedPurchases";
    /**
     * Maps a productId@purchaseToken key to the query-string parameters needed to validate that
     * purchase again. It stays null until init runs, so add or remove must not be called before
     * init.
     */
    private static DictionaryKeyValueTypedConcurrent<String, String> unverifiedPurchases;
    public static final String VALIDATE_IAP_URL = "https://mobile-games.example/iap/validate_iap/validate.php";
    /**
     * Holds the latest retry thread so a later init can interrupt one that is still running.
     */
    private static Thread iapValidationThread;

    /**
     * Adds or replaces the entry, so a duplicate key keeps only the newest parameters. The whole
     * map is then saved at once, so Storage always holds the full current set.
     */
    public static void addToUnverifiedPurchaseList(String transaction, String verificationData) {
        unverifiedPurchases.put(transaction, verificationData);
        Storage.saveData(UNVERIFIED_PURCHASES,unverifiedPurchases.toString());

        if(enableDebug) {
            logDebug("UnverifiedPurchases: " + unverifiedPurchases.toString());
        }
    }
    /**
     * Turns on the extra map dumps in add and remove; it is off unless a caller sets it.
     */
    public static boolean enableDebug = false;
    private static void logDebug(String msg){
        Debug.print("IapUtil >> " + msg);
    }

    public static void fireAnalyticsCancelled(String productID) {
        DictionaryKeyValue metricsData = new DictionaryKeyValue();
        metricsData.put("productID", productID);
        metricsData.put("isInternetConnected", Utility.isInternetConnected());
        AnalyticsManager.logExtensionEvent("ri_iap_purchaseCancelled", metricsData, false);
    }
    public static void firePurchaseInitiatedAnalytics(String productID){
        DictionaryKeyValue data = new DictionaryKeyValue();
        data.put("productID", productID);
        AnalyticsManager.logExtensionEvent("ri_iap_purchase", data, false);
    }

    /**
     * Turns Play Billing response codes into this module's own codes: OK (0) becomes 101,
     * USER_CANCELED (1) becomes 102, ITEM_ALREADY_OWNED (7) becomes 103, ITEM_NOT_OWNED (8)
     * becomes 104, and any other code becomes 105. For example, a successful purchase reported
     * with 0 yields 101. The values 102 and 103 are the same codes PurchaseUpdatesListener uses
     * for cancelled and already-owned results.
     */
    public static int getIAPResponseCode(int responseCode) {
        if (responseCode == 0) {
            return 101;
        } else if (responseCode == 1) {
            return 102;
        } else if (responseCode == 7) {
            return 103;
        } else if (responseCode == 8) {
            return 104;
        } else {
            return 105;
        }
    }

    /**
     * Builds the key for the unverified list; product "gems" with token "abc" gives "gems@abc".
     * verifyPurchase uses this same form to add and to remove, so a later success clears the entry
     * stored after a failed reply.
     */
    private static String getVerificationToken(IAPPurchase purchase, Purchase nativePurchase) {
        return purchase.productId + "@" + nativePurchase.getPurchaseToken();
    }

    /**
     * The order matters: the map must exist before parsing fills it, and parsing must finish
     * before the retry thread reads the keys.
     */
    public static void init(){
        unverifiedPurchases = new DictionaryKeyValueTypedConcurrent<>();
        parseUnverifiedPurchases(Storage.readData(UNVERIFIED_PURCHASES,""));
        verifyUnverifiedPurchases();
    }

    /**
     * Returns true only for a non-null purchase whose native Play Billing state is PURCHASED (1),
     * so a PENDING purchase (2) gives false. The wrapped nativePurchaseObject must be a Purchase,
     * or the cast throws.
     */
    public static boolean isPurchaseFinished(IAPPurchase purchase){
        if(purchase != null) {
            if (((Purchase)purchase.nativePurchaseObject).getPurchaseState() == 1) {
                return true;
            }
        }

        return false;
    }

    public static void logPurchaseFinished(IAPProduct product){
        // The price stays 0 when the price string can't be parsed, so the analytics events below
        // are still sent.
        double price = 0;
        try{
            price = Utility.parseProductPrice(product.price);
        }catch (Exception e){
            e.printStackTrace();
        }

        DictionaryKeyValue metricsData = new DictionaryKeyValue();

        metricsData.put("productName", product.name);
        metricsData.put("productId", product.productId);
        metricsData.put("productPrice", price);
        // product.purchases must be set before this call, because its orderId is read here. A
        // missing order id is reported as a fixed placeholder.
        if(product.purchases.orderId != null){
            metricsData.put("productTransactionId", product.purchases.orderId);
        }else{
            metricsData.put("productTransactionId", "null_or_promo_code");
        }
        metricsData.put("currencyCode", product.currencyCode);
        metricsData.put("countryCode", ExtensionManager.country);
        AnalyticsManager.logExtensionEvent("ri_iap_purchase_finished", metricsData, false);
        // Only one-time "inapp" items get the extra event; any other item type logs just the
        // general one.
        if (product.itemType.equals("inapp")) {
            AnalyticsManager.logExtensionEvent("ri_iap_only_finished", metricsData, false);
        }

        DictionaryKeyValue eventValue = new DictionaryKeyValue();
        eventValue.put("currencyCode", product.currencyCode);

        // The payment event records a quantity of 1 and passes the raw order id, which may be null
        // here even though the metrics field above never is.
        AnalyticsManager.logPaymentEvent(
                product.name,
                         product.productId,
                         1,
                         price,
                         product.currencyCode,
                         product.purchases.orderId,
                         eventValue
        );

        // Any failure in this last event is ignored, so it cannot undo or block the events already
        // sent.
        try {
            DictionaryKeyValue params = new DictionaryKeyValue();
            params.put("fb_content_id", product.productId);
            params.put("fb_content", product.name);
            params.put("fb_currency", product.currencyCode);

            AnalyticsManager.logEventWithoutForcingPrefixes("fb_mobile_purchase", params, false);
        }catch (Exception ignored){
        }
    }

    /**
     * Rebuilds the map from its saved string form. It removes braces and spaces, splits entries on
     * commas, and splits each entry at its first "=". For example, "{gems@abc=&app_id=x}" yields
     * key "gems@abc" and value "&app_id=x", with the later "=" kept in the value. Empty data makes
     * substring fail on index -1, and the catch then prints a short notice instead of a stack
     * trace. Entries parsed before a failure stay in the map.
     */
    private static void parseUnverifiedPurchases(String data){
        try{
            String KeyValuePair[] = data.replace("{", "").replace("}", "").replace(" ", "").split(",");
            for (int i = 0; i < KeyValuePair.length; i++) {
                String purchaseDataString = KeyValuePair[i];
                int index = purchaseDataString.indexOf("=");
                String key = purchaseDataString.substring(0, index);
                String value = purchaseDataString.substring(index + 1);

                unverifiedPurchases.put(key, value);
            }
        }catch (Exception e){
            if(data.length() == 0){
               Debug.print("no unverified purchases");
            }else{
                e.printStackTrace();
            }


        }
    }

    public static void removeFromUnverifiedPurchaseList(String transaction) {
        unverifiedPurchases.remove(transaction);
        Storage.saveData(UNVERIFIED_PURCHASES, unverifiedPurchases.toString());

        if(enableDebug) {
            logDebug("UnverifiedPurchases: " + unverifiedPurchases.toString());
        }
    }
    /**
     * Validates one purchase with the server and returns a status. Offline it returns NO_INTERNET
     * with false as the second argument. With no reply it stores the purchase for retry and
     * returns SERVER_RESPONSE_FAILED with true. When is_valid_purchase is "1" it returns VALID
     * with true; on a parse error, EXCEPTION with true; otherwise INVALID with false. A null type
     * is rejected before any dialog or network work.
     */
    public static IAPVerificationResponse verifyPurchase(IAPPurchase iapPurchase, String type, boolean isRealTimePurchase) {
        if (type == null) {
            throw new IllegalArgumentException("Item Type cannot be null..");
        }
        Purchase purchase = (Purchase) iapPurchase.nativePurchaseObject;
        // The dialog is created in every case but is shown only for real-time purchases. It is
        // hidden and dismissed right after the server call, or straight away when a real-time
        // purchase finds no connection.
        ProgressDialog dialog = new ProgressDialogAndroid(0);
        if(isRealTimePurchase) {
            dialog.setMessage("Please wait...");
            dialog.setVisible(true);
        }
        if (!Utility.isInternetConnected()) {
            if(isRealTimePurchase) {
                DialogboxManager.showOptionsDialog(-1, "Error", "Purchase failed to complete, Please connect to the internet and restart your game to claim your rewards", new String[]{"OK"}, null);
                dialog.setVisible(false);
                dialog.dismiss();
            }
            return new IAPVerificationResponse(IAPVerificationResponse.NO_INTERNET, false);
        }
        logDebug("Utility.java >>> Verifying purchase");
        String developerPayload;
        developerPayload = purchase.getDeveloperPayload();
        // A missing or empty developer payload falls back to the device ID, so the server always
        // gets a value.
        if (developerPayload == null || developerPayload.equals("")) {
            developerPayload = Utility.getDeviceUID();
        }

        String parameters = Utility.getParametersAsString(Utility.getRequestParameters(false));
        // Only the purchase parameters are stored for a later retry; request parameters are added again then
        String purchaseParameters = "&app_id=" + purchase.getPackageName();
        purchaseParameters += "&product_id="+ purchase.getProducts().get(0);
        purchaseParameters += "&purchase_id="+ purchase.getPurchaseToken();
        purchaseParameters += "&developer_payload="+ developerPayload;
        purchaseParameters += "&item_type=" + type;
        purchaseParameters += "&appVersionIap=" + Utility.getAppVersion();
        // This is a blocking network call; PurchaseUpdatesListener makes it from its executor
        // thread.
        String response = Utility.getStringResponseFromServer(VALIDATE_IAP_URL, parameters + purchaseParameters, "POST");
        System.out.println("InAppBillingV5 : Validate Response Realtime: "+ response);
        dialog.setVisible(false);
        dialog.dismiss();
        JSONObject responseJson;

        try {
            if (response == null) {
                addToUnverifiedPurchaseList(getVerificationToken(iapPurchase, purchase), purchaseParameters);
                return new IAPVerificationResponse(IAPVerificationResponse.SERVER_RESPONSE_FAILED, true);
            }
            responseJson = new JSONObject(response);
            // The flag is compared with the string "1", so a numeric 1 in the JSON does not match
            // and falls through to INVALID.
            if (responseJson.get("is_valid_purchase").equals("1")) {
                try {
                    // is_test_purchase is optional. An error while reading it is printed and still
                    // leaves the purchase valid.
                    if (responseJson.has("is_test_purchase")) {
                        iapPurchase.isTestPurchase = responseJson.getBoolean("is_test_purchase");
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }
                logDebug("Verifying purchase successful");
                // Clears any entry that an earlier failed attempt stored for this same purchase.
                removeFromUnverifiedPurchaseList(getVerificationToken(iapPurchase, purchase));
                return new IAPVerificationResponse(IAPVerificationResponse.VALID, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new IAPVerificationResponse(IAPVerificationResponse.EXCEPTION, true);
        }

        logDebug("Verifying purchase failed");
        return new IAPVerificationResponse(IAPVerificationResponse.INVALID, false);
    }

    /**
     * Retries one stored purchase. It puts fresh request parameters in front of the saved purchase
     * parameters and returns true only when the server answers with is_valid_purchase "1". A
     * missing reply, an unparseable reply or any other answer returns false, so the entry stays
     * stored for the next run.
     */
    public static boolean verifyStoredPurchaseDueToServerUnavailable(String parameters) {
        logDebug("Utility.java >>> Verifying saved Unverified purchase");
        String response;

        parameters = Utility.getParametersAsString(Utility.getRequestParameters(false)) + parameters;

        response = Utility.getStringResponseFromServer(VALIDATE_IAP_URL, parameters, "POST");
        System.out.println("InAppBillingV5 : Validate Response: "+ response);
        JSONObject responseJson;
        if (response == null) {
            return false;
        }
        try {
            responseJson = new JSONObject(response);
            if (responseJson.get("is_valid_purchase").equals("1")) {
                try{
                    responseJson.has("is_test_purchase");
                }catch (Exception e){
                     e.printStackTrace();
                }
                logDebug("Verifying purchase successful");
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        logDebug("Verifying purchase failed");
        return false;
    }

    /**
     * Starts a fresh retry pass over the stored purchases and interrupts any earlier pass that is
     * still alive. Nothing happens when offline. Keys the server confirms are collected first and
     * removed only after every key has been checked; each removal rewrites Storage. Entries that
     * still fail stay stored for the next init.
     */
    private static void verifyUnverifiedPurchases() {
        try {
            if (iapValidationThread != null && iapValidationThread.isAlive()) {
                iapValidationThread.interrupt();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

        iapValidationThread = new Thread(new Runnable() {
            @Override
            public void run() {
              if(Utility.isInternetConnected()){
                  ArrayList<String> keysToDelete = new ArrayList<>();
                  Object[] purchaseTokens = unverifiedPurchases.getAllKeys();
                  for(int i=0;i<purchaseTokens.length;i++){
                      String purchaseToken=(String)purchaseTokens[i];
                      if(verifyStoredPurchaseDueToServerUnavailable((String) unverifiedPurchases.get(purchaseToken))){
                          logDebug("Utility.java >>> Verifying success for "+purchaseToken);
                          keysToDelete.addElement(purchaseToken);
                      }
                  }
                  for(int i=0;i<keysToDelete.size();i++){
                      removeFromUnverifiedPurchaseList(keysToDelete.elementAt(i));
                  }
              }
            }
        });
        iapValidationThread.start();
    }
}
