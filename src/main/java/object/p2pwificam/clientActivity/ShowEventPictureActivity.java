package object.p2pwificam.clientActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.TextView;

import com.fendavex.camera.CameraApplication;
import com.fendavex.camera.EVBaseCamera;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import object.easyview.idoorphone.R;
import object.p2pipcam.adapter.ShowLocPicGalleryAdapter;
import object.p2pipcam.bean.EventDetailBean;

/**
 * Pictures full size, one at a time, from the one at extra position on: those handed in the extra
 * list (maps with path and time), or else the event pictures of camera did in the order of its event
 * list. The title reads " n / total " and the time of the picture.
 */
public class ShowEventPictureActivity extends BaseActivity implements AdapterView.OnItemSelectedListener {
	private TextView tvTitle;
	private ArrayList<Map<String, Object>> list;
	private List<EventDetailBean> beans = new ArrayList<EventDetailBean>();

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent in = getIntent();
		list = (ArrayList<Map<String, Object>>) in.getSerializableExtra("list");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.show_event_picture_screen);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ShowLocPicGalleryAdapter adapter;
		if (list != null) {
			adapter = new ShowLocPicGalleryAdapter(this, list);
		} else {
			EVBaseCamera camera = (EVBaseCamera) ((CameraApplication) getApplication()).getCameraList().getCamera(in.getStringExtra("did"));
			if (camera != null)
				beans = camera.getEventDetailList();
			adapter = new ShowLocPicGalleryAdapter(this, beans);
		}
		Gallery gallery = (Gallery) findViewById(R.id.gallery);
		gallery.setAdapter(adapter);
		gallery.setOnItemSelectedListener(this);
		// The position is kept inside the list (a list of one just-fetched picture comes with 0).
		int position = Math.max(0, Math.min(in.getIntExtra("position", 0), adapter.getCount() - 1));
		gallery.setSelection(position);
		if (adapter.getCount() > 0)
			showTitle(position);
	}

	private void showTitle(int position) {
		int count = list != null ? list.size() : beans.size();
		Object time = list != null ? list.get(position).get("time") : beans.get(position).getTimeText();
		tvTitle.setText(String.format(" %d / %d  %s", position + 1, count, time));
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		showTitle(position);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
