/*
 * Bridges in-app purchases to Unity by sending OnIAPPurchaseSuccess or OnIAPPurchaseFailed
 * messages to the Unity object "RI-obj". initiateIAPPurchase runs IAP.purchaseProduct on a new
 * thread and maps the response code to one of those messages. init registers the shared instance
 * as the pending-purchase listener. Purchases that finish later are then reported as successes,
 * removed from the pending list, and consumed when consumable.
 */
package com.taltavik.riextensions;

import com.taltavik.riextensions.analytics.analyticsri.collections.DictionaryKeyValueTyped;
import com.taltavik.riextensions.iap.IAP;
import com.taltavik.riextensions.iap.PendingIAPInfo;
import com.taltavik.riextensions.iap.billing.IAPPurchaseResponse;
import com.unity3d.player.UnityPlayer;

/**
 Wrapper client to expose IAP library to unity
 */
public class IapUnityClient implements IAP.PendingPurchases
{

    private static IapUnityClient instance;

    /**
     * Creates the shared instance on the first call; later calls return that same object.
     */
    public static IapUnityClient getInstance()
    {
        if (instance == null)
        {
            instance = new IapUnityClient();
        }
        return instance;
    }

    public static void init()
    {
        IAP.setPendingPurchasesListener(getInstance());
    }


    public static void initiateIAPPurchase(String productId)
    {
        UnityWrapper.logInDebugMode("Initiating IAP purchase for product: " + productId);
        // The purchase runs on a new thread so the caller returns at once. Results reach Unity
        // only as messages.
        Thread thread = new Thread(() ->
        {
            try
            {
                // A null or blank product id fails at once, and the failure message carries the
                // raw id, which may be null.
                if (productId == null|| productId.trim().isEmpty())
                {
                    UnityPlayer.UnitySendMessage("RI-obj", "OnIAPPurchaseFailed", productId);
                    return;
                }

                IAPPurchaseResponse response = IAP.purchaseProduct(productId, false, true);

                // A cancelled purchase comes back as null
                int responseCode = response == null ? IAP.RESPONSE_USER_CANCELLED : response.responseCode;
                UnityWrapper.logInDebugMode("IAP purchase response code: " + responseCode);
                // Codes 101 and 103 both count as success and differ only in the flag after the
                // comma. Codes 102 and 105 send a failure. Any other code sends no message at all.
                switch (responseCode)
                {
                    case 101:
                        // The payload is "productId,false", and the purchase is consumed only
                        // after Unity has been told.
                        UnityPlayer.UnitySendMessage("RI-obj", "OnIAPPurchaseSuccess", response.purchase.productId + "," + false);
                        IAP.consume(response.purchase);
                        break;
                    case 103:
                        UnityPlayer.UnitySendMessage("RI-obj", "OnIAPPurchaseSuccess", response.purchase.productId + "," + true);
                        IAP.consume(response.purchase);
                        break;
                    case 102:
                    case 105:
                        UnityPlayer.UnitySendMessage("RI-obj", "OnIAPPurchaseFailed", productId);
                        break;
                }
            }
            catch (Exception e)
            {
                // Exceptions are only printed, so Unity gets no failure message for them.
                e.printStackTrace();
            }
        });
        thread.start();
    }



    public static void fetchIAPPricing(String[] pointKeys)
    {
    }

    @Override
    public void onPendingPurchaseComplete(DictionaryKeyValueTyped<String, PendingIAPInfo> pendingPurchasesList)
    {
        PendingIAPInfo entry;
        try
        {
            // Each pending entry is reported as a success with a false flag and removed from the
            // pending list. It is consumed only when isConsumable is set.
            Object[] k = pendingPurchasesList.getAllKeys();
            for (int i = 0; i < k.length; i++)
            {
                entry = pendingPurchasesList.get((String)k[i]);
                UnityPlayer.UnitySendMessage("RI-obj", "OnIAPPurchaseSuccess", entry.purchase.productId + "," + false);
                IAP.removeFromPendingList(entry.purchase.productId);
                if (entry.isConsumable) IAP.consume(entry.purchase);
                UnityWrapper.logInDebugMode("Pending Purchase Complete ... " + entry.productID);
            }
        }
        catch (Exception e)
        {
            // An exception here ends the loop, so later entries in the list are not reported.
            e.printStackTrace();
        }
    }
};
