package com.fendavex.camera;

import android.content.Context;
import android.os.Environment;

import com.fendavex.basecamera.BaseCamera;
import com.fendavex.bean.AlermBean;
import com.fendavex.struct.EVCommandDefs;
import com.fendavex.table.EventTable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import object.p2pipcam.bean.EventDetailBean;

/**
 * A camera with device parameters, card and recording state, and events kept on the device.
 * The SDK replies fill the fields below; the getters read them.
 */
public abstract class EVBaseCamera extends BaseCamera {
	protected EVCommandDefs.EVDeviceParams DeviceParams = new EVCommandDefs.EVDeviceParams();
	protected EVCommandDefs.EVStorageState _storageStateStruct = new EVCommandDefs.EVStorageState();
	protected AlermBean _alarm = new AlermBean();
	protected volatile boolean _isOnline = false;
	protected boolean _isRecording = false;
	/** Epoch seconds when the running recording began, 0 until the device tells. */
	protected int _startRecordTime = 0;
	/** The device's latest event index. */
	protected int _eventIndex = 0;

	protected volatile IDataListener _videoDataListener = null;
	protected volatile IYUVDataListener _yuvDataListener = null;
	/** Hears the device state; bit 0 is the recording flag. */
	protected volatile IRespondListener _deviceStateListener = null;
	/** One-shot: the next command reply clears and calls it. */
	protected volatile IRespondListener _commandListener = null;
	protected volatile IRespondListener _queryEventInfoListener = null;
	protected volatile IRespondListener _queryEventListener = null;
	protected volatile IRespondListener _queryEventsListener = null;
	protected volatile IRespondListener _searchEventsListener = null;
	protected volatile IDownloadListener downRecordListener = null;

	/** The event whose picture arrived last, and where the picture is. */
	protected EVCommandDefs.Event event = null;
	protected String picturePathName = null;

	/** What the last queryEventList brought; lock it while changing it. */
	protected final List<EVCommandDefs.Event> _events = new ArrayList<EVCommandDefs.Event>();
	/** What the last record search brought, as events of type 0 (index, begin time, end time in value); lock it while changing it. */
	protected final List<EVCommandDefs.Event> _records = new ArrayList<EVCommandDefs.Event>();
	private final List<EventDetailBean> _eventDetailList = new ArrayList<EventDetailBean>();

	public EVBaseCamera(String name, String id, String user, String pwd) {
		super(name, id, user, pwd);
	}

	public boolean isOnline() {
		return _isOnline || getStatus() == 2;
	}

	public boolean isStartVideo() {
		return _videoDataListener != null || _yuvDataListener != null;
	}

	public void setDeviceStateListener(IRespondListener listener) {
		_deviceStateListener = listener;
	}

	/** A decoded live frame (YUV420) from the SDK: to the YUV listener and the data listeners. */
	public void OnYUVData(byte[] yuv, int len, int width, int height) {
		IYUVDataListener l = _yuvDataListener;
		if (l != null)
			l.OnData(this, yuv, len, width, height);
		OnVideoData(yuv, len, width, height);
	}

	public int getQuality() {
		return _quality;
	}

	public AlermBean getAlarm() {
		return _alarm;
	}

	public int getSensorRes() {
		return DeviceParams.sensor;
	}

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

	public boolean haveStorage() {
		return _storageStateStruct.storage_state != 0;
	}

	/** Whether less than mb MiB is free on the card. */
	public boolean isLowMemory(int mb) {
		return _storageStateStruct.free_size < mb;
	}

	public boolean isLowPower() {
		return _storageStateStruct.battery > 0 && _storageStateStruct.battery < 10;
	}

	public boolean isRecording() {
		return _isRecording;
	}

	/** The running recording's length as mm:ss. */
	public String getRecordText() {
		int secs = _startRecordTime > 0 ? (int) (System.currentTimeMillis() / 1000) - _startRecordTime : 0;
		return String.format("%02d:%02d", secs / 60, secs % 60);
	}

	public int GetEventFileID() {
		return _eventFileID;
	}

	public int getEventIndex() {
		return _eventIndex;
	}

	public List<EVCommandDefs.Event> GetEvents() {
		synchronized (_events) {
			return new ArrayList<EVCommandDefs.Event>(_events);
		}
	}

	protected void ClearEvents() {
		synchronized (_events) {
			_events.clear();
		}
	}

	public List<EVCommandDefs.Event> GetRecords() {
		synchronized (_records) {
			return new ArrayList<EVCommandDefs.Event>(_records);
		}
	}

	protected void ClearRecords() {
		synchronized (_records) {
			_records.clear();
		}
	}

	/** Where the picture of an event is stored. */
	public String getPicturePath(EVCommandDefs.Event ev) {
		File dir = new File(Environment.getExternalStorageDirectory(), "IPcamer/event/" + getID());
		dir.mkdirs();
		return new File(dir, _eventFileID + "_" + ev.index + ".jpg").getAbsolutePath();
	}

	public List<EventDetailBean> getEventDetailList() {
		return _eventDetailList;
	}

	/** Loads the stored events of this camera into getEventDetailList() and returns that list. */
	public List<EventDetailBean> readEventDetailList(Context context) {
		_eventDetailList.clear();
		_eventDetailList.addAll(EventTable.getInstance(context).allEvent(getID(), _eventFileID, Integer.MAX_VALUE));
		return _eventDetailList;
	}
}
