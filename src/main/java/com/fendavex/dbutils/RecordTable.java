package com.fendavex.dbutils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

/**
 * Static access to the downloaded recordings, which are kept with the events that link to them
 * (see com.fendavex.table.RecordTable).
 */
public class RecordTable {
	/** The event row that holds the downloaded file of recording recIndex, or null. */
	public static Map<String, String> get(Context ctx, String did, int fileID, int recIndex) {
		SQLiteDatabase db = DBHelper.getReadableDB(ctx);
		Map<String, String> row = DBHelper.readRow(db.query(com.fendavex.table.EventTable.DATABASE_TABLE, null,
				"did=? and fileid=? and record=? and video is not null",
				new String[] { did, String.valueOf(fileID), String.valueOf(recIndex) }, null, null, null));
		db.close();
		return row;
	}

	/** The downloaded file of the recording, or null. */
	public static String getVideoPath(Map<String, String> record) {
		return record == null ? null : record.get("video");
	}
}
