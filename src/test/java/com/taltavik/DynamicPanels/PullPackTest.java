/*
 * Checks that a panel's pullPack action asks the server for the IAP pack alone and that the pack
 * it gets replaces the current one. The first pack has pullPack:from=offer appended to the first
 * panel's first enter actions. Once that pack is in, the feedback file is rewritten with a second
 * pack (signature offers-2, panel offer2). Opening the menu starts the offer, whose pull request
 * is awaited. A change of view away and back then loads offer2 in place of offer.
 */
package com.taltavik.DynamicPanels;

import static com.unity3d.player.ExampleGame.runFrames;
import static com.unity3d.player.ExampleGame.runUntil;
import static org.junit.Assert.assertFalse;

import com.taltavik.riextensions.analytics.AnalyticsTest;
import com.taltavik.riextensions.pushmessage.dynamicConfig.dynamicIAP.DynamicIAPManager;
import com.unity3d.player.ExampleGame;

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

import servers.StudioServer;

/**
 * A panel's pullPack: the IAP pack alone asked of the server, the new pack loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class PullPackTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void stopTheGame() throws Exception {
        ExampleGame.stop();
    }

    /**
     * Wraps a pack as the backend's iap_pack feedback; rewriting the file changes what the next
     * request is answered with.
     */
    static void feedback(File file, JSONObject pack) throws Exception {
        Files.write(file.toPath(), ("{\"iap_pack\": {\"sd_rule_number\": \"1\", \"params\": " + pack + "}}")
                .getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void aPanelsPullPackAsksTheServerForTheIapPackAndLoadsTheNewOne() throws Exception {
        File replies = AnalyticsTest.copyOfExampleReplies(folder.newFolder("server"));
        File feedback = new File(replies, "backend.example/BackendManager/BackendManager.php");
        JSONObject pack = new JSONObject(OfferPanelsTest.pack());
        // The action's field from=offer is expected back as a request field.
        pack.getJSONArray("panels").getJSONObject(0).getJSONArray("enterActions").getJSONObject(0).getJSONArray("actions")
                .put("pullPack:from=offer");
        feedback(feedback, pack);
        System.setProperty("server.replies", replies.getPath());
        ExampleGame.start();
        runUntil(() -> DynamicIAPManager.instance != null, 30000);
        // The server's next pack: a new signature, another offer.
        JSONObject next = new JSONObject(OfferPanelsTest.pack()).put("signature", "offers-2");
        next.getJSONArray("panels").getJSONObject(0).put("id", "offer2");
        feedback(feedback, next);
        // The offer starts and pulls: the IAP pack alone is asked of the server, with the action's fields.
        ExampleGame.view = 1;
        ExampleGame.spot = 0;
        runUntil(() -> StudioServer.requests().stream().anyMatch(r -> "true".equals(r.fields.get("IAPPackOnlyRequest"))
                && "offer".equals(r.fields.get("from"))), 30000);
        // The new pack is loaded at the next change of view.
        runFrames(5);
        // A change of view away and back is what makes the pulled pack load, per the test's own
        // comment.
        ExampleGame.view = 2;
        runFrames(5);
        ExampleGame.view = 1;
        runUntil(() -> PanelManager.panelsDict.containsKey("offer2"), 30000);
        // The pulled pack replaces the old panels rather than adding to them.
        assertFalse(PanelManager.panelsDict.containsKey("offer"));
    }
}
