package object.p2pipcam.customComponent;

import android.content.Context;
import android.widget.ImageView;

/** One local picture of the picture gallery, shown whole and centred. */
public class MyLocalPicImageView extends ImageView {
	public MyLocalPicImageView(Context context, int bitmapWidth, int bitmapHeight) {
		super(context);
		setScaleType(ScaleType.FIT_CENTER);
	}
}
