/*
 * Adapts the analytics client contract to Android: key-value reads and writes go to the static
 * Storage helper, file operations go to FileUtils inside the app-private analytics directory of
 * the held Context, and logEvent does nothing.
 */
package com.taltavik.riextensions;

import android.content.Context;

import com.taltavik.riextensions.analytics.analyticsri.AnalyticsClient;
import com.taltavik.riextensions.utilities.Storage;

import java.io.IOException;
import java.util.Map;

public class AnalyticsClientImpl implements AnalyticsClient {
    private final Context context;

    public AnalyticsClientImpl(Context context) {
        this.context = context;
    }

    @Override
    public String getApplicationType() {
        return "android";
    }

    @Override
    public String readData(String key, String defaultValue) {
        return Storage.readData(key, defaultValue);
    }


    @Override
    public void saveData(String key, String value) {
        Storage.saveData(key, value);
    }

    @Override
    public boolean isFileExists(String filename) {
        // A leading slash is dropped before lookup, so "/events.json" and "events.json" name the
        // same file; only one slash is removed.
        filename = filename.startsWith("/") ? filename.substring(1) : filename;
        return FileUtils.isFileExists(context, filename);
    }

    @Override
    public String loadFileAsString(String filename) throws IOException {
        filename = filename.startsWith("/") ? filename.substring(1) : filename;
        return FileUtils.loadFileAsString(context, filename);
    }

    @Override
    public void saveFileAsString(String filename, String data) {
        // The three-argument form with false overwrites any existing file instead of appending to
        // it.
        FileUtils.saveFileAsString(context, filename, data, false);
    }

    @Override
    public void saveFileAsString(String filename, String data, boolean toAppend) {
        FileUtils.saveFileAsString(context, filename, data, toAppend);
    }

    @Override
    public void logEvent(String eventName, Map<String, String> payload) {
    }
}
