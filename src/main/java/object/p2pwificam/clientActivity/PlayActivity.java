package object.p2pwificam.clientActivity;

import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.Window;

import com.fendavex.camera.CameraApplication;

import object.easyview.idoorphone.R;

/**
 * Live view of one camera. Started by the device list (for result 2) and by an answered call,
 * which passes free_ppcs=1 when this screen must release the P2P layer. On finish it hands the
 * camera's did back as result 2.
 */
public class PlayActivity extends BaseActivity {
	private String strDID, strName, strUser, strPwd;
	private int cameraType, streamType, playMode, playType, freePPCS;
	private GLSurfaceView myGlSurfaceView;
	private MyRender myRender;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getDataFromOther();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.play);
		myGlSurfaceView = (GLSurfaceView) findViewById(R.id.myhsurfaceview);
		myRender = new MyRender(myGlSurfaceView);
		myGlSurfaceView.setRenderer(myRender);
	}

	private void getDataFromOther() {
		Intent in = getIntent();
		cameraType = in.getIntExtra("camera_type", 0);
		streamType = in.getIntExtra("stream_type", 3);
		strName = in.getStringExtra("camera_name");
		strDID = in.getStringExtra("cameraid");
		strUser = in.getStringExtra("camera_user");
		strPwd = in.getStringExtra("camera_pwd");
		playMode = in.getIntExtra("play_mode", 0);
		playType = in.getIntExtra("play_type", 0);
		freePPCS = in.getIntExtra("free_ppcs", 0);
	}

	@Override
	public void finish() {
		Intent data = new Intent();
		data.putExtra("did", strDID);
		setResult(2, data);
		super.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (freePPCS == 1) {
			((CameraApplication) getApplication()).DeinitP2P();
		}
	}
}
