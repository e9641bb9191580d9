/*
 * Forwards app events to the AppsFlyer SDK only when three gates are open: the public
 * enableLogEvents flag, AppsFlyerManager being initialized, and the local flag that initialize()
 * sets and init() clears. An include list, when not empty, lets only its events through, and an
 * exclude list drops its events. deallocateLists can set both lists to null, and the add and
 * remove methods rebuild them empty before use.
 */
package com.taltavik.riextensions.appsflyer;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;
import com.taltavik.riextensions.ExtensionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AppsFlyerAnalytics {
    public static boolean enableLogEvents = false;
    private static ArrayList<String> includedEvents = new ArrayList<String>();
    private static ArrayList<String> excludedEvents = new ArrayList<String>();
    private static boolean isInitialized = false;

    private static void _logEvent(final String eventName, final Map<String, String> eventData) {
        if (!enableLogEvents) {
            return;
        }
        if(shouldDiscardEvent(eventName)) {
            return;
        }

        // Values are copied into a Map<String, Object> because logEvent on AppsFlyerLib takes that
        // type.
        Map<String, Object> processedEventData = new HashMap<String, Object>(eventData);
        AppsFlyerLib.getInstance().logEvent((Context) ExtensionManager.context, eventName, processedEventData);
    }

    public static void addEventsToExcludedList(String val) {
        initializeEventLists();
        if (!excludedEvents.contains(val)) {
            excludedEvents.add(val);
        }
    }

    public static void addEventsToIncludedList(String val) {
        initializeEventLists();
        if (!includedEvents.contains(val)) {
            includedEvents.add(val);
        }
    }

    /**
     * After this call, shouldDiscardEvent treats both null lists as empty, so every event passes
     * the filters until a list is rebuilt.
     */
    public static void deallocateLists() {
        flushIncludedList();
        flushExcludedList();
        includedEvents = null;
        excludedEvents = null;
    }

    public static void flushExcludedList() {
        if (excludedEvents != null) {
            excludedEvents.clear();
        }
    }

    public static void flushIncludedList() {
        if (includedEvents != null) {
            includedEvents.clear();
        }
    }

    protected static void init() {
        isInitialized = false;
        initializeEventLists();
    }

    public static void initialize() {
        isInitialized = true;
    }

    private static void initializeEventLists() {
        if (includedEvents == null) {
            includedEvents = new ArrayList<String>();
        }
        if (excludedEvents == null) {
            excludedEvents = new ArrayList<String>();
        }
    }

    public static void logEvent(String eventName, Map<String, String> eventData) {
        // Any exception, for example from a null eventData map, is swallowed here, so logging
        // never surfaces an error to the caller.
        try {
            if (!AppsFlyerManager.getInstance().isInitialized()) {
                return;
            }
            if (isInitialized) {
                _logEvent(eventName, eventData);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Strips every character except digits, commas and dots, then drops the commas: "$1,299.00"
     * becomes "1,299.00" and then "1299.00".
     */
    private static String parseProductPrice(String priceString)
    {
        String _priceString = priceString.replaceAll("[^\\d,.]+", "").trim() ;
        if (_priceString.contains(",")) {
            return _priceString.replace(",", "");
        }
        return _priceString;
    }

    public static void removeEventsFromExcludedList(String val) {
        initializeEventLists();
        excludedEvents.remove(val);
    }

    public static void removeEventsFromIncludedList(String val) {
        initializeEventLists();
        includedEvents.remove(val);
    }

    private static boolean shouldDiscardEvent(String eventName) {
        // Example: with includedEvents holding purchase, level_up is discarded, while purchase is
        // kept unless it is excluded; with an empty include list only the exclude list decides.
        boolean toIncludeEvent = (!(includedEvents==null || includedEvents.isEmpty())) && !(includedEvents.contains(eventName));
        boolean toExcludeEvent = (!(excludedEvents==null)) && (excludedEvents.contains(eventName));

        return (toIncludeEvent || toExcludeEvent);
    }
}
