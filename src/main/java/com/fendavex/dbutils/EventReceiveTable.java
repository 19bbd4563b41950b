/*
 * Records received events in an SQLite table, keeping one row per distinct (did, event type, event
 * time) triple. Save opens a writable database through DBHelper and looks for a matching row. It
 * inserts a new row only when none is found, then deletes rows whose creation time is more than
 * thirty days old and closes the database. CreateTable runs the schema statement against a
 * database handed in by the caller.
 */
package com.fendavex.dbutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Date;

public class EventReceiveTable {
    public static final String KEY_ID = "id";
    public static final String KEY_DID = "did";
    public static final String EVENT_TYPE = "eventtype";
    public static final String EVENT_TIME = "eventtime";
    public static final String CREATE_TIME = "createtime";
    /**
     * Both eventtime and createtime are int columns; createtime holds whole seconds since the Unix
     * epoch, taken from the clock at save time.
     */
    private static final String CREATE_TABLE = String.format("create table %s (%s integer primary key autoincrement, %s text not null,%s int,%s int,%s int);","event_receive",KEY_ID,KEY_DID,EVENT_TYPE,EVENT_TIME,CREATE_TIME);
    public static final String DATABASE_TABLE = "event_receive";

    public static void CreateTable(SQLiteDatabase db){
        if(db != null){
            db.execSQL(CREATE_TABLE);
        }
    }
    ///remove create_time < then month 30 * 24 * 3600
    private static  void removeHistory(SQLiteDatabase db){
        Date now = new Date();
        int create_time=(int)(now.getTime()/1000);
        // Cutoff is thirty days of seconds (2,592,000): with now = 1,700,000,000 the cutoff is
        // 1,697,408,000, and every row created before that is deleted.
        create_time -= 30 * 24 * 3600;
        String[] selectionArgs={String.format("%d",create_time)};
        int removecount = db.delete(DATABASE_TABLE, "createtime<?", selectionArgs);
        Log.i("Table","EventReceiveTable remove " + removecount);
    }
    /**
     * Returns 1 when an identical event already exists and nothing is inserted, and 0 when a new
     * row was inserted.
     */
    public static int Save(Context ctx,String did,int eventtype,int eventtime){
        SQLiteDatabase db = DBHelper.getWritableDB(ctx);
        ContentValues initialValues = new ContentValues();
        Date now = new Date();
        int create_time=(int)(now.getTime()/1000);

        initialValues.put(KEY_DID, did);
        initialValues.put(EVENT_TYPE, eventtype);
        initialValues.put(EVENT_TIME, eventtime);
        initialValues.put(CREATE_TIME, create_time);
        String[] selectionArgs={did,String.format("%d",eventtype),String.format("%d",eventtime)};
        // Any single match on did, type and time counts as a duplicate; only whether a row exists
        // is used.
        Cursor cursor=db.query(DATABASE_TABLE, new String[]{KEY_ID,KEY_DID,EVENT_TYPE,EVENT_TIME}, String.format("%s=? and %s=? and %s=?",KEY_DID,EVENT_TYPE,EVENT_TIME), selectionArgs,null, null,null);
        int exist=0;
        if (cursor !=null && cursor.moveToNext() )
        {
            exist=1;
        }
        if (cursor != null) {
            cursor.close();
        }
        if(exist==0){
            db.insert(DATABASE_TABLE, null, initialValues);
        }
        // Pruning runs on every save, whether or not a row was inserted, and must come before
        // close because it reuses the same handle.
        removeHistory(db);
        db.close();
        return exist;
    }
}
