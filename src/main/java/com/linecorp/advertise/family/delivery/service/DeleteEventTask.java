/*
 * Removes one row from tblSendEvent by its ID, then signals the DismissCallback. The EventStore
 * supplies the EventDao, whose open helper gives the writable database. Errors during the delete
 * are swallowed. The callback runs after the try block, so it fires whether the delete succeeded,
 * threw, or was skipped.
 */
package com.linecorp.advertise.family.delivery.service;

import android.database.sqlite.SQLiteDatabase;

import com.linecorp.advertise.family.callback.DismissCallback;
import com.linecorp.advertise.family.delivery.storage.entity.SendEvent;
import com.linecorp.advertise.family.delivery.storage.sqlite.EventDao;

public class DeleteEventTask implements Runnable {

	//////////////////////////////////////////////////////////////////////
	// fields
	//////////////////////////////////////////////////////////////////////

	final EventStore store;
	final SendEvent event;
	final DismissCallback callback;
	
	//////////////////////////////////////////////////////////////////////
	// constructors
	//////////////////////////////////////////////////////////////////////

	public DeleteEventTask(
		EventStore store,
		SendEvent event,
		DismissCallback callback) { 
		this.store = store;
		this.event = event;
		this.callback = callback;
	}

	//////////////////////////////////////////////////////////////////////
	// implementation : Runnable
	//////////////////////////////////////////////////////////////////////

	@Override public void run() { 

		EventDao dao = store.eventDao;
		SendEvent event = this.event;
		
		try {
			SQLiteDatabase db = dao.openHelper.getWritableDatabase();
			assert db != null;

			// A null event skips the delete but still reaches onDismiss below. Example: rowId 42
			// builds the where clause "ID=42".
			if (db != null && event != null) {
				
				String tableName = "tblSendEvent";
				String where = "";
				where += "ID=" + event.rowId;
				db.delete(tableName, where, null);
			}
			
		} 
		catch (Exception e) { }
		// Reached on every path out of the try, including after a caught exception.
		callback.onDismiss();
	}
	
}
