/*
 * Carries the outcome of one purchase flow: the purchase wrapper, the module's response code and
 * the server verification result. The wrapper is null for failed, cancelled, pending and
 * already-owned results.
 */
package com.taltavik.riextensions.iap.billing;

import com.taltavik.riextensions.iap.IAPPurchase;
import com.taltavik.riextensions.iap.IAPVerificationResponse;

public class IAPPurchaseResponse {
    public IAPPurchase purchase;
    public IAPVerificationResponse serverVerificationResponse;
    public int responseCode;
    /**
     * Stays -1 unless set. PurchaseUpdatesListener sets it to 103 when an owned, unconsumed item
     * is consumed.
     */
    public int secondaryResponseCode = -1;

    public IAPPurchaseResponse(IAPPurchase purchase, int responseCode, IAPVerificationResponse verificationResponse) {
        this.purchase = purchase;
        this.responseCode = responseCode;
        this.serverVerificationResponse = verificationResponse;
    }

    @Override
    public String toString() {
        return "IAPPurchaseResponse{" +
                "purchase=" + purchase +
                ", serverVerificationResponse=" + serverVerificationResponse +
                ", responseCode=" + responseCode +
                ", secondaryResponseCode=" + secondaryResponseCode +
                '}';
    }
}
