/*
 * SQLite helper that remembers the last seen version for each app id, in one table with app and
 * version text columns. getAppStatus() opens a new helper, reads the stored version and classifies
 * the run. No row means a first run, so a row is inserted and INITIALIZED returned; a different
 * version is overwritten and gives UPDATED; an equal version gives NORMAL. Errors and empty ids or
 * versions also give NORMAL, and the database is opened and closed on each check.
 */
package jp.quatenex.android.commons.nstat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.PrivateConst;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.StringUtils;

public class NstatDB extends SQLiteOpenHelper {
    
    private static final LogObject log = PrivateConst.COMMONS_CORE_LOG_OBJECT;
    
    private static final String DB_NAME = "naver_app_nstat";
    
    /**
     * Raising this makes onUpgrade() drop and recreate the table, discarding stored versions, so
     * the next check for every app returns INITIALIZED.
     */
    private static final int VERSION = 1;
    
    private static final String TABLE_NAME = "nstat";
    
    /*table column*/
    private static final String COLUMN_APP = "app";
    private static final String COLUMN_VER = "ver";
    
    private static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
            COLUMN_APP + " TEXT NOT NULL," +
            COLUMN_VER + " TEXT NOT NULL" +
            ");";
    
    private static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;
    
    private static final String SQL_UPDATE_WHERE = COLUMN_APP +"=?";
    
    private static final String SQL_SELECT_VER = "SELECT " + COLUMN_VER + " FROM " + TABLE_NAME + " WHERE " + SQL_UPDATE_WHERE;
    
    private NstatDB(Context context) {
        super(context, DB_NAME, null, VERSION);
    }
    
    static enum AppStatus{
        INITIALIZED,
        NORMAL,
        UPDATED
    };
    
    /**
     * True only for INITIALIZED, a first-time record; an UPDATED result gives false.
     */
    @Deprecated
    public static boolean checkAppUpdated(Context context, Session session) {
        AppStatus status = getAppStatus(context, session);
        return status == AppStatus.INITIALIZED;
    }
    
    /**
     * Example: a stored "1.0" with session version "1.1" gives UPDATED and stores "1.1"; the next
     * call with "1.1" gives NORMAL. The session must be non-null, since its fields are read
     * directly.
     */
    static AppStatus getAppStatus(Context context, Session session) {
        NstatDB db = new NstatDB(context);
        return db.checkAppStatus(session.appId, session.appVer);
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
        dropTable(db);
        createTable(db);
    }

    private AppStatus checkAppStatus(String appId, String appVer) {
        
        if(StringUtils.isEmpty(appId) || StringUtils.isEmpty(appVer)){
            log.warn("illegal status : appId=" + appId + ", appVer=" + appVer);
            return AppStatus.NORMAL;
        }
        
        SQLiteDatabase db = null;
        
        try{
            
            db = getWritableDatabase();
            
            String oldAppVer = selectAppVersion(db, appId);
            
            if (AppConfig.isDebug()) {
                log.verbose("NstatDB : appId=" + appId + ", appVer=" + appVer + ", oldAppVer=" + oldAppVer);
            }
            
            // oldAppVer is null when no row exists, so equals() is false and the branches below
            // tell a first run from a version change.
            if(appVer.equals(oldAppVer)){
                return AppStatus.NORMAL;
            }else {
                if(oldAppVer == null){
                    boolean result = insertAppData(db, appId, appVer);
                    if(result == false){
                        log.warn("insert failed.");
                    }
                    // INITIALIZED is returned even when the insert failed, which only logs a
                    // warning; the next check then finds no row again.
                    return AppStatus.INITIALIZED;
                } else {
                    boolean result = updateAppData(db, appId, appVer);
                    if(result == false){
                        log.warn("update failed.");
                    }
                    return AppStatus.UPDATED;
                }
            }
            
        } catch (Exception e){
            log.warn(e);
            return AppStatus.NORMAL;
        } finally{
            // Closed in every path, including the early returns inside the try block.
            if(db != null){
                db.close();
            }
        }
    }
    
    private void createTable(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_TABLE);
    }
    
    private void dropTable(SQLiteDatabase db) {
        db.execSQL(SQL_DROP_TABLE);
    }
    
    private boolean insertAppData(SQLiteDatabase db, String appId, String appVer) throws Exception{
        
        ContentValues values = new ContentValues();
        values.put(COLUMN_APP, appId);
        values.put(COLUMN_VER, appVer);
        
        // insert() returns -1 on failure, which is mapped here to false.
        long result = db.insert(TABLE_NAME, null, values);
        
        if(result < 0){
            return false;
        }else{
            return true;
        }
    }
    
    private String selectAppVersion(SQLiteDatabase db, String appId)throws Exception{
        Cursor cursor = null;
        try{
            cursor = db.rawQuery(SQL_SELECT_VER, new String[]{appId});
                
            // Only the first matching row is read; an empty result gives null.
            if (!cursor.moveToFirst()){
                return null;
            }
            
            return cursor.getString(0);
        } finally{
            if (cursor != null){
                cursor.close();
            }
        }
    }
    
    private boolean updateAppData(SQLiteDatabase db, String appId, String appVer) throws Exception{
        
        ContentValues values = new ContentValues();
        values.put(COLUMN_VER, appVer);
        
        // Returns the number of rows changed; zero, for example when the row vanished after the
        // select, maps to false.
        int result = db.update(TABLE_NAME, values, SQL_UPDATE_WHERE, new String[]{appId});
        
        if(result > 0){
            return true;
        }else{
            return false;
        }
    }
    
}
