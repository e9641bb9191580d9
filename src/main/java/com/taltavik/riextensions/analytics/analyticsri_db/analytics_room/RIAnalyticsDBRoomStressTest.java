/*
 * Times Room operations against a separate database file named "ri_analytics_events_db_test" and
 * prints the elapsed milliseconds with a DB_TEST>> prefix. init must run first, since it builds
 * the database from ExtensionManager.context and stores it and its accessor in static fields that
 * every other method reads. The insertion tests compare one transaction per row, with JSON built
 * per row or once, against a single bulk transaction. deletionTest and countTest then read, count
 * and trim the rows those tests left behind.
 */
package com.taltavik.riextensions.analytics.analyticsri_db.analytics_room;

import android.content.Context;

import androidx.room.Room;

import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.analytics.analyticsri.RIEventJSON;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RIAnalyticsDBRoomStressTest {

    private static RIAnalyticEventDB db;
    private static RIAnalyticsDBAccessor dbRowAccessor;

    public static void init(){

        // The builder does not enable main-thread queries, so Room rejects these tests when they
        // run on the main thread.
        RIAnalyticsDBRoomStressTest.db = Room.databaseBuilder((Context) ExtensionManager.context, RIAnalyticEventDB.class, "ri_analytics_events_db_test").build();
        RIAnalyticsDBRoomStressTest.dbRowAccessor = db.getDataAccessObject();
    }

    /**
     * Each iteration builds a fresh params map and RIEventJSON using i and inserts it through
     * insertEvent, one transaction per row, so the time covers JSON building plus n separate
     * commits.
     */
    public static void insertionTest(int n) {

        long startTime = System.currentTimeMillis();

        for (int i = 0; i < n; i++) {
            Map<String, String> params = new HashMap<>();
            params.put("param1", "asdasdas");
            params.put("param2", "1gsfdgdfhdfh");
            params.put("param3", "cvbc dfgdfg1");
            params.put("param4", "sdasdas;dlljasldja:SDLflkjs;ldgkjsda;dlfkgj");

            RIEventJSON eventJSON = new RIEventJSON(i, "doge", params);
            dbRowAccessor.insertEvent(new RIAnalyticEventsTableRow(eventJSON.getJSON().toString()));
        }

        long endTime = System.currentTimeMillis();
        System.out.println("DB_TEST>> Took " + (endTime - startTime) + " ms for " + n + " insertions");
    }

    /**
     * The JSON string is built once before the loop and every row stores that same text, so the
     * time is mostly the n single-row transactions.
     */
    public static void insertionTestSimplified(int n) {

        long startTime = System.currentTimeMillis();

        Map<String, String> params = new HashMap<>();
        params.put("param1", "asdasdas");
        params.put("param2", "1gsfdgdfhdfh");
        params.put("param3", "cvbc dfgdfg1");
        params.put("param4", "sdasdas;dlljasldja:SDLflkjs;ldgkjsda;dlfkgj");
        RIEventJSON eventJSON = new RIEventJSON(0, "doge", params);
        String val = eventJSON.getJSON().toString();

        for (int i = 0; i < n; i++) {
            dbRowAccessor.insertEvent(new RIAnalyticEventsTableRow(val));
        }

        long endTime = System.currentTimeMillis();
        System.out.println("DB_TEST>> Took " + (endTime - startTime) + " ms for " + n + " insertions");
    }

    /**
     * All n rows are built in memory first, then written in one transaction; the time covers both
     * steps, and n = 0 inserts nothing.
     */
    public static void insertionTestWithTransactions(int n){

        long startTime = System.currentTimeMillis();

        RIAnalyticEventsTableRow[] events = new RIAnalyticEventsTableRow[n];

        for (int i = 0; i < n; i++) {
            Map<String, String> params = new HashMap<>();
            params.put("param1", "asdasdas");
            params.put("param2", "1gsfdgdfhdfh");
            params.put("param3", "cvbc dfgdfg1");
            params.put("param4", "sdasdas;dlljasldja:SDLflkjs;ldgkjsda;dlfkgj");

            RIEventJSON eventJSON = new RIEventJSON(i, "doge", params);
            events[i] = (new RIAnalyticEventsTableRow(eventJSON.getJSON().toString()));
        }

        // All rows are inserted in a single transaction
        dbRowAccessor.insertBulkEvent(events);

        long endTime = System.currentTimeMillis();
        System.out.println("DB_TEST>> Took " + (endTime - startTime) + " ms for " + n + " insertions");
    }

    /**
     * The select serves only for its size; deleteFirstNRows then removes that many rows in the
     * same uid order, which are the same rows unless another writer changes the table in between.
     */
    public static void deletionTest(int n) {
        long startTime = System.currentTimeMillis();
        List<RIAnalyticEventsTableRow> events = dbRowAccessor.getTopEventsByLimit(n);
        long endTime = System.currentTimeMillis();
        System.out.println("DB_TEST>> Took " + (endTime - startTime) + " ms for " + events.size() + " selects");

        startTime = System.currentTimeMillis();
        dbRowAccessor.deleteFirstNRows(events.size());
        endTime = System.currentTimeMillis();
        System.out.println("DB_TEST>> Took " + (endTime - startTime) + " ms for " + events.size() + " deletions");
    }

    /**
     * The printed "counts" figure is the number of rows, not the number of queries run.
     */
    public static void countTest() {

        long startTime = System.currentTimeMillis();
        int totalRows = dbRowAccessor.getTotalRows();
        long endTime = System.currentTimeMillis();
        System.out.println("DB_TEST>> Took " + (endTime - startTime) + " ms for " + totalRows + " counts");
    }
}
