package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.startup.InitializationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * The program's start (README, "Start"): launches RiPlayerActivity on the Android host (Robolectric), while the Unity
 * stand-in plays the C# side from the calls file that -Dunity.calls names, and runs the main thread until Unity has
 * been told that the extensions and the remote config are ready (or a minute has passed). Every UnitySendMessage is
 * printed as it is sent. Not one of the tests: it runs only when asked for by name; the tests launch the app the same
 * way, through launch().
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        launch();
        boolean ready = runUntil("OnExtensionInitialized", 60000) && runUntil("OnRemoteConfigInitialized", 60000);
        System.out.println(ready ? "start: the extensions and the remote config are ready" : "start: not ready after a minute");
    }

    /**
     * The device as Android gives it to the app: online, the manifest's content providers (App Startup, which
     * initialises WorkManager) created before the launcher activity, which is then created, started and resumed.
     */
    static ActivityController<RiPlayerActivity> launch() {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(online).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), online);
        servers.StudioServer.installFromProperty();
        Robolectric.setupContentProvider(InitializationProvider.class, "com.taltavik.deadtownzombie3d.androidx-startup");
        return Robolectric.buildActivity(RiPlayerActivity.class).setup();
    }

    /** Runs the main thread until Unity has been sent the given method (true) or the time is up (false). */
    static boolean runUntil(String method, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (message(method) == null) {
            if (System.currentTimeMillis() > end) return false;
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return true;
    }

    /** The payload of the first message sent to Unity with that method, or null. */
    static String message(String method) {
        for (String message : UnityPlayer.getSentMessages()) {
            if (message.startsWith("RI-obj " + method + " ")) return message.substring(("RI-obj " + method + " ").length());
        }
        return null;
    }
}
