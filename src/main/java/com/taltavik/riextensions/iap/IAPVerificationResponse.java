/*
 * Server-verification result for a purchase: a status string plus a validity flag, logged as an
 * analytics event each time one is built.
 */
package com.taltavik.riextensions.iap;

import com.taltavik.riextensions.analytics.AnalyticsManager;
import com.taltavik.riextensions.utilities.DictionaryKeyValue;

public class IAPVerificationResponse {

    /**
     * Status strings are public, static and not final; IAP compares a response against NO_INTERNET
     * with equals.
     */
    public static String INVALID = "invalid_from_server";
    public static String SERVER_RESPONSE_FAILED = "server_response_failed";
    public static String NO_INTERNET = "no_internet";
    public static String VALID = "valid_from_server";
    public static String EXCEPTION = "exception";

    public String response;
    public boolean isValid;

    public IAPVerificationResponse(String response, boolean isValid){
        this.response = response;
        this.isValid = isValid;
        // Logging runs in the constructor, so every instance sends one "ri_validateIapResponse"
        // event.
        logAnalytics();
    }

    private void logAnalytics() {
        // Analytics failures are printed and never stop the constructor.
        try {
            DictionaryKeyValue payload = new DictionaryKeyValue();
            payload.put("responseStatus", this.response);
            payload.put("isValid", this.isValid);
            AnalyticsManager.logExtensionEvent("ri_validateIapResponse", payload, false);
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
