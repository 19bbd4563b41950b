package com.fendavex.camera;

import com.fendavex.basecamera.BaseCamera;
import com.fendavex.basecamera.ICamera;
import com.fendavex.basecamera.ICameraParamListener;
import com.fendavex.ppcs.PPCSCamera;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's cameras. Listeners given here reach every camera, those added later too.
 */
public class CameraList {
	private final CopyOnWriteArrayList<EVBaseCamera> _cameras = new CopyOnWriteArrayList<EVBaseCamera>();
	private final CopyOnWriteArrayList<ICameraParamListener> _paramListeners = new CopyOnWriteArrayList<ICameraParamListener>();
	private volatile ICamera.IAlarmListener _alarmListener = null;

	/** Adds a P2P camera; one with the same id is stopped and replaced. */
	public void Add(String name, String did, String user, String pwd) {
		Add(new PPCSCamera(name, did, user, pwd));
	}

	public void Add(EVBaseCamera camera) {
		Del(camera.getID());
		for (ICameraParamListener l : _paramListeners)
			camera.AddParamListener(l);
		camera.setAlarmListener(_alarmListener);
		_cameras.add(camera);
	}

	/** The camera with this id, or null. */
	public BaseCamera getCamera(String did) {
		for (EVBaseCamera camera : _cameras) {
			if (camera.getID().equals(did))
				return camera;
		}
		return null;
	}

	/** The camera at idx, or null past the end. */
	public EVBaseCamera getCamera(int idx) {
		return idx < _cameras.size() ? _cameras.get(idx) : null;
	}

	public int count() {
		return _cameras.size();
	}

	/** Stops the camera with this id and removes it. */
	public void Del(String did) {
		BaseCamera camera = getCamera(did);
		if (camera != null) {
			camera.Stop();
			_cameras.remove(camera);
		}
	}

	/** Removes every camera without stopping it. */
	public void Clear() {
		_cameras.clear();
	}

	public void Start() {
		for (EVBaseCamera camera : _cameras)
			camera.Start();
	}

	public void Stop() {
		for (EVBaseCamera camera : _cameras)
			camera.Stop();
	}

	/** Stops every camera and removes it. */
	public void CloseAll() {
		Stop();
		Clear();
	}

	public void AddParamListener(ICameraParamListener listener) {
		_paramListeners.addIfAbsent(listener);
		for (EVBaseCamera camera : _cameras)
			camera.AddParamListener(listener);
	}

	/** Every camera's alarms go to this listener; null stops them. */
	public void SetAlarmListener(ICamera.IAlarmListener listener) {
		_alarmListener = listener;
		for (EVBaseCamera camera : _cameras)
			camera.setAlarmListener(listener);
	}
}
