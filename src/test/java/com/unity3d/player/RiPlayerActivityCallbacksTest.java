/*
 * Exercises the launcher activity's other callbacks and queries under Robolectric, checking what
 * reaches Unity, Crashlytics, analytics or the host. Each test launches the app through
 * Start.launch and by default has the server answer from the ../server folder. It then drives one
 * callback (a frozen main thread, audio focus loss, recreate, memory and network queries, activity
 * and permission results) and checks the outcome. Posted work runs only inside Start.runUntil and
 * Start.runFor, which step the main looper in real-time slices. The @After hook interrupts the
 * watchdog threads, and sent and waitForEvent filter the recorded Unity messages and analytics
 * events.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.LifeCycleEventListener;
import com.taltavik.riextensions.UnityWrapper;
import com.taltavik.unityrecorder.UnityJavaBridge;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowProcess;

import servers.StudioServer;

/** The launcher's other jobs: Android's remaining callbacks, the ANR watchdog, audio focus, restart, device queries. */
@RunWith(RobolectricTestRunner.class)
public class RiPlayerActivityCallbacksTest {

    /**
     * Gives each test a fresh directory, deleted afterwards; only the permission test writes a
     * server reply into it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ActivityController<RiPlayerActivity> controller;

    @Before
    public void launch() {
        // Start.message returns the first match, so messages left by an earlier test in the same
        // JVM would otherwise satisfy this test's lookups.
        UnityPlayer.clearSentMessages();
        controller = Start.launch();
        // launch() installs a server from a system property itself, so installing after it makes
        // this folder the one set last.
        StudioServer.install(new File("../server"));
    }

    /** The app's ANR watchdog ends with the test, as it would with the app's process. */
    @After
    public void endWatchDogs() {
        // getAllStackTraces covers every live thread, so watchdogs started by earlier tests are
        // matched too, by their exact name.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("|ANR-WatchDog|")) thread.interrupt();
        }
    }

    @Test
    public void aMainThreadHeldPastTheReportTimeIsReported() throws Exception {
        // Waiting for OnRemoteConfigInitialized lets the server's config, with its report time,
        // arrive before the freeze.
        UnityWrapper.initializeUnity("buildType=debug", "");
        assertTrue(Start.runUntil("OnRemoteConfigInitialized", 30000));
        final FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        // Only exceptions recorded after this count are the freeze's report, which is then found
        // at index reported.
        final int reported = crashlytics.getRecordedExceptions().size();

        // The server's anr_report_time is 3000 ms and the watchdog looks that often, so it sees a freeze within 6 s.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // While this task sleeps the main looper can run nothing else, which is the
                // freeze. It ends as soon as a new exception is recorded, or after 10 s at most.
                holdTheMainThreadUntil(() -> crashlytics.getRecordedExceptions().size() > reported, 10000);
            }
        });
        // The first step of runFor runs the posted task and returns only when the task has ended,
        // so the next line sees the report or the 10 s have passed.
        Start.runFor(100);
        assertTrue(crashlytics.getRecordedExceptions().size() > reported);
        String report = crashlytics.getRecordedExceptions().get(reported).getMessage();
        // The message must name holdTheMainThreadUntil, the method the main thread was stuck in,
        // so the report carries the main thread's stack.
        assertTrue(report, report.startsWith("App Not Responding for ") && report.contains("holdTheMainThreadUntil"));
        assertTrue(crashlytics.getCustomKeys().containsKey("RI_onCreate"));
        // The analytics event may be logged after the exception, so it is polled for up to five
        // seconds.
        assertTrue(waitForEvent("anrDetected_ri"));
    }

    /** Keeps the main thread busy, its queue waiting, until the condition holds or the time is up. */
    private static void holdTheMainThreadUntil(BooleanSupplier condition, long timeoutMs) {
        // Wall-clock time: Android's clock moves only when Start steps the looper, and that can't
        // happen while this holds the main thread.
        long end = System.currentTimeMillis() + timeoutMs;
        try {
            while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
        } catch (InterruptedException e) {
            // An interrupt fails the test instead of releasing the main thread early and letting
            // the check pass by chance.
            throw new AssertionError(e);
        }
    }

    @Test
    public void audioFocusIsSentToUnity() throws Exception {
        // Cleared again after launch, so the focus message sent by onResume during setup is not
        // among those compared.
        UnityPlayer.clearSentMessages();
        ExtensionManager.pause3rdPartyMusicPlayer(controller.get());
        // The first message, true:true, is awaited here so it is recorded before the loss is
        // played below.
        assertTrue(Start.runUntil("OnActivityFocus", 5000));
        AudioManager audio = controller.get().getSystemService(AudioManager.class);
        // Calling the recorded request's listener directly plays the system taking focus away; its
        // true:false message is sent synchronously, since the looper is not run before the
        // assertion.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);

        assertEquals(Arrays.asList("RI-obj OnActivityFocus true:true", "RI-obj OnActivityFocus true:false"), sent("OnActivityFocus"));
    }

    @Test
    public void recreateRelaunchesTheAppAndEndsTheProcess() throws Exception {
        RiPlayerActivity activity = controller.get();
        // Start.report logs "launched" for a new launcher intent when the intent has no
        // single-top, clear-top or reorder flag or the running launcher is finishing; runFor gives
        // report the chance to see it.
        activity.recreate();
        Start.runFor(100);

        assertTrue(Start.hostEvents().contains("device: activity com.unity3d.player.RiPlayerActivity launched"));
        assertTrue(activity.isFinishing());
        // ShadowProcess records the kill of this pid instead of ending the JVM.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void unityReadsTheDevicesMemory() throws Exception {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // Shifting by 20 turns megabytes into bytes, e.g. 4096L << 20 is 4 GiB.
        memory.totalMem = 4096L << 20;
        memory.availMem = 1024L << 20;
        memory.threshold = 256L << 20;
        shadowOf(controller.get().getSystemService(ActivityManager.class)).setMemoryInfo(memory);

        UnityWrapper.getMemoryInfoFromWrapper();
        // The payload is total then total minus available: 4096 and 4096 - 1024 = 3072.
        assertEquals("4096:3072", Start.message("OnGetMemoryInfoFromWrapper"));
        JSONObject status = new JSONObject(UnityJavaBridge.getDeviceStatus());
        // getDeviceStatus gives each size in MB with two decimals, the threshold included.
        assertEquals("4096.00 MB", status.getString("total_memory"));
        assertEquals("1024.00 MB", status.getString("available_memory"));
        assertEquals("256.00 MB", status.getString("threshold"));
    }

    @Test
    public void unityIsToldWhetherTheDeviceIsOnline() {
        // launch() gave the device a validated Wi-Fi network, so the answer starts as the string
        // "true".
        assertEquals("true", UnityWrapper.isInternetConnected());
        // With no active network info the device counts as offline.
        shadowOf(controller.get().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals("false", UnityWrapper.isInternetConnected());
    }

    @Test
    public void permissionAndActivityResultsReachTheExtensions() throws Exception {
        // The server's remote config asks for the notification permission.
        File feedback = new File(folder.getRoot(), "backend.example/BackendManager/BackendManager.php");
        feedback.getParentFile().mkdirs();
        // Single quotes become double quotes to form the JSON; the flag's value is the string
        // "true".
        Files.write(feedback.toPath(), "{'remote_config': {'params': {'showAutoNotificationPermission': 'true'}}}"
                .replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        StudioServer.install(folder.getRoot());
        UnityWrapper.initializeUnity("buildType=debug", "");
        assertTrue(Start.runUntil("OnRemoteConfigInitialized", 30000));
        RiPlayerActivity activity = controller.get();
        final List<Object> results = new ArrayList<Object>();
        // The dynamic proxy implements every listener method; each call returns null, and only
        // onActivityResult's arguments are kept.
        ExtensionManager.lifeCycleEventListeners.add((LifeCycleEventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {LifeCycleEventListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onActivityResult")) results.addAll(Arrays.asList(args));
                    return null;
                }));
        Intent signIn = new Intent("sign-in");
        activity.startActivityForResult(signIn, 124);
        Intent data = new Intent();
        // The arguments must arrive as request code, result code and data, in that order.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, data);
        assertEquals(Arrays.asList(124, Activity.RESULT_OK, data), results);

        // The permission request follows the remote config and may come later, so it is polled
        // for.
        assertTrue(Start.runUntil(() -> shadowOf(activity).getLastRequestedPermission() != null, 5000));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.POST_NOTIFICATIONS), Arrays.asList(request.requestedPermissions));
        // Answers as the system would, granting the one permission that was asked for.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(waitForEvent("ri_permission_granted"));
    }

    /** Runs the main thread until analytics has been given that event (true), or for five seconds (false). */
    private static boolean waitForEvent(String name) throws InterruptedException {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication());
        return Start.runUntil(() -> analytics.getLoggedEvents().stream().anyMatch(event -> event.name.equals(name)), 5000);
    }

    /** The messages sent to Unity with that method, in order. */
    private static List<String> sent(String method) {
        List<String> messages = new ArrayList<String>();
        for (String message : UnityPlayer.getSentMessages()) {
            // The prefix ends in a space, so a method whose name merely starts with this one
            // doesn't match.
            if (message.startsWith("RI-obj " + method + " ")) messages.add(message);
        }
        return messages;
    }
}
