/*
 * Implements the Room data-access interface for ri_analytics_table, whose rows hold an integer uid
 * and a nullable event_json string. The constructor builds one insert adapter, one delete-by-uid
 * adapter and two shared delete statements, all bound to the same RoomDatabase, and the methods
 * reuse them. Each write first asserts it is not inside a suspending transaction, then runs in
 * beginTransaction/setTransactionSuccessful/endTransaction, so a throw leaves nothing half
 * applied. Reads go through DBUtil.query and always close the cursor and release the query in
 * finally; the limited reads order by uid, so "first" or "top" means lowest uids.
 */
package com.taltavik.riextensions.analytics.analyticsri_db.analytics_room;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RIAnalyticsDBAccessor_Impl implements RIAnalyticsDBAccessor {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<RIAnalyticEventsTableRow> __insertionAdapterOfRIAnalyticEventsTableRow;

  private final EntityDeletionOrUpdateAdapter<RIAnalyticEventsTableRow> __deletionAdapterOfRIAnalyticEventsTableRow;

  private final SharedSQLiteStatement __preparedStmtOfDeleteFirstNRows;

  private final SharedSQLiteStatement __preparedStmtOfDeleteRange;

  public RIAnalyticsDBAccessor_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfRIAnalyticEventsTableRow = new EntityInsertionAdapter<RIAnalyticEventsTableRow>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif(?, 0) turns a uid of 0 into NULL, so a row whose uid was never set is not stored
        // with 0 as its key value; a nonzero uid is sent as given, and INSERT OR ABORT makes any
        // constraint failure throw instead of being skipped.
        return "INSERT OR ABORT INTO `ri_analytics_table` (`uid`,`event_json`) VALUES (nullif(?, 0),?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          final RIAnalyticEventsTableRow value) {
        statement.bindLong(1, value.uid);
        // A null JSON string is bound explicitly as SQL NULL rather than passed to bindString.
        if (value.eventJSON == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.eventJSON);
        }
      }
    };
    // Deletes match on uid alone, so a row object whose uid does not equal a stored uid deletes
    // nothing and adds 0 to the count.
    this.__deletionAdapterOfRIAnalyticEventsTableRow = new EntityDeletionOrUpdateAdapter<RIAnalyticEventsTableRow>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "DELETE FROM `ri_analytics_table` WHERE `uid` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          final RIAnalyticEventsTableRow value) {
        statement.bindLong(1, value.uid);
      }
    };
    // Shared statements are compiled once and handed out through acquire, and each method must
    // release them in finally so later calls can reuse them.
    this.__preparedStmtOfDeleteFirstNRows = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The subquery picks the n lowest uids: with uids 3, 5 and 9 and n = 2, rows 3 and 5 go; n
        // = 0 deletes nothing, and a negative n means no limit in SQLite, so every row goes.
        final String _query = "DELETE FROM ri_analytics_table WHERE uid IN (SELECT uid FROM ri_analytics_table ORDER BY uid LIMIT ?)";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteRange = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // BETWEEN is inclusive at both ends: start 2 and end 4 removes uids 2, 3 and 4, while
        // start greater than end removes nothing.
        final String _query = "DELETE FROM ri_analytics_table WHERE uid BETWEEN ? AND ?";
        return _query;
      }
    };
  }

  /**
   * Empty because no column here needs a type converter.
   */
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  /**
   * All rows are deleted in one transaction and handleMultiple sums the rows each statement
   * removed, e.g. three rows where one is already gone returns 2.
   */
  @Override
  public int delete(final List<RIAnalyticEventsTableRow> allRows) {
    __db.assertNotSuspendingTransaction();
    int _total = 0;
    __db.beginTransaction();
    try {
      _total +=__deletionAdapterOfRIAnalyticEventsTableRow.handleMultiple(allRows);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteFirstNRows(final int n) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteFirstNRows.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, n);
    try {
      // The transaction sits inside the outer try so the statement is released even if
      // beginTransaction or execute throws.
      __db.beginTransaction();
      try {
        _stmt.execute();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteFirstNRows.release(_stmt);
    }
  }

  @Override
  public void deleteRange(final long start, final long end) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteRange.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, start);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, end);
    try {
      __db.beginTransaction();
      try {
        _stmt.execute();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteRange.release(_stmt);
    }
  }

  @Override
  public List<RIAnalyticEventsTableRow> getAll() {
    // No ORDER BY here, so the list comes back in whatever order SQLite scans the table.
    final String _sql = "SELECT * FROM ri_analytics_table";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfEventJSON = CursorUtil.getColumnIndexOrThrow(_cursor, "event_json");
      // The list is pre-sized from the cursor's row count.
      final List<RIAnalyticEventsTableRow> _result = new ArrayList<RIAnalyticEventsTableRow>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final String _tmpEventJSON;
        if (_cursor.isNull(_cursorIndexOfEventJSON)) {
          _tmpEventJSON = null;
        } else {
          _tmpEventJSON = _cursor.getString(_cursorIndexOfEventJSON);
        }
        final RIAnalyticEventsTableRow _item = new RIAnalyticEventsTableRow(_tmpEventJSON);
        _item.uid = _cursor.getInt(_cursorIndexOfUid);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Runs the same SQL as getTopEventStringsByLimit, so both return identical lists for the same
   * limit.
   */
  @Override
  public List<String> getAllEventStringsByLimit(final int limit) {
    final String _sql = "SELECT event_json FROM ri_analytics_table ORDER BY uid LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final String _item;
        // Column 0 is event_json, the only selected column; a stored NULL stays null in the list.
        if (_cursor.isNull(0)) {
          _item = null;
        } else {
          _item = _cursor.getString(0);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<String> getTopEventStringsByLimit(final int limit) {
    final String _sql = "SELECT event_json FROM ri_analytics_table ORDER BY uid LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final String _item;
        if (_cursor.isNull(0)) {
          _item = null;
        } else {
          _item = _cursor.getString(0);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<RIAnalyticEventsTableRow> getTopEventsByLimit(final int limit) {
    // Returns up to limit whole rows with the lowest uids, each with uid set from the table, so
    // they can be passed back to delete.
    final String _sql = "SELECT * FROM ri_analytics_table ORDER BY uid LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfEventJSON = CursorUtil.getColumnIndexOrThrow(_cursor, "event_json");
      final List<RIAnalyticEventsTableRow> _result = new ArrayList<RIAnalyticEventsTableRow>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final String _tmpEventJSON;
        if (_cursor.isNull(_cursorIndexOfEventJSON)) {
          _tmpEventJSON = null;
        } else {
          _tmpEventJSON = _cursor.getString(_cursorIndexOfEventJSON);
        }
        final RIAnalyticEventsTableRow _item = new RIAnalyticEventsTableRow(_tmpEventJSON);
        _item.uid = _cursor.getInt(_cursorIndexOfUid);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int getTotalRows() {
    // SQLite table names are case-insensitive, so this counts ri_analytics_table; COUNT(0) counts
    // every row.
    final String _sql = "SELECT COUNT(0) FROM RI_ANALYTICS_TABLE";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // A missing result row falls back to 0.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Every row goes in one transaction, so one aborted insert rolls back the whole batch.
   */
  @Override
  public void insertBulkEvent(final RIAnalyticEventsTableRow... val) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfRIAnalyticEventsTableRow.insert(val);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertEvent(final RIAnalyticEventsTableRow event) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfRIAnalyticEventsTableRow.insert(event);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
