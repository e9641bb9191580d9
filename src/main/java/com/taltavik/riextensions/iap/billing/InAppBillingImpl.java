/*
 * Wraps the Play Billing client in static calls that mostly block the caller. init connects with
 * up to three tries. The query, purchase and acknowledge methods each start an async billing
 * request, then sleep in short steps until that request's listener sets a shared flag. Three
 * concurrent maps, keyed by product id, hold the shared state: owned purchases, purchases that
 * failed verification or acknowledgement, and consumables sent to consumeAsync but not yet
 * confirmed. purchaseProduct registers a callback on PurchaseUpdatesListener, launches the flow on
 * the UI thread, waits for the callback, then turns its response code into a message box and map
 * updates.
 */
package com.taltavik.riextensions.iap.billing;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.analytics.AnalyticsManager;
import com.taltavik.riextensions.iap.IAP;
import com.taltavik.riextensions.iap.IAPProduct;
import com.taltavik.riextensions.iap.IAPPurchase;
import com.taltavik.riextensions.iap.IapUtil;
import com.taltavik.riextensions.ui.dialogbox.ProgressDialog;
import com.taltavik.riextensions.ui.dialogbox.implementations.ProgressDialogAndroid;
import com.taltavik.riextensions.utilities.ArrayList;
import com.taltavik.riextensions.utilities.DictionaryKeyValue;
import com.taltavik.riextensions.utilities.DictionaryKeyValueConcurrent;
import com.taltavik.riextensions.utilities.Utility;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class InAppBillingImpl {
    /**
     * Shared client built by init and set to null by onExit; every billing call below dereferences
     * it, so init must run before them.
     */
    private static BillingClient billingClient;
    /**
     * Set while purchaseProduct runs a flow. Together with the listener's pending real-time
     * purchase, it makes a second purchaseProduct call return a code 105 response at once instead
     * of starting another flow.
     */
    private static boolean isPurchaseInProgress;
    /**
     * Becomes true only when onBillingSetupFinished reports OK; a disconnect callback sets it back
     * to false.
     */
    private static boolean isReady;
    /**
     * Owned purchases keyed by product id, filled by purchase queries and successful flows.
     * getProductWrapper copies the entry for a product into each IAPProduct it builds, and
     * consumePurchase removes it.
     */
    private static DictionaryKeyValueConcurrent<String, IAPPurchase> globalPurchaseDict;
    /**
     * Purchases that failed verification or acknowledgement, keyed by product id.
     * acknowledgePurchase removes an entry once acknowledgement counts as a success.
     */
    private static DictionaryKeyValueConcurrent<String, IAPPurchase> unverifiedPurchaseDict;
    /**
     * Consumables handed to consumeAsync whose consume has not yet returned OK. While a product id
     * is here, addToGlobalPurchaseDict will not record that product as owned.
     */
    private static DictionaryKeyValueConcurrent<String, Purchase> unconsumedConsumablePurchases;
    private static IAP.PendingPurchases listener;
    public static final int DIALOG_BOX_ID = 100010;
    /**
     * Created in init and given to the client builder, so it receives the purchase updates.
     * purchaseProduct also uses it to register the in-flight purchase and to mark the flow
     * complete.
     */
    private static PurchaseUpdatesListener purchaseUpdatesListener;
    /**
     * Counts connection attempts across init calls and is not reset here, so tries made by an
     * earlier init count toward the limit of three.
     */
    private static int currentTry;
    private static final int MAX_TRIES = 3;


    /**
     * Resets all shared state, builds the client and connects synchronously. Each try starts a
     * connection, then sleeps in 100 ms steps until either callback fires. The loop ends after
     * MAX_TRIES tries or once setup returns OK. For example, a first try that finishes with a
     * non-OK code leaves isReady false, and a second try begins. If every try fails, init returns
     * quietly with isReady still false.
     */
    public static void init() {
        isPurchaseInProgress = false;
        isReady = false;
        globalPurchaseDict = new DictionaryKeyValueConcurrent<>();
        unverifiedPurchaseDict = new DictionaryKeyValueConcurrent<>();
        unconsumedConsumablePurchases = new DictionaryKeyValueConcurrent<>();
        purchaseUpdatesListener = new PurchaseUpdatesListener();
        // The listener set here receives the results of launchBillingFlow. enablePendingPurchases
        // lets purchases still in a pending state be delivered to it.
        billingClient =
                BillingClient
                        .newBuilder((Context) ExtensionManager.context)
                        .setListener(purchaseUpdatesListener)
                        .enablePendingPurchases()
                        .build();

        while (currentTry < MAX_TRIES && !isReady) {
            currentTry++;
            // A one-element array lets the anonymous callback change the flag that the loop below
            // polls. A fresh array is made for each try.
            final boolean[] resultReceived =  new boolean[]{false};
            billingClient.startConnection(new BillingClientStateListener()  {
                    @Override
                    public void onBillingServiceDisconnected() {
                        resultReceived[0] = true;
                        isReady = false;
                    }
                    @Override
                    public void onBillingSetupFinished(@NotNull BillingResult result) {
                        resultReceived[0] = true;
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            isReady = true;
                        }
                    }
            });
            // There is no timeout: if neither callback ever runs for this try, init stays in this
            // loop.
            while (resultReceived[0] == false) {
                Utility.sleepThread(100);
            }
        }
        if (isReady) {
            log("Billing is Ready...");
        }
    }

    /**
     * Prefixes each message with a fixed tag so this class's output can be picked out of standard
     * output.
     */
    public static void log (String message) {
        System.out.println("InAppBillingV5 :"+message);
    }

    public static boolean isIsReady() {
        return isReady;
    }

    /**
     * Ends the connection and drops the client, ignoring any exception so shutdown goes on. Later
     * billing calls need a new init, because they use billingClient directly.
     */
    public static void onExit() {
        try {
            if (billingClient != null) {
                billingClient.endConnection();
            }
            billingClient = null;
        } catch (Exception ignore) {}
    }

    public static void setPendingPurchaseListener(IAP.PendingPurchases pendingPurchaseListener) {
        listener = pendingPurchaseListener;
    }

    public static IAP.PendingPurchases getPendingPurchaseListener() {
        return listener;
    }

    /**
     * Queries one-time products. The result has one slot per requested id, in order, and a slot is
     * null where the store returned no details.
     */
    public static IAPProduct[] queryProducts(String[] productIdList) {
       return queryProducts(productIdList, BillingClient.ProductType.INAPP);
    }

    /**
     * Same as queryProducts but for subscriptions; slots line up with productIdList in the same
     * way.
     */
    public static IAPProduct[] querySubs(String[] productIdList) {
        return queryProducts(productIdList, BillingClient.ProductType.SUBS);
    }

    /**
     * Runs both blocking queries one after the other and packs their non-null results to the front
     * of one array sized for every id. For example, three product ids and two subscription ids,
     * with one subscription unknown, give five slots: four products, then a null at the end.
     */
    public static IAPProduct[] queryIapsAndSubs(String[] iapIdList, String[] subsIds) {
        IAPProduct[] iapProducts = queryProducts(iapIdList);
        IAPProduct[] iapSubscriptions = querySubs(subsIds);
        IAPProduct[] res = new IAPProduct[iapProducts.length + iapSubscriptions.length];
        int index = 0;
        for (int i =0; i < iapProducts.length; i ++) {
            IAPProduct iapProduct = iapProducts[i];
            if (iapProduct != null) {
                res[index] = iapProduct;
                index++;
            }
        }
        for (int i =0; i < iapSubscriptions.length; i ++) {
            IAPProduct iapSubscription = iapSubscriptions[i];
            if (iapSubscription != null) {
                res[index] = iapSubscription;
                index++;
            }
        }
        return res;
    }

    /**
     * Returns a code 105 response with no purchase if the flow throws past purchaseProduct's own
     * handler.
     */
    public static IAPPurchaseResponse purchaseProduct(String productID, boolean debug) {
        try {
            return
                    purchaseProduct(productID, BillingClient.ProductType.INAPP, debug);
        } catch ( Exception e) {
            e.printStackTrace();
            return new IAPPurchaseResponse(
                    null,
                    105,
                    null
            );
        }

    }

    /**
     * Subscription form of purchaseProduct, with the same code 105 fallback when an exception
     * escapes.
     */
    public static IAPPurchaseResponse purchaseSubs(String productID, boolean debug) {
        try {
            return
                    purchaseProduct(productID, BillingClient.ProductType.SUBS, debug);
        } catch ( Exception e) {
            e.printStackTrace();
            return new IAPPurchaseResponse(
                    null,
                    105,
                    null
            );
        }

    }

    /**
     * Called once a purchase has passed verification. The boolean from acknowledgePurchase tells
     * callers whether to record the purchase as owned or as unverified.
     */
    public static boolean onPurchaseValidated(IAPPurchase purchase, Purchase nativePurchaseObj, boolean isRealTimePurchase) {
        return acknowledgePurchase(purchase.productId, nativePurchaseObj, isRealTimePurchase);
    }

    /**
     * Casts the stored native object back to a billing Purchase, the type getPurchaseWrapper
     * stores, and compares its state with PENDING.
     */
    public static boolean isPurchasePending(IAPPurchase purchase) {
        return ((Purchase)purchase.nativePurchaseObject).getPurchaseState() ==  Purchase.PurchaseState.PENDING;
    }

    /**
     * Returns the shared map itself, not a copy, so callers see later updates and their changes
     * affect this class.
     */
    public static DictionaryKeyValueConcurrent<String, IAPPurchase> getPurchases() {
        return globalPurchaseDict;
    }

    /**
     * Acknowledges one purchase and blocks until the listener answers or 60 seconds of sleep have
     * passed. isSuccess starts true and is set false only when the answer is SERVICE_UNAVAILABLE.
     * So a timeout, any other response code, a purchase that is already acknowledged, or a state
     * other than 1 all return true. On success the product leaves the unverified map. On failure
     * an analytics event records the order id, connectivity and the response text.
     */
    private static boolean acknowledgePurchase(String productID, final Purchase purchase, boolean isRealTimePurchase)  {
        final boolean[] isSuccess = new boolean[]{true};
        final boolean[] isFlowComplete = new boolean[]{false};
        // Filled by the listener with code and debug message joined by a dash, for the log and the
        // failure event.
        final String[] ackResponse = new String[]{"timeout"};
        ProgressDialog progressDialog = null;

        try {
            // A progress dialog appears only for purchases the user just made. If the dialog
            // cannot be built, the error is ignored so acknowledgement still runs.
            if (isRealTimePurchase) {
                try {
                    progressDialog = new ProgressDialogAndroid(0);
                    progressDialog.setMessage("Verifying Purchase...");
                    progressDialog.setVisible(true);
                } catch (Exception ignore) {
                }
                log("Purchase is a real time purchase");
            } else {
                log("Purchase is a not a real time purchase");
            }
            // Sets both result flags from the service response. The waiting loop below exits as
            // soon as isFlowComplete turns true.
            AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                    ackResponse[0] = billingResult.getResponseCode()+"-"+billingResult.getDebugMessage();
                    log("purchase ack response :"+ackResponse[0]);
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
                        isSuccess[0] = true;
                    } else {
                        isSuccess[0] = false;
                    }
                    isFlowComplete[0] = true;
                    log("purchase ack on response "+purchase.isAcknowledged());
                }
            };
            log("PURCHASE STATE: "+purchase.getPurchaseState());
            // An acknowledge request is sent only for state 1 and only if the purchase is not yet
            // acknowledged. Every other case marks the flow complete at once, with isSuccess still
            // true.
            if (purchase.getPurchaseState() == 1) {
                log("PURCHASE STATE IS PURCHASED: "+purchase.getPurchaseState());
                if (!purchase.isAcknowledged()) {
                    log("purchase is not ack "+purchase);
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
                } else {
                    isSuccess[0] = true;
                    isFlowComplete[0] = true;
                }
            } else {
                log("purchase is Already ack "+purchase);
                isFlowComplete[0] = true;
            }
            // Wait for the acknowledgement response for at most 60 seconds of sleep time
            int waitedMillis = 0;
            // Counts only time spent sleeping, in 50 ms steps, so the wait ends after at most 1200
            // sleeps even if the listener never answers. A slow dialog or other work between
            // sleeps is not counted.
            while (!isFlowComplete[0] && waitedMillis < 60 * 1000) {
                waitedMillis += 50;
                Utility.sleepThread(50);
            }
            // The dialog is hidden and dismissed only after the wait, so it stays on screen for
            // the whole acknowledgement.
            if (progressDialog != null) {
                progressDialog.setVisible(false);
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            // An exception above returns true straight away, which skips both the unverified-map
            // removal and the failure analytics below.
            e.printStackTrace();
            return true;
        }
        try {
            if (isSuccess[0]) {
                // A successful acknowledgement clears the product from the unverified map. Each
                // step below has its own try so a failure in one does not stop the next.
                unverifiedPurchaseDict.remove(productID);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (!isSuccess[0]){
                // Only the SERVICE_UNAVAILABLE path reaches this event, since every other outcome
                // leaves isSuccess true.
                DictionaryKeyValue data = new DictionaryKeyValue();
                data.put("productId", productID);
                data.put("productTransactionId", purchase.getOrderId());
                data.put("isInternetConnected", Utility.isInternetConnected());
                data.put("acknowledgementResponse", ackResponse[0]);
                AnalyticsManager.logExtensionEvent("ri_iap_acknowledge_failed",data, false);
            }
        } catch (Exception e) {e.printStackTrace();}

        return isSuccess[0];
    }


    /**
     * Linear search for the first IAPProduct whose productId matches. It returns null when there
     * is no match, and also when any element access throws, for example on a null element.
     */
    private static IAPProduct getIAPProduct(String productId, ArrayList<IAPProduct> skuDetailsList) {
        try {
            for (int i = 0; i < skuDetailsList.size(); i++) {
                if (skuDetailsList.elementAt(i).productId.equals(productId)) {
                    return skuDetailsList.elementAt(i);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds one product entry per id with the given type, queries details asynchronously and
     * polls every 32 ms until the listener runs. Details are wrapped only when the response is OK.
     * The result then has one slot per requested id, in request order. For ids a and b where only
     * b exists, the result is null followed by the product for b; a non-OK response gives all
     * nulls.
     */
    public static IAPProduct[] queryProducts(String[] productIdList, final String productType) {
        final ArrayList<IAPProduct> skuDetailsList = new ArrayList<>();
        final boolean[] isWaitingForResponse = new boolean[]{true};

        BillingParamsList<QueryProductDetailsParams.Product> billingParamsList = new BillingParamsList<>();
        for (int i = 0; i < productIdList.length; i++) {
            billingParamsList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productIdList[i] + "")
                            .setProductType(productType)
                            .build()
            );
        }
        QueryProductDetailsParams productDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(billingParamsList)
                        .build();
        billingClient.queryProductDetailsAsync(productDetailsParams, new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(@NonNull BillingResult result, @NonNull List<ProductDetails> productDetailsList) {

                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            for (int i = 0; i < productDetailsList.size(); i++) {
                                // getProductWrapper returns null when wrapping throws, and that
                                // null is still added to the list that getIAPProduct searches
                                // later.
                                IAPProduct iapProduct = getProductWrapper(productDetailsList.get(i).getProductId(), productDetailsList.get(i), productType);
                                skuDetailsList.addElement(iapProduct);
                            }
                        }
                        isWaitingForResponse[0] = false;
                    }
                });
        // The wait has no timeout: if the listener never runs, the caller stays in this loop.
        while (isWaitingForResponse[0] == true) {
            Utility.sleepThread(32);
        }
        // Each requested id is matched by value, so duplicate ids get the same product in each of
        // their slots.
        IAPProduct[] productWrappers = new IAPProduct[productIdList.length];
        for (int i = 0; i < productWrappers.length; i++) {
            productWrappers[i] = getIAPProduct(productIdList[i], skuDetailsList);
        }
        return productWrappers;
    }

    /**
     * Restores owned purchases by querying one-time products and subscriptions. For each purchased
     * item that is not yet acknowledged, it verifies the item through IapUtil, acknowledges it and
     * logs the finished purchase. Items that pass go into the owned map and the rest into the
     * unverified map. Items already acknowledged go straight into the owned map.
     */
    private static void queryForPurchaseUpdates(boolean waitForResult) {
        final boolean[] isWaitingForResults = new boolean[]{waitForResult};
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        billingClient.queryPurchasesAsync(
                queryPurchasesParams,
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(@NonNull BillingResult result, @NonNull List<Purchase> purchases) {
                            if (Utility.isMainUIThread()) log("Is on Main Thread...");
                            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK ) {
                                if (purchases.size() > 0){
                                    log("Billing Has Purchases = "+purchases.size());
                                    for (int i = 0; i < purchases.size(); i++) {
                                        Purchase purchase = purchases.get(i);
                                        // Only the first product id of a purchase is used as its
                                        // key, both here and in getPurchaseWrapper.
                                        final String productId = purchase.getProducts().get(0);
                                        boolean canAddToMap = true;
                                        // A nested blocking details query runs inside this
                                        // listener for every purchase, pending ones included. Its
                                        // result supplies the name, the description and the
                                        // product used for analytics.
                                        IAPProduct[] skuDetailsList = queryProducts(new String[]{productId});
                                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                                final IAPPurchase iapPurchase = getPurchaseWrapper(purchase, BillingClient.ProductType.INAPP);
                                                IAPProduct product = null;
                                                if (skuDetailsList.length > 0) {
                                                    // The details are used only when they came back and
                                                    // their id matches the purchased product.
                                                    if (skuDetailsList[0] != null && skuDetailsList[0].productId.equals(productId)) {
                                                        product = skuDetailsList[0];
                                                    }
                                                }
                                                if (product != null) {
                                                    iapPurchase.setProductDescription(product.name, product.description);
                                                }
                                                if (!purchase.isAcknowledged()) {
                                                    log("purchase is not verified :"+purchase);
                                                    // A purchase that fails verification is neither
                                                    // acknowledged nor logged as finished; it goes to
                                                    // the unverified map.
                                                    if (!IapUtil.verifyPurchase(iapPurchase, iapPurchase.itemType, false).isValid) {
                                                        canAddToMap = false;
                                                    } else {
                                                        log("purchase is verified And Ready to be fulfilled:"+purchase);
                                                        canAddToMap = onPurchaseValidated(iapPurchase, purchase, false);
                                                        // Even after a successful acknowledgement, missing
                                                        // product details clear canAddToMap, so the purchase
                                                        // is stored as unverified.
                                                        if (canAddToMap && product != null) {
                                                            product.purchases = iapPurchase;
                                                            IapUtil.logPurchaseFinished(product);
                                                        } else {
                                                            canAddToMap = false;
                                                        }
                                                    }
                                                } else {
                                                    log("purchase is acknowledged :"+purchase.getProducts().get(0));
                                                }
                                                if (canAddToMap) {
                                                    log("<<GlobalPurchaseDict>> Adding to dict query : "+purchase.getProducts().get(0));
                                                    addToGlobalPurchaseDict(iapPurchase.productId, iapPurchase);
                                                } else {
                                                    log("<<UnverifiedPurchaseDict>> Adding to dict query : "+purchase.getProducts().get(0));
                                                    addUnverifiedPurchases(iapPurchase);
                                                }
                                        } else  if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                                            log("Purchase is Pending :"+purchase);
                                        }
                                    }
                                }
                            }
                            // Only the one-time-product listener clears this flag; the
                            // subscription listener below does not touch it.
                            isWaitingForResults[0] = false;
                    }
                }
        );

        QueryPurchasesParams queryPurchasesParamsSubs = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build();
        billingClient.queryPurchasesAsync(
                queryPurchasesParamsSubs,
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(@NonNull BillingResult result, @NonNull List<Purchase> purchases) {
                            if (Utility.isMainUIThread()) log("Subs Response on Main thread....");
                            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                if (purchases.size() > 0){
                                    for (int i = 0; i < purchases.size(); i++) {
                                        Purchase purchase = purchases.get(i);
                                        // Subscriptions in any state other than PURCHASED are
                                        // skipped without a log line.
                                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                            final IAPPurchase iapPurchase = getPurchaseWrapper(purchase, BillingClient.ProductType.SUBS);
                                            boolean canAddToMap = true;
                                            if (!purchase.isAcknowledged()) {
                                                log("purchase is not acknowledged :"+purchase);
                                                if (!IapUtil.verifyPurchase(iapPurchase, iapPurchase.itemType, false).isValid) {
                                                    canAddToMap = false;
                                                } else {
                                                    log("purchase is verified :"+purchase);
                                                    canAddToMap = onPurchaseValidated(iapPurchase, purchase, false);

                                                    // The subscription details are fetched after
                                                    // acknowledgement. So a subscription that was
                                                    // acknowledged but has no matching details is still
                                                    // stored as unverified.
                                                    IAPProduct[] subsDetailsList = querySubs(new String[]{purchase.getProducts().get(0)});

                                                    if (canAddToMap && subsDetailsList.length > 0 && subsDetailsList[0] != null
                                                            && subsDetailsList[0].productId.equals(purchase.getProducts().get(0))) {
                                                        IAPProduct wrapper = subsDetailsList[0];
                                                        wrapper.purchases = iapPurchase;
                                                        IapUtil.logPurchaseFinished(wrapper);
                                                    } else {
                                                        canAddToMap = false;
                                                    }
                                                }
                                            } else {
                                                log("purchase is acknowledged :"+purchase);
                                            }

                                            if (canAddToMap) {
                                                log("<<GlobalPurchaseDict>> Adding to dict query : "+purchase.getProducts().get(0));
                                                addToGlobalPurchaseDict(iapPurchase.productId, iapPurchase);
                                            } else {
                                                log("<<UnverifiedPurchaseDict>> Adding to dict query : "+purchase.getProducts().get(0));
                                                addUnverifiedPurchases(iapPurchase);
                                            }
                                        }
                                    }
                                }
                            }
                    }
                }
        );
        // After both requests have started, the caller sleeps one 32 ms step only if the flag is
        // still set. This happens only when the caller asked to wait and the one-time-product
        // listener has not run yet.
        if (isWaitingForResults[0]) {
            Utility.sleepThread(32);
        }
    }

    public static void queryForPurchaseUpdates() {
        // Blocking form of the purchase query, which allows the one short wait after both requests
        // start.
        queryForPurchaseUpdates(true);
    }
    public static void queryForPurchaseUpdatesAsync(){
        // Starts both purchase queries and returns without any wait; the results reach the maps
        // when the listeners run.
        queryForPurchaseUpdates(false);
    }

    /**
     * Runs one purchase from start to finish on the calling thread. It rejects the call if a flow
     * is already active, fetches details, registers a callback with PurchaseUpdatesListener and
     * launches the flow on the UI thread. It then polls every 32 ms, with no timeout, until the
     * callback supplies a response. The response code picks the message box and the map updates.
     * Every return after isPurchaseInProgress is set clears it again and marks the listener's flow
     * complete.
     */
    public static IAPPurchaseResponse purchaseProduct(final String productID, final String productType, boolean debug) {
        try {
            IapUtil.firePurchaseInitiatedAnalytics(productID);
            // A call made while another flow or a real-time purchase is pending gets a code 105
            // response at once. The user sees a message box only when debug is true.
            if (purchaseUpdatesListener.hasPendingRealTimePurchase() || isPurchaseInProgress) {
                if (debug) IAP.showMessageBox(DIALOG_BOX_ID, "Please Wait", "Purchase already in progress", new String[]{"OK"}, null);
                IapUtil.fireAnalyticsCancelled(productID);
                return new IAPPurchaseResponse(null,105, null);
            }
            isPurchaseInProgress = true;
            final boolean[] isWaitingForResponse = new boolean[]{true};
            final ProductDetails[] productDetailsArr = new ProductDetails[]{null};
            QueryProductDetailsParams.Product queryProduct =
                    QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productID)
                    .setProductType(productType)
                    .build();
            QueryProductDetailsParams productDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(new BillingParamsList<QueryProductDetailsParams.Product>().addParam(queryProduct))
                            .build();
            billingClient.queryProductDetailsAsync(productDetailsParams, new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(@NonNull BillingResult result, @NonNull List<ProductDetails> productDetailsList) {
                                // The result code is not checked here; an empty details list is
                                // what the code below treats as failure.
                                if (productDetailsList.size() > 0) {
                                    productDetailsArr[0] = productDetailsList.get(0);
                                }
                                isWaitingForResponse[0] = false;
                        }
                    });
            while (isWaitingForResponse[0] == true) {
                Utility.sleepThread(32);
            }
            // No details means the product cannot be bought, so the in-progress flag is cleared
            // and the connectivity failure response is returned.
            if (productDetailsArr[0] == null) {
                isPurchaseInProgress = false;
                return getFailedStateReponse(productID);
            }
            BillingFlowParams.ProductDetailsParams productDetailsParam = null;
            try {
                // Subscriptions need an offer token and the first offer is used. One-time products
                // need only the details.
                if (productType.equals(BillingClient.ProductType.SUBS)) {
                    List<ProductDetails.SubscriptionOfferDetails> subsOfferDetailsList = productDetailsArr[0].getSubscriptionOfferDetails();
                    ProductDetails.SubscriptionOfferDetails offerDetails = null;
                    if (subsOfferDetailsList != null && subsOfferDetailsList.size() > 0) {
                        offerDetails = subsOfferDetailsList.get(0);
                    }
                    productDetailsParam = BillingFlowParams.ProductDetailsParams
                            .newBuilder()
                            .setProductDetails(productDetailsArr[0])
                            .setOfferToken(offerDetails.getOfferToken())
                            .build();
                } else {
                    productDetailsParam = BillingFlowParams.ProductDetailsParams
                            .newBuilder()
                            .setProductDetails(productDetailsArr[0])
                            .build();
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (productDetailsArr[0] == null) {
                    isPurchaseInProgress = false;
                    return getFailedStateReponse(productID);
                }
            }

            // The flow params hold exactly one product, the one just looked up.
            BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(new BillingParamsList<BillingFlowParams.ProductDetailsParams>().addParam(productDetailsParam))
                    .build();
            log("Waiting for Purchase Flow Response...");
            final IAPPurchaseResponse[] response = new IAPPurchaseResponse[1];
            response[0] = null;
            boolean[] isFlowResponseReceived = new boolean[]{false};
        // The callback is registered before the flow is launched, so the listener already knows
        // this product and type when the store's update arrives.
        purchaseUpdatesListener.onRealTimePurchaseInitiated(
                    new RealTimePurchaseResponseListener() {
                        @Override
                        public void onPurchaseFinished(IAPPurchaseResponse iapPurchaseResponse) {
                            if (Utility.isMainUIThread()) log("is on main thread...");
                            log("Purchase flow response received...");
                            response[0] = iapPurchaseResponse;
                            isFlowResponseReceived[0] = true;
                        }
                    }, productID, productType);
            BillingFlowParams finalPurchaseParams = purchaseParams;
            // launchBillingFlow takes the Activity and runs on the UI thread. Its immediate result
            // is only logged, because the outcome arrives through the callback registered above.
            Utility.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    BillingResult result = billingClient.launchBillingFlow((Activity) ExtensionManager.context, finalPurchaseParams);
                    log("Billing Result "+result.getResponseCode());
                }
            });
            while (isFlowResponseReceived[0] == false) Utility.sleepThread(32);
                // Fails with a NullPointerException, caught below, if the callback supplied a null
                // response.
                log("Response Code is..."+response[0].responseCode);
                // Code 106 goes back to the caller as 105, with 106 kept as the secondary code,
                // and the user is told the purchase is pending.
                if (response[0].responseCode == 106) {
                    response[0].responseCode = 105;
                    response[0].secondaryResponseCode = 106;
                    IAP.showMessageBox(DIALOG_BOX_ID,"Pending", "Purchase Pending, it will be completed in few minutes..",new String[]{"OK"}, null);
                } else if (response[0].responseCode == 103) {
                    // For code 103 the owned map decides. If it holds a purchase, that purchase is
                    // attached and reported as already owned. If not, an async purchase query
                    // starts, the secondary code picks the message, and the response is rewritten
                    // to 105 with secondary 106.
                    IAPPurchase purchase = globalPurchaseDict.get(productID);
                    response[0].purchase = purchase;
                    if (response[0].purchase != null) {
                        IAP.showMessageBox(DIALOG_BOX_ID,"Already Owned", "You Already Own this item",new String[]{"OK"}, null);
                        IapUtil.logPurchaseFinished(getProductWrapper(productDetailsArr[0].getProductId(), productDetailsArr[0], productType));
                    } else {
                        queryForPurchaseUpdatesAsync();
                        if (response[0].secondaryResponseCode == 103) {
                            IAP.showMessageBox(DIALOG_BOX_ID,"Already Owned", "You Already Own this item",new String[]{"OK"}, null);
                        } else {
                            IAP.showMessageBox(DIALOG_BOX_ID,"Pending", "Purchase Pending, try again in few mins..",new String[]{"OK"}, null);
                        }
                        response[0].responseCode = 105;
                        response[0].secondaryResponseCode = 106;
                    }
                } else if (response[0].purchase != null) {
                    // Any other code with a purchase attached counts as success: code 101 shows a
                    // thank-you message, other codes an already-purchased message. Both paths then
                    // record the purchase as owned.
                    if (response[0].responseCode == 101) {
                        IAP.showMessageBox(DIALOG_BOX_ID,"Success", "Purchase Successful, Thank you!",new String[]{"Ok"}, null);
                    } else {
                        IAP.showMessageBox(DIALOG_BOX_ID,"Success", "You have already purchased this item",new String[]{"Ok"}, null);
                    }
                    // The owned-map write is skipped silently when the product id is in the
                    // unconsumed map.
                    addToGlobalPurchaseDict(productID, response[0].purchase);
                    log("<<GlobalPurchaseDict>> Adding to Dict flow: "+productID);
                    IAPProduct wrapper = getProductWrapper(productDetailsArr[0].getProductId(), productDetailsArr[0], productType);
                    if (wrapper != null) {
                        // Keeps a purchase that getProductWrapper already copied from the owned
                        // map. Otherwise it attaches the one from this response before logging.
                        if (wrapper.purchases == null) {
                            wrapper.purchases = response[0].purchase;
                        }
                        IapUtil.logPurchaseFinished(wrapper);
                    }
                } else if (response[0].responseCode == 105) {
                    // Code 105 without a purchase: a non-null server verification response selects
                    // the verification message instead of the general failure message.
                    if (response[0].serverVerificationResponse != null) {
                        IAP.showMessageBox(DIALOG_BOX_ID,"Failed", "There is an issue while verifying the purchase, please connect to the internet to complete the purchase and get your rewards",new String[]{"OK"}, null);
                    } else {
                        IAP.showMessageBox(DIALOG_BOX_ID,"Failed", "Purchase Failed, if this is an error, please contact us at support@gamestudio.example",new String[]{"OK"}, null);
                    }
                } else if (response[0].responseCode == 102) {
                    // A cancelled flow clears its own state and returns null instead of the
                    // response object.
                    IapUtil.fireAnalyticsCancelled(productID);
                    purchaseUpdatesListener.onPurchaseFlowComplete();
                    isPurchaseInProgress = false;
                    IAP.showMessageBox(DIALOG_BOX_ID,"Cancelled", "Purchase Cancelled, if this is an error, please contact us at support@gamestudio.example",new String[]{"OK"}, null);

                    return null;
                }
            // Any other code without a purchase reaches this point with no message box and is
            // returned as received.
            purchaseUpdatesListener.onPurchaseFlowComplete();
            isPurchaseInProgress = false;
            return response[0];
        } catch (Exception e) {
            // Any exception ends the listener's flow, clears the in-progress flag and returns the
            // failure response, which also shows the connectivity message.
            purchaseUpdatesListener.onPurchaseFlowComplete();
            e.printStackTrace();
            isPurchaseInProgress = false;
            return getFailedStateReponse(productID);
        }
    }

    @NonNull
    private static IAPPurchaseResponse getFailedStateReponse(String productID) {
        IAP.showMessageBox(DIALOG_BOX_ID,"Failed", "Purchase Failed, Please connect to the internet and try again",new String[]{"OK"}, null);
        purchaseUpdatesListener.onPurchaseFlowComplete();
        IapUtil.fireAnalyticsCancelled(productID);
        return new IAPPurchaseResponse(
                null,
                105,
                null
        );
    }

    /**
     * Builds an IAPProduct from store details and attaches any owned purchase stored under
     * productID. A one-time product without offer details keeps the price "0", an empty currency
     * and 0 micros. A subscription takes the first pricing phase of its first offer. Any
     * exception, such as a subscription with no offers, makes the method return null.
     */
    public static IAPProduct getProductWrapper(String productID, ProductDetails productDetails, String productType) {
        IAPProduct result = null;
        try {
            if (productType.equals(BillingClient.ProductType.INAPP)) {
                ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = productDetails.getOneTimePurchaseOfferDetails();
                String formattedPrice = "0";
                String currencyCode = "";
                // Price in millionths of the currency unit, as the billing library reports it; for
                // example, 990000 means 0.99.
                long priceMicros = 0;
                if (oneTimePurchaseOfferDetails != null) {
                    formattedPrice  = oneTimePurchaseOfferDetails.getFormattedPrice();
                    currencyCode    = oneTimePurchaseOfferDetails.getPriceCurrencyCode();
                    priceMicros     = oneTimePurchaseOfferDetails.getPriceAmountMicros();
                }
                result =
                        new IAPProduct(
                                productDetails.getName(),
                                productDetails.getProductId(),
                                productDetails.getDescription(),
                                formattedPrice,
                                currencyCode,
                                globalPurchaseDict.get(productID),
                                productType,
                                priceMicros
                        );
            } else {
                ProductDetails.SubscriptionOfferDetails subsOfferDetails = productDetails.getSubscriptionOfferDetails().get(0);
                ProductDetails.PricingPhase pricingPhase = subsOfferDetails.getPricingPhases().getPricingPhaseList().get(0);
                String title = productDetails.getProductId();
                String productId = productDetails.getName();
                String description = productDetails.getDescription();
                String formattedPrice   = pricingPhase.getFormattedPrice();
                String currencyCode     = pricingPhase.getPriceCurrencyCode();
                long priceMicros        = pricingPhase.getPriceAmountMicros();
                result =
                        new IAPProduct(
                                productId,
                                title,
                                description,
                                formattedPrice,
                                currencyCode,
                                globalPurchaseDict.get(productID),
                                productType,
                                priceMicros
                        );
            }
        } catch (Exception e) {e.printStackTrace();}
        return  result;
    }

    /**
     * Copies fields from the native purchase and keeps the purchase itself as the native object.
     * isPurchasePending and getUnverifiedPurchase cast that object back. Only the first product id
     * is kept.
     */
    public static IAPPurchase getPurchaseWrapper(Purchase purchase, String productType) {
        long purchaseTime = purchase.getPurchaseTime();
        int purchaseState = purchase.getPurchaseState();
        String orderId = purchase.getOrderId();
        String productID = purchase.getProducts().get(0);
        String signature = purchase.getDeveloperPayload();
        String purchaseToken = purchase.getPurchaseToken();
        String jsonString = purchase.getOriginalJson();
        String payload = purchase.getPackageName();
        return new IAPPurchase(
                orderId,
                productID,
                purchaseTime,
                purchaseState,
                signature,
                purchaseToken,
                jsonString,
                purchase,
                productType,
                payload
        );
    }

    /**
     * A product in the unconsumed map is not added, so a consumable whose consume is still in
     * flight is not recorded as owned again. Exceptions are logged and swallowed.
     */
    public static void addToGlobalPurchaseDict(String productID, IAPPurchase purchase) {
        try {
            if (!unconsumedConsumablePurchases.containsKey(productID)) {
                globalPurchaseDict.put(productID, purchase);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Keyed by product id, so a later unverified purchase of the same product replaces the earlier
     * one.
     */
    public static void addUnverifiedPurchases(IAPPurchase purchase) {
        try {
            unverifiedPurchaseDict.put(purchase.productId, purchase);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Marks the purchase as being consumed, drops it from the owned map and starts consumeAsync
     * without waiting. Only an OK answer clears the unconsumed entry. On any other answer the
     * entry stays, which keeps the product out of the owned map and available from
     * getUnconsumedPurchase. A repeat call for an id already in the map returns early unless
     * reverify is true, which sends the consume again.
     */
    public static void consumePurchase(final Purchase purchase, boolean reverify) {
        final String productID = purchase.getProducts().get(0);

        if (unconsumedConsumablePurchases.containsKey(productID) && !reverify) {
            log("Purchase is Already Consumed: "+productID);
            return;
        }
        log("<<GlobalPurchaseDict>> Removing from Dict: "+productID);
        // The id goes into the unconsumed map before it is removed from the owned map, so
        // addToGlobalPurchaseDict cannot add it back between the two steps.
        unconsumedConsumablePurchases.put(productID, purchase);
        if (globalPurchaseDict.remove(productID)!=null) {
            log("Removed Complete...."+productID);
        } else {
            log("Removed Failed...."+productID);
        }
            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();

            ConsumeResponseListener listener = new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                    log("Purchase Consume Response : "+billingResult.getResponseCode()+"-"+billingResult.getDebugMessage()+"- ID :"+productID+" Token : "+purchaseToken);
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        unconsumedConsumablePurchases.remove(productID);
                    }
                }
            };
            log("Purchase Consume Ack Status : "+purchase.isAcknowledged());
            billingClient.consumeAsync(consumeParams, listener);
    }

    /**
     * Returns the purchase whose consume has not yet been confirmed, or null when none is pending
     * for that id.
     */
    public static Purchase getUnconsumedPurchase(String productID) {
        if (unconsumedConsumablePurchases.containsKey(productID)) {
            return unconsumedConsumablePurchases.get(productID);
        }
        return null;
    }

    /**
     * Returns the native purchase from the unverified wrapper, or null when that product has no
     * unverified entry.
     */
    public static Purchase getUnverifiedPurchase(String productID) {
        if (unverifiedPurchaseDict.containsKey(productID)) {
            return (Purchase) unverifiedPurchaseDict.get(productID).nativePurchaseObject;
        }
        return null;
    }
}
