/*
 * Edits the eight IO switch entries of a camera, each an enable flag and a name. getDataFromOther
 * looks up the PPCS camera by the passed id. onCreate then shows a spinner, schedules its
 * dismissal after TIMEOUT and asks the camera for the current values; the reply posts PARAMS so
 * mhandler copies _camera.ioSwitchParams into the checkboxes and fields. The OK button writes the
 * widgets back into the same array and calls setIOSwitch, whose reply becomes a SUCCESS or FAIL
 * message. If no camera matches the id, nothing is requested and OK only shows the failure toast.
 */
package object.p2pwificam.clientActivity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;

import com.fendavex.basecamera.ICamera;
import com.fendavex.camera.CameraApplication;
import com.fendavex.ppcs.PPCSCamera;

import object.easyview.idoorphone.R;

public class SettingIOSwitchActivity extends BaseActivity implements
		View.OnClickListener {
	private ImageButton btnBack;
	/**
	 * Index i holds the widgets for switch i+1 and matches _camera.ioSwitchParams[i].
	 */
	private CheckBox checkBox[] = new CheckBox[8];
	private EditText editText[] = new EditText[8];
	private Button btnSettingButton, btnOK;
	private String strDID;
	private String cameraName;
	private ProgressDialog progressDialog = null;
	private int TIMEOUT = 3000;
	/**
	 * Message codes for mhandler; the values only need to differ from each other and from PARAMS.
	 */
	private final int FAIL = 2, SUCCESS = 0;
	private final int PARAMS = 3;
	private PPCSCamera _camera = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs first so _camera is set before the parameter request below.
		getDataFromOther();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting_ioswitch);
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(R.string.get_params));
		progressDialog.show();
		findView();
		// Closes the spinner after 3000 ms even if the camera never answers.
		mhandler.postDelayed(runnable, TIMEOUT);

		if (_camera != null) {
			_camera.getIOSwitch(new ICamera.IRespondListener() {
				@Override
				public void OnRespondResult(ICamera camera, int cmd, int result) {
					// Only a message is posted; the handler reads the values from
					// _camera.ioSwitchParams.
					mhandler.sendEmptyMessage(PARAMS);
				}
			});
		}

	}

	private void findView() {
		btnBack = (ImageButton) findViewById(R.id.setting_switch_back);
		btnOK = (Button) findViewById(R.id.setting_switch_ok);

		checkBox[0] = (CheckBox) findViewById(R.id.cbx_switch_1);
		checkBox[1] = (CheckBox) findViewById(R.id.cbx_switch_2);
		checkBox[2] = (CheckBox) findViewById(R.id.cbx_switch_3);
		checkBox[3] = (CheckBox) findViewById(R.id.cbx_switch_4);
		checkBox[4] = (CheckBox) findViewById(R.id.cbx_switch_5);
		checkBox[5] = (CheckBox) findViewById(R.id.cbx_switch_6);
		checkBox[6] = (CheckBox) findViewById(R.id.cbx_switch_7);
		checkBox[7] = (CheckBox) findViewById(R.id.cbx_switch_8);

		editText[0] = (EditText) findViewById(R.id.edit_switch_1);
		editText[1] = (EditText) findViewById(R.id.edit_switch_2);
		editText[2] = (EditText) findViewById(R.id.edit_switch_3);
		editText[3] = (EditText) findViewById(R.id.edit_switch_4);
		editText[4] = (EditText) findViewById(R.id.edit_switch_5);
		editText[5] = (EditText) findViewById(R.id.edit_switch_6);
		editText[6] = (EditText) findViewById(R.id.edit_switch_7);
		editText[7] = (EditText) findViewById(R.id.edit_switch_8);

		btnBack.setOnClickListener(this);
		btnOK.setOnClickListener(this);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.setting_switch_back:
			finish();
			overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
			break;

		case R.id.setting_switch_ok:

			Log.i("PPCS", "onClick setting_switch_ok");
			if (_camera == null) {
				showToast(R.string.open_lock_failed);
				break;
			}
			for (int i = 0; i < 8; i++) {
				// A checked box stores 1 and an unchecked one 0, the same encoding the PARAMS case
				// reads back.
				if (checkBox[i].isChecked()) {
					_camera.ioSwitchParams[i].enable = 1;
				} else {
					_camera.ioSwitchParams[i].enable = 0;
				}
				String name = editText[i].getText().toString();
				_camera.ioSwitchParams[i].Name.setString(name);
			}
			_camera.setIOSwitch(new ICamera.IRespondListener() {

				@Override
				public void OnRespondResult(ICamera camera, int cmd, int result) {

					// Result 1 (done) closes the screen; any other shows the failure.
					mhandler.sendEmptyMessage(result == 1 ? SUCCESS : FAIL);
				}
			});

			break;
		}

	}

	private void getDataFromOther() {
		Intent intent = getIntent();
		strDID = intent.getStringExtra("cameraid");
		cameraName = intent.getStringExtra("camera_name");
		CameraApplication app = ((CameraApplication) getApplication());
		_camera = (PPCSCamera) app.getCameraList().getCamera(strDID);

	}

	/**
	 * Handler:跟据不同消息更新界面或者提示用户信息
	 */
	Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The handler is created on the main thread with the activity, so these widget updates
			// run there whichever thread the camera callbacks use.
			switch (msg.what) {
			case FAIL:
				showToast(R.string.open_lock_failed);
				break;

			case SUCCESS:
				showToast(R.string.set_params_success);
				finish();
				break;
			case PARAMS:
				// The guard is needed because the timeout runnable may already have closed the
				// spinner.
				if (progressDialog.isShowing())
					progressDialog.dismiss();
				for (int i = 0; i < 8; i++) {
					// Only a value of exactly 1 counts as enabled; any other value leaves the box
					// unchecked.
					if (_camera.ioSwitchParams[i].enable == 1) {
						checkBox[i].setChecked(true);
					} else {
						checkBox[i].setChecked(false);
					}
					editText[i].setText(_camera.ioSwitchParams[i].Name
							.toString());
				}
				break;

			}
		}
	};
	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			// Does nothing if the PARAMS reply already dismissed the dialog.
			if (progressDialog.isShowing())
				progressDialog.dismiss();
		}

	};
}
