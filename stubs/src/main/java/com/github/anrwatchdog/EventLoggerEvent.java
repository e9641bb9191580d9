// Stand-in for the maker's EventLoggerEvent, an addition to anrwatchdog that the public 1.4.0 jar lacks: one
// breadcrumb kept by EventLogger. Field b is the tag (the shrunk name the callers use); toString() gives the
// breadcrumb, its time and tag.
package com.github.anrwatchdog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EventLoggerEvent {
    public final String b;
    private final long timeMillis;

    EventLoggerEvent(String tag, long timeMillis) {
        this.b = tag;
        this.timeMillis = timeMillis;
    }

    @Override
    public String toString() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(timeMillis)) + " " + b;
    }
}
