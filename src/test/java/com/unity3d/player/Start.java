package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The program's start (README, "Start"): launches RiPlayerActivity on the Android host (Robolectric), while the Unity
 * stand-in plays the C# side from the calls file that -Dunity.calls names. The main thread runs, with Android's clock
 * following real time, until Unity has been told that the extensions and the remote config are ready and the whole
 * calls file has been played; then the player leaves the game (focus lost, paused, stopped) and what the app does
 * then runs for three seconds. Every UnitySendMessage is printed as it is sent, and what the device shows (dialogs,
 * toasts, notifications, alarms, intents for other apps, this app's activities, which it launches) as it happens.
 * Not one of the tests: it runs only when asked for by name; the tests launch the app the same way, through launch().
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private static final List<String> hostEvents = new ArrayList<String>();
    private static final List<ActivityController<?>> launched = new ArrayList<ActivityController<?>>();
    private static final List<Intent> intents = new ArrayList<Intent>();
    private static final Set<Object> reported = new HashSet<Object>();
    private static final Map<WebView, String> webViewUrls = new IdentityHashMap<WebView, String>();
    private static ActivityController<RiPlayerActivity> launcher;
    private static int dialogsSeen;
    private static int toastsSeen;

    @Test
    public void start() throws Exception {
        launch();
        boolean ready = runUntil("OnExtensionInitialized", 60000) && runUntil("OnRemoteConfigInitialized", 60000);
        System.out.println(ready ? "start: the extensions and the remote config are ready" : "start: not ready after a minute");
        while (!UnityPlayerActivity.isPlayed()) {
            runFor(100);
        }
        System.out.println("start: the calls file has been played; the player leaves the game");
        // As a player leaving the game: the work the app does on focus loss and pause (uploads) is shown too.
        launcher.windowFocusChanged(false).pause().stop();
        runFor(3000);
    }

    /**
     * The device as Android gives it to the app: the app's package installed as its manifest gives it, online (a
     * validated network, which WorkManager's network constraint waits for), the
     * manifest's content providers (App Startup, which initialises WorkManager) created before the launcher activity,
     * which is then created, started and resumed.
     */
    public static ActivityController<RiPlayerActivity> launch() {
        hostEvents.clear();
        launched.clear();
        intents.clear();
        reported.clear();
        webViewUrls.clear();
        dialogsSeen = ShadowDialog.getShownDialogs().size();
        toastsSeen = ShadowToast.shownToastCount();
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(online).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), online);
        // The device's memory is this machine's.
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        OperatingSystemMXBean machine = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        memory.totalMem = machine.getTotalMemorySize();
        memory.availMem = machine.getFreeMemorySize();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        // Installed from a file, as a sideloaded app is: the package is known, with no installing store.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setInstallSourceInfo(
                RuntimeEnvironment.getApplication().getPackageName(), null, null);
        servers.StudioServer.installFromProperty();
        Robolectric.setupContentProvider(InitializationProvider.class, "com.taltavik.deadtownzombie3d.androidx-startup");
        launcher = Robolectric.buildActivity(RiPlayerActivity.class).setup();
        report();
        return launcher;
    }

    /**
     * Runs the main thread, Android's clock following real time, until Unity has been sent the given method (true)
     * or the time is up (false); reports what the device shows as it happens.
     */
    public static boolean runUntil(final String method, long timeoutMs) throws InterruptedException {
        return runUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return message(method) != null;
            }
        }, timeoutMs);
    }

    /** Runs the main thread, as runUntil(method) does, until the condition holds (true) or the time is up (false). */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            step();
        }
        return true;
    }

    /** Runs the main thread for that long, as runUntil does. */
    public static void runFor(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            step();
        }
    }

    private static void step() throws InterruptedException {
        long before = System.currentTimeMillis();
        Thread.sleep(20);
        ShadowLooper.idleMainLooper(System.currentTimeMillis() - before, TimeUnit.MILLISECONDS);
        report();
    }

    /** The payload of the first message sent to Unity with that method, or null. */
    public static String message(String method) {
        for (String message : UnityPlayer.getSentMessages()) {
            if (message.startsWith("RI-obj " + method + " ")) return message.substring(("RI-obj " + method + " ").length());
        }
        return null;
    }

    /** What the device has shown since launch(), one line each, as printed. */
    public static List<String> hostEvents() {
        return new ArrayList<String>(hostEvents);
    }

    /** The intents for other apps that the app started since launch(), in order. */
    public static List<Intent> intents() {
        return new ArrayList<Intent>(intents);
    }

    /** This app's activities that the host launched since launch(), in order. */
    public static List<ActivityController<?>> launched() {
        return new ArrayList<ActivityController<?>>(launched);
    }

    private static void report() {
        Application application = RuntimeEnvironment.getApplication();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (; dialogsSeen < dialogs.size(); dialogsSeen++) {
            Dialog dialog = dialogs.get(dialogsSeen);
            CharSequence title = shadowOf(dialog).getTitle();
            CharSequence message = dialog instanceof AlertDialog ? shadowOf((AlertDialog) dialog).getMessage() : null;
            if (message != null && message.length() == 0) message = null;
            List<TextView> texts = new ArrayList<TextView>();
            if (dialog.getWindow() != null) collectTexts(dialog.getWindow().getDecorView(), texts);
            StringBuilder shown = new StringBuilder();
            StringBuilder buttons = new StringBuilder();
            for (TextView text : texts) {
                if (text instanceof Button) {
                    buttons.append(buttons.length() == 0 ? "" : ", ").append(text.getText());
                } else if (message == null && !text.getText().toString().equals("" + title)) {
                    shown.append(shown.length() == 0 ? "" : " ").append(text.getText());
                }
            }
            event("dialog \"" + title + "\" \"" + (message != null ? message : shown) + "\" [" + buttons + "]");
        }
        for (Dialog dialog : dialogs) {
            if (dialog.getWindow() != null && dialog.isShowing()) reportWebViews(dialog.getWindow().getDecorView());
        }
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            event("toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
        }
        for (StatusBarNotification posted : shadowOf(application.getSystemService(NotificationManager.class)).getActiveNotifications()) {
            if (reported.add(posted.getNotification())) {
                Notification notification = posted.getNotification();
                event("notification " + posted.getId() + " \"" + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + "\" \"" + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + "\" on channel " + notification.getChannelId());
            }
        }
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(application.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (reported.add(alarm)) {
                Intent intent = alarm.operation == null ? null : shadowOf(alarm.operation).getSavedIntent();
                event("alarm at " + alarm.triggerAtTime + " to "
                        + (intent == null || intent.getComponent() == null ? intent : intent.getComponent().getClassName()));
            }
        }
        // Robolectric hands back the latest first: reported oldest first.
        List<Intent> started = new ArrayList<Intent>();
        for (Intent next; (next = shadowOf(application).getNextStartedActivity()) != null; ) started.add(0, next);
        for (Intent intent : started) {
            Class<?> activity = null;
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(application.getPackageName())) {
                try {
                    activity = Class.forName(intent.getComponent().getClassName());
                } catch (ClassNotFoundException e) {
                    // not one of this app's activities: reported as an intent
                }
            }
            if (activity == null || !Activity.class.isAssignableFrom(activity)) {
                intents.add(intent);
                event("intent " + intent.getAction() + " " + intent.getData() + (intent.getExtras() == null ? "" : " " + intent.getExtras()));
                continue;
            }
            int toRunningOne = Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
            if (activity == RiPlayerActivity.class && (intent.getFlags() & toRunningOne) != 0
                    && !launcher.get().isFinishing() && !launcher.get().isDestroyed()) {
                // As Android does: the running launcher is brought to the front and handed the intent.
                launcher.newIntent(intent);
                event("activity " + activity.getName() + " brought to the front, new intent");
                continue;
            }
            event("activity " + activity.getName() + " launched");
            @SuppressWarnings("unchecked")
            ActivityController<?> controller = Robolectric.buildActivity((Class<? extends Activity>) activity, intent).setup();
            launched.add(controller);
            event("activity " + activity.getName() + " created, started, resumed");
        }
        reportWebViews(launcher.get().getWindow().getDecorView());
        for (ActivityController<?> controller : launched) {
            reportWebViews(controller.get().getWindow().getDecorView());
        }
    }

    /** The visible views with text in that view's tree, in layout order. */
    private static void collectTexts(View view, List<TextView> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    private static void reportWebViews(View view) {
        if (view instanceof WebView) {
            ShadowWebView webView = shadowOf((WebView) view);
            String url = webView.getLastLoadDataWithBaseURL() != null ? webView.getLastLoadDataWithBaseURL().baseUrl
                    : webView.getLastLoadedUrl();
            if (url != null && !url.equals(webViewUrls.put((WebView) view, url))) event("webview " + url);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) reportWebViews(((ViewGroup) view).getChildAt(i));
        }
    }

    private static void event(String line) {
        hostEvents.add("device: " + line);
        System.out.println("device: " + line);
    }
}
