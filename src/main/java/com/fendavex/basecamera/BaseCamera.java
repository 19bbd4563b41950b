package com.fendavex.basecamera;

import android.graphics.Bitmap;

import com.fendavex.struct.EVCommandDefs;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What every camera keeps: its name, id, credentials and preview picture, its last connection state,
 * and the listeners that the SDK callbacks (which arrive on SDK threads) are fanned out to.
 */
public abstract class BaseCamera implements ICamera {
	private String _name;
	private String _id;
	private String _user;
	private String _pwd;
	private Bitmap _bitmap = null;

	private volatile int _status = 0;
	private volatile long _activeTime = 0;
	private final CopyOnWriteArrayList<ICameraParamListener> _paramListeners = new CopyOnWriteArrayList<ICameraParamListener>();
	private final CopyOnWriteArrayList<ICameraDataListener> _dataListeners = new CopyOnWriteArrayList<ICameraDataListener>();
	private volatile IAlarmListener _alarmListener = null;
	protected volatile IRespondListener _statusListener = null;

	protected int _eventFileID = 0;
	protected int _quality = 0;
	protected EVCommandDefs.ExtInfo _extInfo = new EVCommandDefs.ExtInfo();
	protected EVCommandDefs.ExtThresholds _extThres = new EVCommandDefs.ExtThresholds();

	public BaseCamera(String name, String id, String user, String pwd) {
		_name = name;
		_id = id;
		_user = user;
		_pwd = pwd;
	}

	public String getName() {
		return _name;
	}

	@Override
	public String getID() {
		return _id;
	}

	public String getUser() {
		return _user;
	}

	public String getPwd() {
		return _pwd;
	}

	public void setPwd(String pwd) {
		_pwd = pwd;
	}

	public Bitmap getBitmap() {
		return _bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		_bitmap = bitmap;
	}

	/** The last connection state reported through OnParam, 0 before any. */
	public int getStatus() {
		return _status;
	}

	/** Milliseconds since the connection state last changed. */
	public long getActivePeriod(int ms) {
		return System.currentTimeMillis() - _activeTime;
	}

	/** Whether to connect again after a failure; a camera that retries overrides it. */
	public boolean Reconnect() {
		return false;
	}

	/** The thresholds of the last reply; edit them in place, then call setExtThres(listener). */
	public EVCommandDefs.ExtThresholds getExtThres() {
		return _extThres;
	}

	/** Adds the listener unless it is already there. */
	public void AddParamListener(ICameraParamListener listener) {
		_paramListeners.addIfAbsent(listener);
	}

	public void AddDataListener(ICameraDataListener listener) {
		_dataListeners.addIfAbsent(listener);
	}

	public void RemoveDataListener(ICameraDataListener listener) {
		_dataListeners.remove(listener);
	}

	public void setAlarmListener(IAlarmListener listener) {
		_alarmListener = listener;
	}

	/** Hears each connection state as OnRespondResult(camera, 0, state); null removes it. */
	public void setStatusListener(IRespondListener listener) {
		_statusListener = listener;
	}

	protected void OnParam(int state) {
		_status = state;
		_activeTime = System.currentTimeMillis();
		for (ICameraParamListener l : _paramListeners)
			l.OnParam(this, state);
		IRespondListener s = _statusListener;
		if (s != null)
			s.OnRespondResult(this, 0, state);
	}

	protected void OnAlarm(int type) {
		IAlarmListener l = _alarmListener;
		if (l != null)
			l.OnAlarm(this, type);
	}

	protected void OnH264Data(byte[] data, int len, int type) {
		for (ICameraDataListener l : _dataListeners)
			l.OnH264Data(this, data, len, type);
	}

	protected void OnVideoData(byte[] yuv, int len, int width, int height) {
		for (ICameraDataListener l : _dataListeners)
			l.OnVideoData(this, yuv, len, width, height);
	}

	/** A device notice with no listener in the app (16: new sensor readings in _extInfo). */
	protected void OnCustom(int type, int value) {
	}
}
