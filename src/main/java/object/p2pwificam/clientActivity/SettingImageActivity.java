/*
 * Reads and sets a camera's power-line frequency, 50 or 60 Hz, chosen from a two-entry spinner.
 * onCreate shows a progress dialog that back cannot close and schedules a 3000 ms check that
 * dismisses it if no answer came. It then asks the camera for its image parameters; the reply is
 * stored as power_freq and posted as GET_PARAMS, which sets successFlag and selects the matching
 * spinner entry. Picking an entry rewrites power_freq. Once successFlag is true, OK sends
 * power_freq with setImageParam and posts the camera's result code as the message that picks the
 * failure toast or closing the screen.
 */
package object.p2pwificam.clientActivity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.fendavex.basecamera.BaseCamera;
import com.fendavex.basecamera.ICamera;
import com.fendavex.camera.CameraApplication;

import object.easyview.idoorphone.R;

public class SettingImageActivity extends BaseActivity implements
		View.OnClickListener {
	private String TAG = "SettingImageActivity";
	int Sensitivitys[] = { R.string.alerm_sensitive_optimal,
			R.string.alerm_sensitive_excellent,
			R.string.alerm_sensitive_good, R.string.alerm_sensitive_general };
	private String strDID = null;
	private String cameraName = null;
	private BaseCamera _camera;
	/**
	 * Becomes true only after the current parameters have been read; until then OK sends nothing
	 * and only shows the failure toast.
	 */
	private boolean successFlag = false;
	private final int TIMEOUT = 3000;
	private final int GET_PARAMS = 3;
	private final int UPLOADTIMETOOLONG = 4;

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				showToast(R.string.image_set_failed);
				break;
			case 1:
				showToast(R.string.image_set_success);
				finish();
				break;
			case GET_PARAMS:
				successFlag = true;
				// Cancelling here means the timeout runnable, which checks successFlag, leaves the
				// dialog alone.
				progressDialog.cancel();
				if (spinnerPowerFreq != null) {
					Log.i(TAG, "Power Freq:" + power_freq);
					// Any reported value other than 50 selects the 60HZ entry; for example 60
					// selects position 1 and 50 selects position 0.
					if (power_freq == 50) {
						spinnerPowerFreq.setSelection(0);
					} else {
						spinnerPowerFreq.setSelection(1);
					}
				}
				break;
			default:
				break;
			}
		}
	};

	private Button btnOk = null;
	private ImageButton btnCancel = null;
	private Spinner spinnerPowerFreq = null;
	private ProgressDialog progressDialog = null;
	/**
	 * Starts at 50, matching spinner position 0, and holds whatever the last reply or selection
	 * set.
	 */
	private int power_freq = 50;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called before setContentView, which Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getDataFromOther();
		setContentView(R.layout.setting_image);
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(R.string.alerm_getparams));
		progressDialog.show();
		mHandler.postDelayed(runnable, TIMEOUT);
		findView();
		fullSpinner();
		setListener();
		// The request goes out after findView and fullSpinner, so spinnerPowerFreq is set up when
		// GET_PARAMS is handled.
		_camera.getImageParam(new ICamera.IRespondListener() {
			@Override
			public void OnRespondResult(ICamera camera, int cmd, int result) {
				// The result argument is taken as the frequency itself.
				power_freq = result;
				Log.i(TAG, "getImageParam " + result);
				mHandler.sendEmptyMessage(GET_PARAMS);
			}
		});
	}

	@Override
	protected void onPause() {
		// Applies the slide-back animation on every pause, including when the success path calls
		// finish.
		overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
		super.onPause();
	}

	// 填充spinner组件
	private void fullSpinner() {
		String[] operation = new String[] { "50HZ", "60HZ" };
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.spinner_item, operation);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerPowerFreq.setAdapter(adapter);
		spinnerPowerFreq
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						// Maps position 0 to 50 Hz and 1 to 60 Hz, the inverse of the GET_PARAMS
						// selection.
						if (position == 0) {
							power_freq = 50;
						} else if (position == 1) {
							power_freq = 60;
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
	}

	private void setListener() {
		btnOk.setOnClickListener(this);
		btnCancel.setOnClickListener(this);

		// Returning true consumes the back key, so the dialog stays up until a reply or the
		// timeout closes it; other keys keep their default handling.
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					return true;
				default:
					break;
				}
				return false;
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.alerm_cancel:
			finish();
			overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
			break;
		case R.id.alerm_ok:
			setImageParam();
			break;
		default:
			break;
		}
	}

	private void setImageParam() {
		if (successFlag) {
			// power_freq holds the spinner's current choice, 50 or 60.
			_camera.setImageParam(power_freq, new ICamera.IRespondListener() {
				@Override
				public void OnRespondResult(ICamera camera, int cmd, int result) {
					Log.i(TAG, "setImageParam result:" + result);
					// Result 1 (success) closes the screen; 0 shows the failure.
					mHandler.sendEmptyMessage(result);
				}
			});
		} else {
			showToast(R.string.image_set_failed);
		}
	}

	private void setTimeOut() {
		successFlag = false;
		mHandler.postAtTime(settingRunnable, 3000);
	}

	private void findView() {
		btnOk = (Button) findViewById(R.id.alerm_ok);
		btnCancel = (ImageButton) findViewById(R.id.alerm_cancel);
		spinnerPowerFreq = (Spinner) findViewById(R.id.spinner_powerfreq);
	}

	private void getDataFromOther() {
		Intent intent = getIntent();
		strDID = intent.getStringExtra("cameraid");
		cameraName = intent.getStringExtra("camera_name");
		CameraApplication app = ((CameraApplication) getApplication());
		// Looks up the camera by the id passed in the cameraid extra.
		_camera = app.getCameraList().getCamera(strDID);
	}

	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// Skips the dismissal when GET_PARAMS already ran and cancelled the dialog.
			if (!successFlag)
				progressDialog.dismiss();
		}
	};

	Runnable settingRunnable = new Runnable() {
		@Override
		public void run() {
			// Shows the set-failure toast only when successFlag is still false at the time it
			// runs.
			if (!successFlag) {
				successFlag = false;
				showToast(R.string.alerm_set_failed);
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
