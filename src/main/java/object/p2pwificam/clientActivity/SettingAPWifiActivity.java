package object.p2pwificam.clientActivity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.fendavex.basecamera.BaseCamera;
import com.fendavex.basecamera.ICamera;
import com.fendavex.camera.CameraApplication;
import com.fendavex.ppcs.PPCSCamera;

import object.easyview.idoorphone.R;
import object.p2pipcam.nativecaller.NativeCaller;
import object.p2pipcam.utils.DataBaseHelper;
import object.p2pipcam.utils.MyWifiUtils;
import object.p2pipcam.utils.Pub;

/**
 * Wi-Fi setup of a camera listed under the name "APMODEIPCAM" with the SSID of its own access point
 * as its id (extras cameraid, camera_name). The phone joins that access point and searches the LAN;
 * the device list, which hears the search, leaves the name and DID of the camera that answered in
 * devCamName and devDID. Reached over P2P with the list entry's user and password, the camera is set
 * up as on SettingWifiActivity; then the access-point entry makes way for the camera itself.
 */
public class SettingAPWifiActivity extends SettingWifiActivity {
	public static String devCamName;
	public static String devDID;
	private static final int NOT_FOUND = 0, FOUND = 1, ONLINE = 2;
	private BaseCamera apCamera;
	private MyWifiUtils wifi;

	private Handler apHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NOT_FOUND:
				progressDialog.dismiss();
				showToast(R.string.config_failure);
				finish();
				break;
			case FOUND:
				_camera = new PPCSCamera(devCamName, devDID, apCamera.getUser(), apCamera.getPwd());
				_camera.setStatusListener(new ICamera.IRespondListener() {
					@Override
					public void OnRespondResult(ICamera camera, int cmd, int state) {
						if (state == 2 || state > 3)
							apHandler.sendEmptyMessage(state == 2 ? ONLINE : NOT_FOUND);
					}
				});
				_camera.Start();
				break;
			case ONLINE:
				SettingAPWifiActivity.super.load();
				break;
			}
		}
	};

	@Override
	protected void load() {
		apCamera = _camera;
		wifi = new MyWifiUtils(this);
		progressDialog.setMessage(getString(R.string.seach_device));
		progressDialog.show();
		new Thread() {
			@Override
			public void run() {
				if (!strDID.equals(wifi.getConnectedSSID()))
					wifi.Connect(strDID);
				devDID = null;
				NativeCaller.StartSearch(Integer.parseInt(getString(R.string.search_port)), Pub.getCameraUser(SettingAPWifiActivity.this));
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				NativeCaller.StopSearch();
				apHandler.sendEmptyMessage(devDID == null ? NOT_FOUND : FOUND);
			}
		}.start();
	}

	@Override
	protected void onWifiSet() {
		_camera.Stop();
		IpcamClientActivity.delAP(cameraName, strDID);
		DataBaseHelper.getInstance(this).deleteCamera(strDID);
		((CameraApplication) getApplication()).getCameraList().Del(strDID);
		Intent intent = new Intent("object.ipcam.client.camerainforeceiver");
		intent.putExtra("camera_option", 1);
		intent.putExtra("camera_name", devCamName);
		intent.putExtra("cameraid", devDID);
		intent.putExtra("camera_user", apCamera.getUser());
		intent.putExtra("camera_pwd", apCamera.getPwd());
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
		strDID = devDID;
		super.onWifiSet();
	}

	@Override
	protected void onDestroy() {
		if (_camera != apCamera && _camera != null)
			_camera.Stop();
		super.onDestroy();
	}
}
