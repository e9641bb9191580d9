package com.taltavik.DynamicPanels;

import static com.unity3d.player.ExampleGame.onGlThread;
import static com.unity3d.player.ExampleGame.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.taltavik.DynamicPanels.RemoteAssets.RemoteAssetManager;
import com.taltavik.ext_gamemanager.ExtensionGDX;
import com.taltavik.ext_gamemanager.assetbundles.AssetsBundleManager;
import com.taltavik.riextensions.admanager.AdManager;
import com.taltavik.riextensions.analytics.AnalyticsTest;
import com.taltavik.riextensions.pushmessage.dynamicConfig.dynamicIAP.DynamicIAPManager;
import com.taltavik.riextensions.utilities.scheduledNotifications.AlarmReceiver;
import com.unity3d.player.ExampleGame;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A skin bought in an offer panel: paid, its remote asset fulfilled (stored, its bundle downloaded), equipped by the
 * game, and its files read in place of the shipped ones.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteAssetsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void stopTheGame() throws Exception {
        ExampleGame.stop();
        BillingClient.resetStore();
    }

    static JSONArray replacing(String original, String replace) throws Exception {
        return new JSONArray().put(new JSONObject().put("original", original).put("replace", replace));
    }

    @Test
    public void aPaidOfferFulfilsARemoteSkinThatIsDownloadedEquippedAndUsed() throws Exception {
        File replies = AnalyticsTest.copyOfExampleReplies(folder.newFolder("server"));
        String md5 = AssetBundlesTest.md5(AssetBundlesTest.serveBundle(replies, "skins/gold/hero.png", "gold hero"));
        // The offer's pack carries the skin; buying it fulfils the skin. The server knows the bundle's checksum.
        JSONObject pack = new JSONObject(OfferPanelsTest.pack()).put("remoteAssets", new JSONArray().put(new JSONObject()
                .put("type", "skin").put("id", "remoteAsset_gold").put("bundle", "skins_gold")
                .put("assetsToReplaceOnLoad", replacing("skins/badge.png", "skins/gold/badge.png"))
                .put("assetsToReplaceOnEquip", replacing("skins/hero.png", "skins/gold/hero.png"))));
        pack.getJSONArray("panels").getJSONObject(0).getJSONArray("buyActions").getJSONObject(0).getJSONArray("actions")
                .put(0, "fulfillRemote:remoteAsset_gold");
        Files.write(new File(replies, "backend.example/BackendManager/BackendManager.php").toPath(),
                ("{\"iap_pack\": {\"sd_rule_number\": \"1\", \"params\": " + pack + "}, \"remote_asset\": {\"skins_gold.zip\": {\"checksum\": \""
                        + md5 + "\"}}}").getBytes(StandardCharsets.UTF_8));
        System.setProperty("server.replies", replies.getPath());
        // An older copy of the bundle was downloaded before.
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "assets_bundles_extracted/skins/gold").mkdirs();
        AlarmReceiver.getExtensionPrefs(RuntimeEnvironment.getApplication()).edit().putString(AssetsBundleManager.PRELOADED_ASSETS_BUNDLES_KEY, "skins_gold,0123").commit();
        BillingClient.registerProduct(BillingClient.ProductType.INAPP, "coins_pack", "Coins", "$0.99", 990000, "USD");
        BillingClient.setUserPays(true);
        ExampleGame.start();

        // The old copy's checksum is not the server's: it no longer counts as downloaded. The pack has come.
        runUntil(() -> AssetsBundleManager.checksumResponse != null && !AssetsBundleManager.isPreloadedBundle("skins_gold")
                && DynamicIAPManager.instance != null, 30000);
        ExampleGame.view = 1;
        ExampleGame.spot = 0;
        runUntil(() -> PanelManager.panelsDict.containsKey("offer") && PanelManager.isPanelActive(PanelManager.panelsDict.get("offer")), 30000);
        // The user pays: the product is recorded, interstitials go, and the skin is fulfilled.
        OfferPanelsTest.tap(PanelManager.panelsDict.get("offer"), "button1");
        runUntil(() -> AssetsBundleManager.isPreloadedBundle("skins_gold"), 30000);
        assertEquals("true", ExtensionGDX.readData("Dynamic_coins_pack", null));
        assertTrue(AdManager.isInterstitialAdDisabled());
        assertEquals("skins_gold", new JSONObject(ExtensionGDX.readData("remoteAsset_gold", "{}")).getString("bundle"));
        assertEquals("skins/gold/badge.png", RemoteAssetManager.checkAndReplacePath("skins/badge.png"));
        assertEquals("skins/hero.png", RemoteAssetManager.checkAndReplacePath("skins/hero.png"));

        // The game equips the skin (on its GL thread): its hero is read from the downloaded bundle.
        onGlThread(() -> {
            RemoteAssetManager.equipAsset("skin", "remoteAsset_gold");
            return null;
        });
        assertEquals("gold hero", AssetsBundleManager.checkAndReturnFileHandle("skins/hero.png").readString());
        // After a restart the stored skin is back, still equipped.
        onGlThread(() -> {
            RemoteAssetManager.init();
            return null;
        });
        assertEquals("skins/gold/hero.png", RemoteAssetManager.checkAndReplacePath("skins/hero.png"));
    }
}
