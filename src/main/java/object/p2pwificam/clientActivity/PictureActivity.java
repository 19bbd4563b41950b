package object.p2pwificam.clientActivity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import object.easyview.idoorphone.R;
import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.system.SystemValue;
import object.p2pipcam.utils.DataBaseHelper;

/**
 * The pictures tab (a child of the main screen): the snapshots the screens recorded with
 * createVideoOrPic(..., "picture", ...), by camera and newest date first. A row shows its picture
 * full size; a long press deletes it.
 */
public class PictureActivity extends BaseActivity implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {
	/** What this tab lists: the type of the rows, its layout and list. */
	protected String type = "picture";
	protected int layout = R.layout.picture_list, list = R.id.picture_listview;
	/** One map a file: did, path, name (the camera's), time (the date it was recorded under), thumb. */
	protected ArrayList<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(layout);
		listView = (ListView) findViewById(list);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		load();
	}

	private void load() {
		rows.clear();
		Cursor cursor = DataBaseHelper.getInstance(this).queryVideoOrPicture(type);
		while (cursor.moveToNext()) {
			Map<String, Object> row = new HashMap<String, Object>();
			String did = cursor.getString(1), path = cursor.getString(2);
			row.put("did", did);
			row.put("path", path);
			row.put("name", did);
			for (CameraParamsBean bean : SystemValue.arrayList) {
				if (bean.getDid().equals(did))
					row.put("name", bean.getName());
			}
			row.put("time", cursor.getString(4));
			row.put("thumb", cover(path));
			rows.add(row);
		}
		cursor.close();
		SimpleAdapter adapter = new SimpleAdapter(this, rows, R.layout.media_list_item, new String[] { "thumb", "name", "time" },
				new int[] { R.id.media_thumb, R.id.media_name, R.id.media_date });
		adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Object data, String text) {
				if (!(view instanceof ImageView))
					return false;
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inSampleSize = 4;
				Bitmap bmp = BitmapFactory.decodeFile(text, opts);
				if (bmp != null)
					((ImageView) view).setImageBitmap(bmp);
				else
					((ImageView) view).setImageResource(R.drawable.picture_default);
				return true;
			}
		});
		listView.setAdapter(adapter);
	}

	/** The picture shown for a file in the list. */
	protected String cover(String path) {
		return path;
	}

	/** Shows the pictures full size from the one tapped on. */
	protected void open(int position) {
		Intent intent = new Intent(this, ShowEventPictureActivity.class);
		intent.putExtra("list", rows);
		intent.putExtra("position", position);
		startActivity(intent);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		open(position);
	}

	/** Inside the tab host the dialog needs the host's window. */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		final Map<String, Object> row = rows.get(position);
		AlertDialog.Builder builder = new AlertDialog.Builder(getParent() != null ? getParent() : this);
		builder.setMessage(R.string.confirm_delete);
		builder.setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String path = (String) row.get("path");
				new File(path).delete();
				new File(cover(path)).delete();
				DataBaseHelper.getInstance(PictureActivity.this).deleteVideoOrPicture((String) row.get("did"), path, type);
				load();
			}
		});
		builder.setNegativeButton(R.string.str_no, null);
		builder.show();
		return true;
	}
}
