/*
 * Drives the analytics path of a launched app against the StudioServer replies. Events that Unity
 * logs before and after initialisation must reach Firebase, AppsFlyer, the Facebook logger,
 * GameAnalytics and the studio upload. More than fifty early events must still let the first one
 * through. A failed upload must be sent later by WorkManager workers, while later launches count
 * sessions and updates. Each test first waits for init threads left by an earlier launch, records
 * the current size of every sink's log, and reads only the entries past those indexes. While it
 * waits, the test runs the app's looper, so queued work proceeds between checks.
 */
package com.taltavik.riextensions.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;

import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.gameanalytics.sdk.GameAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.UnityWrapper;
import com.taltavik.riextensions.utilities.Storage;
import com.taltavik.unityrecorder.UnityJavaBridge;
import com.unity3d.player.RiPlayerActivity;
import com.unity3d.player.Start;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import servers.StudioServer;

/** Analytics (README, "Jobs", "Analytics and attribution"): Unity's events in every sink, the studio's upload, sessions. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /**
     * The endpoint the studio agent posts to; request() finds the last post to it and decoded()
     * reads the events it carried.
     */
    private static final String UPLOAD_URL = "https://analytics.example/Analytics/analytics_all_games.php";

    /**
     * A per-test folder for an edited copy of the replies.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void unitysEventsReachEverySinkAndTheStudiosUpload() throws Exception {
        // Must come before the launch: an init thread from an earlier launch that finishes
        // mid-test would change this launch's state.
        earlierInitsDone();
        Start.launch();
        // Counted from here: the SDKs' own stand-ins also hold what the other test's app gave them.
        int firebase = firebaseEvents().size();
        // Each sink's log lasts for the whole JVM, so its current size becomes the start index for
        // this test's events.
        int appsFlyer = AppsFlyerLib.getInstance().getLoggedEvents().size();
        int facebook = AppEventsLogger.getLoggedEvents().size();
        int gameAnalytics = GameAnalytics.getDesignEvents().size();
        StudioServer.install(new File("../server"));
        UnityWrapper.initializeUnity("buildType=debug", "level_cap=50");
        // Before the extensions are ready: both kept, both sent.
        UnityWrapper.logCustomEvent("level_start", "level&&3&&mode&&hard");
        // The same name with other parameters: both calls must arrive as two separate
        // level_start_ri events later.
        UnityWrapper.logCustomEvent("level_start", "level&&4&&mode&&easy");
        // ri_extension_version 20.0 marks the extensions as ready; waiting up to 30 s for it also
        // gives the queued events time to flush.
        assertEquals("20.0", event(firebase, "ri_extension_version", 30000).getString("version"));
        // cheat_used is expected to reach no sink; the checks below assert its absence everywhere.
        UnityWrapper.logCustomEvent("cheat_used", "coins&&100");
        // Arrives as homePressed_ri, with its first argument as the view parameter.
        UnityWrapper.logHomeButtonPressEvent("pause_menu", "level_3");
        // The recorder's bridge feeds the same pipeline, so recording_saved_ri must reach every
        // sink and the upload.
        UnityJavaBridge.logAnalyticsEvent("recording_saved", "length&&12");
        UnityWrapper.logCustomEvent("level_complete", "level&&3");

        // The studio's agent: a critical event (the config's criticalAnalyticsEvents) is uploaded at once.
        assertEquals("criticalEvent", event(firebase, "ri_analyticsUploadSuccess", 10000).getString("requestInitiator"));
        // The critical upload carries the recording event along with level_complete.
        String uploaded = decoded(request(UPLOAD_URL));
        assertTrue(uploaded.contains("\"eventName\":\"level_complete_ri\""));
        assertTrue(uploaded.contains("\"eventName\":\"recording_saved_ri\""));
        String cached = analyticsFile("analyticsReport_cached");
        // Splitting on the quoted name with limit -1 keeps trailing empty pieces, so the number of
        // pieces minus one counts the matches exactly: two matches give three pieces, and 3 - 1 =
        // 2.
        assertEquals(2, cached.split("\"eventName\":\"level_start_ri\"", -1).length - 1);
        // A first launch on fresh app data: session 1, day 0.
        assertTrue(cached.contains("\"session_num\":\"1\"") && cached.contains("\"day_num\":\"0\""));
        assertTrue(analyticsFile("analyticsReport_uploaded").contains("\"eventName\":\"level_complete_ri\""));

        List<String> names = new ArrayList<String>();
        // Collects only this test's Firebase names, starting at the index recorded after the
        // launch.
        for (FirebaseAnalytics.LoggedEvent e : firebaseEvents().subList(firebase, firebaseEvents().size())) names.add(e.name);
        assertEquals(2, count(names, "level_start_ri"));
        // With a timeout of 0, the do-while in event still makes one pass, so this reads the first
        // level_start_ri already logged: level 3, not 4.
        Bundle first = event(firebase, "level_start_ri", 0);
        assertEquals("3", first.getString("level"));
        assertEquals("1", first.getString("session_num"));
        assertEquals("0", first.getString("day_num"));
        assertEquals("pause_menu", event(firebase, "homePressed_ri", 0).getString("view"));
        assertFalse(names.contains("cheat_used_ri"));
        // The lists come in the order AppsFlyer, Facebook, GameAnalytics; the assertion message
        // prints the list that failed.
        for (List<String> sink : sinkNames(appsFlyer, facebook, gameAnalytics)) {
            assertEquals(sink.toString(), 2, count(sink, "level_start_ri"));
            assertEquals(1, count(sink, "homePressed_ri"));
            assertEquals(1, count(sink, "recording_saved_ri"));
            assertFalse(sink.contains("cheat_used_ri"));
        }

        // Server-driven: the remote config's log_data and user_property, the init report and the storage scan.
        assertEquals("intro", event(firebase, "sv_tutorial_funnel", 0).getString("step"));
        // The user property set from the remote config is read from Firebase's map of user
        // properties.
        assertEquals("new_player", FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).getUserProperties().get("player_segment"));
        assertNotNull(event(firebase, "ri_ext_initialized", 10000));
        assertNotNull(event(firebase, "ri_app_storage_info", 10000));
    }

    @Test
    public void pastTheFiftyEventsKeptBeforeTheExtensionsAreReadyTheFirstAreStillSent() throws Exception {
        earlierInitsDone();
        Start.launch();
        int firebase = firebaseEvents().size();
        StudioServer.install(new File("../server"));
        UnityWrapper.initializeUnity("buildType=debug", "level_cap=50");
        UnityWrapper.logCustomEvent("level_start", "level&&1&&mode&&easy");
        // Sixty more events after level_start push the count kept before initialisation past
        // fifty, yet level_start, the first one, must still reach Firebase.
        for (int i = 0; i < 60; i++) UnityWrapper.logCustomEvent("asset_loaded", "index&&" + i);
        assertNotNull(event(firebase, "level_start_ri", 30000));
    }

    @Test
    public void aFailedUploadIsLeftToTheWorkersAndSessionsAreCounted() throws Exception {
        // Starts from a copy, so deleting the upload reply and editing the config affect only this
        // test.
        File replies = copyOfExampleReplies(folder.newFolder("server"));
        File upload = new File(replies, "analytics.example/Analytics/analytics_all_games.php");
        // Without this reply file, uploads to that URL fail; the file is written back later so the
        // workers can succeed.
        Files.delete(upload.toPath());
        // Workers 1 s apart, not the example's 15, and no minimum time between uploads.
        File config = new File(replies, "config-server.example/DynamicConfiguration/AppInitializeConfig/index");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8));
        json.getJSONObject("ri_analytics_config").put("workManagerDelayInSeconds", "1").put("workManagerGapInSeconds", "1")
                .put("uploadTimeThresholdInSeconds", "0");
        // The edited config is saved before the launch, so this launch's init reads the 1 s worker
        // timings and the zero upload threshold.
        Files.write(config.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        earlierInitsDone();
        // The controller is kept to drive the later focus and lifecycle changes.
        ActivityController<RiPlayerActivity> first = Start.launch();
        int firebase = firebaseEvents().size();
        StudioServer.install(replies);
        UnityWrapper.initializeUnity("buildType=debug", "level_cap=50");
        assertNotNull(event(firebase, "ri_extension_version", 30000));
        UnityWrapper.logCustomEvent("shop_opened", "tab&&coins");
        assertNotNull(event(firebase, "shop_opened_ri", 20000));

        // The upload on focus loss fails: the events stay, and the WorkManager jobs scheduled with it send them later.
        first.windowFocusChanged(false);
        // The focus-loss upload hits the deleted reply, and its failure is logged with reason
        // response_null.
        assertEquals("response_null", event(firebase, "ri_analyticsUploadFailed", 10000).getString("reason"));
        // Restoring the reply lets the next worker run succeed; with the edited config, workers
        // run 1 s apart.
        Files.write(upload.toPath(), "{\"response\":\"ok\"}".getBytes(StandardCharsets.UTF_8));
        assertTrue(Start.runUntil(() -> sentByWorkers().contains("shop_opened_ri"), 10000));

        // A second start: launch 2, an update from the version the last launch recorded, and the build upload sends
        // what is left, without what the workers sent.
        Storage.saveData("last_detected_app_version_name", "19.0");
        // Destroying the first activity ends this launch, so the new RiPlayerActivity below counts
        // as launch 2.
        first.pause().stop().destroy();
        int second = firebaseEvents().size();
        // setup() takes the new activity through create, start, resume and visible.
        ActivityController<RiPlayerActivity> next = Robolectric.buildActivity(RiPlayerActivity.class).setup();
        UnityWrapper.initializeUnity("buildType=debug", "level_cap=50");
        // session_num 2 and oldVersionName 19.0 follow from the version saved just before the
        // restart.
        assertEquals("2", event(second, "ri_app_update", 30000).getString("session_num"));
        assertEquals("19.0", event(second, "ri_app_update", 0).getString("oldVersionName"));
        assertEquals("build", event(second, "ri_analyticsUploadSuccess", 10000).getString("requestInitiator"));
        String build = decoded(request(UPLOAD_URL));
        // The build upload carries the earlier failure event but not shop_opened_ri, which the
        // workers already sent.
        assertTrue(build.contains("ri_analyticsUploadFailed"));
        assertFalse(build.contains("shop_opened_ri"));

        // Back after more than the config's sessionTimeoutConfig (5 minutes) in the background: a new session.
        next.pause().stop();
        // Backdating pausedTime by 6 minutes stands for a background stay longer than the 5-minute
        // timeout, without waiting that long.
        ReflectionHelpers.setStaticField(ExtensionManager.class, "pausedTime", System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(6));
        int back = firebaseEvents().size();
        next.start().resume();
        // The resume after the long pause opens session 3.
        assertEquals("3", event(back, "ri_session_start", 10000).getString("session_num"));
    }

    /** A copy of the example replies folder server/, to change for one test. */
    public static File copyOfExampleReplies(File to) throws Exception {
        // Files.walk lists a directory before its contents, so directories exist before their
        // files. Without REPLACE_EXISTING, the copy throws if a target file already exists, so the
        // target folder should start empty.
        Path from = new File("../server").toPath();
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = to.toPath().resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) Files.createDirectories(target);
                else Files.copy(file, target);
            }
        }
        return to;
    }

    public static List<FirebaseAnalytics.LoggedEvent> firebaseEvents() {
        // Firebase's log is shared by every launch in the JVM; callers slice it from an index they
        // recorded.
        return FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).getLoggedEvents();
    }

    /** The parameters of the first Firebase event with that name from index from on, waiting up to timeoutMs; null if none. */
    public static Bundle event(int from, String name, long timeoutMs) throws InterruptedException {
        // Polls by running the app for 20 ms between scans until the deadline. The do-while always
        // makes at least one scan, so a timeout of 0 reads only what is already logged.
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            List<FirebaseAnalytics.LoggedEvent> events = firebaseEvents();
            for (FirebaseAnalytics.LoggedEvent event : events.subList(from, events.size())) {
                if (event.name.equals(name)) return event.params;
            }
            Start.runFor(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }


    /** The last request the server was sent for that URL, or null. */
    public static StudioServer.Request request(String url) {
        // Keeps overwriting on each match, so the last request to that URL wins.
        StudioServer.Request found = null;
        for (StudioServer.Request request : StudioServer.requests()) {
            if (request.url.equals(url)) found = request;
        }
        return found;
    }

    /**
     * Waits (up to 30 s) for the extensions' init threads that the other test's launch left running: their end would
     * change this launch's state.
     */
    private static void earlierInitsDone() throws InterruptedException {
        // Checks every 20 ms, for up to 30 s, whether any thread's name starts with init_. It
        // returns as soon as none is running, and after 30 s it returns without failing.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            boolean running = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) running |= thread.getName().startsWith("init_");
            if (!running) return;
            // Runs the main looper's pending work so init threads waiting on the main thread can
            // finish.
            ShadowLooper.idleMainLooper();
        }
    }

    /** The events that an upload carried. */
    private static String decoded(StudioServer.Request upload) {
        // The data field holds Base64 of the UTF-8 events JSON.
        return new String(Base64.decode(upload.fields.get("data"), Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    /** The events the WorkManager jobs uploaded so far. */
    private static String sentByWorkers() {
        StringBuilder sent = new StringBuilder();
        for (StudioServer.Request request : StudioServer.requests()) {
            String source = request.fields.get("requestSource");
            // Requests from other sources have no requestSource field, hence the null check. Only
            // replies with status 200 count, so the tries made before the reply was restored are
            // left out.
            if (source != null && source.startsWith("uploadWorker") && request.status == 200) sent.append(decoded(request));
        }
        return sent.toString();
    }

    private static String analyticsFile(String name) throws Exception {
        // The analytics report files live in the app's private ri_analytics directory.
        File dir = RuntimeEnvironment.getApplication().getDir("ri_analytics", Context.MODE_PRIVATE);
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    }

    /** The names of the events AppsFlyer, the Facebook logger and GameAnalytics were each given since those indexes. */
    private static List<List<String>> sinkNames(int appsFlyer, int facebook, int gameAnalytics) {
        // Each list is sliced from the index recorded before the test, matching the order
        // AppsFlyer, Facebook, GameAnalytics used by the caller.
        List<String> af = new ArrayList<String>();
        List<AppsFlyerLib.LoggedEvent> afEvents = AppsFlyerLib.getInstance().getLoggedEvents();
        for (AppsFlyerLib.LoggedEvent e : afEvents.subList(appsFlyer, afEvents.size())) af.add(e.name);
        List<String> fb = new ArrayList<String>();
        List<AppEventsLogger.LoggedEvent> fbEvents = AppEventsLogger.getLoggedEvents();
        for (AppEventsLogger.LoggedEvent e : fbEvents.subList(facebook, fbEvents.size())) fb.add(e.name);
        List<String> ga = new ArrayList<String>();
        List<GameAnalytics.DesignEvent> gaEvents = GameAnalytics.getDesignEvents();
        for (GameAnalytics.DesignEvent e : gaEvents.subList(gameAnalytics, gaEvents.size())) ga.add(e.eventId);
        return Arrays.asList(af, fb, ga);
    }

    /**
     * Counts exact matches, so 0 means the name was never logged.
     */
    private static int count(List<String> names, String name) {
        int n = 0;
        for (String each : names) if (each.equals(name)) n++;
        return n;
    }
}
