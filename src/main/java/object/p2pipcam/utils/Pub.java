package object.p2pipcam.utils;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.fendavex.basecamera.BaseCamera;
import com.fendavex.camera.CameraApplication;
import com.fendavex.camera.CameraList;
import com.fendavex.common.WifiUtils;
import com.fendavex.dbutils.EventReceiveTable;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import object.easyview.idoorphone.R;
import object.p2pipcam.bean.EventDetailBean;
import object.p2pwificam.clientActivity.CallVideoActivity;
import object.p2pwificam.clientActivity.StartActivity;

/**
 * The app's settings (SharedPreferences "system"; the camera user in "camera_info"), the
 * application context, and the handling of incoming events: alarm log, counts, notifications and
 * the doorbell call screen.
 */
public class Pub {
	/** Event type of a doorbell press. */
	public static final int EVENT_BELL = 0x22;
	/** Added to an event type for the notification of a call nobody answered. */
	public static final int MISSED_CALL = 32768;

	private static Context _context = null;
	private static boolean _saveLog = false;
	private static boolean _reverseLandscape = false;
	private static boolean _isBell = true;
	private static Map<String, Integer> _wifi = new HashMap<String, Integer>();

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("system", Context.MODE_PRIVATE);
	}

	/** Keeps the application context and loads the settings held in memory. */
	public static void load(Context context) {
		_context = context.getApplicationContext();
		SharedPreferences sp = prefs(_context);
		_saveLog = sp.getBoolean("save_log", false);
		_reverseLandscape = sp.getBoolean("reverse_landscape", false);
		_isBell = sp.getBoolean("is_bell", true);
	}

	public static Context getContext() {
		return _context;
	}

	public static String getString(int resId) {
		return _context.getString(resId);
	}

	public static int getAcceptLicense(Context context) {
		return prefs(context).getInt("accept_license", 0);
	}

	public static boolean get_event_notification(Context context) {
		return prefs(context).getBoolean("event_notification", true);
	}

	public static void set_event_event_notification(Context context, boolean on) {
		prefs(context).edit().putBoolean("event_notification", on).commit();
	}

	public static boolean getSaveLogFile() {
		return _saveLog;
	}

	public static boolean getSaveLogFile(Context context) {
		return prefs(context).getBoolean("save_log", false);
	}

	public static void setSaveLogFile(boolean on) {
		_saveLog = on;
		prefs(_context).edit().putBoolean("save_log", on).commit();
	}

	/**
	 * 1 when the main screen was opened by an automatic start, which sends it to the background.
	 * Nothing opens it that way (the boot start runs only the push service), so an ordinary launch
	 * gets 0. Whether the app starts with the phone is getAutoRun.
	 */
	public static int get_auto_run() {
		return 0;
	}

	/** 1: the push service starts at boot and on network changes. */
	public static int getAutoRun(Context context) {
		return prefs(context).getInt("auto_run", 1);
	}

	public static void setAutoRun(Context context, int autoRun) {
		prefs(context).edit().putInt("auto_run", autoRun).commit();
	}

	/** Back keeps the app running in the background, so that a doorbell can still call. */
	public static boolean isNeedAppBackground() {
		return isBell();
	}

	/** Whether this is the doorbell build (setting "is_bell", true by default) or the camera build. */
	public static boolean isBell(Context context) {
		return prefs(context).getBoolean("is_bell", true);
	}

	public static boolean isBell() {
		return _isBell;
	}

	public static String getCameraUser(Context context) {
		return context.getSharedPreferences("camera_info", Context.MODE_PRIVATE).getString("camera_user", "admin");
	}

	public static int get_ao_start_thred(Context context) {
		return prefs(context).getInt("ao_start_thred", 6000);
	}

	public static void set_ao_start_thred(Context context, int value) {
		prefs(context).edit().putInt("ao_start_thred", value).commit();
	}

	public static int get_ao_continue_thred(Context context) {
		return prefs(context).getInt("ao_continue_thred", 2000);
	}

	public static void set_ao_continue_thred(Context context, int value) {
		prefs(context).edit().putInt("ao_continue_thred", value).commit();
	}

	/** 1 half duplex, 2 full duplex. */
	public static int get_duplex_mode(Context context) {
		return prefs(context).getInt("duplex_mode", 1);
	}

	public static void set_duplex_mode(Context context, int mode) {
		prefs(context).edit().putInt("duplex_mode", mode).commit();
	}

	public static int get_event_reserve_days(Context context) {
		return prefs(context).getInt("event_reserve_days", 30);
	}

	public static void set_event_reserve_days(Context context, int days) {
		prefs(context).edit().putInt("event_reserve_days", days).commit();
	}

	public static int get_event_max_count(Context context) {
		return prefs(context).getInt("event_max_count", 200);
	}

	public static void set_event_max_count(Context context, int count) {
		prefs(context).edit().putInt("event_max_count", count).commit();
	}

	public static boolean isReverseLandscape() {
		return _reverseLandscape;
	}

	public static void setReverseLandscape(boolean reverse) {
		_reverseLandscape = reverse;
		prefs(_context).edit().putBoolean("reverse_landscape", reverse).commit();
	}

	/** The connection state last reported for the camera (2 online). */
	public static void setDeviceState(Context context, String did, int state) {
		prefs(context).edit().putInt("state_" + did, state).commit();
	}

	public static int getDeviceState(Context context, String did) {
		return prefs(context).getInt("state_" + did, 0);
	}

	/** 0: FCM pushes are off. */
	public static int getFCMState(Context context) {
		return prefs(context).getInt("fcm_state", 0);
	}

	public static void setFCMState(Context context, int state) {
		prefs(context).edit().putInt("fcm_state", state).commit();
	}

	/** 1 after new Wi-Fi settings were sent to the camera, until they are known to work. */
	public static int getWifi(String did) {
		Integer value = _wifi.get(did);
		return value != null ? value : 0;
	}

	public static void setWifi(String did, int value) {
		_wifi.put(did, value);
	}

	/** Whether the phone is on a camera's own access point. */
	public static boolean isDeviceWifiAp() {
		String ssid = new WifiUtils(_context).getCurrentSSID();
		for (String prefix : _context.getResources().getStringArray(R.array.WIFI_AP_PREFIX)) {
			if (ssid.startsWith(prefix))
				return true;
		}
		return false;
	}

	/** The digits of a DID, which tell one bell from another: "ABCD-012345-XYZ" gives "012345". */
	public static String getDIDNum(String did) {
		return did.replaceAll("[^0-9]", "");
	}

	/** The little-endian int at off. */
	public static int byte2int(byte[] b, int off) {
		return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
	}

	/** Where recordings downloaded from the cameras go. */
	public static File videoSavePathFile() {
		File dir = new File(_context.getExternalFilesDir(null), "download");
		dir.mkdirs();
		return dir;
	}

	/** The size of a file already (partly) downloaded there, 0 when there is none. */
	public static int videoFileLength(String fileName) {
		return (int) new File(videoSavePathFile(), fileName).length();
	}

	public static boolean isAppOnForeground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo process : processes) {
				if (process.processName.equals(context.getPackageName()))
					return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
			}
		}
		return false;
	}

	/** Whether the phone has an H.264 decoder for MediaCodec. */
	public static boolean isSupportMediaCodecHardDecoder() {
		for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
			if (info.isEncoder())
				continue;
			for (String type : info.getSupportedTypes()) {
				if (type.equalsIgnoreCase("video/avc"))
					return true;
			}
		}
		return false;
	}

	/** The notification of a ringing doorbell; its events and missed calls use the next id. */
	public static int getCallNotifyID(String did) {
		return (did.hashCode() & 0xfffff) * 2 + 2;
	}

	public static void clearAllNotification(Context context, String did) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(getCallNotifyID(did));
		nm.cancel(getCallNotifyID(did) + 1);
	}

	private static String eventText(String did, int type) {
		EventDetailBean bean = new EventDetailBean(did, 0);
		bean.setEventType(type);
		return bean.getEventText();
	}

	/**
	 * An event of a camera (from the push service or the device): drops a repeat (the same event
	 * comes by DPS and by FCM), logs and counts it, then, with event notification on, opens the
	 * call screen for a doorbell press or notifies anything else.
	 */
	public static void onEvent(Context context, String did, int index, int type, int record, int time, int fileId, int sendPeriod) {
		if (EventReceiveTable.Save(context, did, type, time) == 1)
			return;
		DataBaseHelper db = DataBaseHelper.getInstance(context);
		db.insertAlarmLogToDB(did, eventText(did, type), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time * 1000L)));
		db.addCameraAlarm(did, type == EVENT_BELL ? 3 : (type == 1 ? 2 : 4));
		if (!get_event_notification(context))
			return;
		if (type == EVENT_BELL) {
			Intent in = new Intent(context, CallVideoActivity.class);
			in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			in.putExtra("cameraid", did);
			in.putExtra("stream_type", 3);
			in.putExtra("camera_type", 1);
			in.putExtra("play_type", 1);
			in.putExtra("play_mode", type);
			context.startActivity(in);
			return;
		}
		CameraList list = ((CameraApplication) context.getApplicationContext()).getCameraList();
		if (list.getCamera(did) == null) {
			Cursor c = db.fetchCamera(did);
			if (c.moveToNext())
				list.Add(c.getString(1), did, isBell(context) ? getCameraUser(context) : c.getString(3), c.getString(4));
			c.close();
		}
		BaseCamera camera = list.getCamera(did);
		if (camera != null)
			showNotification(context, camera, type, 0, time, 0);
	}

	/**
	 * Notifies an event of camera at time (epoch s); type EVENT_BELL is the ringing call,
	 * type + MISSED_CALL a call nobody answered. A tap opens the app on the alarm screen of the
	 * camera. Returns the notification id.
	 */
	public static int showNotification(Context context, BaseCamera camera, int type, int value, int time, int flag) {
		String did = camera.getID();
		boolean missed = type >= MISSED_CALL;
		int id = getCallNotifyID(did) + (type == EVENT_BELL ? 0 : 1);
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= 26)
			nm.createNotificationChannel(new NotificationChannel("event", context.getString(R.string.main_event), NotificationManager.IMPORTANCE_HIGH));
		Intent in = new Intent(context, StartActivity.class);
		in.putExtra("mode", 10);
		in.putExtra("did", did);
		PendingIntent pi = PendingIntent.getActivity(context, id, in, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		nm.notify(id, new NotificationCompat.Builder(context, "event")
				.setSmallIcon(R.drawable.app)
				.setContentTitle(camera.getName())
				.setContentText(missed ? context.getString(R.string.pub_missed_call) : eventText(did, type))
				.setWhen(time * 1000L)
				.setAutoCancel(true)
				.setDefaults(NotificationCompat.DEFAULT_ALL)
				.setContentIntent(pi)
				.build());
		return id;
	}
}
