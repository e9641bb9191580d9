/*
 * Opens a fixed social page in the Twitter or Facebook app where it can, falling back to the
 * browser through Utility.openURL, and hands text to the system share sheet or to WhatsApp. The
 * methods that call startActivity themselves cast ExtensionManager.context to Activity, so that
 * context must be an Activity.
 */
package com.taltavik.riextensions.social.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.utilities.Utility;

public class Share {

    private static final String TWITTER_URL = "https://www.twitter.com/ExampleStudio";
    private static final String TWITTER_NAME = "ExampleStudio";

    private static final String FB_URL = "https://www.facebook.com/ExampleStudio";
    private static final String FB_PAGE_NAME="ExampleStudio";
    private static final String FB_PAGE_ID="000000000000000";

    public static void init() {

    }

    public static String getFacebookUrl() {
        PackageManager packageManager = ((Context) ExtensionManager.context).getPackageManager();
        try {
            PackageInfo info = packageManager.getPackageInfo("com.facebook.katana", 0);
            int versionCode = info.versionCode;
            if (versionCode >= 3002850) {
                return "fb://facewebmodal/f?href=" + FB_URL;
            } else {
                return "fb://page/" + FB_PAGE_NAME;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return FB_URL;
        }
    }

    //region Twitter
    public static void openPageInTwitterApp() {

        try {
            Activity activity = (Activity) ExtensionManager.context;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=" + TWITTER_NAME));
            activity.startActivity(intent);
        } catch (Exception e) {
            //If the Twitter app can not be opened then load the page in the browser
            Utility.openURL(TWITTER_URL);
        }
    }
    //endregion

    //region Message Share
    public static void shareMessage(String message) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);

        sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
        sharingIntent.setType("text/plain");

        Activity activity = (Activity) ExtensionManager.context;
        // Unlike the page openers, nothing here is caught, so a non-Activity context or a missing
        // handler for text/plain throws to the caller.
        activity.startActivity(sharingIntent);
    }
    //endregion

    //region whatsApp
    public static void shareOnWhatsApp(String message) {
        // Uri.encode percent-escapes the text so spaces and & cannot break the query; for example,
        // "Hi & bye" becomes "Hi%20%26%20bye".
        Utility.openURL("whatsapp://send?text=" + Uri.encode(message));
    }
    //endregion

    //region FaceBook
    public static void openPageInFacebookApp() {

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + FB_PAGE_ID));
            Activity act = (Activity) ExtensionManager.context;
            act.startActivity(intent);
        }
        catch (Exception e) {
            //facebook app not present. open facebook with browser
            Utility.openURL(FB_URL);
        }
    }
    //endregion
}
