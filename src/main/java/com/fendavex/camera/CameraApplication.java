package com.fendavex.camera;

import android.app.Application;
import android.content.Intent;

import com.google.firebase.FirebaseApp;

import object.easyview.idoorphone.R;
import object.p2pipcam.nativecaller.NativeCaller;
import object.p2pipcam.utils.Pub;
import object.p2pwificam.clientActivity.BridgeService;

/**
 * The application: loads the settings, owns the one camera list and the P2P layer's state, and
 * starts the service that receives the P2P callbacks.
 */
public class CameraApplication extends Application {
	private final CameraList _cameraList = new CameraList();
	private boolean _initP2P = false;

	@Override
	public void onCreate() {
		super.onCreate();
		Pub.load(this);
		FirebaseApp.initializeApp(this);
		startService(new Intent(this, BridgeService.class));
	}

	public CameraList getCameraList() {
		return _cameraList;
	}

	public synchronized boolean isInitP2P() {
		return _initP2P;
	}

	/** Initialises the P2P layer; true only when this call did it. */
	public synchronized boolean InitP2P() {
		if (_initP2P)
			return false;
		NativeCaller.PPPPInitial(getString(R.string.server));
		NativeCaller.Init();
		_initP2P = true;
		return true;
	}

	public synchronized void DeinitP2P() {
		NativeCaller.Free();
		_initP2P = false;
	}
}
