/*
 * Receives the final response of a real-time purchase from PurchaseUpdatesListener.
 */
package com.taltavik.riextensions.iap.billing;

public interface RealTimePurchaseResponseListener {
    void onPurchaseFinished(IAPPurchaseResponse response);
}
