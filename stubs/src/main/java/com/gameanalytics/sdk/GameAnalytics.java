// Stand-in for com.gameanalytics.sdk.GameAnalytics (GameAnalytics Android SDK): keeps what it is given (the
// settings, the game key of initialize, every design event with its custom fields), for tests to read. Nothing is
// sent anywhere.
package com.gameanalytics.sdk;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameAnalytics {
    private static final List<DesignEvent> designEvents = new ArrayList<>();
    private static boolean autoDetectAppVersion;
    private static String userId;
    private static boolean eventSubmissionEnabled = true;
    private static boolean infoLogEnabled;
    private static boolean verboseLogEnabled;
    private static String gameKey;

    private GameAnalytics() {
    }

    public static synchronized void configureAutoDetectAppVersion(boolean flag) {
        autoDetectAppVersion = flag;
    }

    public static synchronized void configureUserId(String uId) {
        userId = uId;
    }

    public static synchronized void setEnabledEventSubmission(boolean flag) {
        eventSubmissionEnabled = flag;
    }

    public static synchronized void setEnabledInfoLog(boolean flag) {
        infoLogEnabled = flag;
    }

    public static synchronized void setEnabledVerboseLog(boolean flag) {
        verboseLogEnabled = flag;
    }

    public static synchronized void initialize(Activity activity, String key, String secretKey) {
        gameKey = key;
    }

    public static synchronized void addDesignEvent(String eventId, Map<String, Object> customFields) {
        designEvents.add(new DesignEvent(eventId, customFields == null ? null : new HashMap<>(customFields)));
    }

    /** Test-only: the design events added so far, oldest first. */
    public static synchronized List<DesignEvent> getDesignEvents() {
        return new ArrayList<>(designEvents);
    }

    /** Test-only: the game key given to initialize (null if it was not called). */
    public static synchronized String getGameKey() {
        return gameKey;
    }

    /** Test-only: the user id configured (null if none). */
    public static synchronized String getUserId() {
        return userId;
    }

    /** Test-only: the auto-detect-app-version setting (false if never configured). */
    public static synchronized boolean isAutoDetectAppVersion() {
        return autoDetectAppVersion;
    }

    /** Test-only: the event submission setting (true, the SDK's default, if never set). */
    public static synchronized boolean isEventSubmissionEnabled() {
        return eventSubmissionEnabled;
    }

    /** Test-only: the info log setting. */
    public static synchronized boolean isInfoLogEnabled() {
        return infoLogEnabled;
    }

    /** Test-only: the verbose log setting. */
    public static synchronized boolean isVerboseLogEnabled() {
        return verboseLogEnabled;
    }

    /** Test-only: forgets everything kept so far. */
    public static synchronized void reset() {
        designEvents.clear();
        autoDetectAppVersion = false;
        userId = null;
        eventSubmissionEnabled = true;
        infoLogEnabled = false;
        verboseLogEnabled = false;
        gameKey = null;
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
