/*
 * Posts a local notification when a scheduled alarm broadcast arrives, and can also report that
 * delivery to a server. onReceive moves the work to a new thread. If the app is in the background,
 * notifications are enabled and the intent carries a delay extra, the receipt is recorded in the
 * "com.taltavik.extension" preferences. If the intent also carries a schedule time,
 * checkAndPingNotificationListener gathers app and device parameters and enqueues a WorkManager
 * job for NotificationPingWorker. In either case SendNotification then loads images off the main
 * thread and posts the notification in onPostExecute. The static helpers read preferences, package
 * metadata and assets to build the request parameters.
 */
package com.taltavik.riextensions.utilities.scheduledNotifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.R;
import com.taltavik.riextensions.analytics.analyticsri.collections.DictionaryKeyValueTyped;
import com.taltavik.riextensions.utilities.Debug;
import com.taltavik.riextensions.utilities.DictionaryKeyValue;
import com.taltavik.riextensions.utilities.Utility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Receives the alarm intents whose extras are read under the key constants below; the same keys
 * are reused for the stored receipt, the ping payload and the launch intent built for a tap.
 */
public class AlarmReceiver extends BroadcastReceiver {

    /**
     * These values are the extra names used by the scheduling side, so changing one stops already
     * scheduled intents from being read under the new name.
     */
    public static final String ID = "ID";
    /**
     * SMALL_BANNER and EXTENDED_BANNER hold JSON text with either a "url" or a "base64" field,
     * while IMAGE holds a plain URL string.
     */
    public static final String SMALL_BANNER = "banner";
    public static final String EXTENDED_BANNER = "banner_expanded";
    public static final String TITLE = "title";
    public static final String CONTENT = "content";
    /**
     * DELAY, TITLE, CONTENT and PAYLOAD are read as strings; the presence of DELAY alone decides
     * whether a receipt is recorded.
     */
    public static final String DELAY = "delay";
    public static final String PAYLOAD = "payload_data";
    public static final String IMAGE = "image_url";
    /**
     * The presence of SCHEDULE_TIME decides whether a delivery ping is enqueued; its value is
     * copied into the ping payload unchanged.
     */
    public static final String SCHEDULE_TIME = "scheduleTime";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Debug.print("<<ALARM>>Received pending intent with context = " + context+" and intent = "+intent);
        // 999 is the fallback when the intent has no ID extra; the preference key and ping payload
        // use the same fallback, while notify and the tap intent fall back to 0.
        Debug.print("<<ALARM>>ID = "+intent.getIntExtra("ID", 999));
        try {
            // onReceive runs on the main thread, so preference writes, the ping setup and image
            // loading are all started from this separate thread.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The static foreground flag is read at this moment; SendNotification reads it
                    // again before posting, so the two checks can disagree if the app changes
                    // state in between.
                    if (!ExtensionManager.isAppInForeground) {
                        boolean isNotificationEnabled = NotificationManagerCompat
                                .from(context)
                                .areNotificationsEnabled();

                        Debug.print("<<ALARM>>HAS PERMISSION = " + isNotificationEnabled);

                        if (isNotificationEnabled) {
                            if (intent.getStringExtra(DELAY) != null) {
                                SharedPreferences sharedPref =context.getSharedPreferences("com.taltavik.extension", Context.MODE_PRIVATE);
                                SharedPreferences.Editor equippedPrefEditor = sharedPref.edit();
                                // One key per ID, so a later alarm with the same ID overwrites the
                                // earlier entry; for example ID 7 gives
                                // "alarm_notification_received_7".
                                String notificationKey = "alarm_notification_received_" + intent.getIntExtra("ID", 999);
                                // Java concatenates a null extra as the text "null"; delay "3600",
                                // title "Hi", content "Back" and no payload store
                                // "3600|Hi|Back|null".
                                String notificationValue = intent.getStringExtra(DELAY) + "|" + intent.getStringExtra(TITLE) + "|" + intent.getStringExtra(CONTENT)+ "|" + intent.getStringExtra(PAYLOAD);
                                equippedPrefEditor.putString(notificationKey, notificationValue);
                                // apply updates the in-memory preferences at once and writes to
                                // disk asynchronously, so this thread does not wait for the write.
                                equippedPrefEditor.apply();
                                try {
                                    // Any exception from setting up the ping is swallowed here so
                                    // the notification below is still sent.
                                    if(intent.getStringExtra(SCHEDULE_TIME)!=null)
                                        checkAndPingNotificationListener(context, intent);
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                    // Runs whatever the foreground state or permission result above; onPostExecute
                    // rechecks only the foreground flag.
                    new SendNotification(context, intent).execute();
                }
            });
            thread.start();
        } catch (Exception e) {
            // Only a failure to create or start the thread reaches this handler, since the
            // runnable's own work runs later on that thread.
            e.printStackTrace();
        }
    }

    /**
     * Returns without side effects when no ping URL is stored. Otherwise it builds the JSON
     * payload from the intent extras on a further thread and passes it, with the serialized
     * request parameters, to scheduleWorkManagerJob. That thread is needed because
     * getRequestParameters includes blocking work such as the advertising ID lookup.
     */
    private void checkAndPingNotificationListener(final Context context, final Intent intent) {
        String pingURL = readData(context, "notificationPingURL", "");
        // readData returns "" both for a missing key and when reading the preferences fails, so
        // either case stops here.
        if (pingURL.equals("")) {
            Debug.print("<<ALARM>>NOT SCHEDULING NOTIFICATION PING, URL undefined");
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                try {
                    Debug.print("<<ALARM>>SCHEDULING NOTIFICATION PING");
                    // JSONObject.put with a null value removes the key, so extras absent from the
                    // intent are simply left out of the payload.
                    JSONObject pushNotificationCallbackPayload = new JSONObject();
                    pushNotificationCallbackPayload.put(ID, intent.getIntExtra(ID, 999));
                    pushNotificationCallbackPayload.put(SCHEDULE_TIME, intent.getStringExtra(SCHEDULE_TIME));
                    // shownTime is the current epoch time in milliseconds, taken when the ping is
                    // prepared rather than when the notification appears.
                    pushNotificationCallbackPayload.put("shownTime", System.currentTimeMillis());
                    pushNotificationCallbackPayload.put(DELAY, intent.getStringExtra(DELAY));
                    pushNotificationCallbackPayload.put(TITLE, intent.getStringExtra(TITLE));
                    pushNotificationCallbackPayload.put(CONTENT, intent.getStringExtra(CONTENT));
                    // The intent's PAYLOAD extra is sent under the key "payload", not
                    // "payload_data".
                    pushNotificationCallbackPayload.put("payload", intent.getStringExtra(PAYLOAD));
                    DictionaryKeyValue reqParams = getRequestParameters(context);
                    // getRequestParameters returns null only after an exception, and in that case
                    // nothing is enqueued.
                    if (reqParams != null) {
                        String reqParamsAsString = Utility.getParametersAsString(reqParams);
                        Debug.print("<<ALARM>>PARAMS: " + reqParamsAsString);
                        // The tag lets these jobs be looked up or cancelled as a group through
                        // WorkManager.
                        scheduleWorkManagerJob(context, pushNotificationCallbackPayload.toString(), reqParamsAsString, "ri_notification_received");
                    }
                } catch (Exception e) {
                    Debug.print("<<ALARM>>ERROR FETCHING REQ PARAMS");
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * doInBackground loads up to three bitmaps keyed by IMAGE, SMALL_BANNER and EXTENDED_BANNER.
     * onPostExecute picks the notification layout from which of them are non-null. AsyncTask makes
     * the color field written in the background visible to onPostExecute.
     */
    private class SendNotification extends AsyncTask<Void, Void, DictionaryKeyValueTyped<String, Bitmap>> {

        private Context context;
        private Intent intent;
        /**
         * Accent color taken from the IMAGE bitmap; it is set only when that image loads and
         * otherwise stays 0.
         */
        private int color;

        public SendNotification(Context context, Intent intent) {
            this.context = context;
            this.intent = intent;
        }

        /**
         * Compute the dominant color of the bitmap by scaling it down to a single pixel.
         */
        private int getDominantColor(Bitmap bitmap) {
            // A filtered scale to one pixel yields a single ARGB value; only the temporary bitmap
            // is recycled, because the source is still shown in the notification.
            Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, 1, 1, true);
            final int color = newBitmap.getPixel(0, 0);
            newBitmap.recycle();
            return color;
        }

        @Override
        protected DictionaryKeyValueTyped<String, Bitmap> doInBackground(Void... params) {
            // Each image is loaded in its own try block so one failure does not drop the others;
            // the outer handler covers creating the map.
            try {
                DictionaryKeyValueTyped<String, Bitmap> keyVal = new DictionaryKeyValueTyped<>();
                try {
                    String imageUrl = null;
                    if (intent.hasExtra(IMAGE))
                        imageUrl = intent.getStringExtra(IMAGE);
                    // The URL is fetched with Utility.getBitmapFromURL on this background thread.
                    Bitmap image = imageUrl != null ? Utility.getBitmapFromURL(imageUrl) : null;
                    if (image != null)
                        color = getDominantColor(image);
                    // Stored even when null, so onPostExecute tests each entry for null rather
                    // than relying on whether the key exists.
                    keyVal.put(IMAGE, image);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // When the banner JSON has both fields, "url" wins over "base64".
                    if (intent.hasExtra(SMALL_BANNER) & intent.getStringExtra(SMALL_BANNER) != null) {
                        JSONObject notificationBanner = new JSONObject(intent.getStringExtra(SMALL_BANNER));
                        if (notificationBanner.has("url"))
                            keyVal.put(SMALL_BANNER, Utility.getBitmapFromURL(notificationBanner.getString("url")));
                        else if (notificationBanner.has("base64")) {
                            // A malformed base64 string throws and is caught below; bytes that are
                            // not an image make decodeByteArray return null, which is stored as
                            // is.
                            byte[] decodedBytes = Base64.decode(notificationBanner.getString("base64"), Base64.DEFAULT);
                            Bitmap decodedBitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
                            keyVal.put(SMALL_BANNER, decodedBitmap);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // Expanded banner follows the same rule as the small one: "url" first, then
                    // "base64".
                    if (intent.hasExtra(EXTENDED_BANNER) && intent.getStringExtra(EXTENDED_BANNER) != null) {
                        JSONObject expandedNotificationBanner = new JSONObject(intent.getStringExtra(EXTENDED_BANNER));
                        if (expandedNotificationBanner.has("url"))
                            keyVal.put(EXTENDED_BANNER, Utility.getBitmapFromURL(expandedNotificationBanner.getString("url")));
                        else if (expandedNotificationBanner.has("base64")) {
                            byte[] decodedBytes = Base64.decode(expandedNotificationBanner.getString("base64"), Base64.DEFAULT);
                            Bitmap decodedBitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
                            keyVal.put(EXTENDED_BANNER, decodedBitmap);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return keyVal;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(DictionaryKeyValueTyped<String, Bitmap> images) {
            super.onPostExecute(images);
            try {
                // Keeps the low 28 bits so the request code is non-negative; for example, millis
                // 0x18F3A2B4C5D gives 0xA2B4C5D. A distinct code per post keeps
                // FLAG_UPDATE_CURRENT from overwriting the extras of an earlier notification's
                // pending intent.
                int requestCode = (int) (System.currentTimeMillis() & 0xfffffff);
                Debug.print("ExtensionManager.isAppInForeground = " + ExtensionManager.isAppInForeground);
                // Rechecked because image loading may take a while; nothing is posted if the app
                // reached the foreground meanwhile.
                if (!ExtensionManager.isAppInForeground) {
                    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Channels exist from Android 8. setImportance overrides the DEFAULT passed to
                    // the constructor, so a newly created channel is high importance; re-creating
                    // it with the same ID on later posts does not raise the importance of an
                    // existing channel.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel notificationChannel = new NotificationChannel("default", "RENDERED_IDEAS", NotificationManager.IMPORTANCE_DEFAULT);
                        notificationChannel.setDescription("RENDERED_IDEAS_NOTIFICATION");
                        notificationChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
                        if (mNotificationManager != null) {
                            mNotificationManager.createNotificationChannel(notificationChannel);
                        }
                    }
                    // "default" must match the channel ID created above; before Android 8 the
                    // channel ID is ignored.
                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "default")
                            .setContentTitle(intent.getStringExtra(TITLE));
                    String smallContent = intent.getStringExtra(CONTENT);
                    // Three outcomes: IMAGE plus non-empty content gives a coloured big picture;
                    // otherwise any banner gives custom views; otherwise, or with no images, plain
                    // big text with the launcher icon.
                    if (images!=null&&images.size() > 0) {
                        if (images.get(IMAGE) != null&&smallContent!=null&&!smallContent.equals("")) {
                            // Passing a null big large icon hides the large icon in the expanded
                            // view, so the picture is not repeated beside it.
                            mBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(images.get(IMAGE)).bigLargeIcon((Bitmap) null));
                            mBuilder.setColorized(true);
                            mBuilder.setColor(color);
                            mBuilder.setContentText(intent.getStringExtra(CONTENT));
                            mBuilder.setLargeIcon(images.get(IMAGE));
                        } else if (images.get(SMALL_BANNER) != null || images.get(EXTENDED_BANNER)!= null) {
                            Bitmap smallBitmap = images.get(SMALL_BANNER),
                                    expandedBitmap = images.get(EXTENDED_BANNER);
                            // Heads-up uses notification_hud, collapsed uses notification_small
                            // and expanded uses notification_big_picture; each bitmap goes into
                            // the view with id notification_title, and a null bitmap leaves that
                            // view empty.
                            RemoteViews mRemoteViewSmall = new RemoteViews(context.getPackageName(), R.layout.notification_hud);
                            RemoteViews mRemoteViewBig = new RemoteViews(context.getPackageName(), R.layout.notification_small);
                            RemoteViews mRemoteViewExtBig = new RemoteViews(context.getPackageName(), R.layout.notification_big_picture);
                            mRemoteViewSmall.setImageViewBitmap(R.id.notification_title, smallBitmap);
                            mRemoteViewBig.setImageViewBitmap(R.id.notification_title, smallBitmap);
                            mRemoteViewExtBig.setImageViewBitmap(R.id.notification_title, expandedBitmap);
                            // Both banners present: custom heads-up, collapsed and expanded views,
                            // with no content text set.
                            if (smallBitmap!=null&&expandedBitmap!=null) {
                                mBuilder.setStyle(new NotificationCompat.BigPictureStyle());
                                mBuilder.setCustomHeadsUpContentView(mRemoteViewSmall);
                                mBuilder.setCustomContentView(mRemoteViewBig);
                                mBuilder.setCustomBigContentView(mRemoteViewExtBig);
                            } else if (smallBitmap!=null) {

                                // Only the small banner: the same small layout serves as both the
                                // collapsed and the expanded view; setContent sets the collapsed
                                // view.
                                mBuilder.setStyle(new NotificationCompat.BigPictureStyle());
                                mBuilder.setCustomHeadsUpContentView(mRemoteViewSmall);
                                mBuilder.setContent(mRemoteViewBig);
                                mBuilder.setCustomBigContentView(mRemoteViewBig);
                            } else if (expandedBitmap != null) {
                                // Only the expanded banner: the standard big-picture style is used
                                // with the content text instead of custom views.
                                mBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(expandedBitmap).bigLargeIcon((Bitmap) null));
                                mBuilder.setContentText(intent.getStringExtra(CONTENT));
                            }
                        } else {
                            // Images were loaded but none is usable here, so this falls back to
                            // the same text layout as the no-images case.
                            mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(smallContent)).setContentText(smallContent);
                            mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
                        }
                    } else {
                        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(smallContent)).setContentText(smallContent);
                        mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
                    }
                    mBuilder.setSmallIcon(R.drawable.notification_icon);
                    // PRIORITY_MAX governs ordering before Android 8; from then on the channel
                    // importance set above applies instead.
                    mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
                    mBuilder.setAutoCancel(true);

                    // Extras copied from the alarm let the launched activity tell which
                    // notification was tapped; CLEAR_TOP with SINGLE_TOP reuses a running instance
                    // of that activity.
                    Intent notifyIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                    if (notifyIntent != null) {
                        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        notifyIntent.putExtra(ID, intent.getIntExtra(ID, 0));
                        notifyIntent.putExtra(TITLE, intent.getStringExtra(TITLE));
                        notifyIntent.putExtra(CONTENT, intent.getStringExtra(CONTENT));
                        notifyIntent.putExtra(DELAY, intent.getStringExtra(DELAY));
                        // The payload is forwarded only when present and non-empty, so the
                        // activity sees either a real payload or no extra.
                        if (intent.hasExtra(PAYLOAD)) {
                            String payloadData = intent.getStringExtra(PAYLOAD);
                            if (payloadData != null && !payloadData.isEmpty())
                                notifyIntent.putExtra(PAYLOAD, payloadData);
                        }
                    }
                    // Android 12 and later require an explicit mutability flag; FLAG_IMMUTABLE
                    // keeps the copied extras from being changed by whoever fires the intent.
                    PendingIntent notifyPendingIntent = PendingIntent.getActivity(
                            context.getApplicationContext(),
                            requestCode, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                    );
                    mBuilder.setContentIntent(notifyPendingIntent);
                    // A notification still on screen with the same ID is replaced rather than
                    // stacked.
                    if(mNotificationManager != null)
                        mNotificationManager.notify(intent.getIntExtra("ID", 0), mBuilder.build());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /*
    Utility functions
     */
    private static String getAppName(Context context) {
        // Reads the app label through its string resource ID.
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return context.getString(stringId);
    }

    public static String getAppVersion(Context context) {
        PackageInfo pInfo;
        // -1 is returned as "-1" when the package lookup fails.
        int version = -1;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "" + version;
    }

    public static String getAppVersionName(Context context) {
        // "" + version turns a null versionName into the text "null".
        String version = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "" + version;
    }

    public static String getStringFromFileInAssets(Context context, String filename) throws Exception {
        // Opens the named file from the app's assets directory.
        InputStream is = context.getAssets().open(filename);
        //Convert the content into string
        String text = convertStreamToString(is);
        is.close();
        return text;
    }

    public static String convertStreamToString(InputStream is) throws Exception {
        // Every line gets "\n" appended, including the last, and "\r\n" endings become "\n";
        // "a\r\nb" yields "a\nb\n".
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    public static String readDataByPrefName(Context context, String preferenceName, String key, String value) {
        try {
            // A null key or the text "null" in any case returns the default; a failed read returns
            // "" rather than the default.
            if (key == null || key.equalsIgnoreCase("null"))
                return value;
            else
                return getPrefsByName(context, preferenceName).getString(key, value);
        } catch (Exception e) {
            return "";
        }
    }

    public static String readData(Context context, String key, String value) {
        try {
            // Same rules as readDataByPrefName, applied to the extension preferences file.
            if (key == null || key.equalsIgnoreCase("null"))
                return value;
            else return getExtensionPrefs(context).getString(key, value);
        } catch (Exception e) {
            return "";
        }
    }

    public static String getExtensionVersion(Context context) {
        String extVer = null;
        try {
            // Expected content is an optional name, a colon and the version. Every "M" is removed
            // before splitting, so "Ext:1.2.3M\n" becomes "1.2.3" after trim; with more colons
            // only the second part is used.
            String extensionInfo = getStringFromFileInAssets(context, "extVerInfo.txt");
            extensionInfo = extensionInfo.replace("M", "");
            String[] info = extensionInfo.split(":");
            // There is no extension name. Only version
            if (info.length == 1) {
                extVer = info[0];
            } else
                extVer = info[1];
        } catch (Exception e) {
            e.printStackTrace();
        }
        return extVer.trim();
    }

    public static SharedPreferences getExtensionPrefs(Context context) {
        try {
            // Shared with onReceive's receipt writes. On failure null is returned, and readData
            // then catches the resulting exception and returns "".
            return context.getSharedPreferences("com.taltavik.extension", Context.MODE_PRIVATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static SharedPreferences getPrefsByName(Context context, String name) {
        try {
            return context.getSharedPreferences(name, Context.MODE_PRIVATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * When no first launch date is stored, today is used, so the result is "0".
     */
    public static String getDaysSinceFirstLaunch(Context context) {

        String currentDate = Utility.getCurrentDate();
        String firstLaunchDate = readData(context,"firstLaunchDate", currentDate);

        // Expects both dates as dd_MM_yyyy. Parsing both in UTC puts them at midnight with no
        // daylight saving shifts, so the difference is whole days.
        SimpleDateFormat myFormat = new SimpleDateFormat("dd_MM_yyyy");
        myFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            Date date1 = myFormat.parse(firstLaunchDate);
            Date date2 = myFormat.parse(currentDate);
            long diff = date2.getTime() - date1.getTime();
            // Two days apart gives 172800000 ms and therefore "2"; conversion truncates toward
            // zero and is negative if the stored date is later than today.
            long diffInDays = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
            return String.valueOf(diffInDays);
        } catch (ParseException e) {e.printStackTrace();}
        // Reached only when either date fails to parse.
        return "0";
    }

    /**
     * Returns true on every path, including skipped and failed enqueues, so the result does not
     * report success.
     */
    public static boolean scheduleWorkManagerJob(Context context, String notificationPayload, String requestParameters, String... tags) {
        //Make work request and enqueue
        try{
            String url= readData(context, "notificationPingURL","");
            // Nothing is enqueued without a payload or a stored ping URL.
            if(notificationPayload==null||url.equals("")) return true;
            Constraints conditions = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();
            OneTimeWorkRequest.Builder requestBuilder = new OneTimeWorkRequest.Builder(NotificationPingWorker.class);
            // Input keys url, payload, scheduleTime and requestParams form the worker's input
            // data; scheduleTime here is the enqueue time, while the alarm's own schedule time
            // travels inside the payload.
            requestBuilder.setInputData(new Data.Builder().putString("url", readData(context, "notificationPingURL","")).putString("payload", notificationPayload).putString("scheduleTime", System.currentTimeMillis()+"").putString("requestParams", requestParameters).build());
            for(int i=0;i<tags.length;i++)
                requestBuilder.addTag(tags[i]);
            // The job waits at least five seconds and runs only while a network connection is
            // available.
            OneTimeWorkRequest installWorkRequest = requestBuilder.setConstraints(conditions).setInitialDelay(5, TimeUnit.SECONDS).build();
            // The WorkManager instance comes from ExtensionManager.context rather than from the
            // context parameter.
            WorkManager.getInstance((Context) ExtensionManager.context).enqueue(installWorkRequest);
        }catch(Exception e){
            e.printStackTrace();
        }
        return true;
    }

    public static String getDeviceUID(final Context context){
        // The advertising ID is looked up only when the stored consent is exactly "true"; any
        // other value returns "NA".
        String userConsent = readData(context,"userConsent","false");
        if(userConsent.equals("true")) {
            AdvertisingIdClient.Info idInfo = null;
            try {
                // getAdvertisingIdInfo blocks, so it must not run on the main thread; each caught
                // failure leaves idInfo null.
                idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            } catch (IOException e) {
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesNotAvailableException e) {
            } catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
            if(idInfo!=null){
                // When the user has limited ad tracking, "NA" is returned instead of the ID.
                if(idInfo.isLimitAdTrackingEnabled()){
                    return "NA";
                } else {
                    return idInfo.getId();
                }
            }
        }
        return "NA";
    }

    /**
     * Builds the flat string map sent with each ping. Stored values fall back to defaults such as
     * "NA", "1" or "". Any exception makes the whole result null.
     */
    public static DictionaryKeyValue getRequestParameters(Context context){
        try{
            DictionaryKeyValue requestParams = new DictionaryKeyValue();
            requestParams.put("platform","android");
            requestParams.put("appName",""+getAppName(context));
            requestParams.put("appVersion",""+getAppVersion(context));
            requestParams.put("appVersionName",""+getAppVersionName(context));
            // "version" is the extension version read from assets, not the app version.
            requestParams.put("version", getExtensionVersion(context));
            requestParams.put("packageName", context.getPackageName());
            requestParams.put("deviceModel", Build.MODEL);
            requestParams.put("deviceManufacturer", Build.MANUFACTURER);
            requestParams.put("osVersion", Build.VERSION.RELEASE);
            requestParams.put("buildType", readData(context,"buildType" ,"NA"));
            requestParams.put("launchCount", readData(context,"launchCount","1"));
            // day_num is the whole number of days since the stored first launch date.
            requestParams.put("day_num", getDaysSinceFirstLaunch(context));
            requestParams.put("firstSessionTimeStamp", readData(context,"firstSessionTimeStamp",""));
            requestParams.put("lastSessionTimeStamp", readData(context,"lastSessionTimeStamp",""));
            requestParams.put("deviceUID", getDeviceUID(context));
            // installation_id is read from a separate preferences file, not from the extension
            // preferences.
            requestParams.put("installation_id",readDataByPrefName(context,"com.taltavik.non_cloud_prefs","RI_UUID","NA"));
            requestParams.put("notification_id",readData(context,"last_fetched_firebase_token","NA"));
            return requestParams;
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }
}
