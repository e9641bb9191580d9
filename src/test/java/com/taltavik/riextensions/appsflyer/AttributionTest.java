/*
 * Drives one app launch end to end with an install referrer, a deep-link intent and AppsFlyer
 * conversion data that arrives only after the config's timeout, then checks the analytics events,
 * the stored campaignReferrer and the server refetch that the late data triggers. The server's
 * replies come from a temporary copy of the example replies. The test rewrites the BackendManager
 * reply file between phases, so each fetch or RemoteConfigManager.refetch gets a different answer.
 * The referrer and the conversion data are static settings on the library classes, so the finally
 * block resets them.
 */
package com.taltavik.riextensions.appsflyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.android.installreferrer.api.InstallReferrerClient;
import com.appsflyer.AppsFlyerLib;
import com.taltavik.riextensions.UnityWrapper;
import com.taltavik.riextensions.admanager.AdManager;
import com.taltavik.riextensions.analytics.AnalyticsTest;
import com.taltavik.riextensions.remoteConfig.RemoteConfigManager;
import com.taltavik.riextensions.remoteConfig.RemoteConfigRefetchListener;
import com.taltavik.riextensions.utilities.Storage;
import com.unity3d.player.RiPlayerActivity;
import com.unity3d.player.Start;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import servers.StudioServer;

/** Attribution (README, "Jobs", "Analytics and attribution"): install referrer, deep link, late AppsFlyer data. */
@RunWith(RobolectricTestRunner.class)
public class AttributionTest {

    /**
     * A fresh folder per test holds the copied replies, so rewriting a reply never touches the
     * shared example files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void referrerDeepLinkAndLateConversionDataReachTheServerAndTheRemoteConfig() throws Exception {
        File replies = AnalyticsTest.copyOfExampleReplies(folder.newFolder("server"));
        // The file the fake server answers the BackendManager URL with; overwriting it changes
        // only the next answer.
        File feedback = new File(replies, "backend.example/BackendManager/BackendManager.php");
        InstallReferrerClient.setInstallReferrer("utm_source=test_store&utm_campaign=spring", 1700000000, 1700000100);
        // Later than the example config's appsFlyerTimeout (0.5 s): the server feedback is fetched without it first.
        AppsFlyerLib.setConversionData(new String[] {"af_status=Non-organic", "media_source=test_network"}, 3000);
        try {
            ActivityController<RiPlayerActivity> controller = Start.launch();
            // from marks how many analytics events were logged before this run; the event lookups
            // below search only after it.
            int from = AnalyticsTest.firebaseEvents().size();
            // The deep link is set on the activity's intent before initialization; its query and
            // path come back joined in the deep-link event as
            // ref=friend&pathString=/applinks/open.
            controller.get().setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://game.example/applinks/open?ref=friend")));
            StudioServer.install(replies);
            UnityWrapper.initializeUnity("buildType=debug", "level_cap=50");
            // Once the first BackendManager request has been seen, the first feedback has already
            // been read, so the rewrite below affects only the refetch.
            assertTrue(Start.runUntil(() -> AnalyticsTest.request("https://backend.example/BackendManager/BackendManager.php") != null, 20000));
            // What the server answers once the campaign is known: another rule, another waterfall.
            Files.write(feedback.toPath(), ("{\"remote_config\": {\"sd_rule_number\": \"2\", \"params\": {\"level_cap\": \"70\"}},"
                    + " \"ads\": [{\"spot\": \"start\", \"order\": [{\"name\": \"unity\", \"timeout\": \"5000\"}]}]}").getBytes(StandardCharsets.UTF_8));

            // Each event call waits up to 20 s for the named event logged after from.
            assertEquals("utm_source=test_store&utm_campaign=spring",
                    AnalyticsTest.event(from, "ri_ir_attribution_success", 20000).getString("attribution"));
            assertEquals("ref=friend&pathString=/applinks/open",
                    AnalyticsTest.event(from, "ri_deeplink_attribution_success", 20000).getString("attribution"));
            assertNotNull(AnalyticsTest.event(from, "ri_serverFeedbackRefetch", 20000));
            // The referrer params are prefixed IR_ and the conversion params AF_:
            // utm_source=test_store becomes IR_utm_source=test_store, and
            // media_source=test_network becomes AF_media_source=test_network.
            String campaign = Storage.readData("campaignReferrer", "NA");
            assertTrue(campaign, campaign.startsWith("IR_utm_source=test_store&IR_utm_campaign=spring&AF_"));
            assertTrue(campaign, campaign.contains("AF_media_source=test_network"));
            StudioServer.Request refetch = AnalyticsTest.request("https://backend.example/BackendManager/BackendManager.php");
            // The refetch request sends the same campaign string that was stored locally, flagged
            // as a refetch.
            assertEquals("true", refetch.fields.get("isRequestForRefetch"));
            assertEquals(campaign, refetch.fields.get("campaignReferrer"));
            assertTrue(AdManager.adsInServerOrders.contains("unity"));
            // level_cap is 50 from initialization; 70 can only come from the refetched feedback.
            assertTrue(Start.runUntil(() -> "70".equals(RemoteConfigManager.getParameterValue("level_cap", null)), 20000));

            // The game's own refetch hands its listener the server's params, which a sync then applies.
            Files.write(feedback.toPath(), "{\"remote_config\": {\"sd_rule_number\": \"3\", \"params\": {\"level_cap\": \"80\"}}}".getBytes(StandardCharsets.UTF_8));
            // Null means no answer yet; an AtomicReference lets a listener called on another
            // thread hand its value to the waiting test.
            final AtomicReference<String> refetched = new AtomicReference<String>();
            RemoteConfigRefetchListener listener = new RemoteConfigRefetchListener() {
                @Override
                public void onRemoteConfigRefetchComplete(JSONObject serverFeedback, String source) {
                    // Read from the refetched parameters, not the live config, which still holds
                    // 70 until the sync below.
                    refetched.set(RemoteConfigManager.remoteConfigParametersRefetched.get("level_cap", "none") + "");
                }

                @Override
                public void onRemoteConfigRefetchFailed() {
                    refetched.set("failed");
                }
            };
            RemoteConfigManager.refetch(listener);
            assertTrue(Start.runUntil(() -> refetched.get() != null, 10000));
            assertEquals("80", refetched.get());
            // Only after this sync does the live config return the refetched 80.
            RemoteConfigManager.syncRefetchedConfigWithCurrentConfig();
            assertEquals("80", RemoteConfigManager.getParameterValue("level_cap", null));

            // A server answering with no JSON: the listener is told the refetch failed.
            Files.write(feedback.toPath(), "<html>busy</html>".getBytes(StandardCharsets.UTF_8));
            // Cleared so that the wait below needs a new answer rather than the previous "80".
            refetched.set(null);
            RemoteConfigManager.refetch(listener);
            assertTrue(Start.runUntil(() -> refetched.get() != null, 10000));
            assertEquals("failed", refetched.get());
        } finally {
            // Reset even when an assertion fails, so later tests in this JVM don't inherit this
            // test's referrer and conversion data.
            InstallReferrerClient.setInstallReferrer(null, 0, 0);
            AppsFlyerLib.setConversionData(null, 0);
        }
    }
}
