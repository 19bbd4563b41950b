/*
 * Shows a camera's SD card state and recording options from an SdcardBean, writes edited options
 * back, and formats the card on confirmation. load shows the dialog, arms a 3-second fallback
 * dismissal and asks getStoreParam to fill sdcard; its reply posts PARAMS, which fills the views.
 * A successful format posts FORMATTED, which runs load again so the new free space shows. Saving
 * is refused until a read has replied.
 */
package object.p2pwificam.clientActivity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.fendavex.basecamera.BaseCamera;
import com.fendavex.basecamera.ICamera;
import com.fendavex.bean.SdcardBean;
import com.fendavex.camera.CameraApplication;

import object.easyview.idoorphone.R;

/**
 * The SD card of one camera (extras cameraid, camera_name): its free and total space in MB, how the
 * camera records to it, and formatting it after a confirmation.
 */
public class SettingSDCardActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * FAILED and SUCCESS equal the camera's result codes 0 and 1, so set results are posted
	 * unchanged; FORMATTED is used only by the format reply.
	 */
	private static final int FAILED = 0, SUCCESS = 1, PARAMS = 2, FORMATTED = 3, TIMEOUT = 3000;
	private BaseCamera _camera;
	/**
	 * Reused for every read, including the reload after a format, and for the write.
	 */
	private final SdcardBean sdcard = new SdcardBean();
	private boolean successFlag = false;
	private ProgressDialog progressDialog;
	private TextView tvSpace;
	private CheckBox cbxCover, cbxTime;
	private EditText editTimer;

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
				successFlag = true;
				progressDialog.dismiss();
				// A status of 1 means a card is present; sdcard_space is filled with the free and
				// the total space, in that order.
				tvSpace.setText(sdcard.getRecord_sd_status() == 1
						? getString(R.string.sdcard_space, sdcard.getSdfree(), sdcard.getSdtotal()) : getString(R.string.sdcard_none));
				cbxCover.setChecked(sdcard.getRecord_conver_enable() == 1);
				cbxTime.setChecked(sdcard.getRecord_time_enable() == 1);
				editTimer.setText(String.valueOf(sdcard.getRecord_timer()));
				break;
			case FORMATTED:
				showToast(R.string.sdcard_format_done);
				load();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_camera = ((CameraApplication) getApplication()).getCameraList().getCamera(getIntent().getStringExtra("cameraid"));
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting_sdcard_screen);
		tvSpace = (TextView) findViewById(R.id.sd_space);
		cbxCover = (CheckBox) findViewById(R.id.cbx_record_cover);
		cbxTime = (CheckBox) findViewById(R.id.cbx_record_time);
		editTimer = (EditText) findViewById(R.id.edit_record_timer);
		findViewById(R.id.alerm_ok).setOnClickListener(this);
		findViewById(R.id.alerm_cancel).setOnClickListener(this);
		findViewById(R.id.sd_format).setOnClickListener(this);
		// Created once and shown by each load, so the reload after a format reuses the same
		// dialog.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.alerm_getparams));
		load();
	}

	private void load() {
		progressDialog.show();
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				progressDialog.dismiss();
			}
		}, TIMEOUT);
		_camera.getStoreParam(sdcard, new ICamera.IRespondListener() {
			@Override
			public void OnRespondResult(ICamera camera, int cmd, int result) {
				mHandler.sendEmptyMessage(PARAMS);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.alerm_cancel:
			finish();
			break;
		case R.id.sd_format:
			new AlertDialog.Builder(this).setMessage(R.string.sdcard_format_confirm)
					.setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							_camera.formatTF(new ICamera.IRespondListener() {
								@Override
								public void OnRespondResult(ICamera camera, int cmd, int result) {
									// Only result 1 counts as formatted; any other value shows the
									// failure toast and skips the reload.
									mHandler.sendEmptyMessage(result == 1 ? FORMATTED : FAILED);
								}
							});
						}
					}).setNegativeButton(R.string.str_no, null).show();
			break;
		default:
			// The flag stays true after the first reply, so later saves go through even if the
			// reload after a format gets no answer.
			if (!successFlag) {
				showToast(R.string.alerm_set_failed);
				break;
			}
			sdcard.setRecord_conver_enable(cbxCover.isChecked() ? 1 : 0);
			sdcard.setRecord_time_enable(cbxTime.isChecked() ? 1 : 0);
			// An empty field leaves the timer as the camera reported it.
			if (editTimer.length() > 0)
				sdcard.setRecord_timer(Integer.parseInt(editTimer.getText().toString()));
			_camera.setStoreParam(sdcard, new ICamera.IRespondListener() {
				@Override
				public void OnRespondResult(ICamera camera, int cmd, int result) {
					// Result 1 shows success and closes the screen; 0 shows the failure toast.
					mHandler.sendEmptyMessage(result);
				}
			});
		}
	}
}
