/*
 * Reads a camera's alarm parameters into an AlermBean, shows them, and writes the edited bean
 * back. The reply from getAlarmParam is posted to mHandler as PARAMS, which fills the controls on
 * the main thread. OK is refused until that bean has arrived; then the same bean is edited and
 * sent with setAlarmParam, whose result code becomes the handler message.
 */
package object.p2pwificam.clientActivity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.fendavex.basecamera.BaseCamera;
import com.fendavex.basecamera.ICamera;
import com.fendavex.bean.AlermBean;
import com.fendavex.camera.CameraApplication;

import object.easyview.idoorphone.R;

/**
 * The alarm settings of one camera (extras cameraid, camera_name): motion detection on or off and
 * its sensitivity, 1 (optimal) to 4 (normal), and sound detection on or off.
 */
public class SettingAlarmActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * FAILED and SUCCESS match the camera's result codes 0 and 1, so a result can be posted
	 * unchanged; TIMEOUT is in milliseconds.
	 */
	private static final int FAILED = 0, SUCCESS = 1, PARAMS = 2, TIMEOUT = 3000;
	private BaseCamera _camera;
	private AlermBean alarm;
	private ProgressDialog progressDialog;
	private CheckBox cbxMotion, cbxVoice;
	private Spinner spinnerSensitivity;

	/**
	 * Created with the activity, so camera replies posted here update views on the main thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FAILED:
				showToast(R.string.alerm_set_failed);
				break;
			case SUCCESS:
				showToast(R.string.set_params_success);
				finish();
				break;
			case PARAMS:
				progressDialog.dismiss();
				cbxMotion.setChecked(alarm.getMotion_armed() == 1);
				// Clamped to 1..4, then shifted to the 0-based spinner index: 0 becomes 1 and item
				// 0, and 7 becomes 4 and item 3.
				spinnerSensitivity.setSelection(Math.max(1, Math.min(4, alarm.getMotion_sensitivity())) - 1);
				cbxVoice.setChecked(alarm.getVoice_armed() == 1);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_camera = ((CameraApplication) getApplication()).getCameraList().getCamera(getIntent().getStringExtra("cameraid"));
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting_alarm_screen);
		cbxMotion = (CheckBox) findViewById(R.id.cbx_motion_armed);
		cbxVoice = (CheckBox) findViewById(R.id.cbx_voice_armed);
		spinnerSensitivity = (Spinner) findViewById(R.id.spinner_sensitivity);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item);
		// The item order matches sensitivity values 1 to 4.
		for (int id : new int[] { R.string.alerm_sensitive_optimal, R.string.alerm_sensitive_excellent,
				R.string.alerm_sensitive_good, R.string.alerm_sensitive_general })
			adapter.add(getString(id));
		spinnerSensitivity.setAdapter(adapter);
		findViewById(R.id.alerm_ok).setOnClickListener(this);
		findViewById(R.id.alerm_cancel).setOnClickListener(this);
		progressDialog = ProgressDialog.show(this, null, getString(R.string.alerm_getparams));
		// Closes the dialog after 3 seconds even without a reply; alarm then stays null and OK is
		// refused.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				progressDialog.dismiss();
			}
		}, TIMEOUT);
		_camera.getAlarmParam(new ICamera.IAlarmParamListener() {
			@Override
			public void OnAlarmParam(ICamera cam, AlermBean bean) {
				alarm = bean;
				mHandler.sendEmptyMessage(PARAMS);
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.alerm_cancel) {
			finish();
		} else if (alarm == null) {
			showToast(R.string.alerm_set_failed);
		} else {
			alarm.setMotion_armed(cbxMotion.isChecked() ? 1 : 0);
			// Maps spinner positions 0..3 back to sensitivity 1..4.
			alarm.setMotion_sensitivity(spinnerSensitivity.getSelectedItemPosition() + 1);
			alarm.setVoice_armed(cbxVoice.isChecked() ? 1 : 0);
			_camera.setAlarmParam(alarm, new ICamera.IRespondListener() {
				@Override
				public void OnRespondResult(ICamera camera, int cmd, int result) {
					// A result of 0 shows the failure toast; 1 shows success and closes the
					// screen.
					mHandler.sendEmptyMessage(result);
				}
			});
		}
	}
}
