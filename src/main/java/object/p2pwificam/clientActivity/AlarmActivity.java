package object.p2pwificam.clientActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import object.easyview.idoorphone.R;
import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.system.SystemValue;

/**
 * The alarm tab (a child of the main screen): the cameras of the device list. A row, or the
 * extras mode=10 and did that the main screen passes for an event, opens that camera's events.
 */
public class AlarmActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	private ListView listView;
	private List<CameraParamsBean> cameras = new ArrayList<CameraParamsBean>();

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
		List<String> names = new ArrayList<String>();
		for (CameraParamsBean bean : cameras) {
			names.add(bean.getName() + " (" + bean.getDid() + ")");
		}
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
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
}
