package com.taltavik.riextensions.pushmessage.dynamicConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.taltavik.riextensions.UnityWrapper;
import com.taltavik.riextensions.iap.IAPPurchase;
import com.taltavik.riextensions.pushmessage.dynamicConfig.dynamicIAP.DynamicIAPManager;
import com.taltavik.riextensions.pushmessage.dynamicConfig.dynamicIAP.DynamicIAPProduct;
import com.taltavik.riextensions.utilities.Utility;
import com.unity3d.player.Start;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import servers.StudioServer;

/**
 * The dynamic IAP shop under Unity: the example server's iap_pack read at start-up, its products' art downloaded, their prices
 * asked of billing, and the game's shop (the DynamicConfigListener it sets) told what is ready and how a purchase went.
 */
@RunWith(RobolectricTestRunner.class)
public class DynamicIAPShopTest {

    @After
    public void resetTheStore() {
        BillingClient.resetStore();
    }

    @Test
    public void theServersProductsAreDownloadedPricedAndBoughtUnpaid() throws Exception {
        BillingClient.registerProduct(BillingClient.ProductType.INAPP, "starter_pack", "Starter pack (Example Game)", "$1.99", 1990000, "USD");
        final List<String> heard = new CopyOnWriteArrayList<>();

        Start.launch();
        StudioServer.install(new File("../server"));
        // The game's shop listens (Unity's C# would set it through a proxy) before the extensions start.
        DynamicConfigManager.setDynamicConfigListener(new DynamicConfigManager.DynamicConfigListener() {
            @Override
            public void onDynamicIAPReady(DynamicIAPProduct product, boolean fromSpots) {
                heard.add("ready " + product.product_ID + " " + product.productCurrency + " " + product.productPrice + " " + fromSpots);
            }

            @Override
            public void onIapPackReceived(JSONObject pack) {
                heard.add("pack " + pack.optJSONObject("params").optString("signature"));
            }

            @Override
            public void onPurchaseCancelled(DynamicIAPProduct product) {
                heard.add("cancelled " + product.product_ID);
            }

            @Override
            public void onPurchaseComplete(DynamicIAPProduct product, String productId) {
                heard.add("complete " + productId);
            }

            @Override
            public boolean onPendingPurchaseCompeted(DynamicIAPProduct product, IAPPurchase purchase) {
                return false;
            }
        });
        UnityWrapper.initializeUnity("buildType=debug", "level_cap=50");
        assertTrue(Start.runUntil(() -> DynamicIAPManager.iapProductsInitialized, 30000));

        File dir = RuntimeEnvironment.getApplication().getDir("dynamiciap", 0);
        assertTrue(new File(dir, "starter/skeleton.json").length() > 0);
        assertTrue(new File(dir, "starter/skeleton.png").length() > 0);
        assertTrue(Utility.readData("iap_dynamic_config", "").contains("shop-1"));
        assertEquals("winter", Utility.readData("shop_theme", null));
        // The listed product is priced and ready at its spots; billing knows no price for the other.
        assertEquals("[pack shop-1, ready starter_pack USD 1.99 true]", heard.toString());
        assertNull(((DynamicIAPProduct) DynamicIAPManager.iapProducts.get("unlisted_pack")).productPrice);
        // The store's title without its app name; the art of a pack with no asset_id lies in the folder itself.
        assertEquals("Starter pack", ((DynamicIAPProduct) DynamicIAPManager.iapProducts.get("starter_pack")).productName);
        assertTrue(((DynamicIAPProduct) DynamicIAPManager.iapProducts.get("unlisted_pack")).jsonFile.exists());

        // The shop's buy button: the user does not pay.
        ((DynamicIAPProduct) DynamicIAPManager.iapProducts.get("starter_pack")).performAction(false);
        assertTrue(Start.runUntil(() -> heard.size() == 3, 30000));
        assertEquals("cancelled starter_pack", heard.get(2));
    }
}
