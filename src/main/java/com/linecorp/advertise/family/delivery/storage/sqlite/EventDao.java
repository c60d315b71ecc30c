/*
 * Reads send events from the tblSendEvent table that AdDatabaseHelper creates, using the open
 * helper shared through AdDatabase. loadEvents returns every row, oldest createdTime first, mapped
 * to SendEvent. DeleteEventTask removes single events through the same openHelper field. Failures
 * never surface to callers; they only shorten the returned list.
 */
package com.linecorp.advertise.family.delivery.storage.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;

import java.util.ArrayList;
import java.util.List;

import com.linecorp.advertise.family.delivery.storage.AdDatabase;
import com.linecorp.advertise.family.delivery.storage.entity.SendEvent;
import com.linecorp.advertise.family.delivery.db.mapping.CursorMapper;

public class EventDao  {

	//////////////////////////////////////////////////////////////////////
	// fields
	//////////////////////////////////////////////////////////////////////

	static String databaseName = "Advertise.db";

	public SQLiteOpenHelper openHelper;

	//////////////////////////////////////////////////////////////////////
	// constructors
	//////////////////////////////////////////////////////////////////////

	public EventDao(AdDatabase database) {

		assert database != null;
		this.openHelper = database.databaseHelper;
		assert openHelper != null;
	}

	/**
	 * Returns a new list that is never null. It is empty when the database can't be opened, the
	 * table is empty, or any exception is thrown.
	 */
	public final List<SendEvent> loadEvents() {

		List<SendEvent> list = new ArrayList<SendEvent>();

		try {
			SQLiteDatabase db = this.openHelper.getReadableDatabase();
			assert db != null;
			if (db == null) { return list; }

			Cursor cursor = null;
			try {
				SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
				builder.setTables("tblSendEvent");

				String where = null;
				String grouBy = null;
				String having = null;
				String sort = "createdTime ASC";

				// No where clause, grouping or limit, so every row is loaded at once, oldest
				// createdTime first.
				cursor = builder.query(db, null, where, null, grouBy, having, sort);
				// An exception from mapping skips addAll, leaving the list empty.
				List<SendEvent> batch = CursorMapper.mapCursor(cursor, SendEvent.class);
				list.addAll(batch);
			}
			finally {
				// The cursor closes here on every path. The outer catch then absorbs any exception
				// that escaped the query.
				if (cursor != null) { cursor.close(); cursor = null; }
			}
		}
		catch (Exception e) { }

		return list;
	}
}
