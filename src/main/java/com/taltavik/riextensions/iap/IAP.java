/*
 * Static entry point for in-app billing: it starts billing setup on a background thread, answers
 * product and subscription queries, and runs purchases and consumption through InAppBillingImpl.
 * It also keeps a per-product pending record in Storage under the key "pending_" plus the product
 * id. A product purchase writes that record before the billing flow and deletes it afterwards
 * unless the result says the flow is unfinished. restorePendingPurchases later pairs stored
 * records with held purchases and hands them to dynamic products or the pending-purchase listener.
 * Query methods block the calling thread until billing reports ready, while purchase methods
 * return a failed response when it is not ready.
 */
package com.taltavik.riextensions.iap;

import com.android.billingclient.api.Purchase;
import com.taltavik.riextensions.InitTracker;
import com.taltavik.riextensions.analytics.analyticsri.collections.DictionaryKeyValueTyped;
import com.taltavik.riextensions.iap.billing.IAPPurchaseResponse;
import com.taltavik.riextensions.iap.billing.InAppBillingImpl;
import com.taltavik.riextensions.pushmessage.dynamicConfig.dynamicIAP.DynamicIAPManager;
import com.taltavik.riextensions.pushmessage.dynamicConfig.dynamicIAP.DynamicIAPProduct;
import com.taltavik.riextensions.ui.dialogbox.DialogboxListener;
import com.taltavik.riextensions.ui.dialogbox.DialogboxManager;
import com.taltavik.riextensions.utilities.Debug;
import com.taltavik.riextensions.utilities.DictionaryKeyValue;
import com.taltavik.riextensions.utilities.Storage;
import com.taltavik.riextensions.utilities.Utility;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class IAP {

    /**
     * Result codes for callers; RESPONSE_FAILED is what the purchase methods return when billing
     * is not ready, and RESPONSE_PENDING as a response's secondary code keeps the pending record
     * in storage.
     */
    public static final int RESPONSE_OK = 101;
    public static final int RESPONSE_USER_CANCELLED = 102;
    public static final int RESPONSE_NOT_CONSUMED = 103;
    public static final int RESPONSE_NOT_OWNED = 104;
    public static final int RESPONSE_FAILED = 105;
    public static final int RESPONSE_PENDING = 106;

    /**
     * When set, showMessageBox sends only the message and request code here instead of opening a
     * dialog.
     */
    private static MessageListener messageListener; // For UI

    /**
     * Holds the executor of the latest init call so that a repeated init can stop it.
     */
    private static ExecutorService initExecutor;
    public static void init(){
        debugLog("init");
        // shutdownNow interrupts a still-running earlier setup before a new one is started.
        if (initExecutor != null) {
            initExecutor.shutdownNow();
            initExecutor = null;
        }

        initExecutor = Executors.newSingleThreadExecutor();

        // init returns at once; the setup steps run in order on the executor thread.
        initExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // An exception in any step skips the rest, including the purchase-update query,
                // and marks the module failed.
                try {
                    InitTracker.onModuleInitStarted("InAppBilling");
                    InAppBillingImpl.init();
                    IapUtil.init();
                    InAppBillingImpl.queryForPurchaseUpdates();
                    InitTracker.onModuleInitComplete("InAppBilling",InitTracker.status.success);
                }catch (Exception e){
                    InitTracker.onModuleInitComplete("InAppBilling",InitTracker.status.failed);
                }

            }
        });
    }


    /**
     * Does nothing until billing is ready. For each purchase InAppBillingImpl holds, keyed by
     * product id, that still has a stored pending record, it builds a PendingIAPInfo. It keeps
     * that record for the listener unless a matching dynamic product claims it. Exceptions are
     * printed and dropped.
     */
    public static void restorePendingPurchases() {
        try {
            if (!InAppBillingImpl.isIsReady())
                return;
            DictionaryKeyValueTyped<String, PendingIAPInfo> temp = new DictionaryKeyValueTyped<>();
            Object[] keys = InAppBillingImpl.getPurchases().getAllKeys();
            for (int i = 0; i < keys.length; i++) {
                IAPPurchase purchase = (IAPPurchase) InAppBillingImpl.getPurchases().get((String) keys[i]);
                String productId = (String)keys[i];
                // read data from the storage
                String data = getPendingPurchaseData(productId);
                if (data != null) {
                    InAppBillingImpl.log("<<PendingPurchase>> has data for pending purchase " + data);
                    PendingIAPInfo info = new PendingIAPInfo(purchase, data);

                    // Products absent from the dynamic map keep their record; a dynamic product
                    // whose onPendingPurchaseCompleted returns false keeps it too.
                    if(DynamicIAPManager.iapProducts != null && DynamicIAPManager.iapProducts.get(productId) != null){
                        Object[] tempKeys = DynamicIAPManager.iapProducts.getAllKeys();
                        for (int j = 0; j < tempKeys.length; j++) {
                            if (!tempKeys[j].equals(productId)) continue;
                            DynamicIAPProduct entry = (DynamicIAPProduct) DynamicIAPManager.iapProducts.get(tempKeys[j]);
                            if(!entry.onPendingPurchaseCompleted(info.purchase))
                                    temp.put(productId, info);
                            }
                        }
                    else
                        temp.put(productId, info);

                }
            }
            if (InAppBillingImpl.getPendingPurchaseListener() != null && temp.size() > 0)
                InAppBillingImpl.getPendingPurchaseListener().onPendingPurchaseComplete(temp);
            // An empty result, whether nothing was pending or every dynamic product handled its
            // record, starts a fresh asynchronous purchase-update query instead.
            if (temp.size() == 0)
                InAppBillingImpl.queryForPurchaseUpdatesAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * For productID "gold" the key is "pending_gold"; the stored value is
     * PendingIAPInfo.toString(), which getPendingPurchaseData reads back and
     * restorePendingPurchases passes to PendingIAPInfo.
     */
    public static void saveDataInStorage(PendingIAPInfo target) {
        Storage.saveData("pending_" + target.productID, target.toString());
        InAppBillingImpl.log("<<PendingPurchase>> Adding to list " + target.productID);
    }

    public static void setMessageListener(MessageListener listener) {
        messageListener = listener;
    }

    public static void setPendingPurchasesListener(PendingPurchases listener){
        InAppBillingImpl.setPendingPurchaseListener(listener);
    }

    public interface PendingPurchases{
        void onPendingPurchaseComplete(DictionaryKeyValueTyped<String, PendingIAPInfo> pendingPurchases);
    }

    /**
     * Blocks until billing is ready. An empty array returns null without querying; a null array
     * throws inside the try, is reported, and also gives null.
     */
    public static IAPProduct[] getProductInfoById(String[] productIds) {
        debugLog("getProductInfoById: called");
        checkInitialization();
        try {
            if (productIds.length > 0)
                return InAppBillingImpl.queryProducts(productIds);

        } catch (Throwable ve) {
            ve.printStackTrace();
            Utility.reportError("IAP->getProductInfoById", ve);
        }
        return null;
    }

    /**
     * Same error handling as the single-list overload, but both arrays are passed on without a
     * length check.
     */
    public static IAPProduct[] getProductInfoById(String[] productIds, String[] subscriptionIds) {
        debugLog("getProductInfoById: called");
        checkInitialization();
        try {
            return InAppBillingImpl.queryIapsAndSubs(productIds, subscriptionIds);
        } catch (Throwable ve) {
            ve.printStackTrace();
            Utility.reportError("IAP->getProductInfoById", ve);
        }
        return null;
    }

    /**
     * The earlier pending state is read first, then a fresh record is written under the same key,
     * and then the billing flow runs. Afterwards the record is removed if the result is final and
     * no record existed before. A record that existed before is removed only when IapUtil reports
     * the purchase finished. For example, a no-internet server verification keeps the record for
     * restorePendingPurchases.
     */
    public static IAPPurchaseResponse purchaseProduct(String productId, boolean isConsumable, boolean checkSubscriptionWhenOwned) {
        if(!InAppBillingImpl.isIsReady()) {
            return new IAPPurchaseResponse(null, RESPONSE_FAILED, null);
        }
        // check if already in pending list
        // this is the case when a purchase was paid but not yet finished and is still kept in storage
        boolean inpendingList = getPendingPurchaseData(productId) != null;
        // add to the list
        addToPendingList(productId, isConsumable, null);
        // The pending-purchase listener must be set through setPendingPurchasesListener before
        // buying, or this throws NullPointerException.
        if (InAppBillingImpl.getPendingPurchaseListener() == null)
            throw new NullPointerException("Pending Purchase Listener Cannot be null");
        debugLog("purchaseProduct " + productId);
        checkInitialization();
        IAPPurchaseResponse purchaseResponse = InAppBillingImpl.purchaseProduct(productId,checkSubscriptionWhenOwned);
        if (canRemoveFromPendingList(purchaseResponse) && !inpendingList)
            removeFromPendingList(productId);
        else if (purchaseResponse != null && IapUtil.isPurchaseFinished(purchaseResponse.purchase))
            removeFromPendingList(productId);
        return purchaseResponse;
    }

    /**
     * Builds the record and saves it at once; outputIds may be null, as the three-argument
     * purchaseProduct passes.
     */
    public static PendingIAPInfo addToPendingList(String productId, boolean isConsumeable, DictionaryKeyValue outputIds) {
        PendingIAPInfo info = new PendingIAPInfo(productId, isConsumeable, outputIds);
        IAP.saveDataInStorage(info);
        return info;
    }

    /**
     * Returns true for a null response. With a server verification present, it returns true unless
     * the status is NO_INTERNET; without one, true unless secondaryResponseCode is
     * RESPONSE_PENDING (106).
     */
    private static boolean canRemoveFromPendingList(IAPPurchaseResponse purchaseResponse) {
        // A purchase flow that did not complete (no internet, or still pending) stays in the pending list,
        // so it can be resumed later by restorePendingPurchases.
        if(purchaseResponse == null) return true;
        if(purchaseResponse.serverVerificationResponse != null)
            return !purchaseResponse.serverVerificationResponse.response.equals(IAPVerificationResponse.NO_INTERNET); // and the rest of the cases should be removed from pendingList
        else
            return purchaseResponse.secondaryResponseCode != RESPONSE_PENDING;
    }

    /**
     * Same flow as the other purchaseProduct, but the fresh record copies consumability and
     * outputIds from pendingIAPInfo, which must not be null.
     */
    public static IAPPurchaseResponse purchaseProduct(String productId, PendingIAPInfo pendingIAPInfo, boolean checkSubscriptionWhenOwned) {
        if(!InAppBillingImpl.isIsReady()) {
            return new IAPPurchaseResponse(null, RESPONSE_FAILED, null);
        }
        // check if already in pending list
        // this is the case when a purchase was paid but not yet finished and is still kept in storage
        boolean inpendingList = getPendingPurchaseData(productId) != null;
        // add to the list
        addToPendingList(productId, pendingIAPInfo.isConsumable, pendingIAPInfo.outputIds);
        if (InAppBillingImpl.getPendingPurchaseListener() == null)
            throw new NullPointerException("Pending Purchase Listener Cannot be null");
        debugLog("purchaseProduct " + productId);
        checkInitialization();
        IAPPurchaseResponse purchaseResponse = InAppBillingImpl.purchaseProduct(productId,checkSubscriptionWhenOwned);
        if (canRemoveFromPendingList(purchaseResponse) && !inpendingList)
            removeFromPendingList(productId);
        else if (purchaseResponse != null && IapUtil.isPurchaseFinished(purchaseResponse.purchase))
            removeFromPendingList(productId);
        return purchaseResponse;
    }

    /**
     * Only consume Products, not subscriptions
     */
    public static void consume(IAPPurchase purchase) {
        debugLog("consume " + purchase.productId);
        checkInitialization();
        // nativePurchaseObject must be a Play Billing Purchase, or the cast throws
        // ClassCastException.
        InAppBillingImpl.consumePurchase((Purchase) purchase.nativePurchaseObject, false);
    }

    /**
     * The activity argument is not used.
     */
    public static void onExit(Object activity) {
        InAppBillingImpl.onExit();
    }

    /**
     * Polls readiness every 1000 ms on the calling thread with no timeout; it returns at once when
     * billing is already ready.
     */
    private static void checkInitialization() {
        if (!InAppBillingImpl.isIsReady()) {
            debugLog("IAP not initialized, waiting...");
        }

        while (!InAppBillingImpl.isIsReady()) {
            Utility.sleepThread(1000);
        }
    }

    public static void removeFromPendingList(String productID) {
        removeFromStorage(productID);

    }

    public static void removeFromStorage(String productID) {
        Storage.removeData("pending_" + productID);
        InAppBillingImpl.log("<<PendingPurchase>> Removing From List " + productID);

    }

    public static IAPProduct[] getSubscriptionInfoById(String[] subcriptionIds) {
        debugLog("getProductInfoById: called");
        checkInitialization();
        try {
            return InAppBillingImpl.querySubs(subcriptionIds);
        } catch (Throwable ve) {
            ve.printStackTrace();
            Utility.reportError("IAP->getProductInfoById", ve);
        }
        return null;
    }

    /**
     * Unlike purchaseProduct, this writes no pending record and needs no pending-purchase
     * listener.
     */
    public static IAPPurchaseResponse purchaseSubscription(String productID, boolean checkSubscriptionWhenOwned) {
        if(!InAppBillingImpl.isIsReady()) {
            return new IAPPurchaseResponse(null, RESPONSE_FAILED, null);
        }

        debugLog("purchaseSubscription " + productID);
        checkInitialization();
        return InAppBillingImpl.purchaseSubs(productID, checkSubscriptionWhenOwned);
    }

    private static void debugLog(String s) {
        Debug.print("IAP >> " + s);
    }

    /**
     * With a messageListener set, type, options and listener are ignored, so the DialogboxListener
     * gets no callback from this path.
     */
    public static void showMessageBox(int type, String message, String requestCode, String[] options, DialogboxListener listener) {
        if (messageListener != null) {
            messageListener.showMessage(message, requestCode);
        } else {
            DialogboxManager.showOptionsDialog(type, message, requestCode, options, listener);
        }

    }

    /**
     * Returns null when no record exists, which the callers treat as not pending.
     */
    private static String getPendingPurchaseData(String productId) {
        return Storage.readData("pending_" + productId, null);
    }
}
