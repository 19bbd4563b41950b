/*
 * Shows the id, name, device type and firmware version of one camera in a single text line. The
 * line is drawn at once with "-" for type and version. Two asynchronous camera queries then fill
 * those fields in. After each field changes, a message to the handler redraws the line, so the
 * text view is touched only on the thread that built the handler.
 */
package object.p2pwificam.clientActivity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.fendavex.basecamera.BaseCamera;
import com.fendavex.basecamera.ICamera;
import com.fendavex.camera.CameraApplication;

import object.easyview.idoorphone.R;

/**
 * The device information of one camera (extras cameraid, camera_name): its id and name, its type
 * from getCaps (bit 0 a doorbell) and its firmware version from queryDeviceInfo (0xMMmmpp).
 */
public class DeviceInfoActivity extends BaseActivity {
	private String strDID, cameraName, type = "-", version = "-";
	private TextView tvInfo;

	/**
	 * Built with the activity, so it runs on the main thread. Each message redraws all four fields
	 * from their current values.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			tvInfo.setText(getString(R.string.device_info, strDID, cameraName, type, version));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent in = getIntent();
		strDID = in.getStringExtra("cameraid");
		cameraName = in.getStringExtra("camera_name");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.device_info_screen);
		tvInfo = (TextView) findViewById(R.id.device_info);
		findViewById(R.id.alerm_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Shows the placeholders before any reply arrives.
		mHandler.sendEmptyMessage(0);
		BaseCamera camera = ((CameraApplication) getApplication()).getCameraList().getCamera(strDID);
		camera.getCaps(new ICamera.IRespondListener() {
			@Override
			public void OnRespondResult(ICamera camera, int cmd, int result) {
				// Only bit 0 counts. A result of 5 (binary 101) gives the bell string, and 4 gives
				// the camera string.
				type = getString((result & 1) == 1 ? R.string.main_bell : R.string.device_camera);
				mHandler.sendEmptyMessage(0);
			}
		});
		camera.queryDeviceInfo(new ICamera.IRespondListener() {
			@Override
			public void OnRespondResult(ICamera camera, int cmd, int result) {
				// Each byte is one part of the version. A result of 0x010203 (66051) reads as
				// "1.2.3". Higher bits are masked off.
				version = String.format("%d.%d.%d", result >> 16 & 255, result >> 8 & 255, result & 255);
				mHandler.sendEmptyMessage(0);
			}
		});
	}
}
