/*
 * Binds event pictures into a RecyclerView, one item per EventDetailBean in the list passed to the
 * constructor. onCreateViewHolder inflates the item layout and caches its ImageView.
 * onBindViewHolder decodes the bean's picture file on the calling thread each time a position is
 * bound.
 */
package object.p2pipcam.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.util.List;

import object.easyview.idoorphone.R;
import object.p2pipcam.bean.EventDetailBean;

public class ShowPictureAdapter extends RecyclerView.Adapter<ShowPictureAdapter.ViewHolder> {

	private LayoutInflater inflater;
    private List<EventDetailBean> _listEventDetail; //实体对象，将实体对象作为数据源，而不用一般数组开发
	
	public static class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView mImageView;
        
        public ViewHolder(View v) {
            super(v);
            mImageView = (ImageView) v.findViewById(R.id.id_index_gallery_item_image);
        }
    }

    public ShowPictureAdapter(Activity context, List<EventDetailBean> dataSet) {
    	inflater = LayoutInflater.from(context);
        // The list is kept as given, so changes to it appear after the caller notifies the
        // adapter.
        _listEventDetail=dataSet;
    }

    @Override
    public int getItemCount() {
        return _listEventDetail.size();
    }
    
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
    	//取到的数据会在这里张贴到ViewHolder中，也就是这里的holder.mImageView等等
		EventDetailBean bean = _listEventDetail.get(position);
        String picPath = bean.getPicturePath();
    	Bitmap bmp = null;
    	try {
    		// A missing file or any exception leaves bmp null.
    		File file = new File(picPath);
    		if(file.exists()) {
    			BitmapFactory.Options opts = new BitmapFactory.Options();
    			// The bounds pass reads only the image size, which decides the sample size before
    			// the real decode.
    			opts.inJustDecodeBounds = true;
    			BitmapFactory.decodeFile(picPath,opts);
    			Log.i("Picture",String.format("W:%d H:%d",opts.outWidth,opts.outHeight));
    			// Pictures wider than 1440 pixels decode at half width and height; for example,
    			// 1920 by 1080 becomes 960 by 540.
    			if(opts.outWidth > 1440)
    				opts.inSampleSize = 2;
    			else
    				opts.inSampleSize = 1;
    			opts.inInputShareable = true;
    			opts.inJustDecodeBounds = false;
    			opts.inPurgeable = true;
    			bmp = BitmapFactory.decodeFile(picPath,opts);
    		}
    	}
    	catch(Exception e) {

    	}

		// A failed decode clears the image, so a recycled holder never keeps showing the previous
		// item's picture.
		if(bmp != null)
		{
			holder.mImageView.setImageBitmap(bmp);
		}
		else
			holder.mImageView.setImageDrawable(null);
    }
    
	@Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,int viewType) {//创建新View
		View v = inflater.inflate(R.layout.showpicture_item, parent, false);
        return new ViewHolder(v);
    }
}
