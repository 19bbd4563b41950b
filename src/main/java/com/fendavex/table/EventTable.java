package com.fendavex.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.fendavex.struct.EVCommandDefs;

import java.util.ArrayList;
import java.util.List;

import object.p2pipcam.bean.EventDetailBean;
import object.p2pipcam.utils.DataBaseHelper;
import object.p2pipcam.utils.Pub;

/**
 * The events of the cameras' storage (table "event" in the app database): one row per device
 * file ID and event index, with the picture fetched for it and the recording downloaded for it.
 */
public class EventTable {
	public static final String DATABASE_TABLE = "event";

	private static EventTable _instance = null;
	private SQLiteDatabase _db;

	public static void CreateTable(SQLiteDatabase db) {
		db.execSQL("create table event (_id integer primary key autoincrement, did text not null, fileid integer, eventindex integer,"
				+ " type integer, time integer, value integer, record integer default -1, picture text, video text)");
	}

	/** The one instance, working on db from now on. */
	public static synchronized EventTable getInstance(SQLiteDatabase db) {
		if (_instance == null)
			_instance = new EventTable();
		_instance._db = db;
		return _instance;
	}

	public static EventTable getInstance(Context context) {
		return getInstance(DataBaseHelper.getInstance(context).getDatabase());
	}

	/** Stores or updates an event; value is its end time. */
	public void Save(String did, int fileID, int index, int type, int time, int value) {
		ContentValues values = new ContentValues();
		values.put("type", type);
		values.put("time", time);
		values.put("value", value);
		save(did, fileID, index, values);
	}

	/** Stores or updates an event; a null picturePath keeps the picture already stored. */
	public void Save(String did, int fileID, EVCommandDefs.Event ev, String picturePath) {
		ContentValues values = new ContentValues();
		values.put("type", ev.event_type);
		values.put("time", ev.event_time);
		values.put("value", ev.value);
		values.put("record", ev.record_index);
		if (picturePath != null)
			values.put("picture", picturePath);
		save(did, fileID, ev.index, values);
	}

	private synchronized void save(String did, int fileID, int index, ContentValues values) {
		String[] args = { did, String.valueOf(fileID), String.valueOf(index) };
		if (_db.update(DATABASE_TABLE, values, "did=? and fileid=? and eventindex=?", args) == 0) {
			values.put("did", did);
			values.put("fileid", fileID);
			values.put("eventindex", index);
			_db.insert(DATABASE_TABLE, null, values);
		}
	}

	/** first: the highest event index stored for the camera (0 when none), second: how many events. */
	public Pair<Integer, Integer> getMaxIndex(String did) {
		Cursor c = _db.rawQuery("select ifnull(max(eventindex),0), count(*) from event where did=?", new String[] { did });
		c.moveToFirst();
		Pair<Integer, Integer> result = new Pair<Integer, Integer>(c.getInt(0), c.getInt(1));
		c.close();
		return result;
	}

	/** first: the index of the event stored last for the camera (-1 when none), second: its file ID. */
	public Pair<Integer, Integer> getLastIndexAndFID(String did) {
		Cursor c = _db.query(DATABASE_TABLE, new String[] { "eventindex", "fileid" }, "did=?", new String[] { did }, null, null, "_id desc", "1");
		Pair<Integer, Integer> result = c.moveToFirst() ? new Pair<Integer, Integer>(c.getInt(0), c.getInt(1)) : new Pair<Integer, Integer>(-1, 0);
		c.close();
		return result;
	}

	/** The indexes of the newest events that have no picture yet, at most max of them. */
	public List<Integer> lastNoPictures(String did, int fileID, int max) {
		List<Integer> list = new ArrayList<Integer>();
		Cursor c = _db.query(DATABASE_TABLE, new String[] { "eventindex" }, "did=? and fileid=? and picture is null",
				new String[] { did, String.valueOf(fileID) }, null, null, "eventindex desc", String.valueOf(max));
		while (c.moveToNext())
			list.add(c.getInt(0));
		c.close();
		return list;
	}

	/** The stored picture of the event, or null. */
	public String getPicturePath(int fileID, String did, int index) {
		Cursor c = _db.query(DATABASE_TABLE, new String[] { "picture" }, "did=? and fileid=? and eventindex=?",
				new String[] { did, String.valueOf(fileID), String.valueOf(index) }, null, null, null);
		String path = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return path;
	}

	/** The camera's events of this file ID that happened before the time olderThanSecs (epoch s), newest first. */
	public List<EventDetailBean> allEvent(String did, int fileID, int olderThanSecs) {
		List<EventDetailBean> list = new ArrayList<EventDetailBean>();
		Cursor c = _db.query(DATABASE_TABLE, new String[] { "eventindex", "type", "time", "value", "record", "picture" }, "did=? and fileid=? and time<?",
				new String[] { did, String.valueOf(fileID), String.valueOf(olderThanSecs) }, null, null, "eventindex desc");
		while (c.moveToNext()) {
			EventDetailBean bean = new EventDetailBean(did, fileID);
			bean.setEventIndex(c.getInt(0));
			bean.setEventType(c.getInt(1));
			bean.setEventTime(c.getInt(2));
			bean.setEndTime(c.getInt(3));
			bean.setRecordIndex(c.getInt(4));
			bean.setPicturePath(c.getString(5));
			bean.setHavePicture(c.isNull(5) ? 0 : 1);
			list.add(bean);
		}
		c.close();
		return list;
	}

	/** Deletes the event; the index the event sync has reached (EventIndexTable) stays where it is. */
	public void Delete(String did, int fileID, int index) {
		EventIndexTable indexes = EventIndexTable.getInstance(Pub.getContext());
		indexes.updateIndex(did, fileID, indexes.getLastIndex(did, fileID));
		_db.delete(DATABASE_TABLE, "did=? and fileid=? and eventindex=?", new String[] { did, String.valueOf(fileID), String.valueOf(index) });
	}
}
