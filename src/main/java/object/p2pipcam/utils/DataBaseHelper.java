package object.p2pipcam.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fendavex.dbutils.DBHelper;
import com.fendavex.ppcs.PPCSCamera;
import com.fendavex.table.EventIndexTable;
import com.fendavex.table.EventTable;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's one SQLite database (ipcam.db): the cameras, their alarm counts, the alarm log, local
 * pictures and videos, the first picture of each camera, and, created here too, the event tables of
 * com.fendavex.table and com.fendavex.dbutils.
 */
public class DataBaseHelper extends SQLiteOpenHelper {
	public static final String DATABASE_NAME = "ipcam.db";
	/** The file column of the picture, video and first-picture rows. */
	public static final String KEY_FILEPATH = "filepath";
	private static final String[] ALARM_COLUMNS = { "_id", "did", "motion", "visitor", "message", "boot" };

	private static DataBaseHelper _instance = null;

	private DataBaseHelper(Context context) {
		super(context.getApplicationContext(), DATABASE_NAME, null, 1);
	}

	/** The shared helper; after close() the next getDatabase() opens the database again. */
	public static synchronized DataBaseHelper getInstance(Context context) {
		if (_instance == null)
			_instance = new DataBaseHelper(context);
		return _instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table cameras (_id integer primary key autoincrement, name text, did text, user text, pwd text)");
		db.execSQL("create table alarm (_id integer primary key autoincrement, did text, motion integer default 0, visitor integer default 0, message integer default 0, boot integer default 0)");
		db.execSQL("create table alarmlog (_id integer primary key autoincrement, did text, content text, time text)");
		db.execSQL("create table videopic (_id integer primary key autoincrement, did text, filepath text, type text, date text)");
		db.execSQL("create table firstpic (_id integer primary key autoincrement, did text, filepath text)");
		EventTable.CreateTable(db);
		EventIndexTable.CreateTable(db);
		DBHelper.CreateTables(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public SQLiteDatabase getDatabase() {
		return getWritableDatabase();
	}

	/** Columns: 0 _id, 1 name, 2 did, 3 user, 4 pwd. */
	public Cursor fetchAllCameras() {
		return getDatabase().query("cameras", new String[] { "_id", "name", "did", "user", "pwd" }, null, null, null, null, "_id");
	}

	/** Same columns as fetchAllCameras. */
	public Cursor fetchCamera(String did) {
		return getDatabase().query("cameras", new String[] { "_id", "name", "did", "user", "pwd" }, "did=?", new String[] { did }, null, null, null);
	}

	public long createCamera(String name, String did, String user, String pwd) {
		ContentValues alarm = new ContentValues();
		alarm.put("did", did);
		getDatabase().insert("alarm", null, alarm);
		return getDatabase().insert("cameras", null, camera(name, did, user, pwd));
	}

	public boolean updateCamera(String oldDid, String name, String did, String user, String pwd) {
		ContentValues alarm = new ContentValues();
		alarm.put("did", did);
		getDatabase().update("alarm", alarm, "did=?", new String[] { oldDid });
		return getDatabase().update("cameras", camera(name, did, user, pwd), "did=?", new String[] { oldDid }) > 0;
	}

	public boolean deleteCamera(String did) {
		String[] args = { did };
		getDatabase().delete("alarm", "did=?", args);
		return getDatabase().delete("cameras", "did=?", args) > 0;
	}

	public void updateCameraUser(String did, String user, String pwd) {
		ContentValues values = new ContentValues();
		values.put("user", user);
		values.put("pwd", pwd);
		getDatabase().update("cameras", values, "did=?", new String[] { did });
	}

	private static ContentValues camera(String name, String did, String user, String pwd) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("did", did);
		values.put("user", user);
		values.put("pwd", pwd);
		return values;
	}

	/** Columns: 0 _id, 1 did, then the counts 2 motion, 3 visitor, 4 message, 5 boot. */
	public Cursor fetchAllAlarmCameras() {
		return getDatabase().query("alarm", ALARM_COLUMNS, null, null, null, null, "_id");
	}

	/** Sets count column (2..5 as in fetchAllAlarmCameras) of the camera. */
	public void updateCameraAlarm(String did, String value, int column) {
		ContentValues values = new ContentValues();
		values.put(ALARM_COLUMNS[column], value);
		getDatabase().update("alarm", values, "did=?", new String[] { did });
	}

	/** Adds one to count column (2..5) of the camera. */
	public void addCameraAlarm(String did, int column) {
		String name = ALARM_COLUMNS[column];
		getDatabase().execSQL("update alarm set " + name + "=" + name + "+1 where did=?", new Object[] { did });
	}

	public long insertAlarmLogToDB(String did, String content, String time) {
		ContentValues values = new ContentValues();
		values.put("did", did);
		values.put("content", content);
		values.put("time", time);
		return getDatabase().insert("alarmlog", null, values);
	}

	/** The alarm log of a camera, newest first: columns _id, did, content, time. */
	public Cursor fetchAlarmLog(String did) {
		return getDatabase().query("alarmlog", new String[] { "_id", "did", "content", "time" }, "did=?", new String[] { did }, null, null, "_id desc");
	}

	public Cursor queryFirstpic(String did) {
		return getDatabase().query("firstpic", new String[] { "_id", "did", KEY_FILEPATH }, "did=?", new String[] { did }, null, null, "_id desc");
	}

	public long addFirstpic(String did, String path) {
		ContentValues values = new ContentValues();
		values.put("did", did);
		values.put(KEY_FILEPATH, path);
		return getDatabase().insert("firstpic", null, values);
	}

	/** type is "picture" or "video"; date as the caller formats it. Columns: _id, did, filepath, type, date. */
	public Cursor queryVideoOrPictureByDate(String did, String date, String type) {
		return getDatabase().query("videopic", new String[] { "_id", "did", KEY_FILEPATH, "type", "date" }, "did=? and date=? and type=?", new String[] { did, date, type }, null, null, "_id");
	}

	/** Every row of the type, by camera and newest date first; columns as queryVideoOrPictureByDate. */
	public Cursor queryVideoOrPicture(String type) {
		return getDatabase().query("videopic", new String[] { "_id", "did", KEY_FILEPATH, "type", "date" }, "type=?", new String[] { type }, null, null, "did, date desc, _id desc");
	}

	public long createVideoOrPic(String did, String path, String type, String date) {
		ContentValues values = new ContentValues();
		values.put("did", did);
		values.put(KEY_FILEPATH, path);
		values.put("type", type);
		values.put("date", date);
		return getDatabase().insert("videopic", null, values);
	}

	public boolean deleteVideoOrPicture(String did, String path, String type) {
		return getDatabase().delete("videopic", "did=? and filepath=? and type=?", new String[] { did, path, type }) > 0;
	}

	/** A camera object for each stored camera. */
	public static List<PPCSCamera> getCameras(Context context) {
		List<PPCSCamera> list = new ArrayList<PPCSCamera>();
		Cursor cursor = getInstance(context).fetchAllCameras();
		while (cursor.moveToNext())
			list.add(new PPCSCamera(cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4)));
		cursor.close();
		return list;
	}
}
