// Stand-in for com.android.billingclient.api.ProductDetailsResponseListener (Google Play Billing Library 5-7).
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
