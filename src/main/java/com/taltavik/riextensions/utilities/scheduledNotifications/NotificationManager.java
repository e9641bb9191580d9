/*
 * Schedules local notifications as AlarmManager broadcasts to AlarmReceiver and cancels them by
 * rebuilding the same broadcast for an id. Each notification is keyed by an integer id, which is
 * also the PendingIntent request code. Notifications built from JSON take ids counting up from
 * 1000, and one past the last id used is saved in Storage so that init() can cancel that whole
 * range at the next start. init() must run before any async call, because it creates the
 * single-thread executor those calls submit to. Every method uses ExtensionManager.context as the
 * Context, and the permission methods also need it to be an Activity.
 */
package com.taltavik.riextensions.utilities.scheduledNotifications;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.taltavik.ext_gamemanager.GameManagerUtility;
import com.taltavik.riextensions.ExtensionConstants;
import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.analytics.AnalyticsManager;
import com.taltavik.riextensions.utilities.Storage;

import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationManager
{
    /**
     * First id given to JSON-built notifications; cancelRemoteConfigNotifications() also uses it
     * as the lower bound and as the default saved bound, so with nothing saved it cancels nothing.
     */
    private static final int STARTING_ID = 1000;
    /**
     * Created by init(); async schedule and cancel calls submit to it, so they need init() to have
     * run first. Being single-threaded, it runs submitted tasks one at a time in submission order.
     */
    public static ExecutorService notificationExecutorService;
    /**
     * Storage key holding, as a decimal string, one past the last id scheduled from JSON.
     */
    private static final String CUSTOM_NOTIFICATION_IDS = "custom_notif_ids";

    /**
     * Puts the id, title and content into the broadcast Intent; the delay and the current time are
     * stored as strings.
     */
    private static void _scheduleNotification(int id, long delayInMillis, String title, String content)
    {
        System.out.println("Scheduling Notification: " + id + " Title : " + title + " Content: " + content + " delayInMillis: " + getTimeString(delayInMillis));
        Intent intent = new Intent((Context) ExtensionManager.context, AlarmReceiver.class);
        intent.putExtra("ID", id);
        intent.putExtra("title", title);
        intent.putExtra("content", content);
        intent.putExtra("delay", "" + delayInMillis);
        intent.putExtra("scheduleTime",""+System.currentTimeMillis());
        scheduleNotificationAlarm(id, intent, delayInMillis);
    }

    /**
     * Runs the cancel either on the executor or on the calling thread; the async path needs init()
     * first.
     */
    public static void cancelNotification(int id,boolean async)
    {
        if (async) {
            notificationExecutorService.submit(new Runnable() {
                @Override
                public void run()
                {
                    cancelNotification(id);
                }
            });
        } else {
            cancelNotification(id);
        }
    }

    /**
     * If the saved bound is "1003", ids 1000, 1001 and 1002 are cancelled; with nothing saved, the
     * default "1000" leaves the loop empty. A saved value that is not an integer makes parseInt
     * throw.
     */
    public static void cancelRemoteConfigNotifications()
    {
        final int idsTillNow = Integer.parseInt(Storage.readData(CUSTOM_NOTIFICATION_IDS, "" + STARTING_ID));
        for (int i = STARTING_ID; i < idsTillNow; i++)
        {
            cancelNotification(i);
        }
    }

    /**
     * Formats a delay for logging and shows only the two largest units: 5,400,000 ms gives
     * "1h:30m", 90,000 ms gives "1m:30s" and 45,000 ms gives "45s". Below one second it returns
     * "0." followed by delayInMillis / 100, so 500 ms gives "0.5s".
     */
    public static String getTimeString(long delayInMillis)
    {
        int delay = (int) (delayInMillis / 1000);
        final int hours = delay / 3600;
        delay -= (hours * 3600);
        final int minutes = delay / 60;
        delay -= (minutes * 60);
        final int seconds = delay;
        final String hoursString = "" + hours;
        final String minutesString = "" + minutes;
        final String secondsString = "" + seconds;
        final String millis = "" + (int) (delayInMillis / 100);
        if (hours != 0) return hoursString + "h:" + minutesString + "m";
        if (minutes != 0) return minutesString + "m:" + secondsString + "s";
        if (seconds > 0) return secondsString + "s";
        return "0." + millis + "s";
    }


    /**
     * Cancels alarms left from the previous JSON schedule, then replaces the executor;
     * shutdownNow() drops tasks still queued on the old one and interrupts the one running.
     */
    public static void init()
    {
        cancelRemoteConfigNotifications();
        if (notificationExecutorService != null) {
            notificationExecutorService.shutdownNow();
            notificationExecutorService = null;
        }

        notificationExecutorService = Executors.newSingleThreadExecutor();
    }

    /**
     * On true the scheduling runs later on the executor; on false it runs right away on the
     * caller's thread.
     */
    public static void scheduleNotification(int id, long delayInMillis, String title, String content,boolean async)
    {
            if (async)
            {
                notificationExecutorService.submit(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        _scheduleNotification(id, delayInMillis, title, content);
                    }
                });
            }
            else
            {
                _scheduleNotification(id, delayInMillis, title, content);
            }
    }

    /**
     * cancelNotification() rebuilds the request code id and the AlarmReceiver target to match this
     * alarm. Extras take no part in that match, and FLAG_UPDATE_CURRENT replaces the extras of a
     * pending broadcast that already has this id.
     */
    private static void scheduleNotificationAlarm(int id, Intent intent, long delayInMillis)
    {
        PendingIntent alarmIntent = PendingIntent.getBroadcast((Context) ExtensionManager.context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // RTC_WAKEUP takes an absolute wall-clock time, so the delay is added to now; a 3,600,000
        // ms delay fires one hour after this call. Setting an alarm for an equal PendingIntent
        // replaces the earlier one.
        long futureInMillis = System.currentTimeMillis() + delayInMillis;
        AlarmManager alarmManager = (AlarmManager) ((Context) ExtensionManager.context).getSystemService(Context.ALARM_SERVICE);
        // If getSystemService returns null, nothing is scheduled and nothing is reported.
        if (alarmManager != null)
        {
                alarmManager.set(AlarmManager.RTC_WAKEUP, futureInMillis, alarmIntent);
        }
    }

    /**
     * Expects an object whose keys are delays in hours, written as decimal strings. Each value
     * holds "title", a "message" array and, optionally, "image_url", "banner", "banner_expanded"
     * and "payload". The key "1.5" gives 1.5 × 3,600,000 = 5,400,000 ms. Ids are handed out from
     * 1000 in key iteration order.
     */
    public static void scheduleNotificationsFromJSON(String jsonWriter)
    {
        try
        {
            JSONObject mainObject = new JSONObject(jsonWriter);
            int notifId = STARTING_ID;
            for (Iterator<String> it = mainObject.keys(); it.hasNext(); )
            {
                String key = it.next();
                long millis = (long) (Float.parseFloat(key) * 60 * 60 * 1000);
                JSONObject notifInfo = mainObject.getJSONObject(key);
                String title = notifInfo.getString("title");
                JSONArray messages = notifInfo.getJSONArray("message");
                // One message is picked from the array by index
                // GameManagerUtility.nextInt(length); a missing "title" or "message" throws, which
                // ends the loop.
                String message = messages.getString(GameManagerUtility.nextInt(messages.length()));
                String imageUrl = null;
                if (notifInfo.has("image_url"))
                {
                    imageUrl = notifInfo.getString("image_url");
                }
                String banner = null;
                if (notifInfo.has("banner"))
                {
                    banner = notifInfo.getString("banner");
                }
                String banner_expanded = null;
                if (notifInfo.has("banner_expanded"))
                {
                    banner_expanded = notifInfo.getString("banner_expanded");
                }

                // Without a "payload" entry an empty object is used, so payload_data is always a
                // JSON string, at least "{}".
                JSONObject payloadObject = new JSONObject();
                if (notifInfo.has("payload"))
                {
                    payloadObject = notifInfo.getJSONObject("payload");
                }
                scheduleNotification(notifId, millis, title, message, imageUrl, banner, banner_expanded, payloadObject.toString());
                notifId++;
                Storage.saveData(CUSTOM_NOTIFICATION_IDS, notifId + "");
            }
            // The bound is also saved after each scheduled entry, so entries scheduled before an
            // exception can still be cancelled.
            Storage.saveData(CUSTOM_NOTIFICATION_IDS, notifId + "");
        }
        catch (Exception e)
        {
            // A parse error stops the remaining entries, while alarms already set stay scheduled;
            // the error is only printed.
            e.printStackTrace();
        }
    }

    /**
     * Requests POST_NOTIFICATIONS only on API 33 and up, and only while it is not yet granted,
     * since older versions have no runtime request for it. The result goes to the Activity's
     * permission callback under REQUEST_CODE_POST_NOTIFICATION.
     */
    public static void showPermissionPopUp()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission((Activity) ExtensionManager.context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
        {
            AnalyticsManager.logPermissionRequestEvent(Manifest.permission.POST_NOTIFICATIONS);
            ActivityCompat.requestPermissions((Activity) ExtensionManager.context, new String[]{Manifest.permission.POST_NOTIFICATIONS}, ExtensionConstants.REQUEST_CODE_POST_NOTIFICATION);
        }
    }

    public static boolean userDeniedPermissionOnce()
    {
        // Returns the platform's rationale flag. It is true after the user has denied the request
        // but can still be asked again, and false both before any request and after a permanent
        // denial.
        return ActivityCompat.shouldShowRequestPermissionRationale((Activity) ExtensionManager.context, Manifest.permission.POST_NOTIFICATIONS);

    }

    /**
     * Extras don't affect PendingIntent matching, so an Intent for AlarmReceiver with the same
     * request code matches the alarm set for this id, whatever its title or content.
     */
    public static void cancelNotification(int id)
    {
        System.out.println("Cancelling notification with id = " + id);
        Intent intent = new Intent((Context) ExtensionManager.context, AlarmReceiver.class);
        intent.putExtra("ID", id);
        PendingIntent alarmIntent = PendingIntent.getBroadcast((Context) ExtensionManager.context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) ((Context) ExtensionManager.context).getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null)
        {
            alarmManager.cancel(alarmIntent);
        }

    }

    /**
     * Defaults to async scheduling, so it needs init() to have run.
     */
    public static void scheduleNotification(int id, long delayInMillis, String title, String content)
    {
        scheduleNotification(id, delayInMillis, title, content, true);
    }

    /**
     * Runs on the caller's thread with no executor; the image URL and payload string are put as
     * extras.
     */
    public static void scheduleNotification(int id, long delayInMillis, String title, String content, String imageUrl, String payloadData)
    {
        System.out.println("Scheduling Notification: " + id + " Title : " + title + " Content: " + content + " delayInMillis: " + getTimeString(delayInMillis));
        Intent intent = new Intent((Context) ExtensionManager.context, AlarmReceiver.class);
        intent.putExtra("ID", id);
        intent.putExtra("title", title);
        intent.putExtra("content", content);
        intent.putExtra("image_url", imageUrl);
        intent.putExtra("payload_data", payloadData);
        intent.putExtra("delay", "" + delayInMillis);
        intent.putExtra("scheduleTime",""+System.currentTimeMillis());
        intent.putExtra("payload_data", payloadData);
        scheduleNotificationAlarm(id, intent, delayInMillis);
    }

    /**
     * Variant used for JSON entries; null image or banner values are still put, so those keys are
     * present with null values.
     */
    public static void scheduleNotification(int id, long delayInMillis, String title, String content, String imageUrl, String banner, String banner_expanded, String payloadData)
    {
        System.out.println("Scheduling Notification: " + id + " Title : " + title + " Content: " + content + " delayInMillis: " + getTimeString(delayInMillis));
        Intent intent = new Intent((Context) ExtensionManager.context, AlarmReceiver.class);
        intent.putExtra("ID", id);
        intent.putExtra("title", title);
        intent.putExtra("content", content);
        intent.putExtra("image_url", imageUrl);
        intent.putExtra("banner", banner);
        intent.putExtra("banner_expanded", banner_expanded);
        intent.putExtra("payload_data", payloadData);
        intent.putExtra("delay", "" + delayInMillis);
        intent.putExtra("scheduleTime",""+System.currentTimeMillis());
        scheduleNotificationAlarm(id, intent, delayInMillis);
    }
}
