package com.fendavex.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import object.p2pipcam.utils.DataBaseHelper;

/**
 * The recordings of the cameras' storage, kept with the events that link to them (EventTable's
 * "record" column): a recording begins at its first event; "video" is the downloaded file.
 */
public class RecordTable {
	private static RecordTable _instance = null;
	private SQLiteDatabase _db;

	public static synchronized RecordTable getInstance(SQLiteDatabase db) {
		if (_instance == null)
			_instance = new RecordTable();
		_instance._db = db;
		return _instance;
	}

	public static RecordTable getInstance(Context context) {
		return getInstance(DataBaseHelper.getInstance(context).getDatabase());
	}

	/** The begin time (epoch s) of recording index, 0 when no stored event links to it. */
	public int getBeginTime(String did, int fileID, int index) {
		Cursor c = _db.rawQuery("select ifnull(min(time),0) from event where did=? and fileid=? and record=?",
				new String[] { did, String.valueOf(fileID), String.valueOf(index) });
		c.moveToFirst();
		int time = c.getInt(0);
		c.close();
		return time;
	}

	/** Notes path as the downloaded file of the recording that begins at time. */
	public void Update(String did, int fileID, int time, String path) {
		ContentValues values = new ContentValues();
		values.put("video", path);
		_db.update(EventTable.DATABASE_TABLE, values, "did=? and fileid=? and time=? and record>=0",
				new String[] { did, String.valueOf(fileID), String.valueOf(time) });
	}
}
