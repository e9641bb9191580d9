/*
 * JavaScript bridge for the privacy-policy WebView. Its first getConsentFromWebView call stores
 * the choice in ExtensionManager.userConsent and persists it through GDPR. On the automatic prompt
 * it then initialises consent-dependent modules; on a user-initiated visit that changed the answer
 * it shows a restart dialog instead. Either way it then dismisses PermissionManager.dialog. The
 * class also listens to that restart dialog, and its button handler recreates the activity after a
 * one-second pause.
 */
package com.taltavik.riextensions.privacy;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.ui.dialogbox.Dialogbox;
import com.taltavik.riextensions.ui.dialogbox.DialogboxListener;
import com.taltavik.riextensions.ui.dialogbox.implementations.AndroidDialogbox;
import com.taltavik.riextensions.utilities.Utility;

public class WebViewInterface implements DialogboxListener {
    WebView webView;
    boolean userInitiated;
    /**
     * Holds the restart dialog created by restart(); stays null until a user-initiated consent
     * change occurs.
     */
    Dialogbox dialogbox;

    public WebViewInterface(WebView webView, boolean userInitiated) {
        this.webView = webView;
        this.userInitiated = userInitiated;
        isClicked = false;
    }

    @JavascriptInterface
    public void openInBrowser(String url) {
        Utility.openURL(url);
    }

    @JavascriptInterface
    public void openInWebView(String url, boolean fullScreen) {
    }

    /**
     * One-shot guard set by the first consent callback; initialised in the constructor.
     */
    boolean isClicked;

    @JavascriptInterface
    public void getConsentFromWebView(boolean consent) {
        // A second report from the same page, such as a double tap, returns here without touching
        // consent or the dialog.
        if (!isClicked) {
            isClicked = true;
        } else {
            return;
        }
        // The previous value is captured before overwriting, so a user-initiated visit can tell
        // whether the answer actually changed.
        boolean prevConsent = ExtensionManager.userConsent;
        ExtensionManager.userConsent = consent;
        // Saved before branching, so the new choice is persisted even if restart or module init
        // throws.
        GDPR.saveConsent("NA");
        try {

            if (userInitiated) {
                // Example: consent was true and the user taps accept again, so no restart; tapping
                // decline gives true != false, so the restart dialog appears.
                if (prevConsent != consent) {
                    if (userInitiated)
                        restart();
                }
            } else {
                // Posted to the UI thread because this bridge method runs on a WebView background
                // thread.
                Utility.runOnUIThread(new Runnable() {
                    //init modules after user consent dialog shown
                    @Override
                    public void run() {
                        ExtensionManager.initOnConsent(ExtensionManager.context, ExtensionManager.idsDictionary);
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Outside the try, so dismissal is attempted even when init or restart threw.
        PermissionManager.dialog.dismiss();
    }


    /**
     * The button index and callbacks are ignored; any button leads to an activity recreate.
     */
    @Override
    public void onButtonClicked(int buttonIndex, int index,
                                Runnable[] callbacks) {

        // The wait runs on a separate thread so the UI thread is not blocked during the pause.
        new Thread(new Runnable() {

            @Override
            public void run() {

                try {
                    // An interrupt only cuts the one-second wait short; recreate is still posted.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                Utility.runOnUIThread(new Runnable() {
                    public void run() {

                        ((Activity) ExtensionManager.context).recreate();
                    }
                });
            }
        }).start();


    }

    /**
     * Uses this object as the dialog listener, so pressing the button lands in onButtonClicked.
     */
    public void restart() {
        dialogbox = new AndroidDialogbox(1, "Game Restart",
                "Game needs to restart to apply settings.",
                new String[]{"Restart"}, null, this);
        dialogbox.show();
    }

}
