package com.fendavex.dbutils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Static access to the stored camera events (com.fendavex.table.EventTable's table "event"), a row
 * at a time as a map of column name to text.
 */
public class EventTable {
	private static final String TABLE = com.fendavex.table.EventTable.DATABASE_TABLE;

	/** The keys of the events that happened more than days ago. */
	public static List<Integer> getHistory(Context ctx, int days) {
		List<Integer> list = new ArrayList<Integer>();
		int before = (int) (System.currentTimeMillis() / 1000) - days * 24 * 3600;
		SQLiteDatabase db = DBHelper.getReadableDB(ctx);
		Cursor c = db.query(TABLE, new String[] { "_id" }, "time<?", new String[] { String.valueOf(before) }, null, null, null);
		while (c.moveToNext())
			list.add(c.getInt(0));
		c.close();
		db.close();
		return list;
	}

	/** The event with this key (and of camera did unless it is null), or null. */
	public static Map<String, String> getByKeyID(Context ctx, String did, int keyID) {
		SQLiteDatabase db = DBHelper.getReadableDB(ctx);
		Cursor c = did == null ? db.query(TABLE, null, "_id=?", new String[] { String.valueOf(keyID) }, null, null, null)
				: db.query(TABLE, null, "_id=? and did=?", new String[] { String.valueOf(keyID), did }, null, null, null);
		Map<String, String> row = DBHelper.readRow(c);
		db.close();
		return row;
	}

	public static int getKeyID(Map<String, String> event) {
		return Integer.parseInt(event.get("_id"));
	}

	public static String getPicturePath(Map<String, String> event) {
		return event.get("picture");
	}

	/** The index of the event's recording, below 0 when it has none. */
	public static int getRecordIndex(Map<String, String> event) {
		return Integer.parseInt(event.get("record"));
	}

	public static int getFileID(Map<String, String> event) {
		return Integer.parseInt(event.get("fileid"));
	}

	public static String getDID(Map<String, String> event) {
		return event.get("did");
	}

	public static void Delete(Context ctx, int keyID) {
		SQLiteDatabase db = DBHelper.getWritableDB(ctx);
		db.delete(TABLE, "_id=?", new String[] { String.valueOf(keyID) });
		db.close();
	}
}
