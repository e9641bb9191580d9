/*
 * Receives Play Billing purchase updates and turns them either into a result for the purchase the
 * app started or into registered background purchases. onRealTimePurchaseInitiated records the
 * product id, item type and listener before a purchase. Each update is then handled on a single
 * worker thread that routes it to processPurchases or processBackgroundPurchases. The real-time
 * path verifies the first purchase with IapUtil, stores an IAPPurchaseResponse, hands it to the
 * listener and then drops the listener. onPurchaseFlowComplete resets the tracked id to "NA".
 */
package com.taltavik.riextensions.iap.billing;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.taltavik.riextensions.iap.IAPProduct;
import com.taltavik.riextensions.iap.IAPPurchase;
import com.taltavik.riextensions.iap.IAPVerificationResponse;
import com.taltavik.riextensions.iap.IapUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PurchaseUpdatesListener implements PurchasesUpdatedListener {
    /**
     * The product id of the purchase in progress. It becomes "NA" when a flow ends or the hand-off
     * fails, and it is compared with incoming products to tell real-time updates from background
     * ones.
     */
    private String realTimePurchaseID = "";
    /**
     * The result built by the last handled update; it is null from initiation until an update sets
     * it.
     */
    private IAPPurchaseResponse realTimePurchaseResponse;
    private String itemType;
    /**
     * True from initiation until onPurchaseFlowComplete or a failed hand-off. It is passed to
     * verifyPurchase, so the progress dialog shows only during a live purchase.
     */
    private boolean hasPendingRealTimePurchase;
    /**
     * Notified at most once per flow, because each call site clears it right after use.
     */
    private RealTimePurchaseResponseListener listener;

    public boolean hasPendingRealTimePurchase() {
        return hasPendingRealTimePurchase;
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult result, @Nullable List<Purchase> purchases) {
        try {
            Runnable processPurchasesRunnable = new Runnable()
            {
                @Override
                public void run() {
                    try {
                        {
                            ArrayList<Purchase> tempPurchases = new ArrayList<>();
                            try {
                                // A null list may still belong to the current flow. The code first
                                // looks for a stored unverified purchase of the tracked product
                                // and, if it finds one, processes it as the result.
                                if (purchases == null) {
                                    Purchase pendingConsumablePurchase = InAppBillingImpl.getUnverifiedPurchase(realTimePurchaseID);
                                    if (pendingConsumablePurchase != null) {
                                        tempPurchases.add(pendingConsumablePurchase);
                                        processPurchases(result, tempPurchases);
                                        return;
                                    } else {
                                        Purchase unconsumedConsumablePurchase = InAppBillingImpl.getUnconsumedPurchase(realTimePurchaseID);
                                        // With ITEM_ALREADY_OWNED (7) and an unconsumed copy
                                        // found, the copy is consumed and the flow ends as already
                                        // owned, so the listener sees 103 in both codes.
                                        if (unconsumedConsumablePurchase != null && result.getResponseCode() == 7) {

                                            InAppBillingImpl.consumePurchase(unconsumedConsumablePurchase, true);
                                            onRealTimePurchaseAlreadyOwned();
                                            if(listener != null){
                                                realTimePurchaseResponse.secondaryResponseCode = 103;
                                                listener.onPurchaseFinished(realTimePurchaseResponse);
                                                listener = null;
                                            }
                                            return;
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Null lists and cancellations (1) always take the real-time path, as
                            // do cases where the lookups above threw. Any other list is real-time
                            // only if it holds a single purchase of the tracked product. For
                            // example, with "coins_100" tracked, a list holding just "coins_100"
                            // is real-time, while one holding "coins_100" and "gems" is handled as
                            // background.
                            if (!isRealTimePurchase(purchases) && result.getResponseCode() != 1) {
                                processBackgroundPurchases(result, purchases);
                            } else {
                                processPurchases(result, purchases);
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
           executorService.execute(processPurchasesRunnable);
        }
        catch(Exception e) {
            onRealTimePurchaseFailed(null);
            hasPendingRealTimePurchase = false;
            realTimePurchaseID = "NA";
            e.printStackTrace();
        }
    }
    /**
     * A single-thread executor handles updates one at a time in arrival order, so two updates
     * never write the shared fields at once.
     */
    ExecutorService executorService  = Executors.newSingleThreadExecutor();


    private boolean isRealTimePurchase(@Nullable List<Purchase> purchases) {
        return purchases == null || (purchases.size() == 1 && realTimePurchaseID != null && purchases.get(0).getProducts().get(0).equals(realTimePurchaseID));
    }

    /**
     * Only the first purchase in the list is examined. PENDING (state 2) gives 106. PURCHASED (1)
     * succeeds only if verification and onPurchaseValidated pass and the purchase matches the
     * tracked product; there, OK (0) maps to 101 and ITEM_ALREADY_OWNED (7) to 103. Any other
     * state gives 105. An empty or null list with 7 gives 103, and USER_CANCELED (1) gives 102.
     */
    private void processPurchases(@NonNull BillingResult result, @Nullable List<Purchase> purchases) {
        int responseCode = result.getResponseCode();
        if (purchases != null) {
            InAppBillingImpl.log("purchase response received Response Code is :" + result.getResponseCode());
            InAppBillingImpl.log("purchase response received :" + purchases);
            if (responseCode == 0 || responseCode == 7) {
                if(purchases.size() > 0){
                    Purchase purchase = purchases.get(0);

                    if (purchase.getPurchaseState() == 2) {
                        onRealTimePurchasePending();
                    } else if (purchase.getPurchaseState() == 1) {
                        IAPPurchase purchaseWrapper = InAppBillingImpl.getPurchaseWrapper(purchase, itemType);
                        IAPVerificationResponse verificationResponse = IapUtil.verifyPurchase(purchaseWrapper, purchaseWrapper.itemType, hasPendingRealTimePurchase);
                        if (verificationResponse.isValid) {
                            if(InAppBillingImpl.onPurchaseValidated(purchaseWrapper, purchase, true) && purchase.getProducts().get(0).equals(realTimePurchaseID)){
                                InAppBillingImpl.log("purchase is verified :" + purchase);
                                realTimePurchaseResponse = new IAPPurchaseResponse(purchaseWrapper, IapUtil.getIAPResponseCode(responseCode), verificationResponse);
                            }else{
                                onRealTimePurchaseFailed(verificationResponse);
                            }
                        } else {
                            // Only the NO_INTERNET failure is handed to addUnverifiedPurchases;
                            // other failed results are not stored here.
                            if(verificationResponse.response.equals(IAPVerificationResponse.NO_INTERNET)){
                                InAppBillingImpl.addUnverifiedPurchases(purchaseWrapper);
                            }
                            onRealTimePurchaseFailed(verificationResponse);
                        }
                    }else{
                        onRealTimePurchaseFailed(null);
                    }
                }else{
                    if(responseCode == 7) {
                        onRealTimePurchaseAlreadyOwned();
                    }else{
                        onRealTimePurchaseFailed(null);
                    }
                }

            } else if (responseCode == 1) {
                onRealTimePurchaseCancelled();
            } else {
                onRealTimePurchaseFailed(null);
            }
        }else{
            if(responseCode == 1){
                onRealTimePurchaseCancelled();
            }else if(responseCode == 7){
                onRealTimePurchaseAlreadyOwned();
            }else{
                onRealTimePurchaseFailed(null);
            }
        }

        // Every branch above assigns realTimePurchaseResponse, so the listener gets this update's
        // result and never one left from an earlier flow.
        if(listener != null){
            listener.onPurchaseFinished(realTimePurchaseResponse);
            listener = null;
        }
        InAppBillingImpl.log("purchase response parsed :" + realTimePurchaseResponse.toString());
    }

    /**
     * Handles purchases that did not come from the current real-time purchase flow.
     */
    private void processBackgroundPurchases(@NonNull BillingResult result, @Nullable List<Purchase> purchases){
        // Looks up each PURCHASED entry in the product catalog by its first product id, and skips
        // purchases in any other state. Already acknowledged purchases are registered without a
        // server call. Unacknowledged ones are verified without a dialog.
        int responseCode = result.getResponseCode();
        if (purchases != null) {
            InAppBillingImpl.log("purchase response received Response Code is :" + result.getResponseCode());
            InAppBillingImpl.log("purchase response received for background purchases:" +purchases);
            if (responseCode == 0 || responseCode == 7) {
                if(purchases.size() > 0){
                    for(int i=0; i< purchases.size(); i++){
                        Purchase nativePurchase = purchases.get(i);
                        String sku = nativePurchase.getProducts().get(0);
                        String []skuArrays = {sku};
                        IAPProduct products[] = InAppBillingImpl.queryProducts(skuArrays);
                        boolean isValid = false;
                        if(nativePurchase.getPurchaseState() == 1) {
                            IAPPurchase purchase = InAppBillingImpl.getPurchaseWrapper(nativePurchase, itemType);
                            IAPProduct product = null;
                            // Catalog details are used only when the first product returned
                            // matches the sku. Without them an unacknowledged purchase is not
                            // registered, even after it passes validation.
                            if(products.length >0 && products[0].productId.equals(sku)){
                                product = products[0];
                            }
                            if(product != null){
                                purchase.setProductDescription(product.name, product.description);
                            }

                            if(!nativePurchase.isAcknowledged()){
                                IAPVerificationResponse verificationResponse = IapUtil.verifyPurchase(purchase, purchase.itemType, false);
                                if (verificationResponse.isValid) {
                                    if(InAppBillingImpl.onPurchaseValidated(purchase, nativePurchase, false)){
                                        if(product != null) {
                                            // logPurchaseFinished reads product.purchases, so it
                                            // is set just before the call.
                                            products[0].purchases = purchase;
                                            IapUtil.logPurchaseFinished(product);
                                            isValid = true;
                                        }
                                    }else{
                                        isValid = false;
                                    }
                                    InAppBillingImpl.log("Background purchase is verified :" + nativePurchase.toString());
                                } else {
                                    isValid = false;
                                }
                            }else{
                                isValid = true;
                                InAppBillingImpl.log("Background purchase is already acknowledge :" + nativePurchase.toString());
                            }

                            if(isValid){
                                InAppBillingImpl.addToGlobalPurchaseDict(purchase.productId, purchase);
                            }
                        }
                    }
                }
            } else if (responseCode == 1) {
                onRealTimePurchaseCancelled();
            }
        }
        if(realTimePurchaseResponse != null) {
            InAppBillingImpl.log("background purchase response parsed :" + realTimePurchaseResponse.toString());
        }
    }

    /**
     * Each outcome replaces the stored response with a fresh one that carries no purchase: 102 for
     * cancelled, 105 for failed with any verification result, 106 for pending, and 103 for already
     * owned.
     */
    private void onRealTimePurchaseCancelled() {
        realTimePurchaseResponse = new IAPPurchaseResponse(null, 102, null);
    }

    private void onRealTimePurchaseFailed(IAPVerificationResponse response) {
        realTimePurchaseResponse = new IAPPurchaseResponse(null, 105, response);
    }


    private void onRealTimePurchasePending(){
        realTimePurchaseResponse = new IAPPurchaseResponse(null, 106, null);
    }

    private void onRealTimePurchaseAlreadyOwned() {
        realTimePurchaseResponse = new IAPPurchaseResponse(null, 103, null);
    }

    /**
     * Resets tracking, so later updates no longer match the tracked id and only null lists or
     * cancellations reach the real-time path.
     */
    public void onPurchaseFlowComplete() {
        realTimePurchaseID = "NA";
        hasPendingRealTimePurchase = false;
    }

    /**
     * Must be called before the billing flow starts. It clears the previous result, stores the sku
     * used for matching and the item type used to wrap purchases, and sets the listener to notify.
     */
    public void onRealTimePurchaseInitiated(RealTimePurchaseResponseListener responseListener, String sku,  String itemType) {
        hasPendingRealTimePurchase = true;
        realTimePurchaseResponse = null;
        this.itemType = itemType;
        this.realTimePurchaseID = sku;
        this.listener = responseListener;
    }
}
