package com.taltavik.DynamicPanels;

import static com.unity3d.player.ExampleGame.game;
import static com.unity3d.player.ExampleGame.onGlThread;
import static com.unity3d.player.ExampleGame.runFrames;
import static com.unity3d.player.ExampleGame.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.taltavik.ext_gamemanager.ExtensionGDX;
import com.taltavik.ext_gamemanager.PlatformService;
import com.taltavik.ext_gamemanager.SoundManager;
import com.taltavik.riextensions.admanager.AdManager;
import com.taltavik.riextensions.analytics.AnalyticsTest;
import com.taltavik.riextensions.pushmessage.dynamicConfig.dynamicIAP.DynamicIAPManager;
import com.unity3d.player.ExampleGame;
import com.unity3d.player.Start;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The offer panels as the example game hosts them: a pack from the server feedback drawn over the game, its actions
 * run at their types.
 */
@RunWith(RobolectricTestRunner.class)
public class OfferPanelsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static String pack() throws Exception {
        return new String(Files.readAllBytes(new File("../src/test/resources/com/taltavik/DynamicPanels/offers.json").toPath()),
                StandardCharsets.UTF_8);
    }

    /** A touch on the panel's bone, where the game's screen shows it. */
    static void tap(Panel panel, String bone) throws Exception {
        onGlThread(() -> {
            int x = (int) panel.animation.skeleton.findBone(bone).getWorldX();
            int y = (int) panel.animation.skeleton.findBone(bone).getWorldY();
            return game().touchDown(x, y, 0, 0) & game().touchUp(x, y, 0, 0);
        });
    }

    @After
    public void stopTheGame() throws Exception {
        ExampleGame.stop();
        BillingClient.resetStore();
        ExampleGame.defaultPanels = null;
        ExampleGame.view = 0;
        ExampleGame.spot = -1;
        // (what a new process would not have: the last start's shop and confetti)
        DynamicIAPManager.instance = null;
        BurstingConfettiGeneratorTimeBased._deallocateStatic();
    }

    @Test
    public void aServerPackIsDrawnOverTheGameAndItsActionsRun() throws Exception {
        File replies = AnalyticsTest.copyOfExampleReplies(folder.newFolder("server"));
        Files.write(new File(replies, "backend.example/BackendManager/BackendManager.php").toPath(),
                ("{\"iap_pack\": {\"sd_rule_number\": \"1\", \"params\": " + pack() + "}}").getBytes(StandardCharsets.UTF_8));
        System.setProperty("server.replies", replies.getPath());
        BillingClient.registerProduct(BillingClient.ProductType.INAPP, "coins_pack", "Coins", "$0.99", 990000, "USD");
        ExampleGame.start();
        // The pack has come (the dynamic IAP config is read from the same feedback right after); the game opens its menu.
        runUntil(() -> DynamicIAPManager.instance != null, 30000);
        ExampleGame.view = 1;
        ExampleGame.spot = 0;
        runUntil(() -> PanelManager.panelsDict.containsKey("offer") && PanelManager.isPanelActive(PanelManager.panelsDict.get("offer")), 30000);
        // Drawn over the game each frame: the panel's skeleton, its price label (the store's price, asked at load).
        runFrames(10);
        assertEquals(2, (int) onGlThread(() -> game().batch.renderCalls));
        Panel offer = PanelManager.panelsDict.get("offer");
        assertEquals("USD@0.99", offer.getValueForVariable("coins_pack", "Buy"));
        // Its enter actions ran: the event logged, the sound played.
        assertTrue(AnalyticsTest.event(0, "ri_offer_shown", 5000).getString("offer").equals("coins"));
        assertTrue(SoundManager.isLoaded(PlatformService.getHashCode("sfx/offer")));
        // Once the enter anim has played, both of its callbacks ran, the one named for an anim too.
        runUntil(() -> "yes".equals(ExtensionGDX.readData("offer_entered", null)), 5000);
        assertEquals("yes", ExtensionGDX.readData("offer_anim_done", null));
        // The expired offer did not start; its expire actions ran once.
        assertFalse(PanelManager.isPanelActive(PanelManager.panelsDict.get("old_offer")));
        assertEquals("expired", ExtensionGDX.readData("old_offer_state", null));
        assertEquals("true", ExtensionGDX.readData("expired_old_offer", null));
        // The live pack is kept for the next start.
        assertTrue(new String(Files.readAllBytes(saved().toPath()), StandardCharsets.UTF_8).contains("offers-1"));
        // A child's child is found by its ID.
        assertEquals("offer_badge_label", PanelManager.getInstance().getPanel("offer_badge_label").ID);

        // A tap on the buy button: the user does not pay, so the failure actions show a message.
        tap(offer, "button1");
        runUntil(() -> Start.hostEvents().contains("device: dialog \"Notice\" \"Purchase failed\" [Ok]"), 30000);
        assertEquals("no", ExtensionGDX.readData("Dynamic_coins_pack", "no"));

        // A tap on the other button: a rewarded video (fetched on the first tap), whose reward fulfils the game's
        // coins; then the buy actions store the choice and finish the panels.
        tap(offer, "button2");
        runUntil(() -> AdManager.isDownloaded("video1"), 30000);
        tap(offer, "button2");
        runUntil(() -> !ExampleGame.fulfilled.isEmpty(), 30000);
        assertEquals("[{coins=50}]", ExampleGame.fulfilled.toString());
        runUntil(() -> "yes".equals(ExtensionGDX.readData("offer_taken", null)), 5000);
        runFrames(2);
        assertFalse(PanelManager.isPanelActive(offer));
    }

    static File saved() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), PanelManager.SAVED_PACK_JSON);
    }

    /** Starts the game on the example replies without an offer pack, the game shipping its own panels, and opens the menu. */
    static void startWithoutALivePack(File folder) throws Exception {
        File replies = AnalyticsTest.copyOfExampleReplies(folder);
        File feedback = new File(replies, "backend.example/BackendManager/BackendManager.php");
        JSONObject reply = new JSONObject(new String(Files.readAllBytes(feedback.toPath()), StandardCharsets.UTF_8));
        reply.remove("iap_pack");
        Files.write(feedback.toPath(), reply.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("server.replies", replies.getPath());
        ExampleGame.defaultPanels = new JSONObject(pack());
        ExampleGame.defaultPanels.getJSONArray("panels").getJSONObject(0).put("id", "shipped_offer");
        int from = AnalyticsTest.firebaseEvents().size();
        ExampleGame.start();
        AnalyticsTest.event(from, "ri_ext_initialized", 30000);
        ExampleGame.view = 1;
        ExampleGame.spot = 0;
    }

    @Test
    public void withoutALivePackTheSavedPackIsShownBeforeTheGamesOwnWithItsConfetti() throws Exception {
        String pack = pack().replace("\"playSound:sfx/offer\"", "\"playSound:sfx/offer\", \"playConfetti:scale-2\"");
        Files.write(saved().toPath(), pack.getBytes(StandardCharsets.UTF_8));
        startWithoutALivePack(folder.newFolder("server"));
        runUntil(() -> PanelManager.panelsDict.containsKey("offer") && PanelManager.isPanelActive(PanelManager.panelsDict.get("offer")), 30000);
        assertFalse(PanelManager.panelsDict.containsKey("shipped_offer"));
        // The offer's confetti (its frame sets are three textures) is drawn after the panel's skeleton and label.
        runUntil(() -> {
            try {
                return onGlThread(() -> game().batch.renderCalls) > 2;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 30000);
    }

    @Test
    public void withNothingSavedTheGamesOwnPanelsAreShown() throws Exception {
        startWithoutALivePack(folder.newFolder("server"));
        runUntil(() -> PanelManager.panelsDict.containsKey("shipped_offer")
                && PanelManager.isPanelActive(PanelManager.panelsDict.get("shipped_offer")), 30000);
    }
}
