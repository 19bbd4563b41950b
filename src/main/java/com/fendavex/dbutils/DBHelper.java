package com.fendavex.dbutils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

import object.p2pipcam.utils.DataBaseHelper;

/**
 * Access to the app database (DataBaseHelper's) for the static tables of this package, and the
 * local pictures and videos for TakePictureUtil and TakeVideoUtil.
 */
public class DBHelper {
	private Context _context;

	public DBHelper(Context context) {
		_context = context.getApplicationContext();
	}

	/** Creates this package's tables; DataBaseHelper calls it when it creates the database. */
	public static void CreateTables(SQLiteDatabase db) {
		EventReceiveTable.CreateTable(db);
		PetsInfoTable.CreateTable(db);
	}

	/** The shared connection with one more reference, so the caller's close() leaves it open for the others. */
	public static SQLiteDatabase getWritableDB(Context context) {
		SQLiteDatabase db = DataBaseHelper.getInstance(context).getDatabase();
		db.acquireReference();
		return db;
	}

	public static SQLiteDatabase getReadableDB(Context context) {
		return getWritableDB(context);
	}

	/** The first row of c as column name to text, or null when there is none; closes c. */
	static Map<String, String> readRow(Cursor c) {
		Map<String, String> row = null;
		if (c.moveToFirst()) {
			row = new HashMap<String, String>();
			for (int i = 0; i < c.getColumnCount(); i++)
				row.put(c.getColumnName(i), c.getString(i));
		}
		c.close();
		return row;
	}

	public long createVideoOrPic(String did, String path, String type, String date) {
		return DataBaseHelper.getInstance(_context).createVideoOrPic(did, path, type, date);
	}

	public boolean deleteVideoOrPicture(String did, String path, String type) {
		return DataBaseHelper.getInstance(_context).deleteVideoOrPicture(did, path, type);
	}
}
