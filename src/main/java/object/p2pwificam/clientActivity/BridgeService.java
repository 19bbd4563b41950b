/*
 * Lets the screens and the PPCSCamera objects hear from one native SDK through static entry
 * points. Each callback copies the registered listener of the kinds it concerns into a local,
 * calls it if it is set, and then passes the data to PPCSCamera.getCamera(did) when that returns a
 * camera. Some callbacks reach only a screen, some only the camera, and some both. Each listener
 * kind has a single static slot that a screen fills or clears. The only state kept across calls is
 * the last connection status of each DID. The service's own lifecycle only sets SystemValue.ISRUN.
 */
package object.p2pwificam.clientActivity;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.fendavex.ppcs.PPCSCamera;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import object.p2pipcam.system.SystemValue;

/**
 * Where the P2P SDK's callbacks land. The SDK (NativeCaller) calls the static methods below on its
 * own thread; each hands the callback to the screens registered through the setXxxInterface
 * methods and to the PPCSCamera it concerns. The static methods work whether the service runs or not.
 */
public class BridgeService extends Service {
	public static boolean lockFlag = false;
	public static KeyguardManager.KeyguardLock mKeyguardLock = null;

	/**
	 * Each slot holds at most one listener, and registering replaces the previous one. The
	 * callbacks read a slot once into a local before the null check, so a slot cleared on another
	 * thread between the check and the call cannot throw.
	 */
	private static AddCameraInterface addCameraInterface;
	private static IpcamClientInterface ipcamClientInterface;
	private static AlarmInterface alarmInterface;
	private static PlayInterface playInterface;
	private static OpenLockInterface openLockInterface;
	private static DateTimeInterface dateTimeInterface;
	private static UserInterface userInterface;
	private static PlayBackInterface playBackInterface;
	/** The last connection status of each DID. */
	private static final Map<String, Integer> statuses = new ConcurrentHashMap<String, Integer>();

	/**
	 * ISRUN is true from the service's creation until its destruction. It is cleared before
	 * super.onDestroy().
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		SystemValue.ISRUN = true;
	}

	@Override
	public void onDestroy() {
		SystemValue.ISRUN = false;
		super.onDestroy();
	}

	/**
	 * Returning null means the service can be started but not bound.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Passing null to any setter stops that kind of callback. The screen already registered for
	 * that kind loses it when another registers.
	 */
	public static void setAddCameraInterface(AddCameraInterface i) {
		addCameraInterface = i;
	}

	public static void setIpcamClientInterface(IpcamClientInterface i) {
		ipcamClientInterface = i;
	}

	public static void setAlarmInterface(AlarmInterface i) {
		alarmInterface = i;
	}

	public static void setPlayInterface(PlayInterface i) {
		playInterface = i;
	}

	public static void setOpenLockInterface(OpenLockInterface i) {
		openLockInterface = i;
	}

	public static void setDateTimeInterface(DateTimeInterface i) {
		dateTimeInterface = i;
	}

	public static void setUserInterface(UserInterface i) {
		userInterface = i;
	}

	public static void setPlayBackInterface(PlayBackInterface i) {
		playBackInterface = i;
	}

	// The SDK's callbacks.

	/**
	 * type 0: connection status; type 1: connection mode. A call screen hears only of a dropped
	 * connection: one that was online and now fails (a reconnect, status 0, is no drop).
	 */
	public static void PPPPMsgNotify(String did, int type, int param) {
		// Both client listeners hear every message, of either type, unfiltered. Only the call
		// screens below are filtered.
		IpcamClientInterface ipcam = ipcamClientInterface;
		if (ipcam != null)
			ipcam.BSMsgNotifyData(did, type, param);
		UserInterface user = userInterface;
		if (user != null)
			user.callBackPPPPMsgNotifyData(did, type, param);
		PPCSCamera camera = PPCSCamera.getCamera(did);
		if (type == 0) {
			// put returns the previous status, which drives the drop rule. With a previous 2 and a
			// new 3, both call screens are told, with msgType 0. With a previous 2 and a new 0, or
			// a repeated 2, they are not. The first status ever seen for a DID has no previous
			// value and is never reported.
			Integer last = statuses.put(did, param);
			if (last != null && last == 2 && param != 0 && param != 2) {
				PlayInterface play = playInterface;
				if (play != null)
					play.callBackMessageNotify(did, 0, param);
				PlayBackInterface playBack = playBackInterface;
				if (playBack != null)
					playBack.callBackMessageNotify(did, 0, param);
			}
			// The camera hears every status, whether or not it was a drop. Type 1 messages reach
			// only the two listeners above.
			if (camera != null)
				camera.PPPPMsgNotify(param);
		}
	}

	public static void SearchResult(int cameraType, String mac, String name, String did, String ip, int port) {
		AddCameraInterface add = addCameraInterface;
		if (add != null)
			add.callBackSearchResultData(cameraType, mac, name, did, ip, port);
		// The static PPCSCamera handler gets every search result, even with no add-camera screen
		// registered. It gets no MAC address.
		PPCSCamera.SearchResult(cameraType, name, did, ip, port);
	}

	/** A live frame: YUV420 when h264Data is 1, JPEG otherwise. */
	public static void VideoData(String did, byte[] buf, int h264Data, int len, int width, int height) {
		PlayInterface play = playInterface;
		if (play != null)
			play.callBackVideoData(did, buf, h264Data, len, width, height);
		// Only YUV frames (h264Data 1) reach the camera, and without the DID. JPEG frames reach
		// only the play screen.
		PPCSCamera camera = PPCSCamera.getCamera(did);
		if (camera != null && h264Data == 1)
			camera.VideoData(buf, len, width, height);
	}

	/** The same live frame as H.264, type 0 a key frame, for a local recording. */
	public static void H264Data(String did, byte[] h264, int type, int len) {
		// The DID is dropped, so the play screen must already know which camera it is showing.
		PlayInterface play = playInterface;
		if (play != null)
			play.callBackH264Data(h264, type, len);
	}

	public static void AudioData(String did, byte[] pcm, int len) {
		PlayInterface play = playInterface;
		if (play != null)
			play.callBackAudioData(pcm, len);
	}

	/**
	 * An alarm reaches only the camera object, never a registered screen.
	 */
	public static void AlarmNotify(String did, int type) {
		PPCSCamera camera = PPCSCamera.getCamera(did);
		if (camera != null)
			camera.AlarmNotify(type);
	}

	public static void SnapshotNotify(String did, byte[] jpeg, int len) {
		IpcamClientInterface ipcam = ipcamClientInterface;
		if (ipcam != null)
			ipcam.BSSnapshotNotify(did, jpeg, len);
		PPCSCamera camera = PPCSCamera.getCamera(did);
		if (camera != null)
			camera.SnapshotNotify(jpeg, len);
	}

	/**
	 * Picture settings go only to the play screen. The camera object never sees them.
	 */
	public static void CameraParamNotify(String did, int resolution, int brightness, int contrast, int hue, int saturation, int flip) {
		PlayInterface play = playInterface;
		if (play != null)
			play.callBackCameraParamNotify(did, resolution, brightness, contrast, hue, saturation, flip);
	}

	public static void DatetimeParams(String did, int now, int tz, int ntp_enable, String ntp_svr) {
		DateTimeInterface dateTime = dateTimeInterface;
		if (dateTime != null)
			dateTime.callBackDatetimeParams(did, now, tz, ntp_enable, ntp_svr);
		PPCSCamera camera = PPCSCamera.getCamera(did);
		if (camera != null)
			camera.DatetimeParams(now, tz, ntp_enable, ntp_svr);
	}

	/**
	 * The three user and password pairs go to both client listeners and not to the camera.
	 */
	public static void UserParams(String did, String user1, String pwd1, String user2, String pwd2, String user3, String pwd3) {
		IpcamClientInterface ipcam = ipcamClientInterface;
		if (ipcam != null)
			ipcam.callBackUserParams(did, user1, pwd1, user2, pwd2, user3, pwd3);
		UserInterface user = userInterface;
		if (user != null)
			user.callBackUserParams(did, user1, pwd1, user2, pwd2, user3, pwd3);
	}

	/** The 35 alarm values, in the order of AlarmInterface.callBackAlarmParams. */
	public static void AlarmParams(String did, int[] p) {
		// With an alarm listener registered, p needs at least 35 entries. A shorter array throws
		// ArrayIndexOutOfBoundsException before the camera gets it. With no listener, the array
		// goes to the camera untouched.
		AlarmInterface alarm = alarmInterface;
		if (alarm != null)
			alarm.callBackAlarmParams(did, p[0], p[1], p[2], p[3], p[4], p[5], p[6], p[7], p[8], p[9], p[10], p[11], p[12],
					p[13], p[14], p[15], p[16], p[17], p[18], p[19], p[20], p[21], p[22], p[23], p[24], p[25], p[26], p[27],
					p[28], p[29], p[30], p[31], p[32], p[33], p[34]);
		PPCSCamera camera = PPCSCamera.getCamera(did);
		if (camera != null)
			camera.AlarmParams(p);
	}

	/** status: 0 no network set, 2 joined, 3 joining failed. */
	public static void WifiParams(String did, int enable, String ssid, int authtype, int status) {
		PPCSCamera camera = PPCSCamera.getCamera(did);
		if (camera != null)
			camera.WifiParams(enable, ssid, authtype, status);
	}

	/** One access point the device sees; a null ssid ends the list. */
	public static void WifiScanResult(String did, String ssid, int security, int dbm) {
		PPCSCamera camera = PPCSCamera.getCamera(did);
		if (camera != null)
			camera.WifiScanResult(ssid, security, dbm);
	}

	public static void MailParams(String did, String svr, int port, int ssl, String user, String pwd, String sender,
			String receiver1, String receiver2, String receiver3) {
		PPCSCamera camera = PPCSCamera.getCamera(did);
		if (camera != null)
			camera.MailParams(svr, port, ssl, user, pwd, sender, receiver1, receiver2, receiver3);
	}

	/** The card in MiB; sd_status 1 when there is one. */
	public static void SDRecordParams(String did, int record_cover, int record_timer, int record_time_enable,
			int sd_status, int sd_total, int sd_free) {
		PPCSCamera camera = PPCSCamera.getCamera(did);
		if (camera != null)
			camera.SDRecordParams(record_cover, record_timer, record_time_enable, sd_status, sd_total, sd_free);
	}

	/** result 1 set, 0 failed. */
	public static void SetSystemParamsResult(String did, int paramType, int result) {
		// Every result goes to all three screen kinds and to the camera. Each receiver must check
		// did and paramType to pick out its own.
		AlarmInterface alarm = alarmInterface;
		if (alarm != null)
			alarm.callBackSetSystemParamsResult(did, paramType, result);
		DateTimeInterface dateTime = dateTimeInterface;
		if (dateTime != null)
			dateTime.callBackSetSystemParamsResult(did, paramType, result);
		UserInterface user = userInterface;
		if (user != null)
			user.callBackSetSystemParamsResult(did, paramType, result);
		PPCSCamera camera = PPCSCamera.getCamera(did);
		if (camera != null)
			camera.SetSystemParamsResult(paramType, result);
	}

	/** The reply packet of NativeCaller.DoorBellCmd: LE command, LE result, payload. */
	public static void DoorBellCmdResult(String did, byte[] data, int len) {
		// The raw reply goes only to the lock screen, which must parse the command and result
		// fields itself.
		OpenLockInterface lock = openLockInterface;
		if (lock != null)
			lock.callBackOpenLockParams(did, data, len);
	}

	/** The reply to NativeCaller.SendCommand. */
	public static void CommandResult(String did, int cmd, int result, byte[] data, int len) {
		// Command replies reach only the camera, matched by cmd.
		PPCSCamera camera = PPCSCamera.getCamera(did);
		if (camera != null)
			camera.CommandResult(cmd, result, data, len);
	}

	/** A piece of a record being downloaded: len bytes at offset of a file of total bytes. */
	public static void RecordDownData(String did, byte[] data, int len, int offset, int total) {
		// Pieces go to the camera as they come. Reassembling them by offset and total is left to
		// the camera.
		PPCSCamera camera = PPCSCamera.getCamera(did);
		if (camera != null)
			camera.RecordDownData(data, len, offset, total);
	}

	/** A frame of the record being played: YUV420 when h264Data is 1, JPEG otherwise; its time in epoch s. */
	public static void PlaybackVideoData(String did, byte[] buf, int h264Data, int len, int width, int height, int timestamp) {
		// Playback frames reach only the playback screen, without the DID.
		PlayBackInterface playBack = playBackInterface;
		if (playBack != null)
			playBack.callBackPlaybackVideoData(buf, h264Data, len, width, height, timestamp);
	}

	public static void PlaybackAudioData(String did, byte[] pcm, int len) {
		PlayBackInterface playBack = playBackInterface;
		if (playBack != null)
			playBack.callBackAudioData(pcm, len);
	}

	public interface AddCameraInterface {
		void callBackSearchResultData(int cameraType, String strMac, String strName, String strDeviceID, String strIpAddr, int port);
	}

	public interface IpcamClientInterface {
		void BSMsgNotifyData(String did, int type, int param);

		void BSSnapshotNotify(String did, byte[] bImage, int len);

		void callBackUserParams(String did, String user1, String pwd1, String user2, String pwd2, String user3, String pwd3);
	}

	public interface AlarmInterface {
		/**
		 * p[0] is motion_armed and p[34] is voice_sensitivity. The three schedule values of each
		 * day run from Sunday to Saturday at p[12] to p[32].
		 */
		void callBackAlarmParams(String did, int motion_armed, int motion_sensitivity, int input_armed, int ioin_level,
				int iolinkage, int ioout_level, int alermpresetsit, int mail, int snapshot, int record, int upload_interval,
				int schedule_enable, int schedule_sun_0, int schedule_sun_1, int schedule_sun_2, int schedule_mon_0,
				int schedule_mon_1, int schedule_mon_2, int schedule_tue_0, int schedule_tue_1, int schedule_tue_2,
				int schedule_wed_0, int schedule_wed_1, int schedule_wed_2, int schedule_thu_0, int schedule_thu_1,
				int schedule_thu_2, int schedule_fri_0, int schedule_fri_1, int schedule_fri_2, int schedule_sat_0,
				int schedule_sat_1, int schedule_sat_2, int voice_armed, int voice_sensitivity);

		void callBackSetSystemParamsResult(String did, int paramType, int result);
	}

	public interface PlayInterface {
		void callBackCameraParamNotify(String did, int resolution, int brightness, int contrast, int hue, int saturation, int flip);

		void callBackVideoData(String did, byte[] videobuf, int h264Data, int len, int width, int height);

		/**
		 * In the shown code this is called only by PPPPMsgNotify, with msgType 0, and only for a
		 * dropped connection.
		 */
		void callBackMessageNotify(String did, int msgType, int param);

		void callBackAudioData(byte[] pcm, int len);

		void callBackH264Data(byte[] h264, int type, int size);
	}

	public interface OpenLockInterface {
		void callBackOpenLockParams(String did, byte[] data, int len);
	}

	public interface DateTimeInterface {
		void callBackDatetimeParams(String did, int now, int tz, int ntp_enable, String ntp_svr);

		void callBackSetSystemParamsResult(String did, int paramType, int result);
	}

	public interface UserInterface {
		void callBackUserParams(String did, String user1, String pwd1, String user2, String pwd2, String user3, String pwd3);

		void callBackSetSystemParamsResult(String did, int paramType, int result);

		void callBackPPPPMsgNotifyData(String did, int type, int param);
	}

	public interface PlayBackInterface {
		void callBackAudioData(byte[] pcm, int len);

		void callBackPlaybackVideoData(byte[] videobuf, int h264Data, int len, int width, int height, int timestamp);

		void callBackMessageNotify(String did, int msgType, int param);
	}
}
