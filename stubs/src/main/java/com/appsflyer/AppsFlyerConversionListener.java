// Stand-in for com.appsflyer.AppsFlyerConversionListener (AppsFlyer SDK 6): receives the install's conversion data
// (attribution) and deep-link attribution.
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerConversionListener {
    void onConversionDataSuccess(Map<String, Object> conversionData);

    void onConversionDataFail(String errorMessage);

    void onAppOpenAttribution(Map<String, String> attributionData);

    void onAttributionFailure(String errorMessage);
}
