package com.taltavik.riextensions.analytics.analyticsri;

import java.io.IOException;
import java.util.Map;

/**
 * The platform side that RIAnalyticsHelper forwards storage, file and event calls to. It is set
 * with RIAnalyticsHelper.setHelperClient.
 */
public interface AnalyticsClient {

    /**
     * "android" on Android; RIAnalyticsHelper takes its Android branches only for that value.
     */
    String getApplicationType();

    String readData(String key, String defaultValue);

    void saveData(String key, String value);

    boolean isFileExists(String filename);

    String loadFileAsString(String filename) throws IOException;

    void saveFileAsString(String filename, String data);

    void saveFileAsString(String filename, String data, boolean toAppend);

    void logEvent(String eventName, Map<String, String> payload);
}
