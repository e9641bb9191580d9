// Stand-in for com.appsflyer.AppsFlyerLib (AppsFlyer SDK 6): keeps what it is given (dev key, customer user id,
// whether it was started, every logged event with its values), for tests to read. The AppsFlyer servers can't be
// reached, so after start the conversion listener gets onConversionDataFail, unless a test's own call gave
// conversion data (setConversionData), which it then gets through onConversionDataSuccess; on the main thread. A
// start before init does nothing, as in the SDK (no dev key).
package com.appsflyer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();
    private static volatile Map<String, Object> conversionData;

    private final List<LoggedEvent> loggedEvents = new ArrayList<>();
    private String devKey;
    private AppsFlyerConversionListener conversionListener;
    private String customerUserId;
    private int startCount;

    private AppsFlyerLib() {
    }

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    /** Test-only: the conversion data a start delivers (null, the default: the servers can't be reached). */
    public static void setConversionData(Map<String, Object> data) {
        conversionData = data == null ? null : new HashMap<>(data);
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
            startCount++;
            listener = conversionListener;
        }
        if (listener == null) return;
        final Map<String, Object> data = conversionData;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (data == null) {
                    listener.onConversionDataFail("Could not reach the AppsFlyer servers");
                } else {
                    listener.onConversionDataSuccess(new HashMap<>(data));
                }
            }
        });
    }

    public synchronized void setCustomerUserId(String id) {
        customerUserId = id;
    }

    public synchronized void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        loggedEvents.add(new LoggedEvent(eventName, eventValues == null ? null : new HashMap<>(eventValues)));
    }

    /** Test-only: the dev key given to init (null if init was not called). */
    public synchronized String getDevKey() {
        return devKey;
    }

    /** Test-only: the last customer user id set. */
    public synchronized String getCustomerUserId() {
        return customerUserId;
    }

    /** Test-only: how many times start ran after init. */
    public synchronized int getStartCount() {
        return startCount;
    }

    /** Test-only: the events logged so far, oldest first. */
    public synchronized List<LoggedEvent> getLoggedEvents() {
        return new ArrayList<>(loggedEvents);
    }

    /** Test-only: forgets everything kept so far, and the conversion data. */
    public static void reset() {
        synchronized (instance) {
            instance.loggedEvents.clear();
            instance.devKey = null;
            instance.conversionListener = null;
            instance.customerUserId = null;
            instance.startCount = 0;
        }
        conversionData = null;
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
