/*
 * Empties the whole tblAds table, whatever the inventory key, using the AdDao held by an
 * AdFetcher. It is a Runnable so it can be handed to a thread runner. Any exception from opening
 * the database or deleting is caught and dropped, and nothing reports completion.
 */
package com.linecorp.advertise.family.delivery.service;

import android.database.sqlite.SQLiteDatabase;

import com.linecorp.advertise.family.delivery.storage.sqlite.AdDao;

public class ClearAdsTask implements Runnable {

	//////////////////////////////////////////////////////////////////////
	// fields
	//////////////////////////////////////////////////////////////////////

	final AdFetcher fetcher;

	//////////////////////////////////////////////////////////////////////
	// constructor
	//////////////////////////////////////////////////////////////////////

	public ClearAdsTask(
			AdFetcher fetcher) { 
		this.fetcher = fetcher;
	}

	//////////////////////////////////////////////////////////////////////
	// implementation : Runnable
	//////////////////////////////////////////////////////////////////////

	@Override public void run() { 

		AdDao dao = fetcher.dao;

		try {
			SQLiteDatabase db = dao.databaseHelper.getWritableDatabase();
			assert db != null;
			if (db == null) { return; }
			
			String tableName = "tblAds";
			// A null where clause and null arguments delete every row.
			db.delete(tableName, null, null);
			
		} 
		catch (Exception e) { }
	}
}
