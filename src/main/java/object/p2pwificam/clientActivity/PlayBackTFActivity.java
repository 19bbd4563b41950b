/*
 * Lists the records on one camera's TF card and opens one for playback. onCreate looks the camera
 * up and asks it to search from 0 to Integer.MAX_VALUE; when the reply comes, showRecords rebuilds
 * the list on the UI thread from camera.GetRecords(). The records list and the adapter's texts are
 * filled in the same order, so a row's position indexes its bean in onItemClick.
 */
package object.p2pwificam.clientActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fendavex.basecamera.ICamera;
import com.fendavex.camera.CameraApplication;
import com.fendavex.camera.EVBaseCamera;
import com.fendavex.struct.EVCommandDefs;

import java.util.ArrayList;
import java.util.List;

import object.easyview.idoorphone.R;
import object.p2pipcam.bean.EventDetailBean;

/**
 * The records on one camera's TF card (extras camera_name and cameraid), newest first, as the
 * camera lists them (searchRecordList over the whole card). A row plays its record from the camera
 * (PlayBackActivity).
 */
public class PlayBackTFActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	private String strDID, cameraName;
	private EVBaseCamera camera;
	private ListView listView;
	private List<EventDetailBean> records = new ArrayList<EventDetailBean>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent in = getIntent();
		cameraName = in.getStringExtra("camera_name");
		strDID = in.getStringExtra("cameraid");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.playback_tf_screen);
		((TextView) findViewById(R.id.screen_title)).setText(getString(R.string.playback_tf) + " " + cameraName);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
			}
		});
		listView = (ListView) findViewById(R.id.listView1);
		listView.setOnItemClickListener(this);
		camera = (EVBaseCamera) ((CameraApplication) getApplication()).getCameraList().getCamera(strDID);
		// An unknown did gets no search; the empty list and the no-record notice are shown at
		// once.
		if (camera == null) {
			showRecords();
			return;
		}
		camera.searchRecordList(0, Integer.MAX_VALUE, new ICamera.IRespondListener() {
			@Override
			public void OnRespondResult(ICamera cam, int cmd, int result) {
				// The reply's result is not checked; whatever records the camera holds are shown,
				// and the list is built on the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showRecords();
					}
				});
			}
		});
	}

	private void showRecords() {
		records.clear();
		List<String> texts = new ArrayList<String>();
		// A null camera gives an empty loop, so only the progress and no-record views change.
		for (EVCommandDefs.Event e : camera != null ? camera.GetRecords() : new ArrayList<EVCommandDefs.Event>()) {
			EventDetailBean bean = new EventDetailBean(strDID, camera.GetEventFileID());
			bean.setRecordIndex(e.record_index);
			bean.setEventTime(e.event_time);
			bean.setEndTime(e.value);
			// Each bean and its text are inserted at index 0, which reverses the camera's order:
			// A, B, C becomes C, B, A. Both lists get the same insert, so positions stay aligned.
			records.add(0, bean);
			texts.add(0, bean.getTimeText() + "  " + bean.getPeriodText());
		}
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, texts));
		findViewById(R.id.progressLayout).setVisibility(View.GONE);
		findViewById(R.id.no_record).setVisibility(records.isEmpty() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		EventDetailBean bean = records.get(position);
		Intent intent = new Intent(this, PlayBackActivity.class);
		intent.putExtra("did", strDID);
		intent.putExtra("recordIndex", bean.getRecordIndex());
		// PlayBackActivity gets the did, the record index and the bean's index file path.
		intent.putExtra("filepath", bean.getIndexFileText());
		startActivity(intent);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}
}
