package com.fendavex.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import object.p2pipcam.utils.DataBaseHelper;

/**
 * The event index a camera's event sync has reached, per device file ID (table "eventindex").
 */
public class EventIndexTable {
	private static EventIndexTable _instance = null;
	private SQLiteDatabase _db;

	public static void CreateTable(SQLiteDatabase db) {
		db.execSQL("create table eventindex (_id integer primary key autoincrement, did text not null, fileid integer, idx integer)");
	}

	public static synchronized EventIndexTable getInstance(Context context) {
		if (_instance == null)
			_instance = new EventIndexTable();
		_instance._db = DataBaseHelper.getInstance(context).getDatabase();
		return _instance;
	}

	public void updateIndex(String did, int fileID, int index) {
		ContentValues values = new ContentValues();
		values.put("idx", index);
		String[] args = { did, String.valueOf(fileID) };
		if (_db.update("eventindex", values, "did=? and fileid=?", args) == 0) {
			values.put("did", did);
			values.put("fileid", fileID);
			_db.insert("eventindex", null, values);
		}
	}

	/** The last index reached: the one stored here or the highest stored event, whichever is higher; -1 when none. */
	public int getLastIndex(String did, int fileID) {
		String fid = String.valueOf(fileID);
		Cursor c = _db.rawQuery("select ifnull(max(i),-1) from (select idx as i from eventindex where did=? and fileid=?"
				+ " union all select eventindex from event where did=? and fileid=?)", new String[] { did, fid, did, fid });
		c.moveToFirst();
		int index = c.getInt(0);
		c.close();
		return index;
	}
}
