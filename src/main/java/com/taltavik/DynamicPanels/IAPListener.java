/*
 * Receives an in-app purchase result: a purchase record on success, or only the product id on
 * failure.
 */
package com.taltavik.DynamicPanels;

import com.taltavik.riextensions.iap.IAPPurchase;

public interface IAPListener {
	public void onIAPFinished(String productId, IAPPurchase purchase);

	public void onIAPFailed(String productId);
}
