/*
 * Collects a camera's name, DID, user and password and sends them in a broadcast; the device list
 * does the actual add or modify. The fields come from the starting intent in edit mode, from a
 * tapped LAN search result, or from a "setting_ap_wifi" broadcast. While a search runs, this
 * screen takes the BridgeService search callback, and on destroy it hands the callback back to
 * IpcamClientActivity.instance.
 */
package object.p2pwificam.clientActivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Map;

import object.easyview.idoorphone.R;
import object.p2pipcam.adapter.SearchListAdapter;
import object.p2pipcam.nativecaller.NativeCaller;
import object.p2pipcam.utils.Pub;

/**
 * Form for a camera's name, DID, user and password. OK hands them to the device list through the
 * "object.ipcam.client.camerainforeceiver" broadcast: option 1 adds, option 2 (edit mode, started
 * with camera_option=2) modifies the camera that had camera_old_id. A LAN search lists the cameras
 * that answer, and a picked one, or the one DeviceInitActivity set up ("setting_ap_wifi"), fills
 * the fields.
 */
public class AddCameraActivity extends BaseActivity implements View.OnClickListener,
		BridgeService.AddCameraInterface, AdapterView.OnItemClickListener {
	private EditText editName, editDID, editUser, editPwd;
	/**
	 * Set from camera_option in getDataFromOther and sent back unchanged with OK.
	 */
	private int option = 1;
	/**
	 * Set only in edit mode. It is sent as camera_old_id because the user may have changed the DID
	 * field.
	 */
	private String strOldDID;
	private SearchListAdapter searchAdapter;
	private BroadcastReceiver apWifiReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The extras P2P_NAME, P2P_ID, USE_NAME and USE_PWD fill name, DID, user and password
			// in that order.
			fill(intent.getStringExtra("P2P_NAME"), intent.getStringExtra("P2P_ID"),
					intent.getStringExtra("USE_NAME"), intent.getStringExtra("USE_PWD"));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_camera);
		editName = (EditText) findViewById(R.id.add_edit_name);
		editDID = (EditText) findViewById(R.id.add_edit_did);
		editUser = (EditText) findViewById(R.id.add_edit_user);
		editPwd = (EditText) findViewById(R.id.add_edit_pwd);
		findViewById(R.id.add_ok).setOnClickListener(this);
		findViewById(R.id.add_cancel).setOnClickListener(this);
		findViewById(R.id.add_search).setOnClickListener(this);
		findViewById(R.id.add_device_init).setOnClickListener(this);
		searchAdapter = new SearchListAdapter(this);
		ListView list = (ListView) findViewById(R.id.add_search_list);
		list.setAdapter(searchAdapter);
		list.setOnItemClickListener(this);
		// Paired with the unregister in onDestroy, so an AP setup that finishes while this form is
		// open fills it.
		registerReceiver(apWifiReceiver, new IntentFilter("setting_ap_wifi"));
		getDataFromOther();
	}

	@Override
	protected void onDestroy() {
		// Stops any LAN search and returns the search callback to the device list screen, whether
		// or not a search was started here.
		NativeCaller.StopSearch();
		BridgeService.setAddCameraInterface(IpcamClientActivity.instance);
		unregisterReceiver(apWifiReceiver);
		super.onDestroy();
	}

	private void fill(String name, String did, String user, String pwd) {
		editName.setText(name);
		editDID.setText(did);
		// A null user, as from a search pick, leaves the user and password the user typed.
		if (user != null) {
			editUser.setText(user);
			editPwd.setText(pwd);
		}
	}

	@Override
	public void callBackSearchResultData(final int cameraType, final String strMac, final String strName,
			final String strDeviceID, String strIpAddr, int port) {
		// The callback may come from another thread, so the adapter is changed on the UI thread.
		// It is redrawn only when AddCamera returns true.
		runOnUiThread(new Runnable() {
			public void run() {
				if (searchAdapter.AddCamera(strMac, strName, strDeviceID))
					searchAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Map<String, String> camera = searchAdapter.getItem(position);
		fill(camera.get("name"), camera.get("did"), null, null);
	}

	private void getDataFromOther() {
		Intent in = getIntent();
		option = in.getIntExtra("camera_option", 1);
		if (option == 2) {
			strOldDID = in.getStringExtra("cameraid");
			editName.setText(in.getStringExtra("camera_name"));
			editDID.setText(strOldDID);
			editUser.setText(in.getStringExtra("camera_user"));
			editPwd.setText(in.getStringExtra("camera_pwd"));
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.add_search) {
			BridgeService.setAddCameraInterface(this);
			// The port is parsed from the search_port string resource, and the search is started
			// with the stored camera user.
			NativeCaller.StartSearch(Integer.parseInt(getString(R.string.search_port)), Pub.getCameraUser(this));
			return;
		} else if (v.getId() == R.id.add_device_init) {
			startActivity(new Intent(this, DeviceInitActivity.class));
			return;
		} else if (v.getId() == R.id.add_ok) {
			String did = editDID.getText().toString().trim();
			// Only the trimmed DID is required. An empty one shows a toast and keeps the form
			// open, while name, user and password may be empty.
			if (TextUtils.isEmpty(did)) {
				showToast(R.string.add_camera_did_empty);
				return;
			}
			Intent intent = new Intent("object.ipcam.client.camerainforeceiver");
			intent.putExtra("camera_option", option);
			intent.putExtra("camera_name", editName.getText().toString());
			intent.putExtra("cameraid", did);
			intent.putExtra("camera_user", editUser.getText().toString());
			intent.putExtra("camera_pwd", editPwd.getText().toString());
			if (option == 2) {
				intent.putExtra("camera_old_id", strOldDID);
			}
			// Restricts delivery to receivers in this app's package.
			intent.setPackage(getPackageName());
			sendBroadcast(intent);
		}
		// Reached both by Cancel and by a sent OK, so both close the form with the same slide-out
		// animation.
		finish();
		overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
	}
}
