/*
 * Stores in-progress purchases in a local SQLite table keyed by order id, so that
 * FailLogRestoreAsyncTask can resume them later. Every public operation is synchronized on the
 * helper instance; it opens the database, runs one statement or query and closes the database
 * again. insertOrUpdate adds a full row or advances only purchase_step of an existing one,
 * selectQuery turns rows back into PurchaseDbData, and deleteByOrderId removes an order. A schema
 * version change drops the table together with its pending rows.
 */
package jp.quatenex.common.android.billing.google.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import java.util.ArrayList;

import jp.quatenex.common.android.billing.PG;
import jp.quatenex.common.android.billing.commons.BillingLog;
import jp.quatenex.common.android.billing.google.model.ConfirmInfoGoogleV3;
import jp.quatenex.common.android.billing.google.model.PurchaseDbData;

public final class BillingDBHelper extends SQLiteOpenHelper {
    private static final String GOOGLE_PURCHASE_TABLE = "google_purchase";
    private static final String BILLING_DB = "billing_pref.db";
    
	//TODO SDK에서 주의 : SDK client app에서 해당 버전과 다르면 DB drop이 된다. 동일 버전 유지 필요.
	private static final int BILLING_DB_VER = 2;
    
    private static BillingLog log = new BillingLog("billing_plugin_google");
    
    public BillingDBHelper(Context context) {
        super(context, BILLING_DB, null, BILLING_DB_VER);
    }

    @Override
	public final void onCreate(final SQLiteDatabase db) {
    	createTable(db);
    }

	/**
	 * SQLiteOpenHelper calls this when the stored version is below BILLING_DB_VER. The table is
	 * rebuilt instead of migrated, so any unfinished purchases recorded under the old version are
	 * discarded.
	 */
	@Override
    public final void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		log.debug("drop table!!");
		//table drop and create
        db.execSQL("DROP TABLE IF EXISTS " + GOOGLE_PURCHASE_TABLE);
        createTable(db);
    }
    
    /**
     * Empties the table by dropping and recreating it; a SQLiteException is ignored, and the
     * database is closed in every case.
     */
    public final synchronized void deleteTable() {
    	SQLiteDatabase db = null;
    	try {
	    	db = getWritableDatabase();
	    	// table drop and create
	    	dropTable(db);
	        createTable(db);
    	} catch (SQLiteException e) {
    	} finally {
    		if(db != null){
    			db.close();
    		}
    	}        
    }

	/**
	 * Looks up the order id first: an unknown id gets a full new row, and a known id only gets its
	 * purchase_step overwritten.
	 */
	public final synchronized void insertOrUpdate(PurchaseDbData data) {
    	ConfirmInfoGoogleV3 ci = data.ci;
    	int purchaseStep = data.purchaseStep;
    	// Single quotes are doubled so the id stays inside the SQL literal; for example, ab'c
    	// becomes order_id='ab''c'. A null id becomes the text null through String.valueOf.
    	String whereClauseOrder =  String.format("%s='%s'", BillingPrefColumns.COL_ORDER_ID, String.valueOf(ci.nhnOrderId).replace("'", "''"));
        SQLiteDatabase db = null;
        Cursor c = null;
        
    	try {
	        db = getWritableDatabase();
	        c = db.query(GOOGLE_PURCHASE_TABLE, new String[]{BillingPrefColumns.COL_ORDER_ID}, whereClauseOrder, null, null, null, null);
    	} catch (Exception e) {
    		log.error("insertOrUpdate query error ", e);
    		return;
    	}
        
        if (c == null || c.getCount() <= 0) {
        	ContentValues values = new ContentValues();
            values.put(BillingPrefColumns.COL_ORDER_ID, ci.nhnOrderId);
            values.put(BillingPrefColumns.COL_PRODUCT_ID, ci.productId);
            values.put(BillingPrefColumns.COL_USER_ID, ci.userId);
            values.put(BillingPrefColumns.COL_CONFIRM_URL, ci.url);
            values.put(BillingPrefColumns.COL_SIGNED_DATA, ci.signedData);
            values.put(BillingPrefColumns.COL_SIGNATURE, ci.signature);
            values.put(BillingPrefColumns.COL_PURCHASE_TOKEN, ci.purchaseToken);
            values.put(BillingPrefColumns.COL_IAB_VERSION, ci.iabVersion);
            values.put(BillingPrefColumns.COL_CONSUMABLE, ci.consumable ? 1 : 0);
            values.put(BillingPrefColumns.COL_PURCHASE_STEP, purchaseStep);
            // The stored time is the time of insertion; the time carried in data is not written.
            values.put(BillingPrefColumns.COL_PURCHASE_TIME, System.currentTimeMillis());
	            
            try {
	        	// A failed insert is only logged, so a caller cannot tell whether the row was
	        	// saved.
	        	db.insertOrThrow(GOOGLE_PURCHASE_TABLE, null, values);
        	} catch (Exception e) {
    			log.error("insertOrUpdate insert", e);
    		}
        } else {        	
			// Only the step changes here; the row's original purchase_time and purchase details
			// are kept, which lets age checks count from the first insert.
			ContentValues values = new ContentValues();
			values.put(BillingPrefColumns.COL_PURCHASE_STEP, purchaseStep);
        	db.update(GOOGLE_PURCHASE_TABLE, values, whereClauseOrder, null);
		}
    	
        if (c != null) c.close();
        if (db != null) db.close();
    }

    /**
     * Uses the same quote doubling as insertOrUpdate; a failure is logged and the database is
     * still closed.
     */
    public final synchronized void deleteByOrderId(final String orderId) {
    	String whereClause =  String.format("%s='%s'", BillingPrefColumns.COL_ORDER_ID, String.valueOf(orderId).replace("'", "''"));        
        
    	SQLiteDatabase db = null;
    	
    	try {
    		db = getWritableDatabase();
    		db.delete(GOOGLE_PURCHASE_TABLE, whereClause, null);
    	} catch (SQLiteException e) {
    		log.error("deleteByOrderId", e);
    	} finally {
    		if(db != null) db.close();    		
    	}    	    	
    }
    
    /**
     * Returns every stored order for the given product, built in the same way as selectAll.
     */
    public final synchronized ArrayList<PurchaseDbData> selectByProductId(String productId) {
    	String selection = String.format("%s='%s'", BillingPrefColumns.COL_PRODUCT_ID, String.valueOf(productId).replace("'", "''"));
    	return selectQuery(selection);
    }

    /**
     * A null selection matches every row in the table.
     */
    public final synchronized ArrayList<PurchaseDbData> selectAll() {    	
    	return selectQuery(null);
    }
    
    /**
     * Never returns null: an empty list comes back both when the query fails and when no rows
     * match.
     */
    public final synchronized ArrayList<PurchaseDbData> selectQuery(final String selection) {
    	ArrayList<PurchaseDbData> resultList = new ArrayList<PurchaseDbData>();
    	SQLiteDatabase db = null;
    	Cursor c = null;
    	
    	try {
    		db = getWritableDatabase();
    		c = db.query(GOOGLE_PURCHASE_TABLE, BillingPrefColumns.PROJECTION_ALL, selection, null, null, null, null);
    	} catch ( SQLiteException e ) {
    		log.error("selectQuery", e);
    		return resultList;
    	}
    	
    	if (c == null) {
    		if (db != null) db.close();
			return resultList;
    	}     	
        // Column positions are looked up once by name, so the order of PROJECTION_ALL does not
        // matter to the loop below.
        int orderIdx = c.getColumnIndex(BillingPrefColumns.COL_ORDER_ID);
        int productIdIdx = c.getColumnIndex(BillingPrefColumns.COL_PRODUCT_ID);
        int userIdIdx = c.getColumnIndex(BillingPrefColumns.COL_USER_ID);
        int purchaseStepIdx = c.getColumnIndex(BillingPrefColumns.COL_PURCHASE_STEP);
        int confirmUrlIdx = c.getColumnIndex(BillingPrefColumns.COL_CONFIRM_URL);
        int signedDataIdx = c.getColumnIndex(BillingPrefColumns.COL_SIGNED_DATA);
        int signatureIdx = c.getColumnIndex(BillingPrefColumns.COL_SIGNATURE);
        int iabIdx = c.getColumnIndex(BillingPrefColumns.COL_IAB_VERSION);
        int purchaseTokenIdx = c.getColumnIndex(BillingPrefColumns.COL_PURCHASE_TOKEN);
        int consumableIdx = c.getColumnIndex(BillingPrefColumns.COL_CONSUMABLE);
        int purchaseTimeIdx = c.getColumnIndex(BillingPrefColumns.COL_PURCHASE_TIME);
        
        while (c.moveToNext()) {
        	String orderId = c.getString(orderIdx);
        	String productId = c.getString(productIdIdx);
        	String userId = c.getString(userIdIdx);
        	String confirmUrl = c.getString(confirmUrlIdx);
        	String signedData = c.getString(signedDataIdx);
        	String signature = c.getString(signatureIdx);
        	// The payment gateway is not stored in the table, so every restored row is marked as
        	// Google.
        	PG pg = PG.GOOGLE;
        	String iab = c.getString(iabIdx);
        	String purchaseToken = c.getString(purchaseTokenIdx);
        	// consumable is stored as 1 or 0 by insertOrUpdate, and any nonzero value reads back
        	// as true.
        	boolean consumable = c.getInt(consumableIdx) != 0;
        	int purchaseStep = c.getInt(purchaseStepIdx);
        	long purchaseTime = c.getLong(purchaseTimeIdx);
        	ConfirmInfoGoogleV3 ci = new ConfirmInfoGoogleV3(confirmUrl, orderId, userId,
        			signedData, signature, pg, iab, productId, purchaseToken, consumable);
        	PurchaseDbData data = new PurchaseDbData(ci, purchaseStep, purchaseTime);
        	resultList.add(data);
        }
        c.close();
        db.close();
        return resultList;
    }

	/**
	 * Column names shared by createTable, the queries and the selection strings.
	 */
	static final class BillingPrefColumns implements BaseColumns {
    	public static final String COL_ORDER_ID = "order_id";
    	public static final String COL_PRODUCT_ID = "product_id";
    	public static final String COL_USER_ID = "user_id";
    	public static final String COL_CONFIRM_URL = "confirm_url";
    	public static final String COL_SIGNED_DATA = "signed_data";
    	public static final String COL_SIGNATURE = "signature";
    	public static final String COL_PURCHASE_TOKEN = "token";
    	public static final String COL_IAB_VERSION = "iab_version";
    	public static final String COL_CONSUMABLE = "consumable";
    	public static final String COL_PURCHASE_STEP = "purchase_step";
    	public static final String COL_PURCHASE_TIME = "purchase_time";
    	public static final String[] PROJECTION_ALL = {
    		COL_ORDER_ID, 
    		COL_PRODUCT_ID, 
    		COL_USER_ID, 
    		COL_CONFIRM_URL,
    		COL_SIGNED_DATA,
    		COL_SIGNATURE,
    		COL_PURCHASE_TOKEN,
    		COL_IAB_VERSION,
    		COL_CONSUMABLE,
    		COL_PURCHASE_STEP,
    		COL_PURCHASE_TIME};

    	private BillingPrefColumns() {}
    }
        
    public static class PurchasePrefData {
        public PurchasePrefData() {}

        public PurchasePrefData(long id, String json, long noti_read_time) { 
            notiId = id;
            notiJsonData = json;
            notiReadTimestamp = noti_read_time;
        }
        public long notiId;
        public String notiJsonData;
        public long notiReadTimestamp;
    }
    

    /**
     * order_id is the primary key, so the table holds at most one row per order, and
     * insertOrUpdate's lookup decides between insert and update.
     */
    private void createTable(SQLiteDatabase db) {
    	db.execSQL("CREATE TABLE " + GOOGLE_PURCHASE_TABLE + " ("
    			+ BillingPrefColumns.COL_ORDER_ID + " STRING PRIMARY KEY,"
    			+ BillingPrefColumns.COL_PRODUCT_ID + " STRING,"
    			+ BillingPrefColumns.COL_USER_ID + " STRING,"
    			+ BillingPrefColumns.COL_CONFIRM_URL + " STRING,"
    			+ BillingPrefColumns.COL_SIGNED_DATA + " STRING,"    	
    			+ BillingPrefColumns.COL_SIGNATURE + " STRING,"
    			+ BillingPrefColumns.COL_PURCHASE_TOKEN + " STRING,"
    			+ BillingPrefColumns.COL_IAB_VERSION + " STRING,"
    			+ BillingPrefColumns.COL_CONSUMABLE + " INTEGER,"
    			+ BillingPrefColumns.COL_PURCHASE_STEP + " INTEGER,"
    			+ BillingPrefColumns.COL_PURCHASE_TIME + " LONG);");
    }
    
    /**
     * Called only from deleteTable, which recreates the table straight afterwards.
     */
    private void dropTable(SQLiteDatabase db) {
    	log.debug("DROP TABLE IF EXISTS " + GOOGLE_PURCHASE_TABLE);
    	db.execSQL("DROP TABLE IF EXISTS " + GOOGLE_PURCHASE_TABLE);
    }
}
