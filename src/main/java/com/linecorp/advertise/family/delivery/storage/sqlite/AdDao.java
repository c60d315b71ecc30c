/*
 * Reads and writes tblAds one inventory key at a time. insertAds replaces a key's rows with the
 * ads in a JSON reply, numbering them in order and marking each usable. takeUsableAd returns the
 * lowest-ID usable row for a key and marks it used, so later calls move on. Both methods swallow
 * exceptions: insertAds then writes nothing or only part of the batch, and takeUsableAd returns
 * null if the read or the state update throws.
 */
package com.linecorp.advertise.family.delivery.storage.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.linecorp.advertise.family.delivery.model.AdMetadata;
import com.linecorp.advertise.family.delivery.model.AdStatus;
import com.linecorp.advertise.family.delivery.storage.AdDatabase;
import com.linecorp.advertise.family.delivery.storage.entity.AdRecord;
import com.linecorp.advertise.family.delivery.db.mapping.CursorMapper;

public class AdDao {

	//////////////////////////////////////////////////////////////////////
	// fields
	//////////////////////////////////////////////////////////////////////

	public SQLiteOpenHelper databaseHelper;

	//////////////////////////////////////////////////////////////////////

	/**
	 * Constructor
	 */
	public AdDao(AdDatabase database) {
		// Shares the helper owned by AdDatabase. These asserts run only with assertions enabled.
		assert database != null;
		this.databaseHelper = database.databaseHelper;
		assert this.databaseHelper != null;
	}

	/**
	 * Replaces all rows for metadata.key with the ads in json. Example: an ads array of three
	 * objects gives three rows sharing rid, t and time, with adTotal 3 and adOrder 1, 2, 3. An
	 * empty or missing ads array leaves the key with no rows, because the delete has already run.
	 */
	public final void insertAds(
		AdMetadata metadata,
		String json,
		Long time
	) {
		try {
			SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
			assert db != null;
			assert metadata != null;
			assert json != null;
			assert time != null;
			if (db == null) { return; }

			// The same key drives both the delete and every inserted row.
			String inventoryKey = metadata.key;

			try {
				// clear current data to keep only one set of data
				SQLiteDatabase db2 = this.databaseHelper.getWritableDatabase();
				assert db2 != null;

				if (db2 != null) {
					String tableName = "tblAds";
					String where = "inventoryKey=?";
					// A failed delete stops the method, so no rows are added on top of old ones.
					db2.delete(tableName, where, new String[] { String.valueOf(inventoryKey) });
				}
			}
			catch (Exception e) { return; }

			// loop through each json data then insert to db
			JSONObject adsJson = new JSONObject(json);
			// optString and optLong return "" and 0 for missing keys, so rows still satisfy the
			// NOT NULL columns.
			String rid = adsJson.optString("rid");
			Long severCreateTime = adsJson.optLong("t");
			// cf stays null when absent or not an object; rows then store an empty string in its
			// place.
			JSONObject cf = adsJson.optJSONObject("cf") != null?
				adsJson.optJSONObject("cf") :
				null;
			JSONArray ads = adsJson.optJSONArray("ads");
			if (ads != null && ads.length() > 0) {
				for (int i=0; i<ads.length(); i++) {
					// A non-object element throws ClassCastException here and ends the loop. Rows
					// inserted before it stay, since no transaction wraps the loop.
					JSONObject ad = (JSONObject) ads.get(i);
					String uaid = ad.optString("uaid");

					ContentValues values = new ContentValues();
					values.put("inventoryKey", inventoryKey);
					values.put("rid", rid);
					values.put("severCreatedTime", severCreateTime);
					// adTotal is the array length and is the same for every row of the batch;
					// adOrder is 1-based.
					values.put("adTotal", ads.length());
					values.put("adOrder", i+1);
					values.put("uaid", uaid);
					values.put("ad", ad.toString());
					// time is the caller's timestamp, kept apart from the server's "t" value.
					values.put("dbCreatedTime", time);
					if (cf != null) {
						values.put("cf", cf.toString());
					}
					else {
						values.put("cf", "");
					}
					// New rows start USABLE so takeUsableAd can pick them.
					values.put("state", AdStatus.USABLE.value);

					String tableName = "tblAds";
					db.insert(tableName, null, values);
				}
			}

		} catch (Exception e) { }
	}

	/**
	 * Get an usable ad from ad database and immediately set this ad to used status
	 */
	public final AdRecord takeUsableAd(AdMetadata metadata) {
		// Stays null unless a usable row is found and its state update does not throw.
		AdRecord row = null;
		try {
			SQLiteDatabase db = this.databaseHelper.getReadableDatabase();
			assert db != null;
			if (db == null) { return null; }

			String inventoryKey = metadata.key;

			Cursor cursor = null;
			try {
				SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
				builder.setTables("tblAds");

				String where = "";
				where += "inventoryKey=?";
				where += " AND ";
				where += "state=" + quote(AdStatus.USABLE.value);
				// String.valueOf turns a null key into the text "null".
				String[] whereArgs = new String[] { String.valueOf(inventoryKey) };
				String orderBy = "ID ASC";
				
				// Ordering by ID ascending with a limit of "1" returns the earliest inserted
				// usable row, which follows adOrder within a batch.
				cursor = builder.query(db, null, where, whereArgs, null, null, orderBy, "1");
				
				// CursorMapper builds AdRecord objects from the Column annotations.
				List<AdRecord> rows = CursorMapper.mapCursor(cursor, AdRecord.class);

				if (rows.size() > 0) {
					row = rows.get(0);
					// Set to USED in memory; cleared to null if the database update below fails.
					row.state = AdStatus.USED.value;

					// update db to indicate this ad is already used
					String uaid = row.userAgentId;
					AdStatus status = AdStatus.USED;
					
					try {
						SQLiteDatabase db2 = this.databaseHelper.getWritableDatabase();
						assert db2 != null;

						if (db2 != null) {

							String adKey = metadata.key;
							String adUaid = uaid;

							ContentValues values = new ContentValues();
							values.put("state", status.value);
							String tableName = "tblAds";
							StringBuilder whereBuilder = new StringBuilder();
							String[] updateArgs;
							{
								whereBuilder.append("inventoryKey=?");
								// The scope of the update depends on hidden. When false, only rows
								// with this key and the row's uaid are marked. When true, every
								// row for the key is marked used, so one call uses up the whole
								// batch. Example: a hidden batch of three leaves no usable rows
								// after the first take.
								if (! metadata.hidden) {
									whereBuilder.append(" AND uaid=?");
									updateArgs = new String[] { String.valueOf(adKey), String.valueOf(adUaid) };
								}
								else {
									updateArgs = new String[] { String.valueOf(adKey) };
								}
							}
							where = whereBuilder.toString();
							db2.update(tableName, values, where, updateArgs);
						}

					}
					catch (Exception e) { row = null; }
				}

			} 
			catch (Exception ex1) { }
			finally {
				// Closing here covers the found and not-found paths and any exception from the
				// query or the mapping.
				if (cursor != null) { cursor.close(); cursor = null; }
			}

		} catch (Exception e) { }
		return row;
	}

	/**
	 * Wraps a value in single quotes so it can sit directly in SQL text; here it carries the state
	 * constant.
	 */
	private static String quote(String val) { return "'" + val + "'"; }

}
