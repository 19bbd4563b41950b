/*
 * Supplies full-size pictures to a Gallery, reading either from a list of EventDetailBean objects
 * or from maps whose "path" entry names a local image file. The constructor that is used decides
 * the source: getCount and getView read the bean list when it is set, and the map list otherwise.
 * Each getView call builds a new MyLocalPicImageView sized to the decoded bitmap and filling the
 * Gallery cell. getBitmap decodes a file and halves the resolution of wide images.
 */
package object.p2pipcam.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import object.p2pipcam.bean.EventDetailBean;
import object.p2pipcam.customComponent.MyLocalPicImageView;

public class ShowLocPicGalleryAdapter extends BaseAdapter {

	private Context context;
	private List<EventDetailBean> list = null;
	private ArrayList<Map<String,Object>> array = null;
	private MyLocalPicImageView img;

	public ShowLocPicGalleryAdapter(Context context,ArrayList<Map<String,Object>> list) {
		this.context = context;
		this.array = list;
	}

	public ShowLocPicGalleryAdapter(Context context,List<EventDetailBean> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		// Exactly one of the two lists is set, depending on which constructor was used.
		return list != null ? list.size():array.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		EventDetailBean bean = null;
		if(list != null)
			bean = list.get(position);
		String localPicturePath = null;
		if(array !=null) {
			Map<String,Object> map = array.get(position);
			localPicturePath = (String) map.get("path");
			Log.i("Event", "Show Picture Path:" + localPicturePath);
		}
		Bitmap bitmap ;
		try {
			if(bean != null)
				bitmap = bean.getBitmap(0);
			else
				bitmap = getBitmap(localPicturePath);
			
			// The view is sized from the bitmap's own width and height.
			img = new MyLocalPicImageView(context, bitmap.getWidth(), bitmap.getHeight());
			img.setLayoutParams(new Gallery.LayoutParams(
					Gallery.LayoutParams.FILL_PARENT,
					Gallery.LayoutParams.FILL_PARENT));
			img.setImageBitmap(bitmap);
			
		} catch (Exception e) {
			// If decoding or sizing throws, the view falls back to a fixed 100 by 50 size and
			// shows the bean's picture when there is a bean, or nothing.
			bitmap = bean != null ? bean.getBitmap(0) : null;
			img = new MyLocalPicImageView(context, 100, 50);
			img.setLayoutParams(new Gallery.LayoutParams(
					Gallery.LayoutParams.FILL_PARENT,
					Gallery.LayoutParams.FILL_PARENT));
			img.setImageBitmap(bitmap);
		}

		return img;
	}

	/**
	 * Returns null for a missing file or for any failure while decoding.
	 */
	private Bitmap getBitmap(String path) {
		Bitmap bmp = null;
		try {
			File file = new File(path);
			if(file.exists()) {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// The first pass only reads the image size, without allocating pixels.
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path,opts);
				Log.i("Picture",String.format("W:%d H:%d Path:%s",opts.outWidth,opts.outHeight,path));
				// A sample size of 2 halves both sides; for example, a 2880 by 1620 picture
				// decodes as 1440 by 810, while one 1440 wide decodes at full size.
				if(opts.outWidth > 1440)
					opts.inSampleSize = 2;
				else
					opts.inSampleSize = 1;
				opts.inInputShareable = true;
				opts.inJustDecodeBounds = false;
				opts.inPurgeable = true;
				bmp = BitmapFactory.decodeFile(path,opts);
			}
		}
		catch(Exception e) {

		}
		return bmp;
	}
}
