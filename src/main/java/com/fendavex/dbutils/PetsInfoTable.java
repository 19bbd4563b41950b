/*
 * Stores one pet profile per device id in an SQLite table whose columns are all non-null text.
 * Save works as an upsert: it updates the rows for a did when any exist and inserts otherwise. get
 * reads the first matching row into a map keyed by column name, and the static getters pull single
 * fields out of that map. Each database method opens its own handle through DBHelper and closes it
 * before returning, so the methods share no open connection.
 */
package com.fendavex.dbutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

public class PetsInfoTable{
    public static final String KEY_ID = "id";
    public static final String KEY_DID = "did";
    public static final String PETS_PHOTO = "photo";
    public static final String PETS_NAME = "name";
    public static final String PETS_VAR = "varieties";
    public static final String PETS_AGE = "age";
    public static final String PETS_WEIGHT = "weight";
    public static final String PETS_FEATURE = "feature";

    /**
     * Every column except id is declared text not null, so Save needs non-null values for all
     * seven fields or the insert fails.
     */
    private static final String CREATE_TABLE = String.format("create table %s (%s integer primary key autoincrement, %s text not null,%s text not null,%s text not null,%s text not null,%s text not null,%s text not null,%s text not null);","pets_info",KEY_ID,KEY_DID,PETS_PHOTO,PETS_NAME,PETS_VAR,PETS_AGE,PETS_WEIGHT,PETS_FEATURE);
    public static final String DATABASE_TABLE = "pets_info";

    public static void CreateTable(SQLiteDatabase db){
        if(db != null){
            db.execSQL(CREATE_TABLE);
        }
    }
    /**
     * Removes every row whose did matches; a did with no rows leaves the table unchanged.
     */
    public static void Delete(Context ctx,String did){
        SQLiteDatabase db = DBHelper.getWritableDB(ctx);
        String whereClause = String.format("%s = ?",KEY_DID); // 删除的条件
        String[] whereArgs = {did}; // 删除的条件参数
        db.delete(DATABASE_TABLE, whereClause, whereArgs); // 执行删除
        db.close();
    }
    /**
     * Returns 1 when rows for the did already existed and were updated, and 0 when a new row was
     * inserted.
     */
    public static int Save(Context ctx,String did,String pets_name,String pets_var,String pets_age,String pets_weight,String pets_feature, String photo){
        SQLiteDatabase db = DBHelper.getWritableDB(ctx);
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_DID, did);
        initialValues.put(PETS_PHOTO, photo);
        initialValues.put(PETS_NAME, pets_name);
        initialValues.put(PETS_VAR, pets_var);
        initialValues.put(PETS_AGE, pets_age);
        initialValues.put(PETS_WEIGHT, pets_weight);
        initialValues.put(PETS_FEATURE, pets_feature);
        String[] selectionArgs={did};
        Cursor cursor=db.query(DATABASE_TABLE, new String[]{KEY_ID,KEY_DID}, String.format("%s=?",KEY_DID), selectionArgs,null, null,null);
        int exist=0;
        if (cursor !=null && cursor.moveToNext() ){
            // The update's where clause matches on did alone, so it rewrites every row carrying
            // that did, not just the first one the cursor found.
            db.update(DATABASE_TABLE, initialValues, String.format("%s=?",KEY_DID), selectionArgs);
            exist=1;
        }
        if (cursor != null) {
            cursor.close();
        }
        if(exist==0){
            db.insert(DATABASE_TABLE, null, initialValues);
        }
        db.close();
        return exist;
    }
    /**
     * Returns null when no row matches. Otherwise it returns a map that holds every queried column
     * as a string, including id, and reads only the first row even if several share the did.
     */
    public static Map<String,String> get(Context ctx,String did){
        SQLiteDatabase db = DBHelper.getReadableDB(ctx);
        Map<String,String> _petsinfo=null;
        String[] selectionArgs={did};
        Cursor cursor=db.query(DATABASE_TABLE, new String[]{KEY_ID,KEY_DID,PETS_PHOTO,PETS_NAME,PETS_VAR,PETS_AGE,PETS_WEIGHT,PETS_FEATURE}, String.format("%s=?",KEY_DID), selectionArgs,null, null,null);
        if(cursor.moveToFirst()) {
            _petsinfo=new HashMap<String, String>();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                String column_name = cursor.getColumnName(i);
                String column_value = cursor.getString(i);
                _petsinfo.put(column_name,column_value);
            }
        }
        cursor.close();
        db.close();
        return _petsinfo;
    }
    /**
     * The getters below expect the map from get, which can be null, so callers must check it
     * first. Each getter returns null when its key is absent.
     */
    public static String getDID(Map<String,String> mInfo){
        return mInfo.get(KEY_DID);
    }
    public static  String getPhoto(Map<String,String> mInfo){
        return mInfo.get(PETS_PHOTO);
    }
    public static  String getName(Map<String,String> mInfo){
        return mInfo.get(PETS_NAME);
    }
    public static  String getVar(Map<String,String> mInfo){
        return mInfo.get(PETS_VAR);
    }
    public static  String getAge(Map<String,String> mInfo){
        return mInfo.get(PETS_AGE);
    }
    public static  String getWeight(Map<String,String> mInfo){
        return mInfo.get(PETS_WEIGHT);
    }
    public static  String getFeature(Map<String,String> mInfo){
        return mInfo.get(PETS_FEATURE);
    }
}
