/*
 * Shows the alarm log of one camera as a plain text list. On creation, and again each time a new
 * intent reaches the activity, showLog reads the camera's id and name from the extras, titles the
 * screen with the name, and rebuilds the list from the camera's rows in the alarm log table.
 */
package object.p2pwificam.clientActivity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import object.easyview.idoorphone.R;
import object.p2pipcam.utils.DataBaseHelper;

/**
 * The alarm log of one camera (extras cameraid, camera_name, log_content), as the device list
 * stored it with insertAlarmLogToDB: one row of time and content per alarm.
 */
public class AlarmLogActivity extends BaseActivity {
	private String strDID;
	private String cameraName;
	private String logContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alarm_log);
		showLog(getIntent());
	}

	/**
	 * getIntent() keeps returning the first intent, so the new intent is passed straight to
	 * showLog. The new extras then replace the old ones and the list is rebuilt for that camera.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		showLog(intent);
	}

	private void showLog(Intent intent) {
		strDID = intent.getStringExtra("cameraid");
		cameraName = intent.getStringExtra("camera_name");
		logContent = intent.getStringExtra("log_content");
		((TextView) findViewById(R.id.screen_title)).setText(cameraName);
		// Columns are looked up by name, so their order in the table does not matter. Each row
		// reads as the time, two spaces and then the content. A null cursor gives an empty list
		// rather than an error.
		List<String> rows = new ArrayList<String>();
		Cursor cursor = DataBaseHelper.getInstance(this).fetchAlarmLog(strDID);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				rows.add(cursor.getString(cursor.getColumnIndex("time")) + "  "
						+ cursor.getString(cursor.getColumnIndex("content")));
			}
			cursor.close();
		}
		((ListView) findViewById(R.id.alarm_log_list)).setAdapter(
				new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}
}
