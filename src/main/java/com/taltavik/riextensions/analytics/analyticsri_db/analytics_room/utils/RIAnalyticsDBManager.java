/*
 * Holds one shared Room database for analytics events. It is opened on the first getInstance call
 * and reached through getDb. initStatics closes it and clears the instance, so the next
 * getInstance builds a fresh one.
 */
package com.taltavik.riextensions.analytics.analyticsri_db.analytics_room.utils;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.taltavik.riextensions.analytics.analyticsri_db.analytics_room.RIAnalyticEventDB;
import com.taltavik.riextensions.analytics.analyticsri_db.analytics_room.workers.RIAnalyticsDBRoomWorker;

public class RIAnalyticsDBManager {

    private static volatile RIAnalyticsDBManager INSTANCE;
    private RIAnalyticEventDB db;
    private RIAnalyticsDBManager(Context context) {
        db = Room.databaseBuilder(context, RIAnalyticEventDB.class, "ri_analytics_events_db")
                .setJournalMode(RoomDatabase.JournalMode.AUTOMATIC)
                .build();
    }
    /**
     * Double-checked locking on the volatile INSTANCE builds the database at most once. The
     * context passed on later calls is ignored until initStatics resets the instance.
     */
    public static RIAnalyticsDBManager getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (RIAnalyticsDBManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new RIAnalyticsDBManager(context);
                }
            }
        }
        RIAnalyticsDBRoomWorker.logGlobal("DB Ref "+INSTANCE.db.toString());
        return INSTANCE;
    }

    /**
     * Closing before nulling means callers still holding the old getDb reference get a closed
     * database.
     */
    public static void initStatics() {
        if (INSTANCE != null) {
            INSTANCE.db.close();
            INSTANCE = null;
        }
    }
    public RIAnalyticEventDB getDb() {
        return db;
    }
}
