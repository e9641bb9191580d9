/*
 * Callback that logEventLogic runs once an event has gone through its SDK calls.
 */
package com.taltavik.riextensions.analytics;

public interface EventLoggedListener {
    void onEventLogged();
}
