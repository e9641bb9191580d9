/*
 * Stores the package names passed to init in static fields, and cancels posted notifications by id
 * through the system NotificationManager. The string constants are keys for notification data, but
 * none of the methods shown here read them.
 */
package com.taltavik.riextensions.notification;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;

import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.utilities.Debug;

public class NotificationCenter {

    public static String APPLICATION_PACKAGE_NAME;
    public static String MAIN_ACTIVITY_PACKAGE;

    public static final String NOTIFICATION_APPLICATION_PACKAGE = "application";
    public static final String NOTIFICATION_MAINACTIVITY_PACKAGE = "mainActivity";
    public static final String NOTIFICATION_TITLE = "title";
    public static final String NOTIFICATION_DRAWABLE = "drawableIcon";
    public static final String NOTIFICATION_DRAWABLE_BIG = "drawableIconBig";
    public static final String NOTIFICATION_BODY = "body";


    public static void init(String app, String mainAct)
    {
        Debug.print("NotificationCenter Init");
        APPLICATION_PACKAGE_NAME = app;
        MAIN_ACTIVITY_PACKAGE = mainAct;
    }


    public static void removeNotification(int id)
    {
        // The shared context is cast to Activity, so ExtensionManager.context must hold the
        // running Activity before this is called. Cancelling an id that has nothing posted does
        // nothing.
        NotificationManager mNotifyMgr = (NotificationManager) ((Activity) ExtensionManager.context).getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.cancel(id);
        Debug.print("Notification removed with id "+id);
    }

}
