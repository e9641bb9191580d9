// Stand-in for com.appsflyer.AppsFlyerLib (AppsFlyer SDK 6): keeps every logged event with its values, for tests to
// read (getLoggedEvents), and prints one line each: "analytics: appsflyer <name> {key=value, ...}". The AppsFlyer
// servers can't be reached, so start gives the conversion listener onConversionDataFail at once (before it returns),
// unless a test's own call gave conversion data (setConversionData), which the listener then gets through
// onConversionDataSuccess on the main thread once the servers' answer time it was given has passed. A start before
// init does nothing, as in the SDK (no dev key). The customer user id changes nothing here.
package com.appsflyer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();
    private static volatile Map<String, Object> conversionData;
    private static volatile long answerAfterMs;

    private final List<LoggedEvent> loggedEvents = new ArrayList<>();
    private String devKey;
    private AppsFlyerConversionListener conversionListener;

    private AppsFlyerLib() {
    }

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    /**
     * Test-only: the conversion data a start delivers, as key=value pairs, answerAfterMs after the start (null, the
     * default: the servers can't be reached).
     */
    public static void setConversionData(String[] keyValues, long answerAfterMs) {
        Map<String, Object> data = null;
        if (keyValues != null) {
            data = new HashMap<>();
            for (String keyValue : keyValues) {
                int equals = keyValue.indexOf('=');
                data.put(keyValue.substring(0, equals), keyValue.substring(equals + 1));
            }
        }
        conversionData = data;
        AppsFlyerLib.answerAfterMs = answerAfterMs;
    }

    public synchronized AppsFlyerLib init(String key, AppsFlyerConversionListener conversionDataListener, Context context) {
        devKey = key;
        conversionListener = conversionDataListener;
        return this;
    }

    public void start(Context context) {
        final AppsFlyerConversionListener listener;
        synchronized (this) {
            if (devKey == null) return;
            listener = conversionListener;
        }
        if (listener == null) return;
        final Map<String, Object> data = conversionData;
        if (data == null) {
            listener.onConversionDataFail("Could not reach the AppsFlyer servers");
            return;
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onConversionDataSuccess(new HashMap<>(data));
            }
        }, answerAfterMs);
    }

    public void setCustomerUserId(String id) {
    }

    public synchronized void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        loggedEvents.add(new LoggedEvent(eventName, eventValues == null ? null : new HashMap<>(eventValues)));
        System.out.println("analytics: appsflyer " + eventName + " " + (eventValues == null ? "{}" : new TreeMap<>(eventValues)));
    }

    /** Test-only: the events logged so far, oldest first. */
    public synchronized List<LoggedEvent> getLoggedEvents() {
        return new ArrayList<>(loggedEvents);
    }

    /** Test-only: one logged event. */
    public static final class LoggedEvent {
        public final String name;
        public final Map<String, Object> values;

        LoggedEvent(String name, Map<String, Object> values) {
            this.name = name;
            this.values = values;
        }
    }
}
