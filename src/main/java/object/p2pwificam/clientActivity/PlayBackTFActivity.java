package object.p2pwificam.clientActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import object.easyview.idoorphone.R;

/**
 * The records on one camera's TF card (extras camera_name, cameraid, camera_user, camera_pwd,
 * positionID). For now it opens with its title.
 */
public class PlayBackTFActivity extends BaseActivity {
	private String strDID, cameraName, strUser, strPwd;
	private int positionID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent in = getIntent();
		cameraName = in.getStringExtra("camera_name");
		strDID = in.getStringExtra("cameraid");
		strUser = in.getStringExtra("camera_user");
		strPwd = in.getStringExtra("camera_pwd");
		positionID = in.getIntExtra("positionID", 0);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.playback_tf_screen);
		((TextView) findViewById(R.id.screen_title)).setText(cameraName);
	}
}
