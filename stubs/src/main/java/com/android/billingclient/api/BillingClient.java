// Stand-in for com.android.billingclient.api.BillingClient (Google Play Billing Library 5-7). It answers unpaid:
// the connection succeeds; product details exist only for products a test registers (registerProduct); a purchase
// flow for a product the user owns ends with ITEM_ALREADY_OWNED, any other with USER_CANCELED, unless a test has let
// the user pay (setUserPays): then the product becomes an owned, unacknowledged purchase, delivered with OK;
// queryPurchasesAsync returns the purchases a test set (setPurchases) or bought, none by default; acknowledge and
// consume answer OK only for a purchase that exists (by token), ITEM_NOT_OWNED otherwise. Calls made while not
// connected answer SERVICE_DISCONNECTED. As in the library since version 4, the PurchasesUpdatedListener is called
// on the main thread and the other listeners on a background thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BillingClient {
    // The store's state, shared by every client, as the Play Store's is: registered products and owned purchases.
    private static final Map<String, ProductDetails> products = new LinkedHashMap<>();
    private static final Map<String, List<Purchase>> purchases = new LinkedHashMap<>();
    private static final ExecutorService callbackThreads = Executors.newCachedThreadPool();
    private static volatile boolean userPays;
    private static int orderCount;

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private volatile boolean connected;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /** Test-only: lists a product in the store, so product details queries return it. */
    public static void registerProduct(String productType, String productId, String title, String formattedPrice,
                                       long priceAmountMicros, String priceCurrencyCode) {
        synchronized (products) {
            products.put(productType + "/" + productId, new ProductDetails(productId, productType, title, "",
                    formattedPrice, priceAmountMicros, priceCurrencyCode));
        }
    }

    /** Test-only: the purchases of one product type that queryPurchasesAsync returns (none by default). */
    public static void setPurchases(String productType, Purchase... owned) {
        synchronized (purchases) {
            purchases.put(productType, new ArrayList<>(Arrays.asList(owned)));
        }
    }

    /** Test-only: whether the user pays in the purchase flows from now on (false by default and after resetStore). */
    public static void setUserPays(boolean pays) {
        userPays = pays;
    }

    /** Test-only: empties the store (no products, no purchases) and the user pays no more. */
    public static void resetStore() {
        userPays = false;
        synchronized (products) {
            products.clear();
        }
        synchronized (purchases) {
            purchases.clear();
        }
    }

    public void startConnection(final BillingClientStateListener listener) {
        connected = true;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
            }
        });
    }

    public void endConnection() {
        connected = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        final BillingResult result;
        final List<ProductDetails> found = new ArrayList<>();
        if (!connected) {
            result = disconnected();
        } else {
            result = result(BillingResponseCode.OK, "");
            synchronized (products) {
                for (QueryProductDetailsParams.Product product : params.productList) {
                    ProductDetails details = products.get(product.productType + "/" + product.productId);
                    if (details != null) {
                        found.add(details);
                    }
                }
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onProductDetailsResponse(result, found);
            }
        });
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        final BillingResult result;
        final List<Purchase> found = new ArrayList<>();
        if (!connected) {
            result = disconnected();
        } else {
            result = result(BillingResponseCode.OK, "");
            synchronized (purchases) {
                List<Purchase> owned = purchases.get(params.productType);
                if (owned != null) {
                    found.addAll(owned);
                }
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryPurchasesResponse(result, found);
            }
        });
    }

    /**
     * The flow opens for the first product. An owned product ends it with ITEM_ALREADY_OWNED; otherwise the user
     * leaves it without paying (USER_CANCELED), or, once a test let the user pay, the product is bought: an owned,
     * unacknowledged purchase that reaches the PurchasesUpdatedListener with OK.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final BillingResult flowResult;
        final BillingResult launchResult;
        List<Purchase> bought = null;
        if (!connected) {
            launchResult = disconnected();
            flowResult = launchResult;
        } else {
            launchResult = result(BillingResponseCode.OK, "");
            ProductDetails product = params.productDetailsParamsList.get(0).productDetails;
            synchronized (purchases) {
                List<Purchase> owned = purchases.get(product.productType);
                boolean isOwned = false;
                for (int i = 0; owned != null && i < owned.size(); i++) {
                    isOwned |= owned.get(i).getProducts().contains(product.getProductId());
                }
                if (isOwned) {
                    flowResult = result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned.");
                } else if (userPays) {
                    bought = Collections.singletonList(buy(activity.getPackageName(), product));
                    if (owned == null) purchases.put(product.productType, owned = new ArrayList<>());
                    owned.add(bought.get(0));
                    flowResult = result(BillingResponseCode.OK, "");
                } else {
                    flowResult = result(BillingResponseCode.USER_CANCELED, "User canceled the purchase flow.");
                }
            }
        }
        final List<Purchase> updated = bought;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                purchasesUpdatedListener.onPurchasesUpdated(flowResult, updated);
            }
        });
        return launchResult;
    }

    private static Purchase buy(String packageName, ProductDetails product) {
        try {
            orderCount++;
            JSONObject json = new JSONObject().put("orderId", "GPA.0000-" + orderCount).put("packageName", packageName)
                    .put("productId", product.getProductId()).put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0).put("purchaseToken", "token-" + orderCount + "-" + product.getProductId())
                    .put("acknowledged", false);
            return new Purchase(json.toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        final BillingResult result = connected ? owned(acknowledge(params.purchaseToken)) : disconnected();
        post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(result);
            }
        });
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        final BillingResult result = connected ? owned(consume(params.purchaseToken)) : disconnected();
        post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(result, params.purchaseToken);
            }
        });
    }

    private static boolean acknowledge(String purchaseToken) {
        synchronized (purchases) {
            for (List<Purchase> owned : purchases.values()) {
                for (int i = 0; i < owned.size(); i++) {
                    Purchase purchase = owned.get(i);
                    if (purchase.getPurchaseToken().equals(purchaseToken)) {
                        try {
                            JSONObject json = new JSONObject(purchase.getOriginalJson());
                            json.put("acknowledged", true);
                            owned.set(i, new Purchase(json.toString(), purchase.getSignature()));
                        } catch (JSONException e) {
                            throw new IllegalStateException(e);
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean consume(String purchaseToken) {
        synchronized (purchases) {
            for (List<Purchase> owned : purchases.values()) {
                for (int i = 0; i < owned.size(); i++) {
                    if (owned.get(i).getPurchaseToken().equals(purchaseToken)) {
                        owned.remove(i);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static BillingResult owned(boolean found) {
        return found ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned by the user.");
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Client is not ready, call startConnection first.");
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    private static void post(Runnable call) {
        callbackThreads.execute(call);
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchasesEnabled;

        private Builder(Context context) {
            if (context == null) throw new IllegalArgumentException("Please provide a valid Context.");
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            pendingPurchasesEnabled = true;
            return this;
        }

        public BillingClient build() {
            if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            if (!pendingPurchasesEnabled) throw new IllegalArgumentException("Support for pending purchases must be enabled.");
            return new BillingClient(listener);
        }
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private ProductType() {
        }
    }
}
