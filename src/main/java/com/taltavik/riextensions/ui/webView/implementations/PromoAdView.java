/*
 * Manages a single web-view promo ad overlaid on the app's root layout: loadPromoAdView builds a
 * fresh WebView from a layout and loads either a downloaded local file or the remote URL,
 * showPromoAd and addViewInScreen attach it, and closeAd, hide and unhide change its visibility.
 * The state field records the progression through INITIALIZED, LOADED, SHOWING, HIDDEN and
 * DISMISSED, and most methods check it before acting. init must run first, because the JavaScript
 * bridge and the static scroll helper reach the object through the static instance. Each new load
 * destroys the previous WebView, and the object is registered for lifecycle callbacks so the page
 * is paused, resumed and destroyed with the host.
 */
package com.taltavik.riextensions.ui.webView.implementations;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.taltavik.ext_gamemanager.PromoAdEventListener;
import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.LifeCycleEventListener;
import com.taltavik.riextensions.R;
import com.taltavik.riextensions.admanager.promoanims.PromoAnimationManager;
import com.taltavik.riextensions.admanager.promoanims.PromoSpot;
import com.taltavik.riextensions.utilities.Debug;
import com.taltavik.riextensions.utilities.DictionaryKeyValue;
import com.taltavik.riextensions.utilities.Utility;

import java.io.File;

public class PromoAdView implements LifeCycleEventListener {

    /**
     * Singleton set once by init; null until then.
     */
    public static PromoAdView instance;
    private RelativeLayout promoLayout;
    private RelativeLayout promoAdContainer;
    /**
     * Full-screen size captured at construction and applied to the outer layout in updateAdView,
     * so the inner container can be positioned anywhere on screen.
     */
    private final RelativeLayout.LayoutParams clippingParams = new RelativeLayout.LayoutParams(Utility.getScreenWidth(), Utility.getScreenHeight());
    private String url;
    private boolean isLoaded = false;
    private WebView webView;
    public State currentState;

    public boolean isLoaded() {
        return isLoaded;
    }

    /**
     * Supplies a blank 10x10 bitmap as the default video poster, so video elements show a
     * transparent placeholder instead of the WebView's built-in poster.
     */
    private class WebChromeClientCustomPoster extends WebChromeClient {

        @Override
        public Bitmap getDefaultVideoPoster() {
            return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        }

    }

    private PromoAdView() {
        logMessage("Promo Ad initialized");
    }

    public static void init() {
        // Only the first call creates and registers the instance, so repeated calls add no
        // duplicate lifecycle listeners.
        if (instance == null) {
            instance = new PromoAdView();
            ExtensionManager.lifeCycleEventListeners.add(instance);
            instance.currentState = State.INITIALIZED;
        }
    }

    public void loadPromoAdView(String promoSpotId,String url){
        try {
            // Tears down any previous WebView before inflating a new layout, so only one promo
            // page is alive at a time.
            cleanDestroy();
            PromoAdWebClient client = new PromoAdWebClient();
            PromoAdInterface jsInterface = new PromoAdInterface();

            promoLayout = (RelativeLayout) LayoutInflater.from((Context) ExtensionManager.context).inflate(R.layout.promo_layout, null);
            promoAdContainer = promoLayout.findViewById(R.id.promo_ad_container);
            webView = promoLayout.findViewById(R.id.promo_webview);

            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            webView.getSettings().setJavaScriptEnabled(true);
            // File access is needed because local promo files are loaded through a file URL below.
            webView.getSettings().setAllowFileAccess(true);

            webView.setWebChromeClient(new WebChromeClientCustomPoster() {

                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    try {
                        Log.d("WebViewClient", consoleMessage.message() + " -- From line " +
                                consoleMessage.lineNumber() + " of " +
                                consoleMessage.sourceId());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // Returning true marks the console message as handled after it is logged with
                    // its source and line.
                    return true;
                }
            });

            webView.setWebViewClient(client);
            // The bridge is visible to the page's JavaScript as window.Android.
            webView.addJavascriptInterface(jsInterface, "Android");

            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);

            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
            webView.getSettings().setDomStorageEnabled(true);
            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

            this.url = url;

            PromoSpot promoSpot = PromoAnimationManager.getPromoSpot(promoSpotId);
            DictionaryKeyValue mappedExtensions = null;
            // Without a promo spot there is no extension mapping, and the plain file name is used.
            if(promoSpot != null) mappedExtensions = promoSpot.fileNameExtensionMapping;

            // Everything after the first colon is taken as the file name, e.g. url
            // "internal:promo.html" with spot "s1" gives fileName "promo.html" and full name
            // "s1_promo.html"; a url with no colon gives indexOf -1, so the whole url is used.
            String fileFullNameWithPromoId = promoSpotId+"_" +this.url.substring(this.url.indexOf(":")+1);
            String fileName = this.url.substring(this.url.indexOf(":")+1);

            // Loading internal file
            File file;

            if(mappedExtensions != null && mappedExtensions.get(fileName) != null){
                // Swaps the text between the first and second dots for the mapped extension, e.g.
                // "s1_promo.html" with "promo.html" mapped to "zip" becomes "s1_promo.zip".
                String mappedFullFileName = fileFullNameWithPromoId.replace(fileFullNameWithPromoId.split("\\.")[1], mappedExtensions.get(fileName)+"");
                file = new File(PromoAnimationManager.dirPath +"/"+mappedFullFileName);
            } else {
                file = new File(PromoAnimationManager.dirPath +"/"+fileName);
            }

            // The local copy is used only when the url contains "internal" and the file exists;
            // otherwise the url itself is loaded, so a missing download falls back to the network.
            if(this.url.contains("internal") && file.exists()){
                webView.loadUrl("file:///"+file);
            } else {
                // Loading external file
                webView.loadUrl(this.url);
            }

            // State becomes LOADED as soon as loading starts, not when the page finishes; if an
            // exception is thrown, the state stays as it was.
            currentState = State.LOADED;

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Acts as a toggle: if the ad is already on screen or not LOADED, it is removed and destroyed
     * and the state becomes DISMISSED; otherwise the container is sized to width by height,
     * truncated to whole pixels, and the layout is attached.
     */
    public void showPromoAd(float width, float height) {

        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams((int) width, (int) height);

        // Requires a prior loadPromoAdView, since promoLayout is read here before any null check.
        if (promoLayout.isShown() || currentState != State.LOADED) {
            ((RelativeLayout) ExtensionManager.layout).removeView( promoLayout );
            cleanDestroy();
            currentState = State.DISMISSED;
            return;
        }

        if (promoAdContainer != null ) {
            promoAdContainer.setLayoutParams(p);
        }

        if( webView == null || url == null ){
            return;
        }

        instance.addViewInScreen();

    }

    public void addViewInScreen() {

        // Adding only from LOADED keeps the same layout from being added to the root twice.
        if ( promoLayout == null || promoAdContainer == null || currentState != State.LOADED){
            return;
        }
        ((RelativeLayout) ExtensionManager.layout).addView(promoLayout);
        currentState = State.SHOWING;
    }

    public void closeAd() {
        // The check on the calling thread avoids posting work when nothing is showing; it is
        // repeated inside the runnable because the state can change before the UI thread runs it.
        if( currentState != State.SHOWING || promoLayout == null ) return;

        Utility.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if(currentState != State.SHOWING){
                        return;
                    }

                    if (promoLayout != null && ExtensionManager.layout != null) {
                        ((RelativeLayout) ExtensionManager.layout).removeView(promoLayout);
                        currentState = State.DISMISSED;
                        // Clearing the shared listener stops later scroll and click events from
                        // reaching the closed ad's listener.
                        PromoAnimationManager.promoAdEventListener = null;
                        cleanDestroy();
                        // With the container null, updateAdView and showPromoAd skip positioning
                        // and sizing until the next load.
                        promoAdContainer = null;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Moves the container to x, y inside the full-screen outer layout.
     */
    public void updateAdView(float x, float y) {
        if (promoAdContainer != null) {
            promoAdContainer.setX(x);
            promoAdContainer.setY(y);
        }
        if (promoLayout != null)
            promoLayout.setLayoutParams(clippingParams);
    }

    public static void scrollHorizontal(final boolean scrollLeft) {
        Utility.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (instance == null || instance.webView == null) return;
                    // Left maps to "a" and right to "d", passed as the argument to the page's
                    // scroll function.
                    final String direction = scrollLeft ? "a" : "d";
                    if(PromoAnimationManager.promoAdEventListener != null){
                        if(scrollLeft) {
                            PromoAnimationManager.promoAdEventListener.onPromoWebViewAction(PromoAnimationManager.PromoWebViewAction.LEFT_PRESSED, null);
                        } else {
                            PromoAnimationManager.promoAdEventListener.onPromoWebViewAction(PromoAnimationManager.PromoWebViewAction.RIGHT_PRESSED, null);
                        }
                    }

                    // The listener is told first, then the page's scroll function runs through a
                    // javascript: URL.
                    instance.webView.loadUrl("javascript:scroll(\"" + direction + "\")");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onPause(Object data) {
        // Pauses the page's processing while the host is paused.
        if (webView != null) webView.onPause();
    }

    @Override
    public void onResume(Object data) {
        if (webView != null) {
            webView.onResume();
            // Autoplay without a user gesture is set again on every resume.
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
    }

    @Override
    public void onExit(Object data) {
        cleanDestroy();
    }

    @Override
    public void onBackKey(Object data) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Object data) {

    }

    @Override
    public void onFocusChanged(boolean hasFocus) {

    }

    public void openJavascript(){
        try{
            if( webView != null ){
                // Runs the page's clickFunction, then reports a CLICKED action to the shared
                // listener.
                webView.loadUrl("javascript:clickFunction()");
                PromoAnimationManager.promoAdEventListener.onPromoWebViewAction(PromoAnimationManager.PromoWebViewAction.CLICKED, null);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * HIDDEN differs from DISMISSED in that the layout stays attached but invisible, so it can be
     * shown again without reloading.
     */
    public enum State {
        INITIALIZED, SHOWING, HIDDEN, DISMISSED, LOADED
    }

    private void cleanDestroy(){
        if( webView != null ){
            ((RelativeLayout) ExtensionManager.layout).removeView( promoLayout );
            webView.removeAllViews();
            webView.clearCache(false);
            webView.destroyDrawingCache();
            webView.destroy();
            webView = null;
        }
    }

    private void logMessage(String message){
        Debug.print("<<PromoAdView>> "+message);
    }

    public void hide(){
        // Only a showing ad can be hidden; the layout stays attached and only its visibility
        // changes.
        if( currentState != State.SHOWING || promoLayout == null ) return;

        Utility.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (promoLayout != null && ExtensionManager.layout != null) {
                        currentState = State.HIDDEN;
                        promoLayout.setVisibility(View.INVISIBLE);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void unhide(){
        if( currentState != State.HIDDEN || promoLayout == null ) return;
        Utility.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (promoLayout != null && ExtensionManager.layout != null) {
                        currentState = State.SHOWING;
                        promoLayout.setVisibility(View.VISIBLE);
                        // Brought to front so views added over it while it was hidden do not cover
                        // it.
                        promoLayout.bringToFront();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
