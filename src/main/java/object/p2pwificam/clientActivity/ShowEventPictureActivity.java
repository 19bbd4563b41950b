package object.p2pwificam.clientActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

import object.easyview.idoorphone.R;

/**
 * The event pictures of one camera from the event list (extras did, date, position, camera_name,
 * and list when one just-fetched picture is shown). For now it opens with its title.
 */
public class ShowEventPictureActivity extends BaseActivity {
	private String strDID, strDate, cameraName;
	private int position;
	private ArrayList<Map<String, Object>> list;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent in = getIntent();
		strDID = in.getStringExtra("did");
		strDate = in.getStringExtra("date");
		position = in.getIntExtra("position", 0);
		cameraName = in.getStringExtra("camera_name");
		list = (ArrayList<Map<String, Object>>) in.getSerializableExtra("list");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.show_event_picture_screen);
		((TextView) findViewById(R.id.screen_title)).setText(cameraName);
	}
}
