// Stand-in for com.google.firebase.crashlytics.FirebaseCrashlytics (Firebase Crashlytics): keeps the recorded
// exceptions (the non-fatal reports, in order) and the custom keys for tests to read (getRecordedExceptions,
// getCustomKeys). Log lines change nothing here; the collection flag is kept (isCrashlyticsCollectionEnabled, off
// until the app turns it on). Nothing is sent anywhere.
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseCrashlytics {
    private static FirebaseCrashlytics instance;

    private final List<Throwable> recordedExceptions = new ArrayList<>();
    private final Map<String, String> customKeys = new HashMap<>();
    private volatile boolean collectionEnabled;

    private FirebaseCrashlytics() {
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) instance = new FirebaseCrashlytics();
        return instance;
    }

    public void log(String message) {
    }

    public synchronized void recordException(Throwable throwable) {
        if (throwable != null) recordedExceptions.add(throwable);
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public boolean isCrashlyticsCollectionEnabled() {
        return collectionEnabled;
    }

    public synchronized void setCustomKey(String key, String value) {
        customKeys.put(key, value);
    }

    /** Test-only: the exceptions recorded so far, oldest first. */
    public synchronized List<Throwable> getRecordedExceptions() {
        return new ArrayList<>(recordedExceptions);
    }

    /** Test-only: the custom keys set so far (a key set again keeps its last value). */
    public synchronized Map<String, String> getCustomKeys() {
        return new HashMap<>(customKeys);
    }
}
