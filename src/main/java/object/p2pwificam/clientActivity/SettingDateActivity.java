package object.p2pwificam.clientActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import object.easyview.idoorphone.R;

/**
 * The time settings of one camera (extras cameraid, camera_name). For now it opens with its title.
 */
public class SettingDateActivity extends BaseActivity {
	private String strDID;
	private String cameraName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent in = getIntent();
		strDID = in.getStringExtra("cameraid");
		cameraName = in.getStringExtra("camera_name");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting_date_screen);
		((TextView) findViewById(R.id.screen_title)).setText(cameraName);
	}
}
