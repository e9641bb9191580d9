package com.unity3d.player;

import static com.taltavik.riextensions.analytics.AnalyticsTest.request;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.R;
import com.taltavik.riextensions.UnityWrapper;
import com.taltavik.riextensions.admanager.promoanims.PromoAnimationManager;
import com.taltavik.riextensions.admanager.promoanims.PromoSpot;
import com.taltavik.riextensions.pushmessage.PushMessageManager;
import com.taltavik.riextensions.ui.webView.implementations.PromoAdInterface;
import com.taltavik.riextensions.utilities.Utility;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import servers.StudioServer;

/**
 * Promo web views: registered from the server feedback's notification (server/), driven by Unity's calls, and the
 * page's bridge "Android". A page's JavaScript does not run under Robolectric: the bridge's methods are called as the
 * page would call them, on a thread of their own.
 */
@RunWith(RobolectricTestRunner.class)
public class PromoWebViewTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The spots an earlier launch in this JVM set up (statics outlive a launch). */
    private static PromoSpot[] earlierSpots;

    @Test
    public void thePromoActionIsRegisteredItsFilesFetchedAndSetUpAgainOnTheNextLaunch() throws Exception {
        start(new File("../server"));
        spotsReady();
        assertEquals("true", new JSONObject(Utility.readData("promo_action_json", "null")).getString("promo_action_isregistered"));
        File dir = RuntimeEnvironment.getApplication().getDir("promoAnim", Context.MODE_PRIVATE);
        // page.php is fetched by POST for its spot and kept as menu_page.html; promo.css is downloaded, yes.png copied.
        assertArrayEquals(read(new File("../server/promo.example/promo/page.php")), read(new File(dir, "menu_page.html")));
        assertEquals("menu", request("https://promo.example/promo/page.php").fields.get("spotID"));
        assertArrayEquals(read(new File("../server/promo.example/promo/promo.css")), read(new File(dir, "promo.css")));
        assertArrayEquals(read(new File("../src/main/assets/donotdelete/yes.png")), read(new File(dir, "yes.png")));

        // The next launch: the server no longer sends the notification (nor the page); the saved action sets the spots up.
        File replies = folder.newFolder("server");
        File feedback = new File(replies, "backend.example/BackendManager/BackendManager.php");
        feedback.getParentFile().mkdirs();
        Files.write(feedback.toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        start(replies);
        spotsReady();
        assertEquals(404, request("https://promo.example/promo/page.php").status);
        UnityWrapper.loadPromoAd(0);
        assertTrue(Start.runUntil("OnPromoAdLoaded", 5000));
    }

    @Test
    public void unityLoadsShowsHidesAndClosesThePromoOfASpot() throws Exception {
        Activity activity = start(new File("../server")).get();
        UnityWrapper.initializePromoAd(1280, 720, false);
        assertTrue(Start.runUntil("OnDeviceMetricsReceived", 5000));
        spotsReady();
        // save_me (11) has no promo from the server: nothing is loaded, nothing thrown back.
        UnityWrapper.loadPromoAd(11);
        UnityWrapper.loadPromoAd(0);
        assertTrue(Start.runUntil("OnSendPromoUrl", 5000));
        assertEquals("0", Start.message("OnPromoAdLoaded"));
        assertEquals("0,internal:page.php", Start.message("OnSendPromoUrl"));
        // No spot (-1) closes it; the next load of the spot loads it again.
        UnityWrapper.loadPromoAd(-1);
        UnityPlayer.clearSentMessages();
        UnityWrapper.loadPromoAd(0);
        assertTrue(Start.runUntil("OnSendPromoUrl", 5000));
        assertEquals("0", Start.message("OnPromoAdLoaded"));

        UnityWrapper.showPromoAd(0);
        assertTrue(Start.runUntil("OnPromoAdShown", 5000));
        // The Robolectric screen is 320x470: spot position 40,600 and size 320,180 of the 1280x720 design, y from the bottom.
        assertEquals("0,10.0,78.33331,80.0,117.5", Start.message("OnPromoAdShown"));
        File page = new File(RuntimeEnvironment.getApplication().getDir("promoAnim", Context.MODE_PRIVATE), "menu_page.html");
        assertTrue(Start.hostEvents().toString(), Start.hostEvents().contains("device: webview file:///" + page));
        UnityWrapper.hidePromoAd();
        assertTrue(Start.runUntil("OnPromoAdHidden", 5000));
        UnityWrapper.unhidePromoAd();
        assertTrue(Start.runUntil("OnPromoAdUnhidden", 5000));
        UnityWrapper.closePromoAd();
        Start.runFor(100);
        assertNull(activity.findViewById(R.id.promo_webview));

        // shop (10), a spot id past the ten first named, with the server's remote page.
        UnityPlayer.clearSentMessages();
        UnityWrapper.loadPromoAd(10);
        assertTrue(Start.runUntil("OnSendPromoUrl", 5000));
        assertEquals("10,https://promo.example/promo/page.php", Start.message("OnSendPromoUrl"));
    }

    @Test
    public void thePagesBridgeClosesOpensLinksAndActivitiesShowsMessagesAndLogsEvents() throws Exception {
        Activity activity = start(new File("../server")).get();
        spotsReady();
        UnityWrapper.loadPromoAd(0);
        UnityWrapper.showPromoAd(0);
        assertTrue(Start.runUntil("OnPromoAdShown", 5000));
        WebView webView = activity.findViewById(R.id.promo_webview);
        final PromoAdInterface android = (PromoAdInterface) shadowOf(webView).getJavascriptInterface("Android");

        page(() -> android.logAnalyticsEvent("promo_click", "{\"spot\":\"menu\"}"));
        page(() -> android.openURL("https://promo.example/promo/page.php"));
        page(() -> android.openURLInWebView("https://promo.example/promo/page.php"));
        page(() -> android.showMessage("Promo", "Thanks for playing", new String[] {"OK"}));
        // A store link the page follows leaves the web view.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "market://details?id=com.taltavik.deadtownzombie3d"));
        Start.runFor(300);
        String events = Start.hostEvents().toString();
        assertTrue(events, events.contains("device: intent android.intent.action.VIEW https://promo.example/promo/page.php"));
        assertTrue(events, events.contains("device: activity com.taltavik.riextensions.admanager.implementations.ServerSideAdWebViewActivity launched"));
        assertTrue(events, events.contains("device: webview https://promo.example/promo/page.php"));
        assertTrue(events, events.contains("device: dialog \"Promo\""));
        assertTrue(events, events.contains("device: intent android.intent.action.VIEW market://details?id=com.taltavik.deadtownzombie3d"));
        assertTrue(loggedEvent("sv_promo_click", "menu"));

        page(android::closeAd);
        Start.runFor(100);
        assertNull(activity.findViewById(R.id.promo_webview));
    }

    @Test
    public void aNotificationWorkerStillWaitingForTheServerFeedbackStopsWhenANewerOneIsStarted() throws Exception {
        ExtensionManager.serverFeedbackJSON = null;
        Thread waiting = new Thread(PushMessageManager::getNotificationFromServer);
        waiting.start();
        // As PushMessageManager._init does on the next launch, before it starts its own worker.
        waiting.interrupt();
        waiting.join(1000);
        assertFalse(waiting.isAlive());
    }

    /** The app launched with the server answering from that folder, and the game's initializeUnity call. */
    private static ActivityController<RiPlayerActivity> start(File replies) {
        UnityPlayer.clearSentMessages();
        earlierSpots = PromoAnimationManager.PROMO_SPOTS;
        ActivityController<RiPlayerActivity> controller = Start.launch();
        StudioServer.install(replies);
        UnityWrapper.initializeUnity("buildType=debug", "level_cap=50");
        return controller;
    }

    /** Runs the app until this launch has set up the spots the server lists (shop, the last, is ready). */
    private static void spotsReady() throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        PromoSpot[] spots;
        while ((spots = PromoAnimationManager.PROMO_SPOTS) == null || spots == earlierSpots || !spots[10].isInitialized) {
            assertTrue("promo spots not set up", System.currentTimeMillis() < end);
            Start.runFor(50);
        }
    }

    /** A call from the page: on a thread of the web view's, not the main thread. */
    private static void page(Runnable call) throws InterruptedException {
        Thread thread = new Thread(call);
        thread.start();
        thread.join();
    }

    private static boolean loggedEvent(String name, String spot) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (FirebaseAnalytics.LoggedEvent event : FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).getLoggedEvents()) {
                if (event.name.equals(name) && spot.equals(event.params.getString("spot"))) return true;
            }
            Start.runFor(20);
        }
        return false;
    }

    private static byte[] read(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }
}
