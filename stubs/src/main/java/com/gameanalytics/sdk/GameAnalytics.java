// Stand-in for com.gameanalytics.sdk.GameAnalytics (GameAnalytics Android SDK): keeps every design event with its
// custom fields, for tests to read (getDesignEvents), and prints one line each:
// "analytics: gameanalytics <event id> {key=value, ...}". The settings and initialize change nothing here. Nothing is
// sent anywhere.
package com.gameanalytics.sdk;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class GameAnalytics {
    private static final List<DesignEvent> designEvents = new ArrayList<>();

    private GameAnalytics() {
    }

    public static void configureAutoDetectAppVersion(boolean flag) {
    }

    public static void configureUserId(String uId) {
    }

    public static void setEnabledEventSubmission(boolean flag) {
    }

    public static void setEnabledInfoLog(boolean flag) {
    }

    public static void setEnabledVerboseLog(boolean flag) {
    }

    public static void initialize(Activity activity, String key, String secretKey) {
    }

    public static synchronized void addDesignEvent(String eventId, Map<String, Object> customFields) {
        designEvents.add(new DesignEvent(eventId, customFields == null ? null : new HashMap<>(customFields)));
        System.out.println("analytics: gameanalytics " + eventId + " " + (customFields == null ? "{}" : new TreeMap<>(customFields)));
    }

    /** Test-only: the design events added so far, oldest first. */
    public static synchronized List<DesignEvent> getDesignEvents() {
        return new ArrayList<>(designEvents);
    }

    /** Test-only: one design event. */
    public static final class DesignEvent {
        public final String eventId;
        public final Map<String, Object> customFields;

        DesignEvent(String eventId, Map<String, Object> customFields) {
            this.eventId = eventId;
            this.customFields = customFields;
        }
    }
}
