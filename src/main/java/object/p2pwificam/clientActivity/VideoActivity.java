package object.p2pwificam.clientActivity;

import android.os.Bundle;
import android.view.Window;

import object.easyview.idoorphone.R;

/**
 * The videos tab (a child of the main screen). For now it opens with its empty list.
 */
public class VideoActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.video_list);
	}
}
