/*
 * Stores tracking entries in SQLite, one table per instance, with each entry's timestamp and its
 * data Base64-encoded in the JSONDATA column. The constructor picks the database file from the
 * table name: "TsLog" gets ts_log.db with a table of that name, and every other name opens
 * ts_main.db, whose onCreate builds TsEvent, TsTrace and TsExcludeIds together. If construction
 * throws, dbHelper stays null and each public method returns its empty result (-1, an empty list,
 * 0 or nothing) without touching the database. Callers write with insertEntry, read a batch with
 * getEntries, delete handled rows by ID with deleteEntries, and bound the table size with
 * truncate.
 */
package com.linecorp.trackingservice.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Base64;

import com.linecorp.trackingservice.android.log.Logger;
import com.linecorp.trackingservice.android.model.Entry;
import com.linecorp.trackingservice.android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper {
    private static final String logTag = "TrackingService." + DatabaseHelper.class.getSimpleName();

    /**
     * Null when construction failed, and isNotOpen checks this before every database access.
     * SQLiteOpenHelper opens the file lazily, on the first getReadableDatabase or
     * getWritableDatabase call.
     */
    private SQLiteOpenHelper dbHelper;
    private final String tableName;

    /**
     * Caps the rows one getEntries call returns, and is also the size at which truncate starts
     * deleting. It is public and read on each call, so a change takes effect on the next call.
     */
    public int maxEntries = 2048;
    /**
     * Number of extra rows truncate deletes beyond the overflow, leaving room below maxEntries.
     * See truncate for a worked count.
     */
    public int truncateMargin = 100;

    /**
     * A null or empty name throws IllegalArgumentException. Any other exception while building the
     * helper is swallowed and leaves dbHelper null.
     */
    public DatabaseHelper(Context context, final String tableName) {
        if (TextUtils.isEmpty(tableName)) {
            throw new IllegalArgumentException("tableName");
        }

        this.tableName = tableName;

        try {
            if (tableName.equals("TsLog")) {
                // Version 1. Opening an existing file created with a lower version runs onUpgrade
                // below.
                dbHelper = new SQLiteOpenHelper(context, "ts_log.db", null, 1) {
                    @Override
                    public void onCreate(SQLiteDatabase db) {
                        try {
                            String sql = "" +
                                    "CREATE TABLE IF NOT EXISTS " + tableName + "" +
                                    "(" +
                                    "ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                                    "TIMESTAMP LONG NOT NULL," +
                                    "JSONDATA TEXT NOT NULL" +
                                    ")";

                            db.execSQL(sql);
                            Log.debug(logTag, "create table : " + tableName);
                        } catch (Exception ignore) {
                        }
                    }

                    @Override
                    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                        try {
                            // Upgrading drops the table and recreates it, so stored rows are
                            // discarded rather than migrated.
                            db.execSQL("DROP TABLE IF EXISTS " + tableName);
                            onCreate(db);
                        } catch (Exception ignore) {
                        }
                    }
                };
            } else {
                // All other tables share the main database file
                dbHelper = new SQLiteOpenHelper(context, "ts_main.db", null, 1) {
                    @Override
                    public void onCreate(SQLiteDatabase db) {
                        try {
                            // All three tables are created together whichever table this instance
                            // uses, because they share one file and onCreate runs only when that
                            // file is first created.
                            String sql = "" +
                                    "CREATE TABLE IF NOT EXISTS " + "TsEvent" + "" +
                                    "(" +
                                    "ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                                    "TIMESTAMP LONG NOT NULL," +
                                    "JSONDATA TEXT NOT NULL" +
                                    ")";
                            db.execSQL(sql);

                            sql = "" +
                                    "CREATE TABLE IF NOT EXISTS " + "TsTrace" + "" +
                                    "(" +
                                    "ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                                    "TIMESTAMP LONG NOT NULL," +
                                    "JSONDATA TEXT NOT NULL" +
                                    ")";
                            db.execSQL(sql);

                            sql = "" +
                                    "CREATE TABLE IF NOT EXISTS " + "TsExcludeIds" + "" +
                                    "(" +
                                    "ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                                    "TIMESTAMP LONG NOT NULL," +
                                    "JSONDATA TEXT NOT NULL" +
                                    ")";
                            db.execSQL(sql);

                            Log.debug(logTag, "create tables : TsEvent TsTrace TsExcludeIds");
                        } catch (Exception ignore) {
                        }
                    }

                    @Override
                    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                        try {
                            db.execSQL("DROP TABLE IF EXISTS TsEvent");
                            db.execSQL("DROP TABLE IF EXISTS TsTrace");
                            db.execSQL("DROP TABLE IF EXISTS TsExcludeIds");
                            onCreate(db);
                        } catch (Exception ignore) {
                        }
                    }
                };
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Encodes entry.data with the platform default charset, then as Base64 without line breaks.
     * Returns the new row ID, or -1 when the helper is not open or the insert fails. This is the
     * only synchronized method here.
     */
    public final synchronized long insertEntry(final Entry entry) {
        if (isNotOpen()) {
            return -1;
        }

        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("TIMESTAMP", entry.timestamp);
            values.put("JSONDATA", Base64.encodeToString(entry.data.getBytes(), Base64.NO_WRAP));

            return db.insert(tableName, null, values);
        } catch (Exception e) {
            Log.debug(logTag, "exception : " + e.getMessage());
        }

        return -1;
    }

    public final List<Entry> getEntries() {
        final List<Entry> entries = new ArrayList<>();
        final List<Long> invalidEntries = new ArrayList<>();
        if (isNotOpen()) {
            return entries;
        }

        Cursor cursor = null;

        try {
            // There is no ORDER BY, so which rows a capped read returns is left to SQLite. At most
            // maxEntries rows come back.
            String sql = "SELECT * FROM " + tableName + " LIMIT " + maxEntries;
            cursor = dbHelper.getReadableDatabase().rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                do {
                    // Column indexes follow the CREATE TABLE order: ID, TIMESTAMP, JSONDATA.
                    long id = cursor.getLong(0);
                    long timestamp = cursor.getLong(1);
                    String data = cursor.getString(2);
                    // When Entry.create returns null, the row is treated as unreadable. Its ID is
                    // kept for deletion instead of being returned.
                    Entry entry = Entry.create(timestamp, new String(Base64.decode(data, Base64.NO_WRAP)), id);
                    if (entry != null) {
                        entries.add(entry);
                    } else {
                        invalidEntries.add(id);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.debug(logTag, "exception : " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // Rows that could not be turned into entries are removed
            if (!invalidEntries.isEmpty()) {
                // This runs after the cursor is closed and even when the loop threw, so rows
                // flagged before an exception are still removed. The entries read so far are still
                // returned.
                deleteEntries(invalidEntries);
            }
        }

        Log.debug(logTag, "getEntries (" + tableName + ") : " + entries.size());

        return entries;
    }

    /**
     * Joins the IDs into one "ID IN (1, 2, 3)" clause, so the whole list is deleted in a single
     * statement. Failures are only logged and are not reported to the caller.
     */
    public final void deleteEntries(final List<Long> ids) {
        if (isNotOpen()) {
            return;
        }

        try {
            String _ids = TextUtils.join(", ", ids);

            Log.debug(logTag, "deleteEntries (" + tableName + ") : " + ids.size());

            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.delete(tableName, "ID IN (" + _ids + ")", null);
        } catch (Exception e) {
            Log.debug(logTag, "exception : " + e.getMessage());
        }
    }

    public final void deleteAllEntries() {
        if (isNotOpen()) {
            return;
        }

        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.delete(tableName, null, null);

            Log.debug(logTag, "deleteAllEntries (" + tableName + ")");
        } catch (Exception e) {
            Log.debug(logTag, "exception : " + e.getMessage());
        }
    }

    /**
     * Does nothing below maxEntries. At or above it, deletes the overflow plus truncateMargin.
     * With the defaults and 2100 rows, 2100 - 2048 + 100 = 152 rows go; with exactly 2048 rows,
     * 100 go.
     */
    public final void truncate() {
        if (isNotOpen()) {
            return;
        }

        int count = getEntryCount();
        if (count < maxEntries) {
            return;
        }

        try {
            int toBeDeleted = (Math.max(0, count - maxEntries) + truncateMargin);

            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // The subquery has no ORDER BY, so the deleted IDs are whichever toBeDeleted rows
            // SQLite returns first.
            db.delete(tableName, "ID IN (SELECT ID FROM " + tableName + " LIMIT " + toBeDeleted + " )", null);

            Log.debug(logTag, "truncate (" + tableName + ") : " + toBeDeleted);
            // Also reports the truncation through Logger, attaching the current call stack taken
            // from a fresh Throwable.
            Logger.log("Truncate", "truncate count " + String.valueOf(toBeDeleted), Log.getStackTraceString(new Throwable()));
        } catch (Exception e) {
            Log.debug(logTag, "exception : " + e.getMessage());
        }
    }

    public final int getEntryCount() {
        if (isNotOpen()) {
            return 0;
        }

        try {
            // queryNumEntries returns a long, which is narrowed to int here. A failure also yields
            // 0, which cannot be told apart from an empty table.
            return (int) DatabaseUtils.queryNumEntries(dbHelper.getReadableDatabase(), tableName);
        } catch (Exception e) {
            Log.debug(logTag, "exception : " + e.getMessage());
        }

        return 0;
    }

    private boolean isNotOpen() {
        return dbHelper == null;
    }
}
