// Stand-in for com.google.firebase.crashlytics.FirebaseCrashlytics (Firebase Crashlytics): keeps what it is given,
// for tests to read: log lines, recorded exceptions (in order), custom keys and the collection flag. As in the SDK,
// at most 64 custom keys are kept (a new key past that is dropped; a kept key can still change) and keys and values
// are cut to 1024 characters. Nothing is sent anywhere.
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseCrashlytics {
    private static final int MAX_CUSTOM_KEYS = 64;
    private static final int MAX_KEY_OR_VALUE_LENGTH = 1024;
    private static FirebaseCrashlytics instance;

    private final List<String> logs = new ArrayList<>();
    private final List<Throwable> recordedExceptions = new ArrayList<>();
    private final Map<String, String> customKeys = new LinkedHashMap<>();
    private Boolean crashlyticsCollectionEnabled;

    private FirebaseCrashlytics() {
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) instance = new FirebaseCrashlytics();
        return instance;
    }

    public synchronized void log(String message) {
        logs.add(message);
    }

    public synchronized void recordException(Throwable throwable) {
        if (throwable != null) recordedExceptions.add(throwable);
    }

    public synchronized void setCrashlyticsCollectionEnabled(boolean enabled) {
        crashlyticsCollectionEnabled = enabled;
    }

    public synchronized void setCustomKey(String key, String value) {
        if (key == null) throw new IllegalArgumentException("Custom attribute key must not be null.");
        String k = cut(key.trim());
        if (!customKeys.containsKey(k) && customKeys.size() >= MAX_CUSTOM_KEYS) return;
        customKeys.put(k, value == null ? "" : cut(value.trim()));
    }

    private static String cut(String s) {
        return s.length() > MAX_KEY_OR_VALUE_LENGTH ? s.substring(0, MAX_KEY_OR_VALUE_LENGTH) : s;
    }

    /** Test-only: the log lines so far, oldest first. */
    public synchronized List<String> getLogs() {
        return new ArrayList<>(logs);
    }

    /** Test-only: the exceptions recorded so far, oldest first. */
    public synchronized List<Throwable> getRecordedExceptions() {
        return new ArrayList<>(recordedExceptions);
    }

    /** Test-only: the custom keys kept. */
    public synchronized Map<String, String> getCustomKeys() {
        return new LinkedHashMap<>(customKeys);
    }

    /** Test-only: the last collection flag set (null if none was set). */
    public synchronized Boolean getCrashlyticsCollectionEnabled() {
        return crashlyticsCollectionEnabled;
    }

    /** Test-only: forgets everything kept so far. */
    public synchronized void reset() {
        logs.clear();
        recordedExceptions.clear();
        customKeys.clear();
        crashlyticsCollectionEnabled = null;
    }
}
