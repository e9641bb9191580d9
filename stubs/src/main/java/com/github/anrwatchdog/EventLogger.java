// Stand-in for the maker's EventLogger, an addition to anrwatchdog that the public 1.4.0 jar lacks: an in-memory
// log of the app's recent breadcrumbs ("RI_onCreate", ad calls...), read when an ANR is reported. The shrunk names
// are the ones the callers use: e(tag) appends a breadcrumb, d() clears them, c() returns the recent ones.
package com.github.anrwatchdog;

import com.taltavik.riextensions.utilities.ArrayList;

import java.util.ArrayDeque;

public class EventLogger {
    /** How many breadcrumbs are kept; the oldest is dropped first. */
    private static final int MAX_EVENTS = 64;

    private static final ArrayDeque<EventLoggerEvent> events = new ArrayDeque<EventLoggerEvent>();

    public static synchronized void e(String tag) {
        if (events.size() == MAX_EVENTS) {
            events.removeFirst();
        }
        events.addLast(new EventLoggerEvent(tag, System.currentTimeMillis()));
    }

    public static synchronized void d() {
        events.clear();
    }

    /** The kept breadcrumbs, oldest first, as a new list. */
    public static synchronized ArrayList<EventLoggerEvent> c() {
        ArrayList<EventLoggerEvent> recent = new ArrayList<EventLoggerEvent>();
        for (EventLoggerEvent event : events) {
            recent.addElement(event);
        }
        return recent;
    }
}
