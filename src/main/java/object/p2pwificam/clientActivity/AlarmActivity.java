package object.p2pwificam.clientActivity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import object.easyview.idoorphone.R;
import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.system.SystemValue;
import object.p2pipcam.utils.DataBaseHelper;

/**
 * The alarm tab (a child of the main screen): the cameras of the device list with their pending
 * alarms. A row opens the camera's events, its count the alarms by kind. The extras mode=10 and did
 * that the main screen passes for an event open that camera's events at once.
 */
public class AlarmActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	private ListView listView;
	private List<CameraParamsBean> cameras = new ArrayList<CameraParamsBean>();
	private Map<String, Integer> counts = new HashMap<String, Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alarm_list);
		listView = (ListView) findViewById(R.id.alarm_listview);
		listView.setOnItemClickListener(this);
		Intent in = getIntent();
		if (in.getIntExtra("mode", 0) == 10) {
			showEvents(in.getStringExtra("did"), null);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		cameras.clear();
		cameras.addAll(SystemValue.arrayList);
		// Columns 2 to 5 of the alarm table count motion, visitor, message and boot alarms.
		counts.clear();
		Cursor cursor = DataBaseHelper.getInstance(this).fetchAllAlarmCameras();
		while (cursor.moveToNext()) {
			counts.put(cursor.getString(1), cursor.getInt(2) + cursor.getInt(3) + cursor.getInt(4) + cursor.getInt(5));
		}
		cursor.close();
		listView.setAdapter(new ArrayAdapter<CameraParamsBean>(this, R.layout.alarm_list_item, cameras) {
			@Override
			public View getView(final int position, View view, ViewGroup parent) {
				if (view == null) {
					view = getLayoutInflater().inflate(R.layout.alarm_list_item, parent, false);
				}
				CameraParamsBean bean = cameras.get(position);
				Integer count = counts.get(bean.getDid());
				((TextView) view.findViewById(R.id.alarm_name)).setText(bean.getName() + " (" + bean.getDid() + ")");
				TextView tvCount = (TextView) view.findViewById(R.id.alarm_count);
				tvCount.setText(getString(R.string.f_alarm_count, count == null ? 0 : count));
				tvCount.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showAlarmTypes(position);
					}
				});
				return view;
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		CameraParamsBean bean = cameras.get(position);
		showEvents(bean.getDid(), bean.getName());
	}

	private void showEvents(String did, String name) {
		Intent intent = new Intent(this, EventDetailActivity.class);
		intent.putExtra("cameraid", did);
		intent.putExtra("camera_name", name);
		startActivity(intent);
	}

	/** positionID is the camera's place in SystemValue.arrayList, which AlarmTypeActivity reads. */
	private void showAlarmTypes(int position) {
		CameraParamsBean bean = cameras.get(position);
		Intent intent = new Intent(this, AlarmTypeActivity.class);
		intent.putExtra("cameraid", bean.getDid());
		intent.putExtra("camera_name", bean.getName());
		intent.putExtra("positionID", position);
		startActivity(intent);
	}
}
