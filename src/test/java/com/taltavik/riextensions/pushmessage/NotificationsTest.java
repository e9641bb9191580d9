/*
 * Drives the extension's notification paths end to end under Robolectric. Most tests launch the
 * player activity through start(), which installs the example server replies and initialises
 * Unity, then wait on Start.runUntil for the background work. Scheduled alarms are read from the
 * shadow AlarmManager and fired by sending their PendingIntents, and the notifications they post
 * are polled by id from the shadow NotificationManager. Server traffic is checked through
 * StudioServer's recorded requests, analytics through FirebaseAnalytics' logged events, and
 * dialogs through ShadowDialog's shown list. settle() runs after every test and holds it back
 * until start-up logging has finished.
 */
package com.taltavik.riextensions.pushmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.R;
import com.taltavik.riextensions.UnityWrapper;
import com.taltavik.riextensions.pushmessage.util.PushMessagingService;
import com.taltavik.riextensions.ui.dialogbox.DialogboxManager;
import com.taltavik.riextensions.utilities.Storage;
import com.unity3d.player.RiPlayerActivity;
import com.unity3d.player.Start;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import servers.StudioServer;

/**
 * Local notifications from remote config, FCM push, and the server's notifications and dialogs, with the example
 * replies of server/. Threads of an earlier test's app may still be running (the extension's statics live on).
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    @After
    public void settle() throws InterruptedException {
        // The app's start-up work (the server's delayed dialogs among it) goes on after a test's last check and ends
        // by logging ri_ext_initialized: the next test launches once it has, so that work doesn't reach the next app.
        Start.runUntil(() -> {
            // Every logged event is scanned on each poll, and a match anywhere in the list ends
            // the wait; the flag returned after thirty seconds is not checked here, so a missing
            // event only delays the next test.
            for (FirebaseAnalytics.LoggedEvent event : FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).getLoggedEvents()) {
                if (event.name.equals("ri_ext_initialized")) return true;
            }
            return false;
        }, 30000);
    }

    @Test
    public void remoteConfigNotificationsFireInTheBackgroundPingAndAreLoggedOnTheNextStart() throws Exception {
        ActivityController<RiPlayerActivity> controller = start();
        assertTrue(Start.runUntil("OnRemoteConfigInitialized", 30000));
        // Remote config is expected to schedule exactly two alarms, and the list is captured here
        // so that both can be fired below.
        List<ShadowAlarmManager.ScheduledAlarm> alarms = alarms();
        assertEquals(2, alarms.size());

        // Pausing and stopping the activity first makes the alarms fire with the app in the
        // background, which is the case this test covers.
        controller.pause().stop();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) alarm.operation.send();
        // notification() polls up to ten seconds for each id; if one never posts it returns null,
        // and the assertions below then fail with a NullPointerException.
        Notification image = notification(1000), banner = notification(1001);
        assertEquals("default", image.getChannelId());
        assertNotNull(image.extras.get(Notification.EXTRA_PICTURE));
        assertEquals(R.layout.notification_hud, banner.headsUpContentView.getLayoutId());
        assertEquals(R.layout.notification_small, banner.contentView.getLayoutId());
        assertEquals(R.layout.notification_big_picture, banner.bigContentView.getLayoutId());
        // requests() counts by URL prefix, so every asset fetched under that folder adds to the
        // three.
        assertEquals(3, requests("https://assets.example/notifications/").size());
        // Each alarm pings the app-init config's notificationPingURL, after WorkManager's five-second delay.
        assertTrue(Start.runUntil(() -> pinged("Zombies at the gate") && pinged("Supply drop"), 15000));

        // The app is gone; a tap on the notification starts it again, and the game initialises the extensions.
        controller.destroy();
        // The content intent is sent after destroy, so Start.launched() must record exactly one
        // fresh start of the app.
        image.contentIntent.send();
        Start.runFor(200);
        assertEquals(1, Start.launched().size());
        // The relaunch only starts the activity, so initializeUnity is called again here, and only
        // after it are the clicked and received events awaited.
        UnityWrapper.initializeUnity("buildType=debug", "");
        assertTrue(Start.runUntil(() -> event("ri_notificationClicked") != null && event("ri_notificationReceived") != null, 20000));
        // The clicked event carries the title with its spaces turned into underscores, e.g.
        // "Zombies at the gate" becomes Zombies_at_the_gate.
        assertEquals("Zombies_at_the_gate", event("ri_notificationClicked").getString("title"));
        assertEquals("{\"reward\":\"coins\"}", event("ri_notificationClicked").getString("payload"));
    }

    @Test
    public void aTapOnANotificationWhileTheGameRunsReachesTheRunningApp() throws Exception {
        ActivityController<RiPlayerActivity> controller = start();
        assertTrue(Start.runUntil("OnRemoteConfigInitialized", 30000));
        List<ShadowAlarmManager.ScheduledAlarm> alarms = alarms();
        controller.pause().stop();
        alarms.get(0).operation.send();
        Notification notification = notification(1000);

        // The same activity is brought back to the foreground before the tap, so the click has to
        // reach the running app and Start.launched() stays empty.
        controller.restart().start().resume();
        notification.contentIntent.send();
        assertTrue(Start.runUntil(() -> event("ri_notificationClicked") != null, 30000));
        assertEquals("Zombies_at_the_gate", event("ri_notificationClicked").getString("title"));
        assertEquals(0, Start.launched().size());
    }

    @Test
    public void pushTokenIsStoredAndABackgroundPushBecomesANotificationASecondLater() throws Exception {
        // The token is set before the launch, so start-up reads it and stores it under
        // last_fetched_firebase_token.
        FirebaseMessaging.setRegistrationToken("fcm-token-1");
        ActivityController<RiPlayerActivity> controller = start();
        assertTrue(Start.runUntil("OnRemoteConfigInitialized", 30000));
        assertEquals("fcm-token-1", Storage.readData("last_fetched_firebase_token", null));
        assertEquals("fcm-token-1", ExtensionManager.getNotification_id());
        // setupService builds the messaging service directly, so onNewToken and onMessageReceived
        // can be called without FCM.
        PushMessagingService service = Robolectric.setupService(PushMessagingService.class);
        service.onNewToken("fcm-token-2");
        assertEquals("fcm-token-2", ExtensionManager.getNotification_id());
        FirebaseMessaging.setRegistrationToken(null);

        controller.pause().stop();
        // The push's data keys go in a plain Bundle; its title is later used to pick out its alarm
        // from the schedule.
        Bundle data = new Bundle();
        data.putString("title", "Double coins");
        data.putString("message", "Come and collect them");
        data.putString("from", "sender-1");
        long sent = System.currentTimeMillis();
        service.onMessageReceived(new RemoteMessage(data));
        ShadowAlarmManager.ScheduledAlarm alarm = null;
        // Remote-config alarms may also be scheduled, so the alarm is chosen by the title extra
        // saved in its PendingIntent; if none matches, alarm stays null and the next line throws.
        for (ShadowAlarmManager.ScheduledAlarm scheduled : alarms()) {
            if ("Double coins".equals(shadowOf(scheduled.operation).getSavedIntent().getStringExtra("title"))) alarm = scheduled;
        }
        // The trigger must land one to two seconds after the send: sent at t, an alarm at t+1200
        // passes, while one at t+900 or at t+2000 fails.
        assertTrue(alarm.triggerAtTime - sent >= 1000 && alarm.triggerAtTime - sent < 2000);
        alarm.operation.send();
        // The notification id comes from the alarm intent's ID extra, which falls back to 0 when
        // it is absent.
        Notification notification = notification(shadowOf(alarm.operation).getSavedIntent().getIntExtra("ID", 0));
        assertEquals("Come and collect them", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void serverDialogsAreShownAndTheirButtonsOpenTheBrowserAndExit() throws Exception {
        // There is no wait for remote config: dialog() polls up to twenty seconds for each server
        // dialog by its title.
        ActivityController<RiPlayerActivity> controller = start();
        click(dialog("New weapons"), "Open");
        // Only the first recorded intent is checked, so any earlier intent would make this
        // assertion fail.
        assertTrue(Start.runUntil(() -> !Start.intents().isEmpty(), 30000));
        assertEquals("https://www.example/news", Start.intents().get(0).getDataString());

        click(dialog("Update available"), "Quit");
        assertTrue(Start.runUntil(() -> controller.get().isFinishing(), 30000));
        // The dialog record is written after the quit, so it is polled separately before its
        // signature is read.
        assertTrue(Start.runUntil(() -> Storage.readData("dialog", null) != null, 30000));
        assertEquals("update-1", new JSONObject(Storage.readData("dialog", null)).getString("signature"));
    }

    @Test
    public void aStickyDialogIsShownAgainUntilItsLaunchCountOrItsTimeRunsOut() throws Exception {
        // Only the activity is launched, with no example server and no initializeUnity; the title
        // filter below ignores any other dialog.
        Start.launch();
        String sticky = "{'signature': 's1', 'notification_type': 'STICKY', 'maximum_launch_count': '2', "
                + "'expire_on_time': '4102444800000', 'title': 'Sticky', 'body': 'b'}";
        // The same sticky dialog is received three times, but its maximum launch count of two
        // limits it to two showings.
        for (int launch = 0; launch < 3; launch++) receiveDialog(sticky);
        // This dialog's expiry is one second in the past, so it is not shown, despite its launch
        // count of five.
        receiveDialog("{'signature': 's2', 'notification_type': 'STICKY', 'maximum_launch_count': '5', "
                + "'expire_on_time': '" + (System.currentTimeMillis() - 1000) + "', 'title': 'Expired', 'body': 'b'}");

        List<String> titles = new ArrayList<String>();
        // The shown dialogs keep the order in which they were shown, and only these two titles are
        // collected.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            String title = String.valueOf(shadowOf(dialog).getTitle());
            if (title.equals("Sticky") || title.equals("Expired")) titles.add(title);
        }
        assertEquals(Arrays.asList("Sticky", "Sticky"), titles);
    }

    /** The app launched with the example replies of server/, and the game's initializeUnity. */
    private static ActivityController<RiPlayerActivity> start() {
        // Clears the Unity messages recorded by earlier tests before this launch.
        UnityPlayer.clearSentMessages();
        ActivityController<RiPlayerActivity> controller = Start.launch();
        // The server is installed after the launch but before initializeUnity, so the extensions'
        // first requests get the example replies.
        StudioServer.install(new File("../server"));
        UnityWrapper.initializeUnity("buildType=debug", "");
        return controller;
    }

    private static List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    private static Notification notification(int id) throws InterruptedException {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Waits up to ten seconds and then reads the notification again; the result is null if it
        // never posted, since runUntil's flag is ignored.
        Start.runUntil(() -> shadowOf(manager).getNotification(id) != null, 10000);
        return shadowOf(manager).getNotification(id);
    }

    private static List<StudioServer.Request> requests(String urlStart) {
        List<StudioServer.Request> found = new ArrayList<StudioServer.Request>();
        for (StudioServer.Request request : StudioServer.requests()) {
            // Matches by URL prefix, keeping the recorded order, so every request under that path
            // counts.
            if (request.url.startsWith(urlStart)) found.add(request);
        }
        return found;
    }

    private static boolean pinged(String title) {
        for (StudioServer.Request ping : requests("https://backend.example/Notifications/ping.php")) {
            // The payload field is JSON text and is searched for the exact "title":"…" pair, so a
            // title with other spacing or escaping would not match.
            if (ping.fields.get("payload").contains("\"title\":\"" + title + "\"")) return true;
        }
        return false;
    }

    /** The parameters of the last analytics event with that name, or null. */
    private static Bundle event(String name) {
        // Later matches overwrite earlier ones, so the last logged event with that name wins.
        Bundle found = null;
        for (FirebaseAnalytics.LoggedEvent event : FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).getLoggedEvents()) {
            if (event.name.equals(name)) found = event.params;
        }
        return found;
    }

    /** The server feedback's dialog as PushMessageManager's thread hands it on, then what the main thread shows. */
    private static void receiveDialog(String json) throws Exception {
        // receivedNewDialog runs on a thread of its own, as the manager's thread would call it,
        // and checked exceptions are rethrown unchecked on that thread.
        Thread thread = new Thread(() -> {
            try {
                DialogboxManager.receivedNewDialog(new JSONObject(json));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        thread.start();
        // join waits until the hand-off is done; runFor then gives the main thread 300 ms to show
        // the dialog.
        thread.join();
        Start.runFor(300);
    }

    private static Dialog dialog(String title) throws InterruptedException {
        // A one-element array lets the lambda record its match; the last showing dialog with that
        // title wins, and null comes back if none appears within twenty seconds.
        Dialog[] found = new Dialog[1];
        Start.runUntil(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && title.equals(String.valueOf(shadowOf(dialog).getTitle()))) found[0] = dialog;
            }
            return found[0] != null;
        }, 20000);
        return found[0];
    }

    /** Taps the dialog's button with that text (AndroidDialogbox lays its buttons out in its own view). */
    private static void click(Dialog dialog, String text) {
        // Only the direct children of the dialog's own view are scanned, so a button nested deeper
        // is not found; every button that matches is clicked.
        ViewGroup layout = (ViewGroup) shadowOf((AlertDialog) dialog).getView();
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof Button && ((Button) child).getText().toString().equals(text)) child.performClick();
        }
    }
}
