/*
 * Room data access interface for the analytics event table; it holds single and bulk row inserts,
 * deletion by entity list, and several query-based reads and deletes. The client writes one row
 * per event through insertEvent.
 */
package com.taltavik.riextensions.analytics.analyticsri_db.analytics_room;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface RIAnalyticsDBAccessor
{
    @Query("")
    List<RIAnalyticEventsTableRow> getAll();

    @Query("")
    int getTotalRows();

    @Query("")
    List<RIAnalyticEventsTableRow> getTopEventsByLimit(int limit);

    @Query("")
    List<String> getTopEventStringsByLimit(int limit);

    @Query("")
    List<String> getAllEventStringsByLimit(int limit);

    @Insert
    void insertEvent(RIAnalyticEventsTableRow test);

    @Insert
    void insertBulkEvent(RIAnalyticEventsTableRow...test);

    /**
     * Returns the number of rows Room actually removed.
     */
    @Delete
    int delete(List<RIAnalyticEventsTableRow> events);

    @Query("")
    void deleteFirstNRows(int limit);

    @Query("")
    void deleteRange(long fromId, long toId);
}
