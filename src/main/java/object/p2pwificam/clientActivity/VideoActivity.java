package object.p2pwificam.clientActivity;

import android.content.Intent;
import android.net.Uri;

import object.easyview.idoorphone.R;
import object.p2pipcam.utils.Pub;

/**
 * The videos tab (a child of the main screen): the local recordings (.avi with a cover .jpg of the
 * same name) recorded with createVideoOrPic(..., "video", ...). A row plays its file as the event
 * list does; a long press deletes it with its cover.
 */
public class VideoActivity extends PictureActivity {

	public VideoActivity() {
		type = "video";
		layout = R.layout.video_list;
		list = R.id.video_listview;
	}

	@Override
	protected String cover(String path) {
		return path.replace(".avi", ".jpg");
	}

	/** Without a hardware decoder the file goes to any external viewer of video/avi. */
	@Override
	protected void open(int position) {
		String path = (String) rows.get(position).get("path");
		if (!Pub.isSupportMediaCodecHardDecoder()) {
			Intent it = new Intent(Intent.ACTION_VIEW);
			it.setDataAndType(Uri.parse(path), "video/avi");
			startActivity(it);
		} else {
			Intent intent = new Intent(this, MediaViewerActivity.class);
			intent.putExtra("did", (String) rows.get(position).get("did"));
			intent.putExtra("filepath", path);
			startActivity(intent);
		}
	}
}
