package com.taltavik.riextensions.utilities;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.github.anrwatchdog.EventLogger;
import com.taltavik.ext_gamemanager.ExtensionGDX;
import com.taltavik.ext_gamemanager.PlatformService;
import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.InitTracker;
import com.taltavik.riextensions.analytics.AnalyticsManager;
import com.taltavik.riextensions.analytics.analyticsri.RIAnalyticsHelper;
import com.taltavik.riextensions.platformUtilities.PlatformUtilities;
import com.taltavik.riextensions.privacy.GDPR;
import com.taltavik.riextensions.remoteConfig.AppInitializeConfig;
import com.taltavik.riextensions.utilities.scheduledNotifications.AlarmReceiver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * Android platform services of the extension: threads, blocking HTTP, the standard request
 * parameters, the preference files, device and app facts, files and assets, toasts and sizes. It
 * works on ExtensionManager.context, which holds the Activity. Where another class already does
 * the work (PlatformUtilities, AlarmReceiver, RIAnalyticsHelper, PlatformService, ExtensionGDX),
 * the call is passed on to it.
 */
public class Utility {

    private static final String UUID_PREFS_KEY = "RI_UUID";
    private static final Pattern UUID_PATTERN = Pattern.compile("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");

    private static Handler mainHandler;
    private static ExecutorService executorService;
    /**
     * Request id (Integer) given to the four-argument getStringResponseFromServer -> reason of its
     * last failure. Null until _init or the first recorded failure.
     */
    private static DictionaryKeyValue networkDictionary;

    private static Context getContext() {
        return (Context) ExtensionManager.context;
    }

    /**
     * Starts a fresh network dictionary for this session.
     */
    public static void _init() {
        networkDictionary = new DictionaryKeyValue();
        Debug.print("Utility initialised");
    }

    //<editor-fold desc="threads">

    public static void sleepThread(int ms) {
        PlatformService.sleepThread(ms);
    }

    public static boolean isMainUIThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * On the UI thread the runnable runs at once; from any other thread it is posted to the main
     * looper and this returns before it runs.
     */
    public static void runOnUIThread(Runnable runnable) {
        if (isMainUIThread()) {
            runnable.run();
        } else {
            synchronized (Utility.class) {
                if (mainHandler == null) {
                    mainHandler = new Handler(Looper.getMainLooper());
                }
            }
            mainHandler.post(runnable);
        }
    }

    /**
     * Like runOnUIThread, with "tag_start" and "tag_end" left as EventLogger breadcrumbs around
     * the run, so an ANR report shows which UI task was running.
     */
    public static void runOnUIThreadWithLogging(final String tag, final Runnable runnable) {
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                EventLogger.e(tag + "_start");
                runnable.run();
                EventLogger.e(tag + "_end");
            }
        });
    }

    /**
     * Runs the runnable on the one shared background thread, in the order of the calls.
     */
    public static void runOnExecutorService(Runnable runnable) {
        synchronized (Utility.class) {
            if (executorService == null) {
                executorService = Executors.newSingleThreadExecutor();
            }
        }
        executorService.execute(runnable);
    }
    //</editor-fold>

    //<editor-fold desc="network">

    public static boolean isInternetConnected() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
            return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isWiFiConnected() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
            return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static DictionaryKeyValue getNetworkDictionary() {
        return networkDictionary;
    }

    /**
     * Blocking request; see the four-argument form. No failure reason is recorded.
     */
    public static String getStringResponseFromServer(String url, String params, String method) {
        return getStringResponse(url, params, method, null);
    }

    /**
     * Blocking request. params is the body ("&k=v..."), sent with the given method; null params
     * make it a GET without a body. Returns the body of a 200 answer, or null for any other status
     * or an exception. The reason of a failure ("HTTP_404", or the exception) is put in the network
     * dictionary under requestId, and a success removes it.
     */
    public static String getStringResponseFromServer(String url, String params, String method, int requestId) {
        return getStringResponse(url, params, method, requestId);
    }

    private static String getStringResponse(String urlString, String params, String method, Integer requestId) {
        Debug.print("Connecting server: " + urlString);
        HttpURLConnection connection = null;
        String response = null;
        String failureReason = null;
        try {
            connection = openConnection(urlString);
            if (params == null) {
                connection.setRequestMethod("GET");
            } else {
                connection.setRequestMethod(method);
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(params.getBytes(StandardCharsets.UTF_8));
                out.flush();
                out.close();
            }
            int statusCode = connection.getResponseCode();
            if (statusCode == HttpURLConnection.HTTP_OK) {
                InputStream in = connection.getInputStream();
                response = new String(readAllBytes(in), StandardCharsets.UTF_8);
                in.close();
            } else {
                failureReason = "HTTP_" + statusCode;
            }
        } catch (Exception e) {
            failureReason = e.toString();
            Debug.printException("Utility->getStringResponseFromServer", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (requestId != null) {
            synchronized (Utility.class) {
                if (networkDictionary == null) {
                    networkDictionary = new DictionaryKeyValue();
                }
            }
            if (failureReason != null) {
                networkDictionary.put(requestId, failureReason);
            } else {
                networkDictionary.remove(requestId);
            }
        }
        Debug.print("Server response: " + response);
        return response;
    }

    /**
     * With the connection and read timeouts of AppInitializeConfig.
     */
    private static HttpURLConnection openConnection(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(AppInitializeConfig.getInstance().getResponseConnectionTimeout());
        connection.setReadTimeout(AppInitializeConfig.getInstance().getResponseReadTimeout());
        return connection;
    }

    private static byte[] readAllBytes(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        copy(in, bytes);
        return bytes.toByteArray();
    }

    private static void copy(InputStream in, OutputStream out) throws Exception {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * A fresh dictionary of the standard backend parameters (AlarmReceiver.getRequestParameters
     * builds them; its advertising id lookup blocks), with notification_id set to the current
     * ExtensionManager value ("NA" once push consent is withdrawn), plus campaignReferrer,
     * appSet_id, android_id and ExtensionManager.postParamsFromIntentExtras. Keys that
     * ExtensionManager.excludePostParam names are left out. With fetchGAID false the device
     * identifiers (deviceUID, appSet_id, android_id) are left out too.
     */
    public static DictionaryKeyValue getRequestParameters(boolean fetchGAID) {
        long startTime = System.currentTimeMillis();
        Context context = getContext();
        DictionaryKeyValue requestParams = AlarmReceiver.getRequestParameters(context);
        if (requestParams == null) {
            requestParams = new DictionaryKeyValue();
        }
        requestParams.put("notification_id", ExtensionManager.getNotification_id());
        requestParams.put("campaignReferrer", readData("campaignReferrer", "NA"));
        if (fetchGAID) {
            requestParams.put("appSet_id", ExtensionManager.getAppSetID());
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            requestParams.put("android_id", androidId == null ? "NA" : androidId);
        } else {
            requestParams.remove("deviceUID");
        }
        if (ExtensionManager.postParamsFromIntentExtras != null) {
            requestParams.putAll(ExtensionManager.postParamsFromIntentExtras);
        }
        Object[] keys = requestParams.getAllKeys();
        for (int i = 0; i < keys.length; i++) {
            if (ExtensionManager.excludePostParam(keys[i].toString())) {
                requestParams.remove(keys[i]);
            }
        }
        InitTracker.onPostParamRequestedFinished(System.currentTimeMillis() - startTime);
        return requestParams;
    }

    /**
     * "&k=v" pairs, URL-encoded (RIAnalyticsHelper.getParametersAsString): {a=1, b="x y"} gives
     * "&a=1&b=x+y".
     */
    public static String getParametersAsString(DictionaryKeyValue params) {
        long startTime = System.currentTimeMillis();
        String result = RIAnalyticsHelper.getParametersAsString(params);
        InitTracker.onParamStringConversionFinished(System.currentTimeMillis() - startTime);
        return result;
    }

    /**
     * Downloads the URL into destPath, creating its folders. Returns false for a status other
     * than 200 or any exception, and then no partial file is left behind.
     */
    public static boolean downloadFileFromServer(String url, String destPath) {
        HttpURLConnection connection = null;
        File destFile = new File(destPath);
        try {
            connection = openConnection(url);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Debug.print("Download failed, status " + connection.getResponseCode() + ": " + url);
                return false;
            }
            InputStream in = connection.getInputStream();
            writeToFile(in, destFile);
            in.close();
            return true;
        } catch (Exception e) {
            Debug.printException("Utility->downloadFileFromServer " + url, e);
            destFile.delete();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return false;
    }

    /**
     * Copies an asset of the APK into destPath, creating its folders. The path may start with
     * "assets/", as the configs give it. Returns false when the asset cannot be copied, and then
     * no partial file is left behind.
     */
    public static boolean copyFileFromAssets(String assetPath, String destPath) {
        File destFile = new File(destPath);
        try {
            if (assetPath.startsWith("assets/")) {
                assetPath = assetPath.substring("assets/".length());
            }
            InputStream in = getContext().getAssets().open(assetPath);
            try {
                writeToFile(in, destFile);
            } finally {
                in.close();
            }
            return true;
        } catch (Exception e) {
            Debug.printException("Utility->copyFileFromAssets " + assetPath, e);
            destFile.delete();
        }
        return false;
    }

    private static void writeToFile(InputStream in, File destFile) throws Exception {
        File parent = destFile.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        OutputStream out = new FileOutputStream(destFile);
        try {
            copy(in, out);
        } finally {
            out.close();
        }
    }

    /**
     * Null when the URL is null, cannot be fetched or is not an image.
     */
    public static Bitmap getBitmapFromURL(String url) {
        HttpURLConnection connection = null;
        try {
            connection = openConnection(url);
            InputStream in = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return bitmap;
        } catch (Exception e) {
            Debug.printException("Utility->getBitmapFromURL " + url, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    /**
     * Reads a local JSON file as text: from the APK assets when fromAssets is true, otherwise from
     * the file system. Null when it cannot be read.
     */
    public static String readJsonFromPath(boolean fromAssets, String path) {
        try {
            if (fromAssets) {
                return AlarmReceiver.getStringFromFileInAssets(getContext(), path);
            }
            InputStream in = new FileInputStream(path);
            String text = new String(readAllBytes(in), StandardCharsets.UTF_8);
            in.close();
            return text;
        } catch (Exception e) {
            Debug.printException("Utility->readJsonFromPath " + path, e);
        }
        return null;
    }

    /**
     * Logs what a server answered to a request; PlatformService builds one after each POST.
     */
    public static class ServerResponseMetaData {

        public ServerResponseMetaData(String url, String response, String extra) {
            Debug.print("ServerResponseMetaData: " + url + " answered " + (response == null ? "nothing" : response.length() + " chars") + " " + extra);
        }
    }
    //</editor-fold>

    //<editor-fold desc="storage">

    /**
     * From the extension preferences (AlarmReceiver.readData): a null key or "null" gives
     * defaultValue, an exception gives "".
     */
    public static String readData(String key, String defaultValue) {
        return AlarmReceiver.readData(getContext(), key, defaultValue);
    }

    /**
     * Written before it returns (commit).
     */
    public static void saveData(String key, String value) {
        getExtensionPrefs().edit().putString(key, value).commit();
    }

    public static void removeData(String key) {
        getExtensionPrefs().edit().remove(key).commit();
    }

    /**
     * Same rules as readData, on the named preference file (AlarmReceiver.readDataByPrefName).
     */
    public static String readDataByPreferenceName(String prefFile, String key, String defaultValue) {
        return AlarmReceiver.readDataByPrefName(getContext(), prefFile, key, defaultValue);
    }

    public static void saveDataByPreferenceName(String prefFile, String key, String value) {
        getExtensionPrefsByName(prefFile).edit().putString(key, value).commit();
    }

    /**
     * Written in the background (apply); readers in this process see the value at once.
     */
    public static void saveDataByPreferenceNameWithoutCommit(String prefFile, String key, String value) {
        getExtensionPrefsByName(prefFile).edit().putString(key, value).apply();
    }

    public static void removeDataByPreferenceName(String prefFile, String key) {
        getExtensionPrefsByName(prefFile).edit().remove(key).commit();
    }

    public static void removeAllDataByPreferenceName(String prefFile) {
        getExtensionPrefsByName(prefFile).edit().clear().commit();
    }

    /**
     * Deletes the preference file itself, with its entries.
     */
    public static void removePreferenceFileByPreferenceName(String prefFile) {
        if (Build.VERSION.SDK_INT >= 24) {
            getContext().deleteSharedPreferences(prefFile);
        } else {
            removeAllDataByPreferenceName(prefFile);
            new File(getContext().getApplicationInfo().dataDir, "shared_prefs/" + prefFile + ".xml").delete();
        }
    }

    public static SharedPreferences getExtensionPrefs() {
        return AlarmReceiver.getExtensionPrefs(getContext());
    }

    public static SharedPreferences getExtensionPrefsByName(String name) {
        return AlarmReceiver.getPrefsByName(getContext(), name);
    }

    /**
     * The game's own preferences: Unity's player prefs ("&lt;package&gt;.v2.playerprefs") when
     * unityPlayerPrefs is true, otherwise the app's default preferences
     * ("&lt;package&gt;_preferences").
     */
    public static SharedPreferences getGamePreference(boolean unityPlayerPrefs) {
        String name = getPackageName() + (unityPlayerPrefs ? ".v2.playerprefs" : "_preferences");
        return getExtensionPrefsByName(name);
    }

    /**
     * Deletes the file, or the folder with everything in it.
     */
    public static void deleteRecursive(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }
        file.delete();
    }
    //</editor-fold>

    //<editor-fold desc="device and app">

    public static String getAppName() {
        return PlatformUtilities.getAppName();
    }

    public static String getAppVersion() {
        return PlatformUtilities.getAppVersion();
    }

    public static String getAppVersionName() {
        return PlatformUtilities.getAppVersionName();
    }

    public static String getPackageName() {
        return getContext().getPackageName();
    }

    public static String getExtensionVersion() {
        return AlarmReceiver.getExtensionVersion(getContext());
    }

    /**
     * The advertising id, or "NA" without consent (AlarmReceiver.getDeviceUID). Blocks; not for
     * the UI thread.
     */
    public static String getDeviceUID() {
        return AlarmReceiver.getDeviceUID(getContext());
    }

    /**
     * The id of this installation, made once and kept as RI_UUID in the non-cloud preferences
     * (where AlarmReceiver reads it as installation_id).
     */
    public static synchronized String getUUID() {
        String uuid = readDataByPreferenceName(ExtensionManager.NON_CLOUD_PREFS, UUID_PREFS_KEY, "");
        if (uuid == null || uuid.equals("")) {
            uuid = UUID.randomUUID().toString();
            saveDataByPreferenceName(ExtensionManager.NON_CLOUD_PREFS, UUID_PREFS_KEY, uuid);
        }
        return uuid;
    }

    /**
     * True for the 8-4-4-4-12 hex form, e.g. "123e4567-e89b-12d3-a456-426614174000".
     */
    public static boolean isUUIDString(String text) {
        return text != null && UUID_PATTERN.matcher(text).matches();
    }

    public static String getDeviceModel() {
        return PlatformUtilities.getDeviceModel();
    }

    public static String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * The mobile network's operator name; "" without a SIM.
     */
    public static String getOperatorName() {
        TelephonyManager telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getNetworkOperatorName();
    }

    /**
     * Upper-case ISO code: the SIM's country, else the network's, else the country of the
     * device's locale setting.
     */
    public static String getCountry() {
        String country = "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
            country = telephonyManager.getSimCountryIso();
            if (country == null || country.isEmpty()) {
                country = telephonyManager.getNetworkCountryIso();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (country == null || country.isEmpty()) {
            Configuration configuration = getContext().getResources().getConfiguration();
            country = (Build.VERSION.SDK_INT >= 24 ? configuration.getLocales().get(0) : configuration.locale).getCountry();
        }
        return country.toUpperCase(Locale.ENGLISH);
    }

    /**
     * Whether the privacy policy button is needed: the GDPR check for the stored country.
     */
    public static boolean shouldShowConsent() {
        return GDPR.checkCountry(ExtensionManager.country);
    }

    /**
     * Today as "dd_MM_yyyy", e.g. "05_03_2024".
     */
    public static String getCurrentDate() {
        return new SimpleDateFormat("dd_MM_yyyy", Locale.ENGLISH).format(new Date());
    }

    /**
     * Whole days since "firstLaunchDate" (AlarmReceiver.getDaysSinceFirstLaunch).
     */
    public static String getDaysSinceFirstLaunch() {
        return AlarmReceiver.getDaysSinceFirstLaunch(getContext());
    }

    /**
     * Size of the app's display area in pixels.
     */
    public static int getScreenWidth() {
        return getContext().getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return getContext().getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * The game's design size (ExtensionGDX, from the game client).
     */
    public static int getGameScreenWidth() {
        return ExtensionGDX.getGameScreenWidth();
    }

    public static int getGameScreenHeight() {
        return ExtensionGDX.getGameScreenHeight();
    }

    /**
     * Total device memory in GB (1024^3 bytes).
     */
    public static double getRamInternal() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
        return memoryInfo.totalMem / (1024.0 * 1024.0 * 1024.0);
    }

    /**
     * Adds the time since the game came to the foreground (ExtensionManager.startTime, set on
     * resume) to the stored total, logs both in seconds as "ri_gameTimeSpent" and returns the
     * total in seconds.
     */
    public static long getGameTimeSpent() {
        long sessionSeconds = (System.currentTimeMillis() - ExtensionManager.startTime) / 1000;
        long totalSeconds = sessionSeconds;
        try {
            totalSeconds += Long.parseLong(readData("gameTimeSpent", "0"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        saveData("gameTimeSpent", "" + totalSeconds);
        DictionaryKeyValue data = new DictionaryKeyValue();
        data.put("sessionTimeInSec", sessionSeconds);
        data.put("totalTimeInSec", totalSeconds);
        AnalyticsManager.logExtensionEvent("ri_gameTimeSpent", data, false);
        return totalSeconds;
    }

    /**
     * Package names of the installed apps this app can see, apart from system apps; the count is
     * logged.
     */
    public static java.util.ArrayList<String> getInstalledApps() {
        java.util.ArrayList<String> packages = new java.util.ArrayList<>();
        List<ApplicationInfo> applications = getContext().getPackageManager().getInstalledApplications(0);
        for (ApplicationInfo info : applications) {
            if ((info.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                packages.add(info.packageName);
            }
        }
        Debug.print("Installed apps: " + packages.size());
        return packages;
    }
    //</editor-fold>

    //<editor-fold desc="ui and numbers">

    /**
     * Toasts only come in two lengths: up to 2000 ms gives the short one, more the long one.
     */
    public static void showToast(final String message, final int durationMs) {
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(), message, durationMs > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void reportError(String where, Throwable throwable) {
        Debug.printException(where, throwable);
    }

    /**
     * Opens the URL in the browser or the app that handles it.
     */
    public static void openURL(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        } catch (Exception e) {
            Debug.printException("Utility->openURL " + url, e);
        }
    }

    /**
     * Rounded half up: roundOff(2.45f, 1) gives 2.5.
     */
    public static float roundOff(float value, int decimals) {
        float scale = (float) Math.pow(10, decimals);
        return Math.round(value * scale) / scale;
    }

    /**
     * count points gap apart, centred on center: (100, 3, 30) gives 70, 100, 130.
     */
    public static float[] getEquiDistantPointsFromCenter(float center, int count, float gap) {
        float[] points = new float[count];
        float first = center - gap * (count - 1) / 2f;
        for (int i = 0; i < count; i++) {
            points[i] = first + i * gap;
        }
        return points;
    }

    /**
     * The number in a store price: everything but digits, ',' and '.' is dropped, then ',', so
     * "$1,299.99" gives 1299.99. Throws NumberFormatException when no number is left.
     */
    public static double parseProductPrice(String price) {
        String number = price.replaceAll("[^\\d,.]+", "").trim().replace(",", "");
        return Double.parseDouble(number);
    }
    //</editor-fold>
}
