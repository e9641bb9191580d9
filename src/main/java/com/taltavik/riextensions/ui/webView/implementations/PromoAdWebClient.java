/*
 * Keeps ordinary navigation inside the promo WebView but hands app store links to the system.
 * Error and page-finished callbacks are overridden with empty bodies.
 */
package com.taltavik.riextensions.ui.webView.implementations;

import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.taltavik.riextensions.utilities.Debug;
import com.taltavik.riextensions.utilities.Utility;

class PromoAdWebClient extends WebViewClient {

    private void logMessage(String message){
        Debug.print("->PromoWebClient<-"+message);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView webView, final String url) {

        try {
            // Store links are opened outside the web view
            if (url.contains("market://") || url.contains("amzn://")) {
                Utility.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        Utility.openURL(url);
                    }
                });
            } else {
                // Returning false lets the WebView load the url normally; the same happens if an
                // exception is thrown.
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
    }
}
