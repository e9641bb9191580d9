/*
 * Checks what the start does with the config and feedback servers' replies. With the example
 * ../server folder, the feedback's remote config overrides the game's default and a focus loss
 * uploads the analytics. With a folder that lacks the config reply and holds cut-off feedback
 * JSON, the default stays and the config failure is logged. start() clears the messages, launches,
 * installs the reply folder and calls initializeUnity with level_cap=50; event and request look up
 * logged analytics events and the requests the server saw.
 */
package com.unity3d.player;

import static com.taltavik.riextensions.analytics.AnalyticsTest.event;
import static com.taltavik.riextensions.analytics.AnalyticsTest.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.taltavik.riextensions.UnityWrapper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import servers.StudioServer;

/** What the start does with the studio's servers' replies (the example folder server/, or a broken one). */
@RunWith(RobolectricTestRunner.class)
public class ServerRepliesTest {

    /**
     * Gives each test a fresh directory, deleted afterwards; only the broken-server test uses it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void appInitConfigAndServerFeedbackAreReceivedAndApplied() throws Exception {
        // The path is relative to the working directory the tests run in.
        ActivityController<RiPlayerActivity> controller = start(new File("../server"));

        assertTrue(Start.runUntil("OnRemoteConfigInitialized", 30000));
        // level_cap is 50 in the game's defaults and 60 in the server feedback's remote_config.
        assertTrue(Start.message("OnRemoteConfigInitialized").contains("level_cap#&60"));
        // Each lookup is checked against null, as event gives null when the event was not logged
        // within the 10 s.
        assertTrue(event(0, "ri_AppInitializeConfigReceived", 10000) != null);
        assertTrue(event(0, "ri_serverFeedbackReceived", 10000) != null);
        // The config request must carry an initializeConfigRequest field with the string "true".
        assertEquals("true", request("https://config-server.example/DynamicConfiguration/AppInitializeConfig/").fields.get("initializeConfigRequest"));

        // Leaving the window uploads the analytics to the config's analyticsURL, whose {"response":"ok"} is a success.
        controller.windowFocusChanged(false);
        // requestInitiator names what started the upload, here the focus loss.
        Bundle uploaded = event(0, "ri_analyticsUploadSuccess", 10000);
        assertEquals("onWindowFocusLost", uploaded.getString("requestInitiator"));
        StudioServer.Request upload = request("https://analytics.example/Analytics/analytics_all_games.php");
        // 200 is the status the server answered the upload with.
        assertEquals(200, upload.status);
        assertTrue(upload.fields.containsKey("data"));
    }

    @Test
    public void missingConfigAndBrokenFeedbackLeaveTheDefaults() throws Exception {
        File replies = folder.newFolder("server");
        File feedback = new File(replies, "backend.example/BackendManager/BackendManager.php");
        feedback.getParentFile().mkdirs();
        // The JSON is cut off before its closing braces, so the feedback's level_cap of 60 must
        // not be applied.
        Files.write(feedback.toPath(), "{\"remote_config\": {\"params\": {\"level_cap\": \"60\"".getBytes(StandardCharsets.UTF_8));
        start(replies);

        assertTrue(Start.runUntil("OnRemoteConfigInitialized", 30000));
        assertTrue(Start.message("OnRemoteConfigInitialized").contains("level_cap#&50"));
        // With no reply file for the config request the server answers 404, which the app logs
        // with reason HTTP_404.
        assertEquals("HTTP_404", event(0, "ri_AppInitializeConfigFailed", 10000).getString("reason"));
        assertEquals(404, request("https://config-server.example/DynamicConfiguration/AppInitializeConfig/").status);
    }

    /** The app launched with the server answering from that folder, and the game's initializeUnity call. */
    private static ActivityController<RiPlayerActivity> start(File replies) {
        UnityPlayer.clearSentMessages();
        ActivityController<RiPlayerActivity> controller = Start.launch();
        // Installed after launch(), which installs a server from a system property, so this folder
        // is the one set last.
        StudioServer.install(replies);
        // level_cap=50 is the default that the first test expects the feedback to override and the
        // second expects to stay.
        UnityWrapper.initializeUnity("buildType=debug&&unity_key=test-game", "level_cap=50");
        return controller;
    }
}
