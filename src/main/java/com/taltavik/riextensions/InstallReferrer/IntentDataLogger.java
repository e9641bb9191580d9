/*
 * Records deep-link query parameters as attribution when the app starts from a URI whose path
 * contains "applinks". onCreate loads the previously stored pairs, merges the launching intent's
 * query parameters into them without duplicates, and saves the result. It then logs a
 * "deeplink_attribution_success" event with the path appended.
 */
package com.taltavik.riextensions.InstallReferrer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.InitTracker;
import com.taltavik.riextensions.analytics.AnalyticsManager;
import com.taltavik.riextensions.utilities.DictionaryKeyValue;
import com.taltavik.riextensions.utilities.Storage;

import java.util.Set;

public class IntentDataLogger {


    /**
     * Shared by appendToAttribution and onCreate; holds key=value pairs joined by '&' and is
     * reloaded from storage on each onCreate.
     */
    static String attribution = "";

    /**
     * Adds "key=value&". A pair already present as a whole pair is skipped, and onCreate trims the
     * trailing '&'.
     */
    private static void appendToAttribution(String key, Uri uri) {
        final String queryParamString = key + "=" + uri.getQueryParameter(key);
        if (!("&" + attribution + "&").contains("&" + queryParamString + "&"))
            attribution = attribution + (queryParamString + "&");
    }

    private static void logDebug(String message) {
        System.out.println("INTENT DATA LOGGGER: " + message);
    }

    private static void logEvent(String attribution) {
        DictionaryKeyValue eventProperties = new DictionaryKeyValue();
        eventProperties.put("attribution", attribution);
        AnalyticsManager.logExtensionEvent("deeplink_attribution_success", eventProperties, false);
    }

    /**
     * ExtensionManager.context must be the launching Activity; a failed cast is caught and
     * printed. Example: with nothing stored and a launch URI with path "/applinks/x" and query
     * "a=1&b=2", this saves "a=1&b=2&" and logs "a=1&b=2&pathString=/applinks/x".
     */
    public static void onCreate() {
        attribution = Storage.readData("deeplink_attribution", "");

        try {
            Activity context = (Activity) ExtensionManager.context;
            Intent intent = context.getIntent();

            if (intent != null && intent.getData() != null) {
                Uri data = intent.getData();
                // Other deep links return before init tracking starts, so no "deeplink" status is
                // reported for them.
                if (data.getPath() == null || !data.getPath().contains("applinks")) return;
                InitTracker.onModuleInitStarted("deeplink");
                try {
                    Set<String> queryParameterNames = intent.getData().getQueryParameterNames();
                    for (String queryParamName : queryParameterNames)
                        appendToAttribution(queryParamName, data);
                    // Saved before the trim, so the stored string keeps its trailing '&'; the
                    // whole-pair test still matches it on the next launch.
                    Storage.saveData("deeplink_attribution", attribution);

                    if (!attribution.equals("")) {
                        if (attribution.endsWith("&"))
                            attribution = attribution.substring(0, attribution.length() - 1);

                        // Skipped whenever "pathString" appears anywhere in the string, whether as
                        // a key or inside a value.
                        if (!attribution.contains("pathString"))
                            attribution = attribution + ("&pathString=" + data.getPath());

                        logEvent(attribution);
                    }
                    InitTracker.onModuleInitComplete("deeplink", InitTracker.status.success);
                } catch (Exception e) {
                    InitTracker.onModuleInitComplete("deeplink", InitTracker.status.failed);
                    e.printStackTrace();
                }

            }
        } catch (Exception e) {
            System.out.println("CAMPAIGN error ");
            e.printStackTrace();
        }
    }
}
