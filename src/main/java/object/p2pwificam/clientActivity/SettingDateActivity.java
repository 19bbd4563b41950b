/*
 * Reads a camera's clock into a DateBean and shows its time in the camera's own zone, with the NTP
 * settings. On OK it sends back the phone's current time, the phone's raw zone offset and the NTP
 * choices with setTimeParam. The reply to getTimeParam posts PARAMS, which sets successFlag; OK is
 * refused until then. The reply to the set is posted directly as the handler message, so 1 closes
 * the screen and 0 shows a toast.
 */
package object.p2pwificam.clientActivity;

import android.app.ProgressDialog;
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
import com.fendavex.bean.DateBean;
import com.fendavex.camera.CameraApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import object.easyview.idoorphone.R;

/**
 * The clock of one camera (extras cameraid, camera_name): its time and time zone (seconds east of
 * GMT) and its time server. OK sets the camera to the phone's time and zone, NTP on or off.
 */
public class SettingDateActivity extends BaseActivity implements View.OnClickListener {
	private static final int FAILED = 0, SUCCESS = 1, PARAMS = 2, TIMEOUT = 3000;
	private BaseCamera _camera;
	/**
	 * One bean serves both the read and the write, so fields not edited here go back as the camera
	 * reported them.
	 */
	private final DateBean dateBean = new DateBean();
	private boolean successFlag = false;
	private ProgressDialog progressDialog;
	private TextView tvDevice;
	private CheckBox cbxNtp;
	private EditText editServer;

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
				// Example: tz -18000 gives 18000/3600 = 5 and 300 % 60 = 0, so GMT-05:00; tz 19800
				// gives 5 and 330 % 60 = 30, so GMT+05:30.
				int tz = dateBean.getTz(), absTz = Math.abs(tz);
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				// SimpleTimeZone takes milliseconds, so the time shown is the camera's local clock
				// and not the phone's.
				format.setTimeZone(new SimpleTimeZone(tz * 1000, ""));
				// getNow is in seconds; multiplying by 1000L keeps the product in a long so it
				// cannot overflow an int.
				tvDevice.setText(format.format(new Date(dateBean.getNow() * 1000L))
						+ String.format("  GMT%c%02d:%02d", tz < 0 ? '-' : '+', absTz / 3600, absTz / 60 % 60));
				cbxNtp.setChecked(dateBean.getNtp_enable() == 1);
				editServer.setText(dateBean.getNtp_ser());
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_camera = ((CameraApplication) getApplication()).getCameraList().getCamera(getIntent().getStringExtra("cameraid"));
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting_date_screen);
		tvDevice = (TextView) findViewById(R.id.date_device);
		cbxNtp = (CheckBox) findViewById(R.id.cbx_ntp);
		editServer = (EditText) findViewById(R.id.edit_ntp_server);
		findViewById(R.id.alerm_ok).setOnClickListener(this);
		findViewById(R.id.alerm_cancel).setOnClickListener(this);
		progressDialog = ProgressDialog.show(this, null, getString(R.string.alerm_getparams));
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				progressDialog.dismiss();
			}
		}, TIMEOUT);
		_camera.getTimeParam(dateBean, new ICamera.IRespondListener() {
			@Override
			public void OnRespondResult(ICamera camera, int cmd, int result) {
				// PARAMS is posted whatever the result, so successFlag becomes true even after a
				// failed read.
				mHandler.sendEmptyMessage(PARAMS);
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.alerm_cancel) {
			finish();
		} else if (!successFlag) {
			showToast(R.string.alerm_set_failed);
		} else {
			// Epoch seconds cast to int to match the bean's field.
			dateBean.setNow((int) (System.currentTimeMillis() / 1000));
			// getRawOffset leaves out daylight saving: a phone set to UTC+1 sends 3600 even in
			// summer.
			dateBean.setTz(TimeZone.getDefault().getRawOffset() / 1000);
			dateBean.setNtp_enable(cbxNtp.isChecked() ? 1 : 0);
			dateBean.setNtp_ser(editServer.getText().toString());
			_camera.setTimeParam(dateBean, new ICamera.IRespondListener() {
				@Override
				public void OnRespondResult(ICamera camera, int cmd, int result) {
					mHandler.sendEmptyMessage(result);
				}
			});
		}
	}
}
