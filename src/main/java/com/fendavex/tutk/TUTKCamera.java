/*
 * Adapts one TUTK IOTC Camera session to the BaseCamera interface; static helpers initialise the
 * library once and turn LAN search results into CameraSearchInfo objects. Start connects and opens
 * AV channel 0, and every request after it goes out through sendIOCtrl on channel 0. Many requests
 * wrap a sub-command and payload size in the shared _qvConfig header. Replies arrive
 * asynchronously in receiveIOCtrlData, which decodes the little-endian payload, fills the bean
 * stored by the matching get call and notifies the listener stored by the latest request. Most
 * requests share the single _respondListener field, so a later call replaces the listener that an
 * earlier unanswered request would have notified.
 */
package com.fendavex.tutk;

import android.graphics.Bitmap;
import android.os.Handler;

import com.fendavex.basecamera.BaseCamera;
import com.fendavex.basecamera.CameraSearchInfo;
import com.fendavex.basecamera.ICamera;
import com.fendavex.basecamera.ICameraSearchListener;
import com.fendavex.bean.AlermBean;
import com.fendavex.bean.DateBean;
import com.fendavex.bean.MailBean;
import com.fendavex.bean.SdcardBean;
import com.fendavex.bean.WifiBean;
import com.fendavex.bean.WifiScanBean;
import com.fendavex.struct.EVCommandDefs;
import com.fendavex.table.EventTable;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.st_LanSearchInfo;

import java.nio.ByteOrder;

import object.p2pipcam.nativecaller.NativeCaller;
import object.p2pipcam.utils.Pub;

import struct.StructException;
import struct.StructPacker;
import struct.StructUnpacker;

public class TUTKCamera extends BaseCamera implements IRegisterIOTCListener {


	/**
	 * Stays 0 until the first init call and is then set to 1, so later calls skip Camera.init.
	 */
	private static int _init = 0;

	public static void init() {

		if (_init == 0) {
			Camera.init();
			_init = 1;
		}
	}

	/**
	 * Each entry from Camera.SearchLAN becomes a CameraSearchInfo of type 1. UID and IP bytes are
	 * turned into strings, and trim strips the surrounding characters at or below the space
	 * character, which includes NUL padding. A null or empty result reports nothing, and a null
	 * listener is skipped for every entry.
	 */
	public static void StartSearch(ICameraSearchListener listener) {

		st_LanSearchInfo arrResp[] = Camera.SearchLAN();
		if (arrResp != null && arrResp.length > 0) {
			for (st_LanSearchInfo resp : arrResp) {
				CameraSearchInfo info = new CameraSearchInfo();
				info.CameraType = 1;
				info.ID = new String(resp.UID).trim();
				info.IP = new String(resp.IP).trim();
				info.port = resp.port;

				if (listener != null) {
					listener.OnSearch(info);

				}
			}
		}
	}

	/**
	 * Only the length is checked, so any 20-character string passes, and a null id throws
	 * NullPointerException.
	 */
	public static boolean IsValidID(String id) {
		return id.length() == 20;
	}

	/**
	 * Four-byte body for requests that carry no real data. playMusic and stopMusic write its first
	 * byte, so every later request that sends this array carries that byte as well.
	 */
	private byte[] _comm_data = new byte[4];

	private ICamera.IWifiParamListener _wifiParamListener = null;
	private ICamera.IWifiScanListener _wifiScanListener = null;
	private ICamera.IRespondListener _respondListener = null;
	private ICamera.IAlarmParamListener _alarmParamListener = null;
	/**
	 * Threshold get and set replies use these two listeners instead of _respondListener, so they
	 * neither replace nor are replaced by the other requests' listener.
	 */
	private ICamera.IRespondListener _extThresListener = null;
	private ICamera.IRespondListener _extSetThresListener = null;

	private static final int PTZ_DELAY = 1500;

	/**
	 * One header object is reused by every QV request; each request sets cmd and datasize before
	 * packing, so its fields always hold the values of the last request sent.
	 */
	private QVConfigStruct _qvConfig = new QVConfigStruct();
	/**
	 * The cached structs below are filled by get replies and then modified and resent by the set
	 * calls. Fields a set call does not take from the bean keep whatever the last reply read, for
	 * example bRecord slots other than 0.
	 */
	private QVMDAlarmStruct _mdAlarm = new QVMDAlarmStruct();
	private QVDateTimeStruct _serverTime = new QVDateTimeStruct();
	private QVMailStruct _mail = new QVMailStruct();
	private QVDiskStateStruct _diskState = new QVDiskStateStruct();
	private QVRecordStruct _record = new QVRecordStruct();

	/**
	 * Collects the record-list pages from 793 replies; searchRecordList clears its eventList
	 * before each new query.
	 */
	public EventListStruct _eventList = new EventListStruct();

	private Camera _tutk = new Camera();

	public TUTKCamera(String name, String id, String user, String pwd) {
		super(name, id, user, pwd);

	}

	@Override
	public void Start() {

		// Disconnecting first lets Start be called again on a connected instance and begin a fresh
		// session. The listener is registered before connect so that callbacks for this session
		// reach this object.
		_tutk.disconnect();
		_tutk.registerIOTCListener(this);
		_tutk.connect(getID());
		_tutk.start(0, getUser(), getPwd());


		// The replies to these three start-up queries (supported streams, device info, audio-out
		// format) have no case in receiveIOCtrlData and fall to its default.
		_tutk.sendIOCtrl(0, 808, AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq.parseContent());
		_tutk.sendIOCtrl(0, 816, AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
		_tutk.sendIOCtrl(0, 810, AVIOCTRLDEFs.SMsgAVIoctrlGetAudioOutFormatReq.parseContent());


	}

	@Override
	public void Stop() {

		_tutk.disconnect();

	}

	@Override
	public void receiveOriginalFrameData(Camera camera, int avChannel, byte[] framehead, int headlen, byte[] data, int dataLen) {

		// Sized for a 1280x720 YUV 4:2:0 frame: 1280*720*3/2 = 1382400 bytes.
		byte[] yuvbuff = new byte[1280 * 720 * 3 / 2];
		int[] wAndh = new int[2];

		NativeCaller.DecodeH264Frame(data, 1, yuvbuff, dataLen, wAndh);

		// The frame header is parsed as a little-endian FrameInfoStruct so that its flags can go
		// to OnH264Data with the raw H.264 data. If the header fails to parse, the frame is not
		// forwarded.
		StructUnpacker up = new StructUnpacker(framehead, ByteOrder.LITTLE_ENDIAN);
		FrameInfoStruct s = new FrameInfoStruct();
		try {
			up.readObject(s);

			OnH264Data(data, dataLen, s.flags);
		} catch (StructException e) {
			e.printStackTrace();
		}

	}
	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {

	}

	@Override
	public void receiveRGBData(Camera camera, int avChannel, byte[] RGBData, int nWidth, int nHeight) {

	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitrate, int framerate, int onlineNm, int framCount, int incompleteFrameCount) {

	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {

		// The session result and the channel result both reach OnParam as raw result codes, with
		// nothing to tell them apart.
		OnParam(resultCode);

	}

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {

		OnParam(resultCode);

	}

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {

		// Each case reads its struct from the start of the payload. The QV cases read the header
		// first and continue from the same position.
		StructUnpacker up = new StructUnpacker(data, ByteOrder.LITTLE_ENDIAN);
		switch (avIOCtrlMsgType) {

			// one page of the record list; endflag marks the last page
			case 793: {
				_eventList.read(up);
				// Only the page with endflag 1 notifies the listener, with code 512 and result 1;
				// earlier pages only add to _eventList.
				if (_eventList.endflag == 1 && _respondListener != null) {

					_respondListener.OnRespondResult(this, 512, 1);
				}

			}
			break;

			// event pushed by the device
			case 8191: {

				EventReportStruct s = new EventReportStruct();
				try {
					up.readObject(s);
					EVCommandDefs.Event event = new EVCommandDefs.Event();
					// The event type is narrowed to short here, while OnAlarm below receives the
					// unnarrowed s.event.
					event.event_type = (short) s.event;
					event.event_time = s.time;
					event.value = s.value;
					// The event is stored under this camera's ID and _eventFileID before the
					// notification and the OnAlarm callback run.
					EventTable.getInstance(Pub.getContext()).Save(this.getID(), this._eventFileID, event.index, event.event_type, s.time,
							s.value);
					Pub.showNotification(Pub.getContext(), this, event.event_type, event.value, event.event_time, 0);
					OnAlarm(s.event);
				} catch (StructException e) {
					e.printStackTrace();
				}

			}
			break;

			// playback control response; on play the result is the playback channel
			case 795: {
				RecordControlRespondStruct s = new RecordControlRespondStruct();
				try {
					up.readObject(s);
					// Only command 16, the one recordPlay sends, is acted on. s.result is used as
					// the AV channel, which is started with the same credentials and then shown.
					if (s.command == 16) {
						_tutk.start(s.result, this.getUser(), this.getPwd());
						_tutk.startShow(s.result);

					}
				} catch (StructException e) {
					e.printStackTrace();
				}
			}
			break;

			case -16775888: {
				SimpleRespondStruct s = new SimpleRespondStruct();
				try {
					// The reply is parsed and then dropped; no listener hears about it.
					up.readObject(s);
				} catch (StructException e) {
					e.printStackTrace();
				}
			}
			break;
			case 819:
			case 835: {
				SimpleRespondStruct s = new SimpleRespondStruct();
				try {
					up.readObject(s);
					if (_respondListener != null) {

						// The listener receives 1 - result: a device result of 0 becomes 1, 1
						// becomes 0, and 2 would become -1.
						_respondListener.OnRespondResult(this, avIOCtrlMsgType, 1 - s.result);
					}
				} catch (StructException e) {
					e.printStackTrace();
				}
			}
			break;
			// current Wi-Fi settings
			case 837: {
				WifiParamStruct s = new WifiParamStruct();
				try {
					up.readObject(s);
					// Writes into the bean stored by getWifiParam. If that call never ran,
					// _wifiBean is null and the NullPointerException is not caught, because only
					// StructException is. Enable is set to 1 whatever the payload says.
					_wifiBean.setAuthtype(s.enctype);
					_wifiBean.setSsid(s.ssid.asCString());
					_wifiBean.setEnable(1);
					if (_respondListener != null) {

						_respondListener.OnRespondResult(this, avIOCtrlMsgType, 1);
					}
				} catch (StructException e) {
					e.printStackTrace();
				}
			}
			break;
			// time zone response, used when the device has no QV time config
			case 929: {
				TimeZoneStruct tz = new TimeZoneStruct();
				try {
					up.readObject(tz);
					// This reply carries no clock, so now is 0. nGMTDiff is multiplied by 60, so
					// 480 becomes 28800, and the TZ path of setTimeParam divides by 60 again.
					_dateBean.setNow(0);
					_dateBean.setTz(tz.nGMTDiff * 60);
					if (_respondListener != null) {
						// Reported under the date-and-time sub-command, so the listener sees the
						// same code as on the QV date path.
						_respondListener.OnRespondResult(this, 268435763, 1);
					}
				} catch (StructException e) {
					e.printStackTrace();
				}
			}
			break;
			// Wi-Fi scan result; a null bean marks the end of the list
			case 833: {

				WifiAPListStruct s = new WifiAPListStruct();
				s.read(up);
				// s.count drives the loop; the closing null is sent even when count is 0, so the
				// listener always gets an end marker.
				for (int i = 0; i < s.count; i++) {
					WifiScanBean bean = new WifiScanBean();
					bean.setSecurity(s.list[i].enctype);
					bean.setSsid(s.list[i].ssid.asCString());
					bean.setDbm0(s.list[i].signal);
					if (_wifiScanListener != null) {
						_wifiScanListener.OnScanResult(this, bean);
					}
				}

				if (_wifiScanListener != null) {
					_wifiScanListener.OnScanResult(this, null);
				}

			}
			break;

			// QV config get response
			case -16775933: {
				QVConfigRespondStruct respond = new QVConfigRespondStruct();
				try {
					up.readObject(respond);
					// The header has been consumed, so receiveQVConfig reads the sub-command
					// payload from the unpacker's current position.
					this.receiveQVConfig(up, respond);
				} catch (StructException e) {
					e.printStackTrace();
				}
			}
			break;
			// QV config set response
			case -16775931: {
				QVConfigRespondStruct respond = new QVConfigRespondStruct();
				try {
					up.readObject(respond);
					if (_respondListener != null) {

						// Reports the header's own sub-command, not the message type, with the
						// result inverted as 1 - result.
						_respondListener.OnRespondResult(this, respond.cmd, 1 - respond.result);

					}
				} catch (StructException e) {
					e.printStackTrace();
				}
			}
			break;
			case -16775905: {

				if (_respondListener != null) {
					// Reported as a date-and-time success without reading any payload.
					_respondListener.OnRespondResult(this, 268435763, 1);
				}
			}
			break;

			case -16775863: {
				try {
					// _extInfo belongs to BaseCamera. It is filled in place, and the OnCustom call
					// then signals that it changed.
					up.readObject(_extInfo);
					OnCustom(16, 0);
				} catch (StructException e) {
					e.printStackTrace();
				}
			}
			break;
			case -16775861: {
				try {
					up.readObject(_extThres);
					if (_extThresListener != null) {
						// The listener always gets code 279 with 0 after a successful parse; the
						// thresholds themselves stay in _extThres.
						_extThresListener.OnRespondResult(this, 279, 0);
					}
				} catch (StructException e) {
					e.printStackTrace();
				}
			}
			break;
			case -16775859: {
				SimpleRespondStruct s = new SimpleRespondStruct();
				try {
					up.readObject(s);
					if (_extSetThresListener != null) {
						// Unlike the other simple replies, the raw result is passed on here
						// without inversion.
						_extSetThresListener.OnRespondResult(this, 280, s.result);
					}
				} catch (StructException e) {
					e.printStackTrace();
				}

			}
			break;

			default:
				break;
		}

	}

	/**
	 * Dispatches on the sub-command in the reply header. Sub-commands with no case here are
	 * ignored and notify no listener.
	 */
	private void receiveQVConfig(StructUnpacker up, QVConfigRespondStruct respond) {
		switch (respond.cmd) {
			// date and time
			case 268435763: {
				// an empty answer means the device only supports the time zone request
				if (respond.datasize == 0) {
					// The flag steers the next setTimeParam onto the time-zone path. The reply to
					// request 928 is handled by case 929 in receiveIOCtrlData, which fills
					// _dateBean.
					_setTimeZone = true;
					_tutk.sendIOCtrl(0, 928, _comm_data);
					return;
				}
				try {
					up.readObject(this._serverTime);
					_setTimeZone = false;
					// utc_time and timezone are copied as they are, with no unit conversion,
					// unlike the 929 path that multiplies by 60.
					_dateBean.setNow(_serverTime.utc_time);
					_dateBean.setTz(_serverTime.timezone);
					if (_respondListener != null) {

						_respondListener.OnRespondResult(this, 268435763, 1);
					}

				} catch (StructException e) {
					e.printStackTrace();
				}

			}
			break;

			// mail settings
			case 268435493: {
				try {
					up.readObject(_mail);
					_mailBean.setSvr(_mail.csEmailServer.asCString());
					_mailBean.setSender(_mail.csEmailFrom.asCString());
					_mailBean.setReceiver1(_mail.csEmailTo0.asCString());
					_mailBean.setReceiver2(_mail.csEmailTo1.asCString());
					_mailBean.setReceiver3(_mail.csEmailTo2.asCString());
					_mailBean.setPort(_mail.port);
					_mailBean.setSsl(_mail.ssl);
					_mailBean.setAuth(_mail.logintype);
					// The login user is filled from csEmailFrom, the same field as the sender.
					_mailBean.setUser(_mail.csEmailFrom.asCString());
					_mailBean.setPwd(_mail.csEmailPass.asCString());
					if (_respondListener != null) {
						_respondListener.OnRespondResult(this, 268435493, 1);
					}
				} catch (StructException e) {
					e.printStackTrace();
				}
			}
			break;
			// disk state; reported once the record settings have arrived too
			case 268435478: {
				try {
					up.readObject(_diskState);
					// The load flags pair this reply with the record-settings reply. getStoreParam
					// clears both flags and sends both requests, so only whichever reply arrives
					// second finds the other flag set and notifies, using its own sub-command
					// code.
					_diskState.load = 1;
					// Only the first disk slot is used. Sizes are divided by 1048576 with integer
					// division, so 31457280000 becomes 30000 and then an int.
					long free = _diskState.DISKFreeSize[0] / (1024 * 1024);
					long total = _diskState.DISKTotalSize[0] / (1024 * 1024);

					_sdcardBean.setSdfree((int) free);
					_sdcardBean.setSdtotal((int) total);

					// Status is 1 only when the divided total is positive, so a total below
					// 1048576 reports 0.
					if (total > 0) {
						_sdcardBean.setRecord_sd_status(1);
					} else {
						_sdcardBean.setRecord_sd_status(0);
					}

					if (_record.load == 1 && _respondListener != null) {
						_respondListener.OnRespondResult(this, 268435478, 1);
					}
				} catch (StructException e) {
					e.printStackTrace();
				}
			}
			break;
			// record settings; reported once the disk state has arrived too
			case 268435473: {
				try {
					up.readObject(_record);
					_record.load = 1;
					// Enabled is always reported as 1, whatever the device sent.
					_sdcardBean.setRecord_conver_enable(1);
					_sdcardBean.setRecord_time_enable(_record.enable);
					_sdcardBean.setRecord_timer(_record.PackTime);
					if (_diskState.load == 1 && _respondListener != null) {
						_respondListener.OnRespondResult(this, 268435473, 1);
					}
				} catch (StructException e) {
					e.printStackTrace();
				}
			}
			break;
			// motion detection alarm
			case 268435480: {
				try {
					up.readObject(_mdAlarm);
					AlermBean bean = new AlermBean();
					bean.setMotion_armed(_mdAlarm.bEnable);
					bean.setMail(_mdAlarm.bSendEmail);
					bean.setMotion_sensitivity(_mdAlarm.Sensitive);
					// Only the first bRecord slot reaches the bean, and a new bean is built for
					// each reply.
					bean.setRecord(_mdAlarm.bRecord[0]);
					if (_alarmParamListener != null) {
						_alarmParamListener.OnAlarmParam(this, bean);
					}

				} catch (StructException e) {
					e.printStackTrace();
				}
			}
			break;
			case 512: {
				// Sub-command 512, the code formatTF sends, is answered with result 1 without
				// reading any payload.
				if (_respondListener != null) {
					_respondListener.OnRespondResult(this, 512, 1);
				}
			}
			break;
			default:
				break;
		}

	}

	/**
	 * Set by the date-and-time reply. It is false until that reply arrives, so setTimeParam takes
	 * the QV path before any getTimeParam.
	 */
	private boolean _setTimeZone = false;
	/**
	 * These beans stay null until the matching get call stores them; the replies write into them
	 * in place.
	 */
	private WifiBean _wifiBean = null;
	private DateBean _dateBean = null;
	private MailBean _mailBean = null;
	private SdcardBean _sdcardBean = null;

	@Override
	public void StartVideo(IDataListener listener) {
		// The listener argument is not stored; video is shown from channel 0.
		_tutk.startShow(0);
	}

	@Override
	public void StopVideo() {
		_tutk.stopShow(0);
	}

	@Override
	public void StartAudio() {
		// Unmuting comes before listening, and StopAudio mutes before it stops listening.
		_tutk.SetMute(0, false);
		_tutk.startListening(0);
	}

	@Override
	public void StopAudio() {
		_tutk.SetMute(0, true);
		_tutk.stopListening(0);
	}

	@Override
	public void StartTalk() {

		_tutk.startSpeaking(0);
	}

	@Override
	public void TalkAudioData(byte[] data, int len) {

	}

	@Override
	public void StopTalk() {
		_tutk.stopSpeaking(0);

	}

	@Override
	public void getWifiParam(WifiBean bean, IRespondListener listener) {

		if (_tutk != null) {
			// The bean and listener are stored before the request goes out, so the 837 reply finds
			// them in place.
			_wifiBean = bean;
			_respondListener = listener;
			_tutk.sendIOCtrl(0, 836, _comm_data);
		}
	}

	@Override
	public void wifiScan(IWifiScanListener listener) {
		if (_tutk != null) {
			_wifiScanListener = listener;
			_tutk.sendIOCtrl(0, 832, _comm_data);
		}
	}

	@Override
	public void setWifiParam(WifiBean bean, IRespondListener listener) {
		if (_tutk != null) {
			_respondListener = listener;
			// Authtype and mode are narrowed to bytes, so values above 127 wrap.
			StructPacker packer = new StructPacker(ByteOrder.LITTLE_ENDIAN);
			WifiSettingStruct s = new WifiSettingStruct();
			s.ssid.setString(bean.getSsid());
			s.password.setString(bean.getWpa_psk());
			s.enctype = (byte) bean.getAuthtype();
			s.mode = (byte) bean.getMode();

			try {
				_tutk.sendIOCtrl(0, 834, packer.pack(s));
			} catch (StructException e) {
				e.printStackTrace();
			}

		}

	}

	@Override
	public void setPassword(String newPwd, String oldPwd, IRespondListener listener) {
		if (_tutk != null) {
			_respondListener = listener;
			StructPacker packer = new StructPacker(ByteOrder.LITTLE_ENDIAN);
			PasswordSettingStruct s = new PasswordSettingStruct();
			s.newPassword.setString(newPwd);
			s.oldPassword.setString(oldPwd);
			try {
				_tutk.sendIOCtrl(0, 818, packer.pack(s));
			} catch (StructException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void getAlarmParam(IAlarmParamListener listener) {
		if (_tutk != null) {
			_alarmParamListener = listener;
			StructPacker packer = new StructPacker(ByteOrder.LITTLE_ENDIAN);
			// Get requests send the header alone, with datasize set to the size of the struct
			// expected back; the reply arrives through case 268435480 of receiveQVConfig.
			_qvConfig.cmd = 268435480;
			try {
				_qvConfig.datasize = QVMDAlarmStruct.struct_size;
				_tutk.sendIOCtrl(0, -16775934, packer.pack(_qvConfig));
			} catch (StructException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setAlarmParam(AlermBean bean, IRespondListener listener) {

		if (_tutk != null) {
			_respondListener = listener;
			StructPacker packer = new StructPacker(ByteOrder.LITTLE_ENDIAN);
			// The set request uses sub-command 285, not the get code. The header and struct are
			// packed back to back, and the set response reports 285 back to the listener.
			_qvConfig.cmd = 285;
			_qvConfig.datasize = QVMDAlarmStruct.struct_size;
			_mdAlarm.dwSize = QVMDAlarmStruct.struct_size;
			_mdAlarm.bEnable = (byte) bean.getMotion_armed();
			_mdAlarm.bRecord[0] = (byte) bean.getRecord();
			_mdAlarm.bSendEmail = (byte) bean.getMail();
			_mdAlarm.Sensitive = (byte) bean.getMotion_sensitivity();
			// Always 1 for every set, whatever the bean holds.
			_mdAlarm.bSaveFlash = 1;


			try {
				packer.writeObject(_qvConfig);
				packer.writeObject(_mdAlarm);
				_tutk.sendIOCtrl(0, -16775932, packer.toArray());
			} catch (StructException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void getTimeParam(DateBean bean, IRespondListener listener) {
		if (_tutk != null) {
			_respondListener = listener;
			_dateBean = bean;

			StructPacker packer = new StructPacker(ByteOrder.LITTLE_ENDIAN);
			_qvConfig.cmd = 268435763;
			try {
				_qvConfig.datasize = QVDateTimeStruct.struct_size;
				_tutk.sendIOCtrl(0, -16775934, packer.pack(_qvConfig));
			} catch (StructException e) {
				e.printStackTrace();
			}

		}

	}

	@Override
	public void setTimeParam(DateBean bean, IRespondListener listener) {
		if (_tutk != null) {
			_respondListener = listener;
			// The path depends on the last date-and-time reply. The time-zone path divides tz by
			// 60 with integer division, so 28800 sends 480, and a sub-minute remainder is dropped.
			if (_setTimeZone) {
				TimeZoneStruct timezone = new TimeZoneStruct();
				timezone.cbSize = 268;
				timezone.nIsSupportTimeZone = 1;
				timezone.nGMTDiff = bean.getTz() / 60;

				StructPacker packer = new StructPacker(ByteOrder.LITTLE_ENDIAN);
				try {
					packer.writeObject(timezone);
					_tutk.sendIOCtrl(0, 944, packer.toArray());
				} catch (StructException e) {
					e.printStackTrace();
				}
				// The clock is sent in a separate timing request only when the bean's time is
				// non-zero; otherwise only the time zone changes.
				if (bean.getNow() != 0) {
					StructPacker packer1 = new StructPacker(ByteOrder.LITTLE_ENDIAN);
					TimingStruct s = new TimingStruct();
					s.channel = 0;
					s.size = 16;
					s.time = bean.getNow();
					try {
						packer1.writeObject(s);
						_tutk.sendIOCtrl(0, -16775906, packer1.toArray());
					} catch (StructException e) {
						e.printStackTrace();
					}
				}
			} else {
				StructPacker packer = new StructPacker(ByteOrder.LITTLE_ENDIAN);
				_qvConfig.cmd = 307;
				_qvConfig.datasize = QVDateTimeStruct.struct_size;
				_serverTime.dwSize = QVDateTimeStruct.struct_size;
				// Both mask bits are set normally. A zero utc_time leaves only bit 2, dropping bit
				// 1, the bit the code sets only together with a non-zero time.
				_serverTime.set_mask = 1 | 2;
				_serverTime.utc_time = bean.getNow();
				if (_serverTime.utc_time == 0) {
					_serverTime.set_mask = 2;
				}
				_serverTime.timezone = bean.getTz();
				try {
					packer.writeObject(_qvConfig);
					packer.writeObject(_serverTime);
					_tutk.sendIOCtrl(0, -16775932, packer.toArray());
				} catch (StructException e) {
					e.printStackTrace();
				}


			}

		}

	}

	@Override
	public void getMailParam(MailBean bean, IRespondListener listener) {
		if (_tutk != null) {

			_respondListener = listener;
			_mailBean = bean;

			StructPacker packer = new StructPacker(ByteOrder.LITTLE_ENDIAN);
			_qvConfig.cmd = 268435493;
			try {
				_qvConfig.datasize = QVMailStruct.struct_size;
				_tutk.sendIOCtrl(0, -16775934, packer.pack(_qvConfig));
			} catch (StructException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setMailParam(MailBean bean, IRespondListener listener) {
		if (_tutk != null) {

			_respondListener = listener;
			StructPacker packer = new StructPacker(ByteOrder.LITTLE_ENDIAN);
			_qvConfig.cmd = 300;
			_qvConfig.datasize = QVMailStruct.struct_size;
			// ssl is taken from the bean, but logintype is not, so it goes out as last read by
			// getMailParam.
			_mail.dwSize = QVMailStruct.struct_size;
			_mail.csEmailServer.setString(bean.getSvr());
			_mail.csEmailFrom.setString(bean.getSender());
			_mail.csEmailTo0.setString(bean.getReceiver1());
			_mail.csEmailTo1.setString(bean.getReceiver2());
			_mail.csEmailTo2.setString(bean.getReceiver3());
			_mail.port = bean.getPort();
			_mail.ssl = (byte) bean.getSsl();
			_mail.csEmailPass.setString(bean.getPwd());
			try {
				packer.writeObject(_qvConfig);
				packer.writeObject(_mail);
				_tutk.sendIOCtrl(0, -16775932, packer.toArray());
			} catch (StructException e) {
				e.printStackTrace();
			}
		}


	}

	@Override
	public void getStoreParam(SdcardBean bean, IRespondListener listener) {
		if (_tutk != null) {

			_respondListener = listener;
			// Both load flags are cleared before the two requests so that the paired replies in
			// receiveQVConfig produce a single notification.
			_diskState.load = 0;
			_record.load = 0;
			_sdcardBean = bean;
			StructPacker packer = new StructPacker(ByteOrder.LITTLE_ENDIAN);
			_qvConfig.cmd = 268435478;
			try {
				_qvConfig.datasize = QVDiskStateStruct.struct_size;
				_tutk.sendIOCtrl(0, -16775934, packer.pack(_qvConfig));
			} catch (StructException e) {
				e.printStackTrace();
			}

			// A separate packer builds the second request, and _qvConfig is updated again before
			// it is packed.
			StructPacker packer1 = new StructPacker(ByteOrder.LITTLE_ENDIAN);
			_qvConfig.cmd = 268435473;
			try {
				_qvConfig.datasize = QVRecordStruct.struct_size;
				_tutk.sendIOCtrl(0, -16775934, packer1.pack(_qvConfig));
			} catch (StructException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public void setStoreParam(SdcardBean bean, IRespondListener listener) {
		if (_tutk != null) {

			_respondListener = listener;
			StructPacker packer = new StructPacker(ByteOrder.LITTLE_ENDIAN);
			// The cached _record is resent with only enable, PackTime, dwSize and bSaveFlash
			// changed; its other fields keep their last-read values.
			_qvConfig.cmd = 278;
			_qvConfig.datasize = QVRecordStruct.struct_size;
			_record.dwSize = QVRecordStruct.struct_size;
			_record.enable = (byte) bean.getRecord_time_enable();
			_record.PackTime = (byte) bean.getRecord_timer();
			_record.bSaveFlash = 1;
			try {
				packer.writeObject(_qvConfig);
				packer.writeObject(_record);
				_tutk.sendIOCtrl(0, -16775932, packer.toArray());
			} catch (StructException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public void querystorageState(IRespondListener listener) {

	}

	@Override
	public void formatTF(IRespondListener listener) {
		if (_tutk != null) {

			_respondListener = listener;
			StructPacker packer = new StructPacker(ByteOrder.LITTLE_ENDIAN);
			_qvConfig.cmd = 512;
			_qvConfig.datasize = QVTFOperationStruct.struct_size;
			QVTFOperationStruct s = new QVTFOperationStruct();
			s.dwSize = QVTFOperationStruct.struct_size;
			s.chn = 0;
			// The TF operation is sent as opt 3 on channel 0 under sub-command 512.
			s.opt = 3;
			try {
				packer.writeObject(_qvConfig);
				packer.writeObject(s);
				_tutk.sendIOCtrl(0, -16775932, packer.toArray());
			} catch (StructException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public void setResolution(int resolution) {

		_quality = resolution;
		if (_tutk != null) {
			// The stream-quality byte is resolution + 1, so 0 sends 1. _quality stores the raw
			// resolution and is shared with setVideoQuality.
			_tutk.sendIOCtrl(0, 800, AVIOCTRLDEFs.SMsgAVIoctrlSetStreamCtrlReq.parseContent(0, (byte) (resolution + 1)));
		}

	}

	@Override
	public void setVideoQuality(int quality) {
		_quality = quality;
		if (_tutk != null) {

			// Quality is mapped in steps of 20 with integer division: 100 gives 0, 60 gives 2, 50
			// gives 3 and 0 gives 5.
			int val = 5 - quality / 20;
			_tutk.sendIOCtrl(0, 800, AVIOCTRLDEFs.SMsgAVIoctrlSetStreamCtrlReq.parseContent(0, (byte) (val)));
		}

	}

	@Override
	public void ptzControl(int command) {
		if (_tutk != null) {

			int ptz = 1;

			// Commands 0, 2, 4 and 6 map to controls 1, 2, 3 and 6; any other command keeps the
			// initial 1.
			switch (command) {
				case 0:
					ptz = 1;
					break;
				case 2:
					ptz = 2;
					break;
				case 4:
					ptz = 3;
					break;
				case 6:
					ptz = 6;
					break;
				default:
					break;
			}

			StructPacker packer = new StructPacker(ByteOrder.LITTLE_ENDIAN);
			PTZControlStruct s = new PTZControlStruct();
			s.control = (byte) ptz;
			s.speed = 8;
			try {
				packer.writeObject(s);

				_tutk.sendIOCtrl(0, 4097, packer.toArray());
			} catch (StructException e) {
				e.printStackTrace();
			}

			// send a stop command after the delay
			new Handler().postDelayed(new Runnable() {
				public void run() {
					StructPacker packer = new StructPacker(ByteOrder.LITTLE_ENDIAN);
					PTZControlStruct s = new PTZControlStruct();
					s.control = 0;
					s.speed = 8;
					try {
						packer.writeObject(s);
						_tutk.sendIOCtrl(0, 4097, packer.toArray());
					} catch (StructException e) {
						e.printStackTrace();
					}

				}
			}, PTZ_DELAY);


		}

	}

	@Override
	public void searchRecordList(long beginTime, long endTime, IRespondListener listener) {
		if (_tutk != null) {

			_respondListener = listener;
			// The list is cleared before the request so that the 793 pages of this query are not
			// mixed with earlier results.
			_eventList.eventList.clear();
			StructPacker packer = new StructPacker(ByteOrder.LITTLE_ENDIAN);
			SearchRecordRequestStruct s = new SearchRecordRequestStruct();
			s.setBeginTime(beginTime);
			s.setEndTime(endTime);
			try {
				packer.writeObject(s);
				_tutk.sendIOCtrl(0, 792, packer.toArray());
			} catch (StructException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void recordPlay(String fileName) {
		if (_tutk != null) {

			StructPacker packer = new StructPacker(ByteOrder.LITTLE_ENDIAN);
			RecordControlStruct s = new RecordControlStruct();
			s.channel = 0;
			s.command = 16;
			// The file name is parsed into the day-time field that selects the recording. The 795
			// reply then starts playback on the channel it returns.
			s.stTimeDay.parse(fileName);
			try {
				packer.writeObject(s);
				_tutk.sendIOCtrl(0, 794, packer.toArray());
			} catch (StructException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void recordStop() {
		if (_tutk != null) {

			StructPacker packer = new StructPacker(ByteOrder.LITTLE_ENDIAN);
			RecordControlStruct s = new RecordControlStruct();
			s.channel = 0;
			// Command 1 asks the device to end playback; the 795 handler acts only on command 16,
			// so this reply starts nothing.
			s.command = 1;
			try {
				packer.writeObject(s);
				_tutk.sendIOCtrl(0, 794, packer.toArray());
			} catch (StructException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public void getCaps(IRespondListener listener) {

	}

	@Override
	public void setLanguage(int lang, IRespondListener listener) {

	}

	@Override
	public void getExtThres(IRespondListener listener) {
		_extThresListener = listener;
		// The reply arrives as -16775861, which fills _extThres and notifies _extThresListener.
		_tutk.sendIOCtrl(0, -16775862, _comm_data);
	}

	@Override
	public void setExtThres(IRespondListener listener) {
		_extSetThresListener = listener;
		if (_tutk != null) {
			StructPacker packer = new StructPacker(ByteOrder.LITTLE_ENDIAN);
			try {
				// _extThres is sent as it stands, usually as filled by getExtThres and then
				// changed elsewhere.
				packer.writeObject(_extThres);
				_tutk.sendIOCtrl(0, -16775860, packer.toArray());
			} catch (StructException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void playMusic(int index, IRespondListener listener) {
		// Only the first byte of the shared array is changed; the other three bytes go out with
		// whatever they already hold.
		_comm_data[0] = 1;
		_tutk.sendIOCtrl(0, -16775895, _comm_data);
	}

	@Override
	public void stopMusic(int index, IRespondListener listener) {
		// Writes 2 into the same byte that playMusic sets to 1, and sends the same message type.
		_comm_data[0] = 2;
		_tutk.sendIOCtrl(0, -16775895, _comm_data);
	}

	@Override
	public void delEvents(int[] data, IRespondListener listener) {

	}

	@Override
	public void enablePairing(IRespondListener listener) {

	}

	@Override
	public void searchRecords(int beginTime, int endTime, int with_snap, IRespondListener listener) {

	}

	@Override
	public void searchEvents(int beginIndex, int endIndex, IRespondListener listener) {

	}

	@Override
	public void stopDownRecord(IDownloadListener listener) {

	}

	@Override
	public void queryEventInfo(IRespondListener listener) {

	}

	@Override
	public void downRecord(int utc_time, int offset, IDownloadListener listener) {

	}

	@Override
	public void queryWifiResult(IRespondListener listener) {

	}

	@Override
	public void clearListener() {

	}

	@Override
	public void setBrightness(int value, IRespondListener listener) {

	}

	@Override
	public void setContrast(int value, IRespondListener listener) {

	}

	@Override
	public void setShowOSD(int value, IRespondListener listener) {

	}

	@Override
	public void setRotate(int value, IRespondListener listener) {

	}

	@Override
	public void RequestParams(IRespondListener listener) {

	}

	@Override
	public void setWiFiName(String value, IRespondListener listener) {

	}

	@Override
	public int getBrightness() {
		return 0;
	}

	@Override
	public int getContrast() {
		return 0;
	}

	@Override
	public int getShowOSD() {
		return 0;
	}

	@Override
	public int getRotate() {
		return 0;
	}

	@Override
	public String getWiFiName() {
		return null;
	}

	@Override
	public String getDefaultWiFiName() {
		return null;
	}

	@Override
	public void queryEventList(int beginIndex, int endIndex, IRespondListener listener) {

	}

	@Override
	public void queryEvent(int index, String pathName, IRespondListener listener) {

	}

	@Override
	public void timing() {

	}

	@Override
	public void setRssi(int level) {

	}

	@Override
	public void setSensor(int value, IRespondListener listener) {

	}

	@Override
	public void queryDeviceInfo(IRespondListener listener) {

	}

	@Override
	public void upgradeDevice(IRespondListener listener) {

	}

	@Override
	public void upgradeCheck(IRespondListener listener) {

	}

	@Override
	public void setLightValue(int white, int yellow, int type, IRespondListener listener) {

	}

	@Override
	public void queryLightValue(IRespondListener listener) {

	}

	@Override
	public void getImageParam(IRespondListener listener) {

	}

	@Override
	public void setImageParam(int powerfreq, IRespondListener listener) {

	}

	@Override
	public void snapShot(IRespondListener listener) {

	}

	@Override
	public void startRecord(IRespondListener listener) {

	}

	@Override
	public void stopRecord(IRespondListener listener) {

	}

	@Override
	public void StartVideoYUV(IYUVDataListener listener) {

	}

}
