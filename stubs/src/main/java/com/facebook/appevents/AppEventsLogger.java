// Stand-in for com.facebook.appevents.AppEventsLogger (Facebook SDK app events): keeps every event it is given
// (name and a copy of the parameters), in order, for tests to read (getLoggedEvents), and prints one line each:
// "analytics: facebook <name> {key=value, ...}". Nothing is sent anywhere.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AppEventsLogger {
    private static final List<LoggedEvent> loggedEvents = new ArrayList<>();

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, Bundle parameters) {
        synchronized (loggedEvents) {
            loggedEvents.add(new LoggedEvent(eventName, parameters == null ? null : new Bundle(parameters)));
        }
        Map<String, Object> sorted = new TreeMap<>();
        if (parameters != null) {
            for (String key : parameters.keySet()) sorted.put(key, parameters.get(key));
        }
        System.out.println("analytics: facebook " + eventName + " " + sorted);
    }

    /** Test-only: the events logged so far, oldest first. */
    public static List<LoggedEvent> getLoggedEvents() {
        synchronized (loggedEvents) {
            return new ArrayList<>(loggedEvents);
        }
    }

    /** Test-only: one logged event. */
    public static final class LoggedEvent {
        public final String name;
        public final Bundle parameters;

        LoggedEvent(String name, Bundle parameters) {
            this.name = name;
            this.parameters = parameters;
        }
    }
}
