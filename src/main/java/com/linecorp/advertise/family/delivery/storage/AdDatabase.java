/*
 * Creates one AdDatabaseHelper for a Context. AdDao and EventDao both take their SQLiteOpenHelper
 * from this public field, so ads and send events live in the same advertiseDB file.
 */
package com.linecorp.advertise.family.delivery.storage;

import android.content.Context;

import com.linecorp.advertise.family.delivery.storage.sqlite.AdDatabaseHelper;

public class AdDatabase {

	//////////////////////////////////////////////////////////////////////
	// fields
	//////////////////////////////////////////////////////////////////////

	public AdDatabaseHelper databaseHelper;

	//////////////////////////////////////////////////////////////////////
	// constructors
	//////////////////////////////////////////////////////////////////////

	public AdDatabase(Context context) { 
		assert context != null;
		this.databaseHelper = new AdDatabaseHelper(context);
	}
}
