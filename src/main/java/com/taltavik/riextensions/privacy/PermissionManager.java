/*
 * Shows the privacy-policy prompt in one of two ways, chosen by a remote-config flag. When the
 * certified consent flow is enabled, it hands off to ConsentDialogue, checking connectivity first
 * only when the user opened the policy themselves. Otherwise it builds a non-cancelable,
 * title-less Dialog on the UI thread, hosting a WebView that loads either the bundled permission
 * page or the HTML held in webPage. The page reports back through a WebViewInterface registered
 * under the name "Android", which records consent and dismisses the Dialog held in the static
 * dialog field. The game client's blank GUI view is added when the dialog shows and removed when
 * it is dismissed.
 */
package com.taltavik.riextensions.privacy;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.taltavik.ext_gamemanager.DialogBoxButtonInfo;
import com.taltavik.ext_gamemanager.ExtensionGDX;
import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.R;
import com.taltavik.riextensions.remoteConfig.AppInitializeConfig;
import com.taltavik.riextensions.utilities.Debug;
import com.taltavik.riextensions.utilities.Utility;

public class PermissionManager {
    /**
     * HTML text shown instead of the bundled permission.html when non-null. Relative references
     * inside it resolve against the asset folder because of the base URL passed with it.
     */
    public static String webPage;
    /**
     * Set on every WebView-path call. WebViewInterface dismisses whichever dialog this field holds
     * when the page reports consent.
     */
    public static Dialog dialog;
    public static String parameters;

    /**
     * userInitiated separates a user opening the policy from the automatic prompt. The flag is
     * also passed on to analytics and to the JavaScript bridge, which decides on restart versus
     * module init.
     */
    public static void showPolicyDialogWebView(final boolean userInitiated) {
        if (AppInitializeConfig.getInstance().useCertifiedPrivacyPolicyDialogue) {

            if (userInitiated)//user initiated
            {
                // Only the user-initiated certified path needs a connection. Without one, a
                // one-button message is shown instead of the consent form.
                if (!Utility.isInternetConnected()) {
                    ExtensionGDX.gameClientInterface.showOptionsDialogue("No Internet Connection", "You need an active internet connection to view privacy policy", true, new DialogBoxButtonInfo("Ok"));
                } else {
                    Utility.runOnUIThread(new Runnable() {

                        @Override
                        public void run() {
                            ConsentDialogue.showUserInitiatedConsentDialogue();
                        }
                    });
                }


            } else {
                // Unlike the user-initiated branch, this call is not posted to the UI thread; it
                // runs on the caller's thread.
                ConsentDialogue.showConsentFormIfAvailable();
            }
        } else {


            Utility.runOnUIThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // Logged before the view is built, so the show event is recorded even if
                        // building the dialog then throws.
                        GDPR.logPrivacyDialogShowAnalytics(userInitiated);

                        View permissionView = LayoutInflater.from((Context) ExtensionManager.context).inflate(R.layout.custom_dialog, null);
                        WebView webView = (WebView) permissionView.findViewById(R.id.dialogWebView);
                        webView.getSettings().setJavaScriptEnabled(true); // enable javascript
                        // Exposed to page script as window.Android. A fresh interface per dialog
                        // means its one-shot consent guard starts cleared each time.
                        webView.addJavascriptInterface(new WebViewInterface(webView, userInitiated), "Android");
                        if (webPage == null) {
                            webView.loadUrl("file:///android_asset/permission.html");
                        } else {
                            // The asset base URL lets the supplied HTML load scripts, styles and
                            // images packaged with the app.
                            webView.loadDataWithBaseURL("file:///android_asset/", webPage, "text/html", "UTF-8", null);
                        }

                        dialog = new Dialog((Context) ExtensionManager.context);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                        // With cancel disabled, back presses and outside touches do not close it.
                        // It closes when the page calls getConsentFromWebView, which dismisses it.
                        dialog.setCancelable(false);


                        dialog.setContentView(permissionView);
                        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                            @Override
                            public void onShow(DialogInterface dialog) {
                                try {
                                    ExtensionGDX.gameClientInterface.addBlankGuiView();

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        });

                        // The dismiss listener is attached after show(). It still runs because
                        // dismissal only happens later, from the page callback.
                        dialog.show();
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                try {
                                    ExtensionGDX.gameClientInterface.removeBlankGUIView();

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        // Load errors are only logged; the dialog stays on screen with whatever
                        // the WebView rendered.
                        webView.setWebViewClient(new WebViewClient() {
                            @SuppressWarnings("deprecation")
                            @Override
                            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                                Debug.print("WebView error occured");
                            }
                        });

                    } catch (Exception e) {
                        // Any failure while building is printed and no dialog appears; there is no
                        // fallback prompt.
                        e.printStackTrace();
                    }
                }
            });
        }

    }
}
