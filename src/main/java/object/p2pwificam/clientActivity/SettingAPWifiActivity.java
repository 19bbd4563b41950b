package object.p2pwificam.clientActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import object.easyview.idoorphone.R;

/**
 * Wi-Fi setup of a camera reached over its own access point (extras cameraid, camera_name). The device
 * list keeps the name and DID of the last device its LAN search found in devCamName and devDID.
 * For now it opens with its title.
 */
public class SettingAPWifiActivity extends BaseActivity {
	public static String devCamName;
	public static String devDID;
	private String strDID;
	private String cameraName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent in = getIntent();
		strDID = in.getStringExtra("cameraid");
		cameraName = in.getStringExtra("camera_name");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting_apwifi_screen);
		((TextView) findViewById(R.id.screen_title)).setText(cameraName);
	}
}
