/*
 * Owns the on-device SQLite bookshelf database, which has a book table and a series table and is
 * now at schema version 6. A fresh install runs the base CREATE statements, then the index, then
 * each per-version ALTER list in order, so new and upgraded databases end up with the same
 * columns. An upgrade replays only the lists newer than the stored version. Adding a column needs
 * a new statement list, a version bump in the constructor, and a loop for that list in both
 * onCreate and onUpgrade.
 */
package jp.quatenex.linemanga.android.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.quatenex.linemanga.android.utils.DebugLog;

public class BookShelfDBHelper extends SQLiteOpenHelper {

    /**
     * Single process-wide helper, created lazily inside getInstance under the class lock.
     */
    private static BookShelfDBHelper instance;

    private BookShelfDBHelper(Context context) {
        // Version 6 must match the newest upgrade list, because SQLiteOpenHelper compares it with
        // the stored version to decide between onCreate and onUpgrade.
        super(context, "BookShelf.db", null, 6);
    }

    /**
     * Base schema as of version 1, with book_id and product_id unique. Later columns belong in the
     * upgrade lists and not here; otherwise the ALTER TABLE calls in onCreate would fail on a
     * duplicate column.
     */
    private static final String[] createStatements = { "CREATE TABLE IF NOT EXISTS book (" +
            "    _id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
            "    book_id TEXT NOT NULL UNIQUE," +
            "    insert_date TEXT NOT NULL," +
            "    product_name TEXT NOT NULL," +
            "    author_name TEXT NOT NULL," +
            "    product_id TEXT NOT NULL," +
            "    genre_id TEXT," +
            "    explanation TEXT," +
            "    thumbnail_url TEXT NOT NULL," +
            "    thumbnail_path TEXT," +
            "    downloaded INTEGER," +
            "    filepath TEXT," +
            "    selling_price INTEGER," +
            "    bonus_coin INTEGER," +
            "    volume INTEGER DEFAULT 0" +
            ");", "CREATE TABLE IF NOT EXISTS series (" +
            "    _id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
            "    product_id TEXT NOT NULL UNIQUE," +
            "    insert_date TEXT NOT NULL," +
            "    product_name TEXT NOT NULL," +
            "    author_name TEXT NOT NULL," +
            "    thumbnail_url TEXT NOT NULL," +
            "    thumbnail_path TEXT," +
            "    max_volume INTEGER" +
            ");" };

    /**
     * Composite index for lookups by product and download state. It has no IF NOT EXISTS clause,
     * so it must run only once, and it is run from onCreate.
     */
    private static final String[] indexStatements = { "CREATE INDEX downloadproductindex ON book(product_id,downloaded);" };

    private static final String[] upgradeV2Statements = { "ALTER TABLE book ADD COLUMN fixed_term TEXT", "ALTER TABLE book ADD COLUMN name TEXT" };

    private static final String[] upgradeV3Statements = { "ALTER TABLE book ADD COLUMN next_book_json TEXT" };

    private static final String[] upgradeV4Statements = { "ALTER TABLE book ADD COLUMN book_unique_id TEXT", "ALTER TABLE book ADD COLUMN target_book_size INTEGER DEFAULT 0" };

    private static final String[] upgradeV5Statements = { "ALTER TABLE book ADD COLUMN series_id TEXT", "ALTER TABLE book ADD COLUMN series_name TEXT", "ALTER TABLE book ADD COLUMN series_row INTEGER" };

    private static final String[] upgradeV6Statements = { "ALTER TABLE book ADD COLUMN content_id TEXT" };

    /**
     * Marked synchronized so that two threads calling this at once cannot each build a helper.
     */
    public static synchronized BookShelfDBHelper getInstance(Context context) {
        if (instance == null) {
            // the application context keeps the singleton from holding on to an Activity
            instance = new BookShelfDBHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (int i = 0; i < createStatements.length; i++) {
            db.execSQL(createStatements[i]);
        }
        for (int i = 0; i < indexStatements.length; i++) {
            db.execSQL(indexStatements[i]);
        }

        // Running every upgrade list after the base schema gives a new database the same columns
        // an upgraded one gets.
        for (int i = 0; i < upgradeV2Statements.length; i++) {
            db.execSQL(upgradeV2Statements[i]);
        }
        for (int i = 0; i < upgradeV3Statements.length; i++) {
            db.execSQL(upgradeV3Statements[i]);
        }
        for (int i = 0; i < upgradeV4Statements.length; i++) {
            db.execSQL(upgradeV4Statements[i]);
        }
        for (int i = 0; i < upgradeV5Statements.length; i++) {
            db.execSQL(upgradeV5Statements[i]);
        }
        for (int i = 0; i < upgradeV6Statements.length; i++) {
            db.execSQL(upgradeV6Statements[i]);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        DebugLog.debug("oldVersion = %d newVersion= %d", oldVersion, newVersion);
        // The checks are independent ifs and not else-ifs, so an old database passes through every
        // later step; for oldVersion 3, the V4, V5 and V6 lists run in that order.
        if (oldVersion < 2) {
            for (int i = 0; i < upgradeV2Statements.length; i++) {
                db.execSQL(upgradeV2Statements[i]);
            }
        }
        if (oldVersion < 3) {
            for (int i = 0; i < upgradeV3Statements.length; i++) {
                db.execSQL(upgradeV3Statements[i]);
            }
        }
        if (oldVersion < 4) {
            for (int i = 0; i < upgradeV4Statements.length; i++) {
                db.execSQL(upgradeV4Statements[i]);
            }
        }
        if (oldVersion < 5) {
            for (int i = 0; i < upgradeV5Statements.length; i++) {
                db.execSQL(upgradeV5Statements[i]);
            }
        }
        if (oldVersion < 6) {
            for (int i = 0; i < upgradeV6Statements.length; i++) {
                db.execSQL(upgradeV6Statements[i]);
            }
        }
    }

}
