/*
 * Drives one camera through the static EVNet bridge. Requests go out as EVNet commands with their
 * int arguments packed little-endian. Replies come back through OnCommand, which decodes them into
 * DeviceParams, storage state, event info and event lists, then calls the listener stored by the
 * matching request. Listeners are kept in fields, so a reply reaches whichever listener the latest
 * request of that kind set. Many interface methods have empty bodies and do nothing.
 */
package com.fendavex.evnet;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import com.fendavex.basecamera.ICamera;
import com.fendavex.bean.AlermBean;
import com.fendavex.bean.DateBean;
import com.fendavex.bean.MailBean;
import com.fendavex.bean.SdcardBean;
import com.fendavex.bean.WifiBean;
import com.fendavex.camera.EVBaseCamera;
import com.fendavex.struct.EVCommandDefs;
import com.fendavex.table.EventTable;
import com.fendavex.table.RecordTable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import object.p2pipcam.utils.Pub;

import struct.StructException;
import struct.StructPacker;
import struct.StructUnpacker;

public class DCamera extends EVBaseCamera {
	public static final int		EV_COMMAND_REQ_PARAMS =  1;
	public static final int		EV_COMMAND_SET_PARAMS =  2;
	public static final int		EV_COMMAND_GET_STORAGE =  3;
	public static final int		EV_COMMAND_TIMING =  4;
	public static final int		EV_COMMAND_START_VIDEO = 0x11;
	public static final int		EV_COMMAND_STOP_VIDEO = 0x12;
	public static final int		EV_COMMAND_START_AUDO = 0x13;
	public static final int		EV_COMMAND_STOP_AUDIO = 0x14;
	public static final int		EV_COMMAND_START_TALK = 0x15;
	public static final int		EV_COMMAND_STOP_TALK = 0x16;
	public static final int		EV_COMMAND_START_RECORD = 0x17;
	public static final int		EV_COMMAND_STOP_RECORD = 0x18;
	public static final int		EV_COMMAND_SNAP = 0x19;
	public static final int		EV_COMMAND_GET_CAPS = 0x101;
	public static final int		EV_COMMAND_GET_EVENTS = 0x102;
	public static final int		EV_COMMAND_DOWN_RECORD = 0x103;
	public static final int		EV_COMMAND_SEARCH_RECORD = 0x104;
	public static final int		EV_COMMAND_DOWNLOAD_RECORD = 0x105;
	public static final int		EV_COMMAND_STOP_DOWN_RECORD = 0x106;
	public static final int		EV_COMMAND_DEL_EVENTS = 0x107;

	/**
	 * When false, downRecord gives up after the first -2 result instead of retrying.
	 */
	private boolean				is_down_record = false;

	public DCamera(String name, String id, String user, String pwd) {
		super(name, id, user, pwd);
		EVNet.SetCamera(this);
	}
	
	/**
	 * Each param becomes four little-endian bytes, so the two ints from timing make an 8-byte
	 * payload; if packing throws, the error is printed and nothing is sent.
	 */
	private void sendCommand(int cmd, int... params) {
		StructPacker packer = new StructPacker(ByteOrder.LITTLE_ENDIAN);
		try {
			for (int param : params)
				packer.writeInt(param);
			byte[] data = packer.toArray();
			EVNet.Command(cmd, data, data.length);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private int sendCustomRequest(int command) {
		return EVNet.RequestCustomData(command, null, 0);
	}
	
	/**
	 * Returns EVNet's result, or 0 when packing fails, so a caller cannot tell a packing failure
	 * from a result of 0.
	 */
	private int sendCustomRequest(int command, int... params) {
		StructPacker packer = new StructPacker(ByteOrder.LITTLE_ENDIAN);
		try {
			for (int param : params)
				packer.writeInt(param);
			byte[] data = packer.toArray();
			return EVNet.RequestCustomData(command, data, data.length);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * Fills the shared DeviceParams in place; the set methods below compare against these same
	 * values and resend them.
	 */
	private void onParams(StructUnpacker up) {
		try {
			up.readObject(DeviceParams);
		} catch (StructException e) {
			e.printStackTrace();
		}
	}
	
	private void onStorage(StructUnpacker up) {
		try {
			up.readObject(_storageStateStruct);
			if (_storageStateStruct.record_state>0) {
				_isRecording = true;
				Date date = new Date();
				long ms = date.getTime();
				// A duration below 0 or above 3600 seconds is treated as 0, so the start time
				// becomes now; with 90 seconds and a clock of 1000000 s, the start is 999910.
				if (_storageStateStruct.record_duration<0) _storageStateStruct.record_duration=0;
				if (_storageStateStruct.record_duration>3600) _storageStateStruct.record_duration=0;
				_startRecordTime = (int)(ms/1000)-_storageStateStruct.record_duration;
			} else {
				_isRecording = false;
			}
		} catch (StructException e) {
			e.printStackTrace();
		}
	}
	
	private void onEventInfo(StructUnpacker up) {
		try {
			EVCommandDefs.EVCommonResp data=new EVCommandDefs.EVCommonResp();
			up.readObject(data);
			// The file ID kept here keys SaveEvent and the record lookup in downRecord; data0 is
			// the total passed to the listener.
			_eventFileID = data.data1;
			Log.i("Event", String.format("total:%d id:%d", data.data0, _eventFileID));
			if (_queryEventInfoListener!=null) {
				_queryEventInfoListener.OnRespondResult(this, data.command, data.data0);
			}
		} catch (StructException e) {
			e.printStackTrace();
		}
	}
	
	// Sequence 1: the event (20 bytes) follows, then its picture, which is stored for the event.
	private void onEvent(StructUnpacker up, byte[] data, int len) {
		try {
			int sequence = up.readInt();
			// Any sequence other than 1 carries no event and is handed to the listener with
			// command 0 and the sequence as result.
			if (sequence!=1) {
				if (_queryEventListener!=null) {
					_queryEventListener.OnRespondResult(this, 0, sequence);
				}
			} else {
				event = new EVCommandDefs.Event();
				up.readObject(event);
				picturePathName = getPicturePath(event);
				FileOutputStream out = new FileOutputStream(picturePathName);
				// The picture starts 24 bytes in, after the 4-byte sequence and the 20-byte event,
				// and runs to len.
				out.write(data, 24, len - 24);
				out.close();
				SaveEvent();
				// Reports command 266 with the stored event's index as the result.
				if (_queryEventListener!=null) {
					_queryEventListener.OnRespondResult(this, 266, event.index);
				}
			}

		} catch (IOException | StructException e) {
			e.printStackTrace();
		}
	}

	// The event list: the count, then the events, which GetEvents() then holds.
	private void onEvents(StructUnpacker up) {
		// last stays -1 when no event is read; count is the value read from the reply, and it is
		// reported even if parsing fails partway.
		int last = -1, count = 0;
		try {
			count = up.readInt();
			for (int i = 0; i < count; i++) {
				EVCommandDefs.Event ev = new EVCommandDefs.Event();
				up.readObject(ev);
				synchronized (_events) {
					_events.add(ev);
				}
				last = ev.index;
			}
		} catch (IOException | StructException e) {
			e.printStackTrace();
		}
		// Both listeners get the same result, so a list query and a search each receive the reply,
		// whichever of them asked.
		if (_queryEventsListener!=null) {
			_queryEventsListener.OnRespondResult(this, last, count);
		}
		if (_searchEventsListener!=null) {
			_searchEventsListener.OnRespondResult(this, last, count);
		}
	}
	
	/**
	 * Stores the last event parsed by onEvent, with the current file ID and picture path, so it
	 * must run after onEvent.
	 */
	public void SaveEvent() {
		EventTable.getInstance(Pub.getContext()).Save(getID(), _eventFileID, event, picturePathName);
	}
	
	/**
	 * Any incoming command marks the camera online; the unpacker is only built when len is
	 * positive and otherwise stays null. Other commands skip the switch and only reach the
	 * one-shot listener.
	 */
	public void OnCommand(int command, byte[] data, int len) {
		this._isOnline=true;
		Log.i("EVNet", String.format("OnCommand:0x%X len:%d", command, len));
		StructUnpacker up=null;
		if (len>0) up = new StructUnpacker(data, ByteOrder.LITTLE_ENDIAN);
		switch(command) {
		case EV_COMMAND_REQ_PARAMS:
			onParams(up);
			break;
			
		case EV_COMMAND_GET_STORAGE:
			onStorage(up);
			break;

		case 264:
			onEventInfo(up);
			break;
			
		case 266:
			onEvent(up, data, len);
			break;

		case EV_COMMAND_GET_EVENTS:
			onEvents(up);
			break;
		}
		
		// The listener is cleared before it runs, so a callback that makes a new request can set a
		// fresh listener without it being wiped; it fires for whatever command arrives next, with
		// result 0.
		if (_commandListener!=null) {
			IRespondListener r;
			r = _commandListener;
			_commandListener=null;
			r.OnRespondResult(this, command, 0);
		}		
	}

	public void OnNotify(int event, int param) {
	}
	
	/**
	 * Marks the camera online before any reply has arrived, then starts the EVNet layer; Stop
	 * tears that layer down.
	 */
	@Override
	public void Start() {
		_isOnline=true;
		EVNet.Initial();	
	}

	@Override
	public void Stop() {
		EVNet.Deinitial();
	}

	/**
	 * Keeps the listener in _videoDataListener before starting the stream; StopVideo clears it
	 * first.
	 */
	@Override
	public void StartVideo(IDataListener videoDataListener) {
		_videoDataListener = videoDataListener;
		EVNet.StartVideo();
	}

	@Override
	public void StopVideo() {
		_videoDataListener=null;
		EVNet.StopVideo();
	}

	@Override
	public void StartAudio() {
	}

	@Override
	public void StopAudio() {
	}

	@Override
	public void StartTalk() {
	}

	@Override
	public void TalkAudioData(byte[] data, int len) {
	}

	@Override
	public void StopTalk() {
	}

	@Override
	public void clearListener() {
	}

	@Override
	public void getWifiParam(WifiBean wifi, IRespondListener listener) {
	}

	@Override
	public void setWifiParam(WifiBean wifi, IRespondListener listener) {
	}

	@Override
	public void wifiScan(IWifiScanListener listener) {
	}

	@Override
	public void queryWifiResult(IRespondListener listener) {
	}

	@Override
	public void setPassword(String newpwd, String oldpwd, IRespondListener listener) {
	}

	@Override
	public void getAlarmParam(IAlarmParamListener listener) {
	}

	@Override
	public void setAlarmParam(AlermBean alarm, IRespondListener listener) {
	}

	@Override
	public void getTimeParam(DateBean time, IRespondListener listener) {
	}

	@Override
	public void setTimeParam(DateBean time, IRespondListener listener) {
	}

	@Override
	public void getMailParam(MailBean mail, IRespondListener listener) {
	}

	@Override
	public void setMailParam(MailBean mail, IRespondListener listener) {
	}

	@Override
	public void getStoreParam(SdcardBean store, IRespondListener listener) {
	}

	@Override
	public void setStoreParam(SdcardBean store, IRespondListener listener) {
	}

	/**
	 * The listener is not kept; the answer arrives as EV_COMMAND_GET_STORAGE in OnCommand and
	 * updates _storageStateStruct and _isRecording.
	 */
	@Override
	public void querystorageState(IRespondListener listener) {
		EVNet.Command(EV_COMMAND_GET_STORAGE, null, 0);
	}

	@Override
	public void getExtThres(IRespondListener listener) {
	}

	@Override
	public void setExtThres(IRespondListener listener) {
	}

	@Override
	public void snapShot(IRespondListener listener) {
		EVNet.Command(EV_COMMAND_SNAP,null,0);
	}

	/**
	 * The start time is zeroed here and is only set again when a storage reply reports recording.
	 */
	@Override
	public void startRecord(IRespondListener listener) {
		_startRecordTime=0;
		EVNet.Command(EV_COMMAND_START_RECORD,null,0);
	}

	@Override
	public void stopRecord(IRespondListener listener) {
		EVNet.Command(EV_COMMAND_STOP_RECORD,null,0);
	}

	@Override
	public void setResolution(int resolution) {
	}

	@Override
	public void setVideoQuality(int quality) {
	}

	@Override
	public void formatTF(IRespondListener listener) {
	}

	@Override
	public void setLanguage(int language, IRespondListener listener) {
	}

	@Override
	public void ptzControl(int type) {
	}

	/**
	 * A begin_index of -1 takes the highest stored index and its count from EventTable; -10001
	 * means a full search and clears the cached events first. The sent packet is built by
	 * MakeSearchEventReqPacket from begin_index and end_index.
	 */
	@Override
	public void searchEvents(int begin_index, int end_index, IRespondListener listener) {
		_searchEventsListener=listener;
    	int							b_num = 0;
    	
		if (begin_index==-1) {
	    	Pair<Integer, Integer> result = EventTable.getInstance(Pub.getContext()).getMaxIndex(getID());
	    	begin_index  = result.first;
	    	b_num = result.second;
		}
		
		if (begin_index==-10001) {			//全搜索
			ClearEvents();
		}
		try {
			StructPacker packer = new StructPacker(ByteOrder.LITTLE_ENDIAN);
			EVCommandDefs.EVSearchEventReq data=new EVCommandDefs.EVSearchEventReq();
			data.begin_index=begin_index;
			data.end_index=b_num;
			packer.writeObject(data);
			byte[] packet = EVCommandDefs.MakeSearchEventReqPacket(begin_index, end_index, 0, 1);
			EVNet.Command(EV_COMMAND_GET_EVENTS,packet,packet.length);
		} catch (StructException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The reply comes back as command 264 and is handled by onEventInfo.
	 */
	@Override
	public void queryEventInfo(IRespondListener listener) {
		_queryEventInfoListener=listener;
		EVNet.Command(264,null,0);
	}

	/**
	 * Sends the count followed by each ID, little-endian; ids {5, 9} go out as 2, 5, 9.
	 */
	@Override
	public void delEvents(int[] ids, IRespondListener listener) {
		StructPacker packer = new StructPacker(ByteOrder.LITTLE_ENDIAN);
		try {
			packer.writeInt(ids.length);
			packer.writeIntArray(ids, ids.length);
			byte[] packet = packer.toArray();
			EVNet.Command(EV_COMMAND_DEL_EVENTS, packet, packet.length);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void searchRecordList(long start_timestamp, long end_timestamp, IRespondListener listener) {
	}

	@Override
	public void searchRecords(int begin_index, int end_index, int range, IRespondListener listener) {
	}

	@Override
	public void recordPlay(String pathname) {
	}

	@Override
	public void recordStop() {
	}

	@Override
	public void getCaps(IRespondListener listener) {
	}

	/**
	 * Downloads one record into the video folder, under a name built from its begin time as
	 * yyyyMMddHHmmss.avi in the default time zone. It resumes from the length of any file already
	 * saved there. Progress goes through the listener registered with EVNet for this camera.
	 */
	@Override
	public void downRecord(int index, int begintime, IDownloadListener listener) {
		
		downRecordListener=listener;
		EVNet.SetDownProgressListener(this, new EVNet.IProgressListener() {
			
			@Override
			public void OnProgress(Object owner, int cur, int total) {
				DCamera camera=(DCamera)owner;
				if (camera.downRecordListener!=null) {
					Log.i("DownRecord", String.format(" %d -> %d", cur, total));
					camera.downRecordListener.OnProgress((ICamera) owner, cur, total);
				}
			}
		});
		
		File dir = Pub.videoSavePathFile();
		
		// The begin time is looked up with the _eventFileID set by onEventInfo and is in seconds,
		// hence the multiplication by 1000 below.
		int time = RecordTable.getInstance(Pub.getContext()).getBeginTime(getID(),_eventFileID,index);
		
		Date date = new Date();
		long ms = (long)time*1000;
		date.setTime(ms);
		SimpleDateFormat myFmt=new SimpleDateFormat("yyyyMMddHHmmss");
		String pathname = String.format("%s/%s.avi", dir.getAbsolutePath(), myFmt.format(date));

		String filename = String.format("%s.avi", myFmt.format(date));
		int startIndex = 0;
		int retry = 0;
		while(true) {
			startIndex=Pub.videoFileLength(filename);

			int ret = EVNet.DownRecord("admin", "admin", "192.168.234.1", 10080, pathname, index, startIndex);
			Log.i("DownRecord", "DownRecord ret:"+ret);
			// A result of -1 on the first attempt is taken as no support, and the method returns
			// without calling OnFinish.
			if ((ret==-1) && (retry==0)) {
				Log.i("DownRecord", "not support!");
				return;
			}
			// Any result except -2 ends the loop. A result of 0 records the path in RecordTable
			// and asks the media scanner to index the file, and every ending result is passed to
			// OnFinish.
			if (ret!=-2) {		//other
				if (ret==0) {
					RecordTable.getInstance(Pub.getContext()).Update(getID(), _eventFileID, time, pathname);
					Pub.getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + pathname)));
					Log.i("DownRecord", String.format("down finish", startIndex));
				}
				if (downRecordListener!=null) downRecordListener.OnFinish(this, ret, pathname);
				return;
			}
			// A result of -2 is retried after 4 ms, each time from the new file length, but only
			// while is_down_record is true.
			if (!is_down_record) return;
			try {
				Thread.sleep(4);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			retry++;
		}
		
	}

	@Override
	public void stopDownRecord(IDownloadListener listener) {
	}

	@Override
	public void playMusic(int musicId, IRespondListener listener) {
	}

	@Override
	public void stopMusic(int musicId, IRespondListener listener) {
	}

	@Override
	public void enablePairing(IRespondListener listener) {
	}

	/**
	 * Sends the whole DeviceParams block; the flag set just before says which field changed: 1
	 * Wi-Fi name, 2 date code, 4 rotate, 8 brightness, 16 contrast. Each setter overwrites flag,
	 * so only one field is marked per send.
	 */
	private void SetParams() {
		StructPacker packer = new StructPacker(ByteOrder.LITTLE_ENDIAN);
		try {
			packer.writeObject(DeviceParams);
			byte[] packet = packer.toArray();
			Log.i("EVNet",String.format("SetParams len:%d", packet.length));
			EVNet.Command(EV_COMMAND_SET_PARAMS, packet, packet.length);
		} catch (StructException e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Nothing is sent if the value matches the cached one, and the listener is not called here.
	 */
	@Override
	public void setBrightness(int brightness, IRespondListener listener) {
		if (brightness!=DeviceParams.brightness) {
			DeviceParams.brightness=brightness;
			DeviceParams.flag=8;
			SetParams();
		}
	}

	@Override
	public void setContrast(int contrast, IRespondListener listener) {
		if (contrast!=DeviceParams.contrast) {
			DeviceParams.contrast=contrast;
			DeviceParams.flag=16;
			SetParams();
		}
	}

	@Override
	public void setShowOSD(int show, IRespondListener listener) {
		if (show!=DeviceParams.date_code) {
			DeviceParams.date_code=(short) show;
			DeviceParams.flag=2;
			SetParams();
		}
	}

	@Override
	public void setRotate(int rotate, IRespondListener listener) {
		if (rotate!=DeviceParams.rotate) {
			DeviceParams.rotate=(short) rotate;
			DeviceParams.flag=4;
			SetParams();
		}		
	}

	@Override
	public void RequestParams(IRespondListener listener) {
		_commandListener=listener;
		EVNet.Command(EV_COMMAND_REQ_PARAMS, null, 0);	
	}

	/**
	 * Unlike the other setters, this one always sends the name, even when it is unchanged.
	 */
	@Override
	public void setWiFiName(String name, IRespondListener listener) {
		DeviceParams.WiFiName.setString(name);
		DeviceParams.flag=1;
		SetParams();
	}

	/**
	 * Returns the cached value from the last params reply or local set, without asking the device.
	 */
	@Override
	public int getBrightness() {
		return DeviceParams.brightness;
	}

	@Override
	public int getContrast() {
		return DeviceParams.contrast;
	}

	@Override
	public int getShowOSD() {
		return DeviceParams.date_code;
	}

	@Override
	public int getRotate() {
		return DeviceParams.rotate;
	}

	@Override
	public String getWiFiName() {
		return DeviceParams.WiFiName.toString();
	}
	
	@Override
	public String getDefaultWiFiName() {
		return DeviceParams.DefaultName.toString();
	}

	/**
	 * begin_index and end_index are not used; the cache is cleared and the whole list is
	 * requested, and onEvents parses the reply.
	 */
	@Override
	public void queryEventList(int begin_index, int end_index, IRespondListener listener) {
		_queryEventsListener=listener;
		ClearEvents();
		sendCustomRequest(EV_COMMAND_GET_EVENTS);
	}

	/**
	 * The ID goes out as one little-endian int; the reply is command 266, handled by onEvent,
	 * which picks its own picture path rather than saveImgPath.
	 */
	@Override
	public void queryEvent(int id, String saveImgPath, IRespondListener listener) {
		_queryEventListener=listener;
		Log.i("EVNet",String.format("queryEvent index:%d", id));
		sendCustomRequest(266, id);
	}

	/**
	 * Sends the current UTC seconds and the zone offset in seconds, including daylight saving; at
	 * UTC+8 the offset is 28800.
	 */
	@Override
	public void timing() {
		TimeZone tz = TimeZone.getDefault();
		int offset = tz.getOffset(System.currentTimeMillis())/1000;
		Calendar cal = Calendar.getInstance();
        int utc = (int) (cal.getTimeInMillis()/1000);
        sendCommand(EV_COMMAND_TIMING, utc, offset);
	}

	@Override
	public void setRssi(int rssi) {
		EVNet.SetRssi(rssi);
	}
	
	@Override
    public void setSensor(int sensor, IRespondListener listener) {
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

    /**
     * Starts the same stream as StartVideo, but keeps a YUV listener instead.
     */
    @Override
    public void StartVideoYUV(IYUVDataListener listener) {
        _yuvDataListener = listener;
        EVNet.StartVideo();
    }

    @Override
    public void setLightValue(int brightness, int color, int mode, IRespondListener listener) {
    }

    @Override
    public void queryLightValue(IRespondListener listener) {
    }

    @Override
    public void getImageParam(IRespondListener listener) {
    }

    @Override
    public void setImageParam(int flickerMode, IRespondListener listener) {
    }

}
