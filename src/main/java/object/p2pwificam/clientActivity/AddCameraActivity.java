package object.p2pwificam.clientActivity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import object.easyview.idoorphone.R;

/**
 * Form for a camera's name, DID, user and password. OK hands them to the device list through the
 * "object.ipcam.client.camerainforeceiver" broadcast: option 1 adds, option 2 (edit mode, started
 * with camera_option=2) modifies the camera that had camera_old_id.
 */
public class AddCameraActivity extends BaseActivity implements View.OnClickListener {
	private EditText editName, editDID, editUser, editPwd;
	private int option = 1;
	private String strOldDID;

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
		getDataFromOther();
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
		if (v.getId() == R.id.add_ok) {
			String did = editDID.getText().toString().trim();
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
			intent.setPackage(getPackageName());
			sendBroadcast(intent);
		}
		finish();
		overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
	}
}
