// Stand-in for the P2P (PPPP) SDK's JNI class: the same static calls, served by the simulated camera
// network of stubs/simulated. As from the SDK's own thread, replies, statuses and streams come back
// through BridgeService's static callbacks.
package object.p2pipcam.nativecaller;

import com.fendavex.camera.EVCamera;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import object.p2pwificam.clientActivity.BridgeService;
import simulated.SimulatedDevice;
import simulated.SimulatedLan;
import simulated.SimulatedNetwork;
import simulated.SimulatedRecord;

public class NativeCaller {
	/** Connection statuses (PPPPMsgNotify type 0); type 1 reports the mode, 1 = P2P. */
	public static final int STATUS_CONNECTING = 0, STATUS_ON_LINE = 2, STATUS_DISCONNECT = 3, STATUS_INVALID_ID = 5,
			STATUS_DEVICE_NOT_ON_LINE = 6, STATUS_CONNECT_TIMEOUT = 7, STATUS_INVALID_USER_PWD = 8;
	/** Parameter groups of PPPPGetSystemParams and of SetSystemParamsResult. */
	public static final int PARAM_CAMERA = 2, PARAM_DATETIME = 3, PARAM_USER = 4, PARAM_ALARM = 5, PARAM_WIFI = 6,
			PARAM_MAIL = 7, PARAM_SDCARD = 8, PARAM_WIFI_SCAN = 9;
	/** How long a connection takes. */
	private static final int CONNECT_MS = 200;

	private static class Session {
		final SimulatedDevice dev;
		volatile boolean online = false, talk = false;
		ScheduledFuture<?> connect, video, audio, down, play;

		Session(SimulatedDevice dev) {
			this.dev = dev;
		}

		void close() {
			for (ScheduledFuture<?> f : Arrays.asList(connect, video, audio, down, play))
				if (f != null)
					f.cancel(false);
		}
	}

	private static final Map<String, Session> _sessions = new ConcurrentHashMap<String, Session>();
	private static final ScheduledExecutorService _sdk = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "PPPP");
		t.setDaemon(true);
		return t;
	});
	private static ScheduledFuture<?> _search = null;

	static {
		SimulatedNetwork.addListener(new SimulatedNetwork.Listener() {
			@Override
			public void onEvent(SimulatedDevice device, SimulatedDevice.Event event) {
				Session s = _sessions.get(device.did);
				if (s != null && s.online)
					post(() -> BridgeService.AlarmNotify(device.did, event.type));
			}

			@Override
			public void onOnline(SimulatedDevice device, boolean online) {
				Session s = _sessions.get(device.did);
				if (!online && s != null && s.online) {
					drop(device.did, s);
					post(() -> BridgeService.PPPPMsgNotify(device.did, 0, STATUS_DISCONNECT));
				}
			}
		});
	}

	/** Runs a callback on the SDK's thread; a callback that throws does not stop the SDK. */
	private static ScheduledFuture<?> post(Runnable r) {
		return _sdk.schedule(guard(r), 0, TimeUnit.MILLISECONDS);
	}

	private static Runnable guard(Runnable r) {
		return () -> {
			try {
				r.run();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		};
	}

	private static void drop(String did, Session s) {
		s.online = false;
		s.close();
		_sessions.remove(did, s);
	}

	/** The online session with this DID, or null. */
	private static Session online(String did) {
		Session s = did == null ? null : _sessions.get(did);
		return s != null && s.online ? s : null;
	}

	public static int PPPPInitial(String svr) {
		return 0;
	}

	public static int PPPPNetworkDetect() {
		return 0;
	}

	public static void Init() {
	}

	/** Closes every connection and stops the search. */
	public static void Free() {
		StopSearch();
		for (String did : _sessions.keySet())
			StopPPPP(did);
	}

	/** Connects: status 0, then 2 online, or 5 no such P2P device, 6 device off, 8 wrong user or password. */
	public static int StartPPPP(final String did, final String user, final String pwd, int mode) {
		StopPPPP(did);
		final Session s = new Session(SimulatedNetwork.find(did));
		_sessions.put(did, s);
		post(() -> BridgeService.PPPPMsgNotify(did, 0, STATUS_CONNECTING));
		s.connect = _sdk.schedule(guard(() -> {
			SimulatedDevice d = s.dev;
			int status = d == null || !d.isP2P() ? STATUS_INVALID_ID : !d.online ? STATUS_DEVICE_NOT_ON_LINE
					: !d.login(user, pwd) ? STATUS_INVALID_USER_PWD : STATUS_ON_LINE;
			if (_sessions.get(did) != s)
				return;
			if (status == STATUS_ON_LINE)
				s.online = true;
			else
				drop(did, s);
			BridgeService.PPPPMsgNotify(did, 0, status);
			if (s.online)
				BridgeService.PPPPMsgNotify(did, 1, 1);
		}), CONNECT_MS, TimeUnit.MILLISECONDS);
		return 0;
	}

	public static int StopPPPP(String did) {
		Session s = _sessions.get(did);
		if (s != null)
			drop(did, s);
		return 0;
	}

	/**
	 * Every P2P device on the phone's network (SimulatedDevice.onLan) answers, once a second until
	 * StopSearch. The search belongs to the network the phone is on when it starts: it hears nothing
	 * while the phone is on another.
	 */
	public static synchronized void StartSearch(final int port, String user) {
		StopSearch();
		final String network = SimulatedLan.phoneNetwork();
		_search = _sdk.scheduleAtFixedRate(guard(() -> {
			if (!network.equals(SimulatedLan.phoneNetwork()))
				return;
			for (SimulatedDevice d : SimulatedNetwork.devices()) {
				if (d.isP2P() && d.onLan(network)) {
					int h = d.did.hashCode();
					String mac = String.format("00:1A:%02X:%02X:%02X:%02X", h >> 24 & 255, h >> 16 & 255, h >> 8 & 255, h & 255);
					BridgeService.SearchResult(1, mac, d.name, d.did, SimulatedNetwork.host(), port);
				}
			}
		}), 100, 1000, TimeUnit.MILLISECONDS);
	}

	public static synchronized void StopSearch() {
		if (_search != null)
			_search.cancel(false);
		_search = null;
	}

	/** Live video: YUV420 frames of WIDTH x HEIGHT at the frame rate of control 6 (5 by default), each also as H.264. */
	public static int StartPPPPLivestream(final String did, int streamType) {
		final Session s = online(did);
		if (s == null)
			return -1;
		StopPPPPLivestream(did);
		Integer fps = s.dev.controls.get(6);
		int period = 1000 / Math.max(1, Math.min(fps == null ? 5 : fps, 25));
		s.video = _sdk.scheduleAtFixedRate(guard(() -> {
			long ms = System.currentTimeMillis();
			byte[] yuv = s.dev.frame(ms), h264 = s.dev.h264(yuv, ms);
			BridgeService.VideoData(did, yuv, 1, yuv.length, SimulatedDevice.WIDTH, SimulatedDevice.HEIGHT);
			BridgeService.H264Data(did, h264, 0, h264.length);
		}), 0, period, TimeUnit.MILLISECONDS);
		return 0;
	}

	public static int StopPPPPLivestream(String did) {
		Session s = _sessions.get(did);
		if (s != null && s.video != null)
			s.video.cancel(false);
		return 0;
	}

	/** Live sound: 8 kHz 16-bit mono PCM, 200 ms a packet. */
	public static int PPPPStartAudio(final String did) {
		final Session s = online(did);
		if (s == null)
			return -1;
		PPPPStopAudio(did);
		s.audio = _sdk.scheduleAtFixedRate(guard(() -> {
			byte[] pcm = s.dev.pcm(System.currentTimeMillis());
			BridgeService.AudioData(did, pcm, pcm.length);
		}), 0, 200, TimeUnit.MILLISECONDS);
		return 0;
	}

	public static int PPPPStopAudio(String did) {
		Session s = _sessions.get(did);
		if (s != null && s.audio != null)
			s.audio.cancel(false);
		return 0;
	}

	public static int PPPPStartTalk(String did) {
		Session s = online(did);
		if (s != null)
			s.talk = true;
		return s == null ? -1 : 0;
	}

	public static int PPPPStopTalk(String did) {
		Session s = _sessions.get(did);
		if (s != null)
			s.talk = false;
		return 0;
	}

	/** Talk audio, 8 kHz 16-bit mono PCM, played by the device while talk is on. */
	public static int PPPPTalkAudioData(String did, byte[] data, int len) {
		Session s = online(did);
		if (s == null || !s.talk)
			return -1;
		s.dev.talk(data, len);
		return 0;
	}

	/** Sets a camera control: 0 resolution, 1 brightness, 2 contrast, 3 hue, 4 saturation, 5 flip, 6 frame rate, 13 bit rate, 101 answer. */
	public static int PPPPCameraControl(String did, int param, int value) {
		Session s = online(did);
		if (s == null)
			return -1;
		s.dev.controls.put(param, value);
		return 0;
	}

	/** Asks for one parameter group; the answer comes through BridgeService (one call per access point for PARAM_WIFI_SCAN, then an end with a null SSID). */
	public static int PPPPGetSystemParams(final String did, final int type) {
		final Session s = online(did);
		if (s == null)
			return -1;
		post(() -> {
			SimulatedDevice d = s.dev;
			switch (type) {
			case PARAM_CAMERA:
				BridgeService.CameraParamNotify(did, control(d, 0), control(d, 1), control(d, 2), control(d, 3), control(d, 4), control(d, 5));
				break;
			case PARAM_DATETIME:
				BridgeService.DatetimeParams(did, d.now(), d.tz, d.ntpEnable, d.ntpServer);
				break;
			case PARAM_USER:
				BridgeService.UserParams(did, d.users[0], d.users[1], d.users[2], d.users[3], d.user, d.pwd);
				break;
			case PARAM_ALARM:
				BridgeService.AlarmParams(did, d.alarm.clone());
				break;
			case PARAM_WIFI:
				BridgeService.WifiParams(did, d.wifiSsid.isEmpty() ? 0 : 1, d.wifiSsid, d.wifiAuth, d.wifiStatus());
				break;
			case PARAM_MAIL:
				Object[] m = d.mail;
				BridgeService.MailParams(did, (String) m[0], (Integer) m[1], (Integer) m[2], (String) m[3], (String) m[4],
						(String) m[5], (String) m[6], (String) m[7], (String) m[8]);
				break;
			case PARAM_SDCARD:
				int free = 8192 - d.records().size();
				BridgeService.SDRecordParams(did, d.recordCover, d.recordTimer, d.recordTimeEnable, 1, 8192, free);
				break;
			case PARAM_WIFI_SCAN:
				for (SimulatedDevice ap : d.scan())
					BridgeService.WifiScanResult(did, ap.did, ap.pwd.isEmpty() ? 0 : 1, -40 - Math.abs(ap.did.hashCode() % 40));
				BridgeService.WifiScanResult(did, null, 0, 0);
				break;
			}
		});
		return 0;
	}

	private static int control(SimulatedDevice d, int param) {
		Integer v = d.controls.get(param);
		return v == null ? 0 : v;
	}

	/** Applies a setting on the SDK's thread and reports SetSystemParamsResult(did, type, 1 ok / 0 failed). */
	private static int set(final String did, final int type, final Predicate<SimulatedDevice> apply) {
		final Session s = online(did);
		if (s == null)
			return -1;
		post(() -> {
			boolean ok;
			synchronized (s.dev) {
				ok = apply.test(s.dev);
			}
			BridgeService.SetSystemParamsResult(did, type, ok ? 1 : 0);
		});
		return 0;
	}

	/** Visitor, operator and admin names and passwords; oldpwd is the admin's present password. */
	public static int PPPPUserSetting(String did, String user1, String pwd1, String user2, String pwd2, String user3,
			String pwd3, String oldpwd) {
		return set(did, PARAM_USER, d -> d.setUsers(new String[] { user1, pwd1, user2, pwd2, user3, pwd3 }, oldpwd));
	}

	public static int PPPPDatetimeSetting(String did, int now, int tz, int ntp_enable, String ntp_svr) {
		return set(did, PARAM_DATETIME, d -> {
			d.setTime(now, tz, ntp_enable, ntp_svr);
			return true;
		});
	}

	/** The 35 alarm values in the order of BridgeService.AlarmParams. */
	public static int PPPPAlarmSetting(String did, int[] alarm) {
		return set(did, PARAM_ALARM, d -> {
			System.arraycopy(alarm, 0, d.alarm, 0, d.alarm.length);
			return true;
		});
	}

	/** Joins a network; PARAM_WIFI then reports the status: 2 joined, 3 failed. */
	public static int PPPPWifiSetting(String did, int enable, String ssid, int authtype, String key) {
		return set(did, PARAM_WIFI, d -> {
			d.wifiSsid = enable == 0 ? "" : ssid;
			d.wifiKey = key;
			d.wifiAuth = authtype;
			return true;
		});
	}

	public static int PPPPMailSetting(String did, String svr, int port, int ssl, String user, String pwd, String sender,
			String receiver1, String receiver2, String receiver3) {
		return set(did, PARAM_MAIL, d -> {
			System.arraycopy(new Object[] { svr, port, ssl, user, pwd, sender, receiver1, receiver2, receiver3 }, 0, d.mail, 0, 9);
			return true;
		});
	}

	public static int PPPPSDRecordSetting(String did, int record_cover, int record_timer, int record_time_enable) {
		return set(did, PARAM_SDCARD, d -> {
			d.recordCover = record_cover;
			d.recordTimer = record_timer;
			d.recordTimeEnable = record_time_enable;
			return true;
		});
	}

	/** The device's picture now, as a JPEG, through BridgeService.SnapshotNotify. */
	public static int PPPPSnapshot(final String did) {
		final Session s = online(did);
		if (s == null)
			return -1;
		post(() -> {
			byte[] jpeg = s.dev.jpeg(System.currentTimeMillis());
			BridgeService.SnapshotNotify(did, jpeg, jpeg.length);
		});
		return 0;
	}

	/** A doorbell command packet (LE cmd, LE payload length, payload); the reply packet goes to BridgeService.DoorBellCmdResult. */
	public static int DoorBellCmd(final String did, byte[] data, int len) {
		final Session s = online(did);
		if (s == null)
			return -1;
		ByteBuffer b = ByteBuffer.wrap(data, 0, len).order(ByteOrder.LITTLE_ENDIAN);
		final int cmd = b.getInt();
		final byte[] payload = Arrays.copyOfRange(data, 8, 8 + Math.min(b.getInt(), len - 8));
		post(() -> {
			byte[] reply = s.dev.command(cmd, payload);
			BridgeService.DoorBellCmdResult(did, reply, reply.length);
		});
		return 0;
	}

	/** A camera command (see SimulatedDevice's command channel); the reply goes to BridgeService.CommandResult. */
	public static int SendCommand(final String did, final int cmd, byte[] data, int len) {
		final Session s = online(did);
		if (s == null)
			return -1;
		final byte[] payload = data == null ? new byte[0] : Arrays.copyOf(data, len);
		post(() -> {
			byte[] reply = s.dev.command(cmd, payload);
			int result = ByteBuffer.wrap(reply, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
			BridgeService.CommandResult(did, cmd, result, Arrays.copyOfRange(reply, 8, reply.length), reply.length - 8);
		});
		return 0;
	}

	/**
	 * Sends the AVI file of record index from byte offset on, 64 KiB every 10 ms, through
	 * BridgeService.RecordDownData; an unknown record is one empty piece of a file of 0 bytes.
	 */
	public static int PPPPStartDownRecord(final String did, int index, int offset) {
		final Session s = online(did);
		if (s == null)
			return -1;
		PPPPStopDownRecord(did);
		int[] r = s.dev.record(index);
		final byte[] file = r == null ? new byte[0] : SimulatedRecord.avi(s.dev, r[1], Math.max(1, r[2]));
		final int[] pos = { Math.max(0, Math.min(offset, file.length)) };
		final ScheduledFuture<?>[] self = new ScheduledFuture<?>[1];
		self[0] = s.down = _sdk.scheduleAtFixedRate(guard(() -> {
			int n = Math.min(65536, file.length - pos[0]);
			BridgeService.RecordDownData(did, Arrays.copyOfRange(file, pos[0], pos[0] + n), n, pos[0], file.length);
			pos[0] += n;
			if (pos[0] >= file.length)
				self[0].cancel(false);
		}), 10, 10, TimeUnit.MILLISECONDS);
		return 0;
	}

	public static int PPPPStopDownRecord(String did) {
		Session s = _sessions.get(did);
		if (s != null && s.down != null)
			s.down.cancel(false);
		return 0;
	}

	/**
	 * Plays the record called name (its index) from its start: a YUV420 frame with its time (epoch s)
	 * and 200 ms of PCM, SimulatedRecord.FPS times a second, through BridgeService.PlaybackVideoData
	 * and PlaybackAudioData, until its end or PPPPStopPlayback.
	 */
	public static int PPPPStartPlayback(final String did, String name) {
		final Session s = online(did);
		final int[] r = s == null ? null : s.dev.record(Integer.parseInt(name));
		if (r == null)
			return -1;
		PPPPStopPlayback(did);
		final int[] frame = { 0 };
		final ScheduledFuture<?>[] self = new ScheduledFuture<?>[1];
		self[0] = s.play = _sdk.scheduleAtFixedRate(guard(() -> {
			long ms = r[1] * 1000L + frame[0]++ * 1000L / SimulatedRecord.FPS;
			byte[] yuv = s.dev.frame(ms), pcm = s.dev.pcm(ms);
			BridgeService.PlaybackVideoData(did, yuv, 1, yuv.length, SimulatedDevice.WIDTH, SimulatedDevice.HEIGHT, (int) (ms / 1000));
			BridgeService.PlaybackAudioData(did, pcm, pcm.length);
			if (frame[0] >= r[2] * SimulatedRecord.FPS)
				self[0].cancel(false);
		}), 10, 1000 / SimulatedRecord.FPS, TimeUnit.MILLISECONDS);
		return 0;
	}

	public static int PPPPStopPlayback(String did) {
		Session s = _sessions.get(did);
		if (s != null && s.play != null)
			s.play.cancel(false);
		return 0;
	}

	/**
	 * Decodes an H.264 frame into yuv and sets wh to {width, height}; returns the YUV length, 0
	 * when nothing was decoded. The simulated devices send their pictures decoded (their H.264 only
	 * goes to a recording), so no H.264 reaches this stand-in and it decodes none.
	 */
	public static int DecodeH264Frame(byte[] h264, int isKeyFrame, byte[] yuv, int len, int[] wh) {
		return 0;
	}

	public static int YUV4202RGB565(byte[] yuv, byte[] rgb565, int width, int height) {
		EVCamera.YUV4202RGB565(yuv, rgb565, width, height);
		return 0;
	}

	/** Closes the AVI file a recording is writing. */
	public static int CloseAvi() {
		EVCamera.CloseAvi();
		return 0;
	}
}
