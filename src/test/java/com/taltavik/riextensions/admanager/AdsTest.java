package com.taltavik.riextensions.admanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;

import com.android.billingclient.api.BillingClient;
import com.chartboost.sdk.Chartboost;
import com.facebook.ads.AudienceNetworkAds;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.UnityWrapper;
import com.taltavik.riextensions.iap.billing.InAppBillingImpl;
import com.taltavik.riextensions.utilities.Utility;
import com.unity3d.ads.UnityAds;
import com.unity3d.player.Start;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import servers.StudioServer;

/**
 * Ads for Unity: rewarded video, interstitials and their gates, the waterfall from the server's orders (server/) or
 * the built-in ones, payers, the ad-blocker check and the music during ads, each from a launched app.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /** The ad keys the game passes; the server's orders name their own ad units (test-...). */
    static final String KEYS = "buildType=debug&&admob_start=game-admob-start&&admobVideo_unitID=game-admob-rewarded"
            + "&&unity_key=game-unity&&unity_start=game-unity-start&&unityVideo_video=game-unity-rewarded"
            + "&&chartboost_app_id=game-chartboost-app&&chartboost_signature=game-chartboost-signature&&gameMusicKey=music";

    private static int eventsBefore;

    /** Launches the app with those replies, as the game starts it, until the remote config is in. */
    static void start(File replies) throws Exception {
        UnityPlayer.clearSentMessages();
        // A new process: no ad shown yet, billing not yet tried (the classes stay loaded from one test to the next).
        setStatic(AdManager.class, "previousInterstitialShownTime", 0L);
        setStatic(InAppBillingImpl.class, "currentTry", 0);
        Start.launch();
        StudioServer.install(replies);
        eventsBefore = firebase().getLoggedEvents().size();
        UnityWrapper.initializeUnity(KEYS, "level_cap=50");
        assertTrue(Start.runUntil("OnRemoteConfigInitialized", 30000));
        // The ads start once this launch has the server's orders.
        assertTrue(Start.runUntil(() -> AdManager.isInitialized, 30000));
    }

    /** The ad classes are static, one set per JVM here: this launch's downloads end before the next test starts. */
    @After
    public void settle() throws Exception {
        Start.runUntil(() -> {
            for (Object spot : AdManager.getAdsDictionary().getAllKeys()) {
                if (AdManager.isDownloading((String) spot)) return false;
            }
            return true;
        }, 20000);
        MobileAds.failNextLoads(0);
        UnityAds.failNextLoads(0);
        Chartboost.failNextLoads(0);
        AudienceNetworkAds.failNextLoads(0);
        BillingClient.resetStore();
    }

    @Test
    public void rewardedVideoIsDownloadedShownAndRewarded() throws Exception {
        start(new File("../server"));
        UnityWrapper.cacheAd();
        assertTrue(Start.runUntil(() -> sentLine("OnAdDownloadEvent video_") != null, 20000));
        UnityWrapper.checkVideoAvailiblityRequest();
        assertEquals("true", Start.message("VideoAdsAvailible"));

        UnityWrapper.showCachedAd("video_1");
        assertTrue(Start.runUntil("OnReturnFromAdEvent", 10000));
        assertEquals(List.of("OnAdShownEvent", "OnRewardUserEvent", "OnReturnFromAdEvent"),
                sent("OnAdShownEvent", "OnRewardUserEvent", "OnReturnFromAdEvent"));
    }

    @Test
    public void failedLoadsGoDownTheVideoWaterfallUntilNoVideoIsLeft() throws Exception {
        start(new File("../server"));
        // Every network of the server's video order fails: nothing is left to show.
        failAll(true);
        UnityWrapper.cacheAd();
        assertTrue(Start.runUntil(() -> sentLine("OnAdDownloadFailed video_") != null, 20000));
        String spot = sentLine("OnAdDownloadFailed video_").substring("OnAdDownloadFailed ".length());
        assertEquals(List.of("ri_ad_request admobVideo", "ri_ad_request_failed admobVideo", "ri_ad_request unityVideo",
                        "ri_ad_request_failed unityVideo", "ri_ad_request chartboostVideo", "ri_ad_request_failed chartboostVideo",
                        "ri_ad_request facebookVideo", "ri_ad_request_failed facebookVideo"), adRequests(spot, 8));
        UnityWrapper.checkVideoAvailiblityRequest();
        assertEquals("false", Start.message("VideoAdsAvailible"));

        // AdMob and Unity Ads still fail: the next network, Chartboost, fills and its video is shown.
        failAll(false);
        MobileAds.failNextLoads(100);
        UnityAds.failNextLoads(100);
        UnityPlayer.clearSentMessages();
        UnityWrapper.cacheAd();
        assertTrue(Start.runUntil(() -> sentLine("OnAdDownloadEvent video_") != null, 20000));
        UnityWrapper.showCachedAd("video_1");
        assertTrue(Start.runUntil("OnReturnFromAdEvent", 10000));
        assertEquals(List.of("OnAdShownEvent", "OnRewardUserEvent", "OnReturnFromAdEvent"),
                sent("OnAdShownEvent", "OnRewardUserEvent", "OnReturnFromAdEvent"));
        awaitEvent("ri_ad_impression");
        assertEquals("ChartboostVideoAd", event("ri_ad_impression").getString("NetworkName"));
        // ChartboostVideoAd brings the game to the front 6 s after a show: that runs out here, not in the next test.
        settle();
        Start.runFor(6500);
    }

    @Test
    public void interstitialsAreShownThroughTheWaterfallAndRefusedByTheServersGates() throws Exception {
        start(new File("../server"));
        AdManager.downloadAd("start");
        assertTrue(Start.runUntil(() -> AdManager.isDownloaded("start"), 20000));
        // The server's perSessionFirstAdTime is 6 s: refused, with both answers.
        UnityWrapper.showCachedAd("start");
        assertTrue(Start.runUntil("OnReturnFromAdEvent", 1000));
        assertTrue(Start.message("OnReturnFromAdTimeout") != null);
        assertNull(Start.message("OnAdShownEvent"));

        sessionOlderThan(6);
        UnityPlayer.clearSentMessages();
        UnityWrapper.showCachedAd("start");
        assertTrue(Start.runUntil("OnReturnFromAdEvent", 10000));
        assertEquals(List.of("OnAdShownEvent", "OnReturnFromAdEvent"), sent("OnAdShownEvent", "OnReturnFromAdEvent", "OnReturnFromAdTimeout"));
        awaitEvent("ri_ad_impression");
        Bundle impression = event("ri_ad_impression");
        assertEquals("AdmobAd", impression.getString("NetworkName"));
        assertEquals("start", impression.getString("spot"));

        // The server's adInterval is 20 s since that ad.
        assertTrue(Start.runUntil(() -> AdManager.isDownloaded("middle"), 10000));
        UnityPlayer.clearSentMessages();
        UnityWrapper.showCachedAd("middle");
        assertTrue(Start.runUntil("OnReturnFromAdEvent", 1000));
        assertTrue(Start.message("OnReturnFromAdTimeout") != null);
        assertNull(Start.message("OnAdShownEvent"));
    }

    @Test
    public void theServersOrderIsWalkedWithAnalyticsUntilAChartboostInterstitialFills() throws Exception {
        start(new File("../server"));
        MobileAds.failNextLoads(1);
        UnityAds.failNextLoads(1);
        AdManager.downloadAd("start");
        assertTrue(Start.runUntil("OnAdDownloadEvent", 20000));
        assertEquals("start:false", Start.message("OnAdDownloadEvent"));
        assertEquals(List.of("ri_ad_request admob", "ri_ad_request_failed admob", "ri_ad_request unity",
                "ri_ad_request_failed unity", "ri_ad_request chartboost", "ri_ad_request_filled chartboost"), adRequests("start", 6));
        assertEquals("test-admob-start", firstEvent("ri_ad_request").getString("adUnitId"));
    }

    @Test
    public void withoutTheServersOrdersTheBuiltInWaterfallIsUsed() throws Exception {
        start(null);
        AdManager.downloadAd("start");
        assertTrue(Start.runUntil("OnAdDownloadEvent", 20000));
        assertEquals(List.of("ri_ad_request admob", "ri_ad_request_filled admob"), adRequests("start", 2));
        assertEquals("game-admob-start", firstEvent("ri_ad_request").getString("adUnitId"));
    }

    @Test
    public void aPurchaseTurnsInterstitialsOff() throws Exception {
        BillingClient.registerProduct(BillingClient.ProductType.INAPP, "coins_100", "100 coins", "$0.99", 990000, "USD");
        start(new File("../server"));
        AdManager.downloadAd("start");
        assertTrue(Start.runUntil(() -> AdManager.isDownloaded("start"), 20000));
        sessionOlderThan(6);

        // The server's app-init config has disableAdsForPurchasers.
        BillingClient.setUserPays(true);
        UnityWrapper.initiateIAPPurchase("coins_100");
        assertTrue(Start.runUntil("OnIAPPurchaseSuccess", 20000));
        UnityPlayer.clearSentMessages();
        UnityWrapper.showCachedAd("start");
        assertTrue(Start.runUntil("OnReturnFromAdEvent", 1000));
        Start.runFor(500);
        assertEquals(List.of("OnReturnFromAdEvent"), sent("OnAdShownEvent", "OnReturnFromAdEvent", "OnReturnFromAdTimeout"));
    }

    @Test
    public void theAdBlockerCheckTellsWhetherTheDomainsAreBlockedForEmptySpots() throws Exception {
        start(new File("../server"));
        final BlockingQueue<Boolean> results = new ArrayBlockingQueue<>(2);
        AdBlockerStatusListener listener = new AdBlockerStatusListener() {
            @Override
            public void AdBlockerDetectionResult(boolean isBlocked) {
                results.add(isBlocked);
            }
        };
        // A blocker answers ad domains with a local address.
        AdManager.detectAdBlocker(new JSONArray("[\"0.0.0.0\", \"127.0.0.1\"]"), new String[]{"start"}, listener);
        assertEquals(Boolean.TRUE, results.poll(10, TimeUnit.SECONDS));
        AdManager.detectAdBlocker(new JSONArray("[\"0.0.0.0\", \"203.0.113.7\"]"), new String[]{"start"}, listener);
        assertEquals(Boolean.FALSE, results.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void musicStaysMutedWhileAnAdShowsWhenTheGameHasItOff() throws Exception {
        start(new File("../server"));
        // The game's own setting (Unity's player prefs), under the gameMusicKey it passed: music off.
        Utility.saveDataByPreferenceName("com.taltavik.deadtownzombie3d.v2.playerprefs", "music", "false");
        AdManager.downloadAd("start");
        assertTrue(Start.runUntil("OnAdDownloadEvent", 20000));
        sessionOlderThan(6);
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);

        UnityWrapper.showCachedAd("start");
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        assertTrue(Start.runUntil("OnReturnFromAdEvent", 10000));
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
    }

    private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static void failAll(boolean fail) {
        int n = fail ? 100 : 0;
        MobileAds.failNextLoads(n);
        UnityAds.failNextLoads(n);
        Chartboost.failNextLoads(n);
        AudienceNetworkAds.failNextLoads(n);
    }

    /** Runs the app until its session is that many seconds old (the first interstitial gate). */
    static void sessionOlderThan(int seconds) throws InterruptedException {
        Start.runUntil(() -> System.currentTimeMillis() - ExtensionManager.sessionStartTime > seconds * 1000L, 20000);
    }

    /** The first message sent to Unity that starts with that method and payload, "method payload", or null. */
    static String sentLine(String start) {
        for (String message : UnityPlayer.getSentMessages()) {
            if (message.startsWith("RI-obj " + start)) return message.substring("RI-obj ".length());
        }
        return null;
    }

    /** The methods of the messages sent to Unity among those named, in order. */
    static List<String> sent(String... methods) {
        List<String> sent = new ArrayList<>();
        for (String message : UnityPlayer.getSentMessages()) {
            for (String method : methods) {
                if (message.startsWith("RI-obj " + method + " ")) sent.add(method);
            }
        }
        return sent;
    }

    private static FirebaseAnalytics firebase() {
        return FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication());
    }

    static List<FirebaseAnalytics.LoggedEvent> events() {
        List<FirebaseAnalytics.LoggedEvent> events = firebase().getLoggedEvents();
        return events.subList(eventsBefore, events.size());
    }

    /** Runs the app until the analytics have logged that event (they are logged on a pool of their own). */
    static void awaitEvent(String name) throws InterruptedException {
        Start.runUntil(() -> {
            for (FirebaseAnalytics.LoggedEvent event : events()) {
                if (event.name.equals(name)) return true;
            }
            return false;
        }, 5000);
    }

    /** Runs the app until that many ad request events of the spot have been logged, and gives them. */
    static List<String> adRequests(String spot, int count) throws InterruptedException {
        Start.runUntil(() -> adRequests(spot).size() >= count, 5000);
        return adRequests(spot);
    }

    /** The first event of that name since the launch. */
    static Bundle firstEvent(String name) {
        for (FirebaseAnalytics.LoggedEvent event : events()) {
            if (event.name.equals(name)) return event.params;
        }
        throw new AssertionError("no " + name);
    }

    /** The last event of that name since the launch. */
    static Bundle event(String name) {
        Bundle found = null;
        for (FirebaseAnalytics.LoggedEvent event : events()) {
            if (event.name.equals(name)) found = event.params;
        }
        assertTrue(name, found != null);
        return found;
    }

    /** The ad request events since the launch for one spot (Chartboost's carry the country), "event network". */
    private static List<String> adRequests(String spot) {
        List<String> requests = new ArrayList<>();
        for (FirebaseAnalytics.LoggedEvent event : events()) {
            if (event.name.startsWith("ri_ad_request") && (event.params.getString("spot").equals(spot)
                    || event.params.getString("spot").startsWith(spot + "__"))) {
                requests.add(event.name + " " + event.params.getString("NetworkName"));
            }
        }
        return requests;
    }
}
