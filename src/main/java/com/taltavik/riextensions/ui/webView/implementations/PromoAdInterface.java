/*
 * Exposes methods that the promo page's JavaScript can call, registered under the name "Android"
 * by PromoAdView. Each call is passed on to the PromoAdView singleton, a platform dialog, a URL
 * opener, a web view activity or the analytics manager. Most methods catch and print their own
 * failures, so a bad call from the page does not stop the bridge.
 */
package com.taltavik.riextensions.ui.webView.implementations;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.admanager.implementations.ServerSideAdWebViewActivity;
import com.taltavik.riextensions.analytics.AnalyticsManager;
import com.taltavik.riextensions.platformUtilities.PlatformUtilities;
import com.taltavik.riextensions.utilities.Debug;
import com.taltavik.riextensions.utilities.DictionaryKeyValue;
import com.taltavik.riextensions.utilities.Utility;

import java.util.Iterator;

import org.json.JSONObject;

public class PromoAdInterface {

    /**
     * Copies every top-level key of a JSON object string into the dictionary, trimming keys and
     * turning each value into a string, e.g. {"level": 3} gives level -> "3". If the text is not a
     * JSON object, the exception is printed and the dictionary keeps whatever was put before the
     * failure.
     */
    private void parseJSON(String s, DictionaryKeyValue dictionaryKeyValue){
        try{
            JSONObject jsonObject = new JSONObject(s);
            Iterator<String> keys = jsonObject.keys();

            while( keys.hasNext() ){
                String key = keys.next();
                Debug.print("<PromoAd> putting param key "+(key+"").trim());
                Debug.print("<PromoAd> putting param value "+jsonObject.get(key));
                dictionaryKeyValue.put((key+"").trim(), jsonObject.get(key)+"");
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    @JavascriptInterface
    public void closeAd() {
        // Delegates to the singleton, which checks its state and posts the removal to the UI
        // thread, since bridge methods are not called on the UI thread.
        PromoAdView.instance.closeAd();
    }

    @JavascriptInterface
    public void showMessage(String title, String message, String[] options) {
        try {
            PlatformUtilities.showOptionDialogue(1, title, message, options);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @JavascriptInterface
    public void resizeNativeAd(String height) {
    }

    @JavascriptInterface
    public void openURL(String url) {
        Utility.openURL(url);
    }

    @JavascriptInterface
    public void openURLInWebView(String url) {
        try {
            // The shared context is cast to an Activity to start the ad web view activity; if it
            // is not one, the cast fails and the error is only printed.
            Intent callMyActivity = new Intent((Activity) (ExtensionManager.context), ServerSideAdWebViewActivity.class);
            callMyActivity.putExtra("url", url);
            callMyActivity.putExtra("timer", 99999);
            ((Activity) (ExtensionManager.context)).startActivity(callMyActivity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void logAnalyticsEvent(String event, String params) {
        Debug.print("<PromoAd> "+event);
        Debug.print("<PromoAd> "+params);

        DictionaryKeyValue dictionary = new DictionaryKeyValue();
        // A parsing failure leaves the dictionary empty or partial, but the event is still logged.
        parseJSON(params, dictionary);

        AnalyticsManager.logServerEvent(event+"", dictionary, false);
    }
}
