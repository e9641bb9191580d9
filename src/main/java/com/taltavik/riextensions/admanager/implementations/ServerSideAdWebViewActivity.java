/*
 * Shows a server-side ad page in a full-screen WebView, loading the address from the intent's url
 * extra. A JavaScript bridge named WebView lets the page report video events, open links, show
 * dialogs, open another ad web view and log analytics. Leaving by back press, by the page's cancel
 * call, or by coming back after a clicked link goes through returnToGame. returnToGame reports the
 * return to AdManager and finishes the activity. If onCreate fails, isNotLoaded keeps onPause and
 * onResume away from the WebView, and returnToGame then skips the finish.
 */
package com.taltavik.riextensions.admanager.implementations;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.R;
import com.taltavik.riextensions.admanager.AdManager;
import com.taltavik.riextensions.analytics.AnalyticsManager;
import com.taltavik.riextensions.platformUtilities.PlatformUtilities;
import com.taltavik.riextensions.utilities.Debug;
import com.taltavik.riextensions.utilities.DictionaryKeyValue;
import com.taltavik.riextensions.utilities.Utility;

import java.lang.reflect.Method;
import java.util.Iterator;

import org.json.JSONObject;

public class ServerSideAdWebViewActivity extends Activity{


    private WebView webView;
    /**
     * Set when the page's videoClicked opens a link; the next onResume then closes the ad.
     */
    private boolean urlOpened;
    int timer;
    String url;
    Runnable postedTask;

    /**
     * Set when onCreate throws; it keeps onPause and onResume from touching a WebView that may not
     * exist, and stops returnToGame from finishing.
     */
    boolean isNotLoaded = false;

    private void logMessage(String msg) {

        System.out.println("<SERVER_AD>" + msg);

    }


    private class WebChromeClientCustomPoster extends WebChromeClient {

        @Override
        public Bitmap getDefaultVideoPoster() {
            // small blank bitmap used as the default video poster
            Bitmap bmp= Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
            return bmp;
        }
    }
    @Override
    @SuppressLint({"ClickableViewAccessibility", "JavascriptInterface"})
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void onCreate(Bundle savedInstanceState) {

        try {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.server_ad_webview);
            try {
                // A missing extras bundle throws here and returnToGame reports and finishes, yet
                // onCreate continues; the null url then throws at url.contains and is caught below
                // as not loaded.
                url = getIntent().getExtras().getString("url");
                timer = getIntent().getExtras().getInt("timer");

            } catch (Exception e) {
                e.printStackTrace();
                returnToGame();
            }


            webView = (WebView) findViewById(R.id.serverAdWebview);

            hideNavigtionButtons();
            webView.getSettings().setJavaScriptEnabled(true);
            MyJSInterface jsInterface = new MyJSInterface();
            // Page script calls the MyJSInterface methods through a global object named WebView.
            webView.addJavascriptInterface(jsInterface, "WebView");
            webView.getSettings().setDomStorageEnabled(true);


            //Enable Local Content Access
            webView.getSettings().setAllowFileAccess(true);
            //Set WebChromeClient
            webView.setWebChromeClient(new WebChromeClientCustomPoster());

            // allow media to play without a user gesture
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
            // Cached content is used whenever present, even if stale; the network is used
            // otherwise.
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);


            // The client only logs page starts and errors; it does not change URL handling or
            // react to failures.
            webView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    logMessage("Page Started :" + url);

                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    logMessage("Error : " + error);

                }

                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                    super.onReceivedHttpError(view, request, errorResponse);
                    logMessage("HTTP Error : " + errorResponse);
                }
            });

            //local content is loaded from a file path
            if (url.contains("serverAdLocal")) url = "file://" + url;

            logMessage("webView.loadUrl() : "+url);
            webView.loadUrl(url);
        } catch (Exception e) {
            isNotLoaded = true;
            e.printStackTrace();

        }
    }

    private void hideNavigtionButtons() {
        try {
            // The visibility flags are set on the WebView rather than the decor view and are
            // reapplied on each focus gain.
            final View v = this.webView;
            Class<?> vClass = Class.forName("android.view.View");
            Method m = vClass.getMethod("setSystemUiVisibility", new Class[]{int.class});
            if (m != null) {
                m.invoke(v, 5894);
            }
        } catch (final Exception e) {
            Debug.print("Can't set immersive mode");
        }

    }

    private void openURL(String url) {
        Utility.openURL(url);
        // urlOpened makes the next onResume close the ad.
        urlOpened = true;
    }


    @Override
    public void onBackPressed() {
        // super.onBackPressed already finishes the activity; returnToGame then reports the return
        // and calls finish again.
        super.onBackPressed();
        returnToGame();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if(webView!=null) {
                webView.clearCache(false);
                webView.destroyDrawingCache();
                webView.destroy();
                webView = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    public void onPause() {
        super.onPause();
        if (!isNotLoaded) webView.onPause();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public void onResume() {
        super.onResume();
        // Each resume reloads url, so the page restarts whenever the activity returns to the
        // foreground, including the first resume right after onCreate's own load.
        if (!isNotLoaded) {
            webView.onResume();

            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
            webView.getSettings().setJavaScriptEnabled(true);

            webView.loadUrl(url);
        }

        // Coming back from a link opened by videoClicked closes the ad instead of redisplaying it.
        if (urlOpened) {
            returnToGame();
            urlOpened = false;
        }
    }

    /**
     * Reports the return to AdManager on every call; finishes only when the page set-up did not
     * fail.
     */
    public void returnToGame() {
        AdManager.onReturnFromAdEvent();

        if (!isNotLoaded) {
            deallocate();
            finish();
        }
    }

    private void deallocate() {

    }

    /**
     * Methods marked JavascriptInterface are callable from page script and run on the WebView's
     * background thread, not the UI thread.
     */
    class MyJSInterface {

        @android.webkit.JavascriptInterface
        public void videoEnded() {
            logMessage("Video Ended");
        }

        @android.webkit.JavascriptInterface
        public void videoClicked(String url) {
            logMessage("VIDEO CLICKED");
            // Goes through the activity's openURL so urlOpened is set; the bridge's own openURL
            // below opens the link without closing the ad on return.
            ServerSideAdWebViewActivity.this.openURL(url);
        }

        @android.webkit.JavascriptInterface
        public void cancel() {
            logMessage("CANCEL CLICKED");
            returnToGame();
        }

        @android.webkit.JavascriptInterface
        public void openURL(String url) {
            Utility.openURL(url);

        }

        @android.webkit.JavascriptInterface
        public void showMessage(String title, String msg, String[] btnText) {
            // Exceptions from showing the dialog are printed and not passed back to the page.
            try {

                PlatformUtilities.showOptionDialogue(1, title, msg, btnText);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @android.webkit.JavascriptInterface
        public void openURLInWebView(String url) {
            try {
                // Starts another instance of this activity from ExtensionManager.context, with
                // timer set to 99999.
                Intent i = new Intent((Activity)ExtensionManager.context, ServerSideAdWebViewActivity.class);
                i.putExtra("url", url);
                i.putExtra("timer", 99999);
                ((Activity)ExtensionManager.context).startActivity(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @android.webkit.JavascriptInterface
        public void logAnalyticsEvent(String eventName, String params) {
            Debug.print("<ServerSideAdWebView> " + eventName);
            Debug.print("<ServerSideAdWebView> " + params);
            DictionaryKeyValue param = new DictionaryKeyValue();
            // Keys are trimmed and values stored as their string form, e.g. {" level ": 3} gives
            // "level" mapped to "3"; invalid JSON is printed and the event is logged with whatever
            // keys were read, none if parsing itself failed.
            parseJSON(params, param);

            // Appending an empty string turns a null name into "null".
            AnalyticsManager.logExtensionEvent((eventName + ""), param,false);

        }

        private void parseJSON(String params, DictionaryKeyValue param) {
            try {
                JSONObject object = new JSONObject(params);

                Iterator<?> keys = object.keys();

                while (keys.hasNext()) {
                    Object key = keys.next();
                    Debug.print("<ServerSideAdWebView>" + " putting param key " + (key + "").trim());
                    Debug.print("<ServerSideAdWebView>" + " putting param value " + (object.get((key + ""))));

                    param.put((key + "").trim(), "" + object.get((key + "")));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplies the visibility flags each time the window regains focus.
        if (hasFocus) hideNavigtionButtons();
    }


}
