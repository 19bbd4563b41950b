package com.fendavex.ppcs;

import android.graphics.BitmapFactory;
import android.util.Pair;

import com.fendavex.basecamera.CameraSearchInfo;
import com.fendavex.basecamera.ICameraSearchListener;
import com.fendavex.bean.AlermBean;
import com.fendavex.bean.DateBean;
import com.fendavex.bean.MailBean;
import com.fendavex.bean.SdcardBean;
import com.fendavex.bean.WifiBean;
import com.fendavex.bean.WifiScanBean;
import com.fendavex.camera.EVBaseCamera;
import com.fendavex.struct.EVCommandDefs;
import com.fendavex.table.EventTable;
import com.fendavex.table.RecordTable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import object.p2pipcam.nativecaller.NativeCaller;
import object.p2pipcam.utils.Pub;

import struct.StructException;
import struct.StructPacker;
import struct.StructUnpacker;

/**
 * A camera or doorbell reached through the P2P (PPPP) SDK. The SDK's callbacks reach it through
 * BridgeService, which finds the started camera of a DID with getCamera.
 */
public class PPCSCamera extends EVBaseCamera {
	/** The phone's user name, handed to the devices by the LAN search. */
	public static String CameraUser = "admin";

	/** Milliseconds to wait before connecting again after a failed or dropped connection; 0 never. */
	public int reconnect = 0;
	public EVCommandDefs.IOSwitchParam[] ioSwitchParams = new EVCommandDefs.IOSwitchParam[8];
	public EVCommandDefs.LCDCtrlParam lcdCtrlParam = new EVCommandDefs.LCDCtrlParam();

	// Parameter groups of the SDK's get and set calls
	private static final int PARAM_DATETIME = 3, PARAM_USER = 4, PARAM_ALARM = 5, PARAM_WIFI = 6, PARAM_MAIL = 7,
			PARAM_SDCARD = 8, PARAM_WIFI_SCAN = 9, SNAPSHOT = 1;
	// The device's command channel: a set is the id, a get is GET|id
	private static final int GET = 0x10000000, CAPS = 0x101, LANGUAGE = 0x102, IOSWITCH = 0x103, LCD = 0x104,
			EXT_THRES = 0x105, LIGHT = 0x106, IMAGE = 0x107, PARAMS = 0x108, PAIRING = 0x109, MUSIC = 0x10A, INFO = 0x10B,
			UPGRADE = 0x10C, EVENT_INFO = 0x110, EVENT_LIST = 0x111, EVENT_PICTURE = 0x112, DEL_EVENTS = 0x113,
			STORAGE = 0x120, RECORD = 0x121, FORMAT = 0x122;
	private static final int RECORDS = 0x123;

	private static final Map<String, PPCSCamera> _cameras = new ConcurrentHashMap<String, PPCSCamera>();
	private static volatile ICameraSearchListener _searchListener = null;
	private static final Timer _timer = new Timer("PPCS reconnect", true);

	private volatile boolean _stopped = true;
	private TimerTask _reconnectTask = null;
	/** The listener of each pending request: a set by its group or command, a get by GET|group or GET|command. */
	private final Map<Integer, IRespondListener> _listeners = new ConcurrentHashMap<Integer, IRespondListener>();
	private final Queue<Pair<Integer, String>> _pictureQueries = new ConcurrentLinkedQueue<Pair<Integer, String>>();
	private volatile IAlarmParamListener _alarmParamListener = null;
	private volatile IWifiScanListener _wifiScanListener = null;
	private volatile IRespondListener _wifiResultListener = null;
	private int[] _alarmParams = new int[35];
	private DateBean _dateBean = null;
	private WifiBean _wifiBean = null;
	private MailBean _mailBean = null;
	private SdcardBean _sdcardBean = null;
	private String _newPwd = null;
	/** The record being downloaded: its file, path and begin time. */
	private RandomAccessFile _downFile = null;
	private String _downPath = null;
	private int _downTime = 0;

	public PPCSCamera(String name, String did, String user, String pwd) {
		super(name, did, user, pwd);
		for (int i = 0; i < ioSwitchParams.length; i++)
			ioSwitchParams[i] = new EVCommandDefs.IOSwitchParam();
	}

	/** The started camera of this DID, or null. */
	public static PPCSCamera getCamera(String did) {
		return did == null ? null : _cameras.get(did);
	}

	/** Searches the LAN until StopSearch; the listener hears each device that answers, on the SDK's thread. */
	public static void StartSearch(ICameraSearchListener listener, int port) {
		_searchListener = listener;
		NativeCaller.StartSearch(port, CameraUser);
	}

	public static void StopSearch() {
		_searchListener = null;
		NativeCaller.StopSearch();
	}

	public static void SearchResult(int cameraType, String name, String did, String ip, int port) {
		ICameraSearchListener l = _searchListener;
		if (l != null) {
			CameraSearchInfo info = new CameraSearchInfo();
			info.CameraType = cameraType;
			info.ID = did;
			info.deviceName = name;
			info.IP = ip;
			info.port = port;
			l.OnSearch(info);
		}
	}

	@Override
	public void Start() {
		cancelReconnect();
		_stopped = false;
		_cameras.put(getID(), this);
		NativeCaller.StartPPPP(getID(), getUser(), getPwd(), 0);
	}

	@Override
	public void Stop() {
		_stopped = true;
		cancelReconnect();
		_isOnline = false;
		if (_cameras.remove(getID(), this))
			NativeCaller.StopPPPP(getID());
	}

	@Override
	public boolean isOnline() {
		return _isOnline;
	}

	private synchronized void cancelReconnect() {
		if (_reconnectTask != null)
			_reconnectTask.cancel();
		_reconnectTask = null;
	}

	/** A connection status from the SDK: 2 online; after 3, 6 or 7 it connects again when reconnect is set. */
	public void PPPPMsgNotify(int status) {
		_isOnline = status == 2;
		OnParam(status);
		if ((status == 3 || status == 6 || status == 7) && reconnect > 0 && !_stopped) {
			synchronized (this) {
				cancelReconnect();
				_reconnectTask = new TimerTask() {
					@Override
					public void run() {
						if (!_stopped && getCamera(getID()) == PPCSCamera.this)
							Start();
					}
				};
				_timer.schedule(_reconnectTask, reconnect);
			}
		}
	}

	public void AlarmNotify(int type) {
		OnAlarm(type);
	}

	public void VideoData(byte[] yuv, int len, int width, int height) {
		IYUVDataListener l = _yuvDataListener;
		if (l != null)
			l.OnData(this, yuv, len, width, height);
		OnVideoData(yuv, len, width, height);
	}

	public void SnapshotNotify(byte[] jpeg, int len) {
		setBitmap(BitmapFactory.decodeByteArray(jpeg, 0, len));
		respond(SNAPSHOT, SNAPSHOT, 1);
	}

	private void listen(int key, IRespondListener l) {
		if (l != null)
			_listeners.put(key, l);
		else
			_listeners.remove(key);
	}

	private void respond(int key, int cmd, int result) {
		IRespondListener l = _listeners.remove(key);
		if (l != null)
			l.OnRespondResult(this, cmd, result);
	}

	private void command(int cmd, IRespondListener l, int... params) {
		ByteBuffer b = ByteBuffer.allocate(4 * params.length).order(ByteOrder.LITTLE_ENDIAN);
		for (int p : params)
			b.putInt(p);
		command(cmd, l, b.array());
	}

	private void command(int cmd, IRespondListener l, byte[] data) {
		listen(cmd, l);
		NativeCaller.SendCommand(getID(), cmd, data, data.length);
	}

	private static byte[] pack(Object... structs) {
		StructPacker packer = new StructPacker(ByteOrder.LITTLE_ENDIAN);
		try {
			for (Object o : structs)
				packer.writeObject(o);
		} catch (StructException e) {
			e.printStackTrace();
		}
		return packer.toArray();
	}

	/** Fills the structs from a reply; an empty reply (nothing set on the device yet) leaves them. */
	private static void unpack(byte[] data, Object... structs) {
		if (data.length == 0)
			return;
		StructUnpacker up = new StructUnpacker(data, ByteOrder.LITTLE_ENDIAN);
		try {
			for (Object o : structs)
				up.readObject(o);
		} catch (StructException e) {
			e.printStackTrace();
		}
	}

	/** The reply to a command: result 0 done, 2 failed. */
	public void CommandResult(int cmd, int result, byte[] data, int len) {
		ByteBuffer b = ByteBuffer.wrap(data, 0, len).order(ByteOrder.LITTLE_ENDIAN);
		int c = cmd, r = result == 0 ? 1 : 0;
		switch (cmd) {
		case GET | CAPS:
		case GET | INFO:			// the firmware version
			r = result;
			break;
		case GET | IOSWITCH:
			unpack(data, (Object[]) ioSwitchParams);
			break;
		case GET | LCD:
			unpack(data, lcdCtrlParam);
			break;
		case GET | EXT_THRES:
			unpack(data, _extThres);
			break;
		case GET | PARAMS:
			unpack(data, DeviceParams);
			break;
		case GET | LIGHT:			// the white level in cmd, the yellow in result
			c = len >= 8 ? b.getInt() : 0;
			r = len >= 8 ? b.getInt() : 0;
			break;
		case GET | IMAGE:			// the power frequency
			r = len >= 4 ? b.getInt() : 50;
			break;
		case GET | STORAGE:
			unpack(data, _storageStateStruct);
			_isRecording = _storageStateStruct.record_state > 0;
			_startRecordTime = _isRecording ? (int) (System.currentTimeMillis() / 1000) - _storageStateStruct.record_duration : 0;
			IRespondListener state = _deviceStateListener;
			if (state != null)
				state.OnRespondResult(this, cmd, _isRecording ? 1 : 0);
			break;
		case GET | EVENT_INFO:		// the number of events in result, the event file id in the data
			_eventFileID = b.getInt();
			_eventIndex = result - 1;
			r = result;
			break;
		case GET | EVENT_LIST:		// result: the number of events; the data: 20 bytes an event
			List<EVCommandDefs.Event> events = readEvents(data, len / 20);
			synchronized (_events) {
				_events.addAll(events);
				c = _events.isEmpty() ? -1 : _events.get(_events.size() - 1).index;
			}
			for (EVCommandDefs.Event e : events)
				EventTable.getInstance(Pub.getContext()).Save(getID(), _eventFileID, e, null);
			r = result;
			break;
		case GET | RECORDS:			// result: the number of records; the data: 20 bytes a record
			List<EVCommandDefs.Event> records = readEvents(data, len / 20);
			synchronized (_records) {
				_records.addAll(records);
			}
			c = records.isEmpty() ? -1 : records.get(records.size() - 1).index;
			r = result;
			break;
		case GET | EVENT_PICTURE:	// the event, then its JPEG
			Pair<Integer, String> query = _pictureQueries.poll();
			if (query != null && result == 0) {
				EVCommandDefs.Event ev = readEvents(data, 1).get(0);
				String path = query.second != null ? query.second : getPicturePath(ev);
				new File(path).getParentFile().mkdirs();
				try (FileOutputStream out = new FileOutputStream(path)) {
					out.write(data, 20, len - 20);
					EventTable.getInstance(Pub.getContext()).Save(getID(), _eventFileID, ev, path);
					c = 266;
					r = ev.index;
					break;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			c = 266;
			r = -1;
			break;
		}
		respond(cmd, c, r);
	}

	private static List<EVCommandDefs.Event> readEvents(byte[] data, int count) {
		List<EVCommandDefs.Event> events = new ArrayList<EVCommandDefs.Event>();
		StructUnpacker up = new StructUnpacker(data, ByteOrder.LITTLE_ENDIAN);
		try {
			for (int i = 0; i < count; i++) {
				EVCommandDefs.Event e = new EVCommandDefs.Event();
				up.readObject(e);
				events.add(e);
			}
		} catch (StructException e) {
			e.printStackTrace();
		}
		return events;
	}

	public void DatetimeParams(int now, int tz, int ntp_enable, String ntp_svr) {
		DateBean bean = _dateBean;
		if (bean != null) {
			bean.setNow(now);
			bean.setTz(tz);
			bean.setNtp_enable(ntp_enable);
			bean.setNtp_ser(ntp_svr);
		}
		respond(GET | PARAM_DATETIME, PARAM_DATETIME, 1);
	}

	/** The 35 alarm values in the SDK's order. */
	public void AlarmParams(int[] p) {
		_alarmParams = p.clone();
		_alarm.setMotion_armed(p[0]);
		_alarm.setMotion_sensitivity(p[1]);
		_alarm.setMail(p[7]);
		_alarm.setRecord(p[9]);
		_alarm.setVoice_armed(p[33]);
		IAlarmParamListener l = _alarmParamListener;
		_alarmParamListener = null;
		if (l != null)
			l.OnAlarmParam(this, _alarm);
	}

	public void WifiParams(int enable, String ssid, int authtype, int status) {
		WifiBean bean = _wifiBean;
		if (bean != null) {
			bean.setEnable(enable);
			bean.setSsid(ssid);
			bean.setAuthtype(authtype);
		}
		respond(GET | PARAM_WIFI, PARAM_WIFI, 1);
		IRespondListener l = _wifiResultListener;
		_wifiResultListener = null;
		if (l != null)
			l.OnRespondResult(this, PARAM_WIFI, status);
	}

	public void WifiScanResult(String ssid, int security, int dbm) {
		WifiScanBean bean = null;
		if (ssid != null) {
			bean = new WifiScanBean();
			bean.setSsid(ssid);
			bean.setSecurity(security);
			bean.setDbm0(dbm);
		}
		IWifiScanListener l = _wifiScanListener;
		if (l != null)
			l.OnScanResult(this, bean);
	}

	public void MailParams(String svr, int port, int ssl, String user, String pwd, String sender, String receiver1,
			String receiver2, String receiver3) {
		MailBean bean = _mailBean;
		if (bean != null) {
			bean.setSvr(svr);
			bean.setPort(port);
			bean.setSsl(ssl);
			bean.setUser(user);
			bean.setPwd(pwd);
			bean.setSender(sender);
			bean.setReceiver1(receiver1);
			bean.setReceiver2(receiver2);
			bean.setReceiver3(receiver3);
		}
		respond(GET | PARAM_MAIL, PARAM_MAIL, 1);
	}

	public void SDRecordParams(int record_cover, int record_timer, int record_time_enable, int sd_status, int sd_total, int sd_free) {
		SdcardBean bean = _sdcardBean;
		if (bean != null) {
			bean.setRecord_conver_enable(record_cover);
			bean.setRecord_timer(record_timer);
			bean.setRecord_time_enable(record_time_enable);
			bean.setRecord_sd_status(sd_status);
			bean.setSdtotal(sd_total);
			bean.setSdfree(sd_free);
		}
		respond(GET | PARAM_SDCARD, PARAM_SDCARD, 1);
	}

	/** result 1 set, 0 failed; a password set here becomes the camera's password. */
	public void SetSystemParamsResult(int paramType, int result) {
		if (paramType == PARAM_USER && result == 1 && _newPwd != null) {
			setPwd(_newPwd);
			_newPwd = null;
		}
		respond(paramType, paramType, result);
	}

	@Override
	public void StartVideo(IDataListener listener) {
		_videoDataListener = listener;
		NativeCaller.StartPPPPLivestream(getID(), 10);
	}

	@Override
	public void StartVideoYUV(IYUVDataListener listener) {
		_yuvDataListener = listener;
		NativeCaller.StartPPPPLivestream(getID(), 10);
	}

	@Override
	public void StopVideo() {
		_videoDataListener = null;
		_yuvDataListener = null;
		NativeCaller.StopPPPPLivestream(getID());
	}

	@Override
	public void StartAudio() {
		NativeCaller.PPPPStartAudio(getID());
	}

	@Override
	public void StopAudio() {
		NativeCaller.PPPPStopAudio(getID());
	}

	@Override
	public void StartTalk() {
		NativeCaller.PPPPStartTalk(getID());
	}

	@Override
	public void StopTalk() {
		NativeCaller.PPPPStopTalk(getID());
	}

	@Override
	public void TalkAudioData(byte[] data, int len) {
		NativeCaller.PPPPTalkAudioData(getID(), data, len);
	}

	@Override
	public void clearListener() {
		_listeners.clear();
		_alarmParamListener = null;
		_wifiScanListener = null;
		_wifiResultListener = null;
	}

	@Override
	public void getWifiParam(WifiBean bean, IRespondListener listener) {
		_wifiBean = bean;
		listen(GET | PARAM_WIFI, listener);
		NativeCaller.PPPPGetSystemParams(getID(), PARAM_WIFI);
	}

	@Override
	public void setWifiParam(WifiBean bean, IRespondListener listener) {
		listen(PARAM_WIFI, listener);
		NativeCaller.PPPPWifiSetting(getID(), 1, bean.getSsid(), bean.getAuthtype(), bean.getWpa_psk());
	}

	@Override
	public void wifiScan(IWifiScanListener listener) {
		_wifiScanListener = listener;
		NativeCaller.PPPPGetSystemParams(getID(), PARAM_WIFI_SCAN);
	}

	/** The result is the device's Wi-Fi state: 0 none set, 2 joined, 3 joining failed. */
	@Override
	public void queryWifiResult(IRespondListener listener) {
		_wifiResultListener = listener;
		NativeCaller.PPPPGetSystemParams(getID(), PARAM_WIFI);
	}

	@Override
	public void setPassword(String newPwd, String oldPwd, IRespondListener listener) {
		_newPwd = newPwd;
		listen(PARAM_USER, listener);
		NativeCaller.PPPPUserSetting(getID(), "admin", newPwd, "admin", newPwd, "admin", newPwd, oldPwd);
	}

	@Override
	public void getAlarmParam(IAlarmParamListener listener) {
		_alarmParamListener = listener;
		NativeCaller.PPPPGetSystemParams(getID(), PARAM_ALARM);
	}

	/** Sends the alarm values of the last reply with those the bean holds. */
	@Override
	public void setAlarmParam(AlermBean bean, IRespondListener listener) {
		int[] p = _alarmParams.clone();
		p[0] = bean.getMotion_armed();
		p[1] = bean.getMotion_sensitivity();
		p[7] = bean.getMail();
		p[9] = bean.getRecord();
		p[33] = bean.getVoice_armed();
		_alarmParams = p;
		listen(PARAM_ALARM, listener);
		NativeCaller.PPPPAlarmSetting(getID(), p);
	}

	@Override
	public void getTimeParam(DateBean bean, IRespondListener listener) {
		_dateBean = bean;
		listen(GET | PARAM_DATETIME, listener);
		NativeCaller.PPPPGetSystemParams(getID(), PARAM_DATETIME);
	}

	@Override
	public void setTimeParam(DateBean bean, IRespondListener listener) {
		listen(PARAM_DATETIME, listener);
		NativeCaller.PPPPDatetimeSetting(getID(), bean.getNow(), bean.getTz(), bean.getNtp_enable(), bean.getNtp_ser());
	}

	@Override
	public void getMailParam(MailBean bean, IRespondListener listener) {
		_mailBean = bean;
		listen(GET | PARAM_MAIL, listener);
		NativeCaller.PPPPGetSystemParams(getID(), PARAM_MAIL);
	}

	@Override
	public void setMailParam(MailBean bean, IRespondListener listener) {
		listen(PARAM_MAIL, listener);
		NativeCaller.PPPPMailSetting(getID(), bean.getSvr(), bean.getPort(), bean.getSsl(), bean.getUser(), bean.getPwd(),
				bean.getSender(), bean.getReceiver1(), bean.getReceiver2(), bean.getReceiver3());
	}

	@Override
	public void getStoreParam(SdcardBean bean, IRespondListener listener) {
		_sdcardBean = bean;
		listen(GET | PARAM_SDCARD, listener);
		NativeCaller.PPPPGetSystemParams(getID(), PARAM_SDCARD);
	}

	@Override
	public void setStoreParam(SdcardBean bean, IRespondListener listener) {
		listen(PARAM_SDCARD, listener);
		NativeCaller.PPPPSDRecordSetting(getID(), bean.getRecord_conver_enable(), bean.getRecord_timer(), bean.getRecord_time_enable());
	}

	/** Reads the card and recording state; the device state listener hears the recording flag. */
	@Override
	public void querystorageState(IRespondListener listener) {
		command(GET | STORAGE, listener);
	}

	@Override
	public void formatTF(IRespondListener listener) {
		command(FORMAT, listener);
	}

	/** Fills getExtThres() from the device, then calls back. */
	@Override
	public void getExtThres(IRespondListener listener) {
		command(GET | EXT_THRES, listener);
	}

	/** Sends getExtThres() as edited. */
	@Override
	public void setExtThres(IRespondListener listener) {
		command(EXT_THRES, listener, pack(_extThres));
	}

	public void getIOSwitch(IRespondListener listener) {
		command(GET | IOSWITCH, listener);
	}

	/** Sends ioSwitchParams as edited. */
	public void setIOSwitch(IRespondListener listener) {
		command(IOSWITCH, listener, pack((Object[]) ioSwitchParams));
	}

	public void queryLCDText(IRespondListener listener) {
		command(GET | LCD, listener);
	}

	/** Sends lcdCtrlParam as edited. */
	public void setLCDText(IRespondListener listener) {
		command(LCD, listener, pack(lcdCtrlParam));
	}

	/** The device's picture now becomes the camera's bitmap. */
	@Override
	public void snapShot(IRespondListener listener) {
		listen(SNAPSHOT, listener);
		NativeCaller.PPPPSnapshot(getID());
	}

	/** Recording to the device's card. */
	@Override
	public void startRecord(IRespondListener listener) {
		_startRecordTime = 0;
		command(RECORD, listener, 1);
	}

	@Override
	public void stopRecord(IRespondListener listener) {
		command(RECORD, listener, 0);
	}

	@Override
	public void setResolution(int resolution) {
		_quality = resolution;
		NativeCaller.PPPPCameraControl(getID(), 0, resolution);
	}

	@Override
	public void setVideoQuality(int quality) {
		_quality = quality;
		NativeCaller.PPPPCameraControl(getID(), 0, quality);
	}

	/** The P2P devices have no pan or tilt. */
	@Override
	public void ptzControl(int command) {
	}

	@Override
	public void setLanguage(int lang, IRespondListener listener) {
		command(LANGUAGE, listener, lang);
	}

	/** The result holds the device's capabilities: bit 0 a doorbell. */
	@Override
	public void getCaps(IRespondListener listener) {
		command(GET | CAPS, listener);
	}

	/** Lists the events from beginIndex to endIndex; a list from the first index starts over. */
	@Override
	public void searchEvents(int beginIndex, int endIndex, IRespondListener listener) {
		queryEventList(beginIndex, endIndex, listener);
	}

	/** The result is the number of events (indexes run from 0); GetEventFileID() and getEventIndex() are then set. */
	@Override
	public void queryEventInfo(IRespondListener listener) {
		command(GET | EVENT_INFO, listener);
	}

	/**
	 * Lists the events from beginIndex to endIndex into GetEvents() and the event table; a list from
	 * the first index starts over. The reply is (the last index listed, the number of events).
	 */
	@Override
	public void queryEventList(int beginIndex, int endIndex, IRespondListener listener) {
		if (beginIndex <= 0)
			ClearEvents();
		command(GET | EVENT_LIST, listener, Math.max(beginIndex, 0), endIndex);
	}

	/** Fetches the picture of an event into pathName (its picture path when null); the reply is (266, the index), or (266, -1). */
	@Override
	public void queryEvent(int index, String pathName, IRespondListener listener) {
		_pictureQueries.add(new Pair<Integer, String>(index, pathName));
		// A query without a listener (a tap on an event) leaves the one of a running event sync waiting.
		command(GET | EVENT_PICTURE, listener != null ? listener : _listeners.get(GET | EVENT_PICTURE), index);
	}

	@Override
	public void delEvents(int[] ids, IRespondListener listener) {
		int[] p = new int[ids.length + 1];
		p[0] = ids.length;
		System.arraycopy(ids, 0, p, 1, ids.length);
		command(DEL_EVENTS, listener, p);
	}

	/**
	 * Lists the records on the card that begin from beginTime to endTime (epoch s) into GetRecords();
	 * the reply is (the last index listed or -1, the number of records on the card).
	 */
	@Override
	public void searchRecordList(long beginTime, long endTime, IRespondListener listener) {
		ClearRecords();
		command(GET | RECORDS, listener, 0, (int) beginTime, (int) Math.min(endTime, Integer.MAX_VALUE));
	}

	/** Lists the records from index begin to end into GetRecords(); a list from the first index starts over. The reply as searchRecordList. */
	@Override
	public void searchRecords(int begin, int end, int withSnap, IRespondListener listener) {
		if (begin <= 0)
			ClearRecords();
		command(GET | RECORDS, listener, 1, begin, end);
	}

	/** Plays the record called fileName (its index) to the screen set with BridgeService.setPlayBackInterface. */
	@Override
	public void recordPlay(String fileName) {
		NativeCaller.PPPPStartPlayback(getID(), fileName);
	}

	@Override
	public void recordStop() {
		NativeCaller.PPPPStopPlayback(getID());
	}

	/**
	 * Downloads record index into Pub.videoSavePathFile(), from byte offset on, or afresh when offset
	 * is below 0. The listener hears the progress, then the finished file, which RecordTable notes as
	 * the video of the record's events.
	 */
	@Override
	public synchronized void downRecord(int index, int offset, IDownloadListener listener) {
		stopDownRecord(null);
		downRecordListener = listener;
		_downTime = RecordTable.getInstance(Pub.getContext()).getBeginTime(getID(), _eventFileID, index);
		_downPath = new File(Pub.videoSavePathFile(), getID() + "_"
				+ new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(_downTime * 1000L)) + ".avi").getAbsolutePath();
		try {
			_downFile = new RandomAccessFile(_downPath, "rw");
			if (offset < 0)
				_downFile.setLength(0);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		NativeCaller.PPPPStartDownRecord(getID(), index, Math.max(offset, 0));
	}

	/** Stops the download; the part downloaded stays for a download from its end. */
	@Override
	public synchronized void stopDownRecord(IDownloadListener listener) {
		NativeCaller.PPPPStopDownRecord(getID());
		closeDownFile();
	}

	private void closeDownFile() {
		try {
			if (_downFile != null)
				_downFile.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		_downFile = null;
	}

	/** A piece of the record being downloaded: len bytes at offset of total; a total of 0 is no such record. */
	public synchronized void RecordDownData(byte[] data, int len, int offset, int total) {
		IDownloadListener l = downRecordListener;
		if (_downFile == null)
			return;
		try {
			_downFile.seek(offset);
			_downFile.write(data, 0, len);
		} catch (IOException e) {
			e.printStackTrace();
			stopDownRecord(null);
			return;
		}
		if (l != null)
			l.OnProgress(this, offset + len, total);
		if (offset + len >= total) {
			closeDownFile();
			if (total == 0) {
				new File(_downPath).delete();
			} else {
				RecordTable.getInstance(Pub.getContext()).Update(getID(), _eventFileID, _downTime, _downPath);
				if (l != null)
					l.OnFinish(this, 0, _downPath);
			}
		}
	}

	@Override
	public void playMusic(int index, IRespondListener listener) {
		command(MUSIC, listener, index, 1);
	}

	@Override
	public void stopMusic(int index, IRespondListener listener) {
		command(MUSIC, listener, index, 0);
	}

	@Override
	public void enablePairing(IRespondListener listener) {
		command(PAIRING, listener);
	}

	private void setParams(IRespondListener listener) {
		command(PARAMS, listener, pack(DeviceParams));
	}

	@Override
	public void setBrightness(int value, IRespondListener listener) {
		DeviceParams.brightness = value;
		setParams(listener);
	}

	@Override
	public void setContrast(int value, IRespondListener listener) {
		DeviceParams.contrast = value;
		setParams(listener);
	}

	@Override
	public void setShowOSD(int value, IRespondListener listener) {
		DeviceParams.date_code = (short) value;
		setParams(listener);
	}

	@Override
	public void setRotate(int value, IRespondListener listener) {
		DeviceParams.rotate = (short) value;
		setParams(listener);
	}

	@Override
	public void setSensor(int value, IRespondListener listener) {
		DeviceParams.sensor = value;
		setParams(listener);
	}

	@Override
	public void setWiFiName(String name, IRespondListener listener) {
		DeviceParams.WiFiName.setString(name);
		setParams(listener);
	}

	/** Reads the device parameters (brightness, contrast, OSD, rotation, sensor, Wi-Fi name). */
	@Override
	public void RequestParams(IRespondListener listener) {
		command(GET | PARAMS, listener);
	}

	/** Sets the device's clock and time zone (seconds) to the phone's. */
	@Override
	public void timing() {
		NativeCaller.PPPPDatetimeSetting(getID(), (int) (System.currentTimeMillis() / 1000),
				TimeZone.getDefault().getRawOffset() / 1000, 0, "");
	}

	/** The P2P SDK measures the link itself. */
	@Override
	public void setRssi(int level) {
	}

	/** The result is the firmware version, 0xMMmmpp. */
	@Override
	public void queryDeviceInfo(IRespondListener listener) {
		command(GET | INFO, listener);
	}

	@Override
	public void upgradeDevice(IRespondListener listener) {
		command(UPGRADE, listener);
	}

	@Override
	public void upgradeCheck(IRespondListener listener) {
		command(GET | UPGRADE, listener);
	}

	/** The light levels are 0 to 255. */
	@Override
	public void setLightValue(int white, int yellow, int type, IRespondListener listener) {
		command(LIGHT, listener, white, yellow, type);
	}

	/** The reply carries the white level in cmd and the yellow level in result. */
	@Override
	public void queryLightValue(IRespondListener listener) {
		command(GET | LIGHT, listener);
	}

	/** The result is the power frequency, 50 or 60. */
	@Override
	public void getImageParam(IRespondListener listener) {
		command(GET | IMAGE, listener);
	}

	@Override
	public void setImageParam(int powerFreq, IRespondListener listener) {
		command(IMAGE, listener, powerFreq);
	}
}
