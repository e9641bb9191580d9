// Stand-in for com.google.firebase.analytics.FirebaseAnalytics (Google Analytics for Firebase): keeps every logged
// event (name and a copy of the parameters, in order) and the user properties for tests to read (getLoggedEvents,
// getUserProperties), one instance per app (Application) as on a device, so each test's app keeps its own, and prints
// one line each: "analytics: firebase <name> {key=value, ...}" and "analytics: firebase user property <name>=<value>".
// The user id and collection flag change nothing here. Nothing is sent anywhere.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;

public final class FirebaseAnalytics {
    private static final Map<Context, FirebaseAnalytics> instances = new WeakHashMap<>();

    private final List<LoggedEvent> loggedEvents = new ArrayList<>();
    private final Map<String, String> userProperties = new HashMap<>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        FirebaseAnalytics instance = instances.get(context.getApplicationContext());
        if (instance == null) instances.put(context.getApplicationContext(), instance = new FirebaseAnalytics());
        return instance;
    }

    public synchronized void logEvent(String name, Bundle params) {
        loggedEvents.add(new LoggedEvent(name, params == null ? null : new Bundle(params)));
        Map<String, Object> sorted = new TreeMap<>();
        if (params != null) {
            for (String key : params.keySet()) sorted.put(key, params.get(key));
        }
        System.out.println("analytics: firebase " + name + " " + sorted);
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
    }

    public void setUserId(String id) {
    }

    public synchronized void setUserProperty(String name, String value) {
        userProperties.put(name, value);
        System.out.println("analytics: firebase user property " + name + "=" + value);
    }

    /** Test-only: the events logged so far, oldest first. */
    public synchronized List<LoggedEvent> getLoggedEvents() {
        return new ArrayList<>(loggedEvents);
    }

    /** Test-only: the user properties set so far. */
    public synchronized Map<String, String> getUserProperties() {
        return new HashMap<>(userProperties);
    }

    /** Test-only: one logged event. */
    public static final class LoggedEvent {
        public final String name;
        public final Bundle params;

        LoggedEvent(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }
}
