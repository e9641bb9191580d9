/*
 * Holds the fields of one store purchase together with the Play Billing object it came from.
 * Building one may also turn off interstitial ads for the user when the config asks for that.
 */
package com.taltavik.riextensions.iap;

import com.android.billingclient.api.Purchase;
import com.taltavik.riextensions.admanager.AdManager;
import com.taltavik.riextensions.remoteConfig.AppInitializeConfig;

/**
 * Represents an in-app billing purchase.
 */
public class IAPPurchase {

	public String orderId;
	public String token;
	/**
	 * time and state are stored as given and are not checked against nativePurchaseObject.
	 */
	public long time; public int state;
	public String productId;
	public String payload;
	public String originalData;

	/**
	 * Kept as Object; consume in IAP casts it back to a Play Billing Purchase.
	 */
	public Object nativePurchaseObject;
	public String productName;
	public String productDescription;
	public String itemType;
	public String packageName;
	public boolean isTestPurchase;

	/**
	 * isTestPurchase always starts false here. When the config disables ads for purchasers and the
	 * native purchase's getPurchaseState() returns 1, interstitial ads are disabled.
	 */
	public IAPPurchase(String orderId, String productId,  long time, int state,  String payload,  String token,  String originalData, Object nativePurchaseObj, String itemType, String packageName) {
		this.orderId = orderId;
		this.productId = productId;
		this.time = time;
		this.state = state;
		this.payload = payload;
		this.token = token;
		this.originalData = originalData;
		this.nativePurchaseObject = nativePurchaseObj;
		this.itemType = itemType;
		this.packageName = packageName;
		this.isTestPurchase = false;
		// In Play Billing, state 1 is PurchaseState.PURCHASED. Any exception, such as a native
		// object that is not a Purchase or a config failure, is swallowed, so the constructor
		// still completes.
		try {
			if(AppInitializeConfig.getInstance().disableAdsForPurchasers)
				if(((Purchase) nativePurchaseObj).getPurchaseState() == 1) AdManager.disableInterstitialAdForPurchaser();
		}catch (Exception ignored){}
	}

	public void setProductName(String name) {
		productName = name;
	}

	/**
	 * Sets productName as well, replacing any value set by setProductName.
	 */
	public void setProductDescription(String productName, String productDescription) {
		this.productName = productName;
		this.productDescription = productDescription;
	}

	public static IAPPurchase parseJSON(String JSONString) {
		//TODO : Write Implementation
		return  null;
	}

	public String toString()
	{
		// productName, productDescription, packageName and the native object are not included.
		return ("IAPPurchase [orderId=" + orderId + ", productId=" + productId + ", time=" + time + ", state=" + state + ", payload=" + payload + ", token=" + token +  ", originalData=" + originalData+ ",itemType="+itemType+"]");
	}
	public void toJSONString(){
		//TODO : Write Implementation
	};
}
