/*
 * Reads a camera's Wi-Fi setting and its scan of nearby networks, lets the user pick one, and
 * sends the SSID, the key and the picked network's security type with setWifiParam. load sends
 * both requests; the settings reply posts PARAMS and each scan result posts a SCAN message, so
 * every view update runs in mHandler on the main thread. A SUCCESS reply calls onWifiSet.
 * SettingAPWifiActivity overrides load and onWifiSet and reuses the fields marked protected.
 */
package object.p2pwificam.clientActivity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fendavex.basecamera.BaseCamera;
import com.fendavex.basecamera.ICamera;
import com.fendavex.bean.WifiBean;
import com.fendavex.bean.WifiScanBean;
import com.fendavex.camera.CameraApplication;

import java.util.ArrayList;
import java.util.List;

import object.easyview.idoorphone.R;
import object.p2pipcam.utils.Pub;

/**
 * The Wi-Fi settings of one camera (extras cameraid, camera_name): the network it is set to, the
 * networks it sees, and the one the user picks with its key, sent with setWifiParam. Pub's Wi-Fi
 * flag then has the device list ask, when the camera is back, whether it joined.
 */
public class SettingWifiActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Protected so the subclass can post through mHandler and reuse TIMEOUT; FAILED and SUCCESS
	 * match the camera's result codes 0 and 1.
	 */
	protected static final int FAILED = 0, SUCCESS = 1, PARAMS = 2, SCAN = 3, TIMEOUT = 3000;
	/**
	 * Protected because SettingAPWifiActivity replaces strDID with the found camera's DID before
	 * calling onWifiSet.
	 */
	protected String strDID, cameraName;
	protected BaseCamera _camera;
	protected ProgressDialog progressDialog;
	private boolean successFlag = false;
	/**
	 * Holds the camera's current fields and is edited in place, so settings not shown here go back
	 * unchanged.
	 */
	private final WifiBean wifiBean = new WifiBean();
	/**
	 * scanList and the adapter are appended together in onScan order, so a row's position is its
	 * index in scanList.
	 */
	private final List<WifiScanBean> scanList = new ArrayList<WifiScanBean>();
	private ArrayAdapter<String> adapter;
	private TextView tvCurrent;
	private EditText editSsid, editPwd;

	protected Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FAILED:
				showToast(R.string.alerm_set_failed);
				break;
			case SUCCESS:
				onWifiSet();
				break;
			case PARAMS:
				// Set only once the settings arrive; until then OK shows the failure toast.
				successFlag = true;
				progressDialog.dismiss();
				tvCurrent.setText(wifiBean.getEnable() == 1 ? wifiBean.getSsid() : getString(R.string.wifi_none));
				editSsid.setText(wifiBean.getSsid());
				break;
			case SCAN:
				// Each scan result arrives as its own message and is added to the end of both
				// lists.
				WifiScanBean bean = (WifiScanBean) msg.obj;
				scanList.add(bean);
				adapter.add(bean.getSsid() + "   " + bean.getDbm0() + " dBm");
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent in = getIntent();
		strDID = in.getStringExtra("cameraid");
		cameraName = in.getStringExtra("camera_name");
		_camera = ((CameraApplication) getApplication()).getCameraList().getCamera(strDID);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting_wifi_screen);
		tvCurrent = (TextView) findViewById(R.id.wifi_current);
		editSsid = (EditText) findViewById(R.id.wifi_ssid);
		editPwd = (EditText) findViewById(R.id.wifi_pwd);
		adapter = new ArrayAdapter<String>(this, R.layout.spinner_item);
		ListView list = (ListView) findViewById(R.id.wifi_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		findViewById(R.id.alerm_ok).setOnClickListener(this);
		findViewById(R.id.alerm_cancel).setOnClickListener(this);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.alerm_getparams));
		load();
	}

	/** Reads the camera's network and its scan; without a reply the dialog closes after TIMEOUT. */
	protected void load() {
		progressDialog.show();
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				progressDialog.dismiss();
			}
		}, TIMEOUT);
		// Both requests go out at once, so PARAMS and SCAN messages can arrive in any order.
		_camera.getWifiParam(wifiBean, new ICamera.IRespondListener() {
			@Override
			public void OnRespondResult(ICamera camera, int cmd, int result) {
				mHandler.sendEmptyMessage(PARAMS);
			}
		});
		_camera.wifiScan(new ICamera.IWifiScanListener() {
			@Override
			public void OnScanResult(ICamera cam, WifiScanBean bean) {
				// Null scan results are dropped and never reach the lists.
				if (bean != null)
					mHandler.obtainMessage(SCAN, bean).sendToTarget();
			}
		});
	}

	/** The camera took the network. */
	protected void onWifiSet() {
		Pub.setWifi(strDID, 1);
		showToast(R.string.set_params_success);
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		editSsid.setText(scanList.get(position).getSsid());
		// Picking a scanned network copies its security type; an SSID typed by hand keeps the type
		// the camera reported.
		wifiBean.setAuthtype(scanList.get(position).getSecurity());
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.alerm_cancel) {
			finish();
		} else if (!successFlag) {
			showToast(R.string.alerm_set_failed);
		} else {
			// Enable is forced to 1, so sending always switches the camera's Wi-Fi on.
			wifiBean.setEnable(1);
			wifiBean.setSsid(editSsid.getText().toString());
			wifiBean.setWpa_psk(editPwd.getText().toString());
			_camera.setWifiParam(wifiBean, new ICamera.IRespondListener() {
				@Override
				public void OnRespondResult(ICamera camera, int cmd, int result) {
					// Result 1 runs onWifiSet; 0 shows the failure toast and keeps the screen
					// open.
					mHandler.sendEmptyMessage(result);
				}
			});
		}
	}
}
