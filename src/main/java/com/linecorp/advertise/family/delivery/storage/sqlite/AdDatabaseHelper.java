/*
 * Defines the advertiseDB schema at version 1: tblAds holds ad rows indexed by inventoryKey, and
 * tblSendEvent holds tracking URLs indexed by createdTime. onCreate drops both tables before
 * creating them, which lets onUpgrade simply call it. As a result any version change discards all
 * stored ads and events.
 */
package com.linecorp.advertise.family.delivery.storage.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AdDatabaseHelper extends SQLiteOpenHelper {

	public AdDatabaseHelper(Context context) {
		super(context, "advertiseDB", null, 1);
	}

	@Override public void onCreate(SQLiteDatabase db) {
		db.execSQL("drop table if exists " + "tblAds");
		db.execSQL("drop table if exists " + "tblSendEvent");

		// Column names match AdRecord's Column annotations, including the severCreatedTime
		// spelling. LONG is not a SQLite type name, so those columns get numeric affinity.
		db.execSQL("CREATE TABLE tblAds("+
		   "ID INTEGER PRIMARY KEY AUTOINCREMENT,"+
		   "inventoryKey TEXT NOT NULL,"+
		   "rid TEXT NOT NULL,"+
		   "severCreatedTime LONG" + " NOT NULL,"+
		   "adTotal INTEGER NOT NULL,"+
		   "adOrder INTEGER NOT NULL,"+
		   "uaid TEXT NOT NULL,"+
		   "ad TEXT NOT NULL,"+
		   "dbCreatedTime LONG" + " NOT NULL,"+
		   "cf TEXT,"+
		   "state TEXT"+
		")");

		db.execSQL("CREATE INDEX tblAds_inventoryKey ON tblAds (inventoryKey);");

		db.execSQL("CREATE TABLE tblSendEvent(" +
				"ID" + " INTEGER PRIMARY KEY AUTOINCREMENT," +
				"createdTime" + " LONG" + " NOT NULL," +
				"trackingUrl" + " TEXT" +
				")");
		db.execSQL("CREATE INDEX tblSendEvent_createdTime ON tblSendEvent (createdTime);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onCreate(db);
	}
}
