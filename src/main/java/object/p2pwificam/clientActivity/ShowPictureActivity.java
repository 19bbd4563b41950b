/*
 * Shows stored event pictures full-screen in landscape, one at a time, from the event list of the
 * first camera in the application's list, starting at the position passed in the intent.
 * Horizontal flings step through that list with wrap-around; getBmp decodes each file, and the
 * title is updated to "n / total". An orientation listener switches between landscape and reverse
 * landscape and records the choice in Pub, so onCreate can restore it on the next launch.
 */
package object.p2pwificam.clientActivity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendavex.camera.CameraApplication;
import com.fendavex.camera.EVBaseCamera;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import object.easyview.idoorphone.R;
import object.p2pipcam.bean.EventDetailBean;
import object.p2pipcam.utils.Pub;

public class ShowPictureActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener{
	private String TAG = "ShowPictureActivity";
 
	private ImageButton btnBack; // 后退
	private ImageView image;
	private TextView tvTitle; // 标题
	private TextView tvNoPics;
		
	private String strDID;
	private String strDate;
	
	private EVBaseCamera _camera = null;
	
	private RecyclerView.Adapter mAdapter;
	private LinearLayoutManager mLayoutManager;
	private RecyclerView mRecyclerView;
	private static ArrayList<Map<String,Object>> arrayList;
	private int position;
	private float action_x;
	private float action_y;
	private View titleLayout = null;
	float beforeLength = 0.0f;
	float afterLength = 0.0f;

	boolean isScale = false;

	boolean isDestroy = false;

	float currentScale = 1;

	/**
	 * Message 1 refreshes the title from the first visible item and posts itself again after 1000
	 * ms, but only while mLayoutManager is non-null.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// 定时刷新标题中的当前序号
				if (mLayoutManager != null) {
					int position = mLayoutManager.findFirstVisibleItemPosition();
					tvTitle.setText(String.format(" %d / %d ",
							position+1,
							_camera.getEventDetailList().size()));
					mHandler.sendEmptyMessageDelayed(1, 1000);
					Log.d(TAG, "update title");
				}
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before findView, which uses position to pick the first picture.
		getDataFromOther();
		// Window flags and requestWindowFeature come before setContentView, because Android
		// rejects features requested after content is set.
		getWindow().setFlags( 
				WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,  WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.show_picture);
 

		// Restores whichever landscape direction the orientation listener last stored in Pub.
		if(Pub.isReverseLandscape()){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);	
		}
		CameraApplication app = (CameraApplication) getApplication();
		// Pictures always come from the camera at index 0; strDID from the intent is not used for
		// this lookup.
		_camera = app.getCameraList().getCamera(0);
		
		
		// findView needs both _camera and position set, so it has to follow the two steps above.
		findView();
		startOrientationChangeListener(); 
		mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {

			 
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2,
					float velocityX, float velocityY) {

				Log.d("tag", String.format("(%f, %f) -> (%f, %f) %f %f ", e1.getRawX(), e1.getRawY(),
						e2.getRawX(), e2.getRawY(),
						velocityX, velocityY));
			
				
				// A leftward fling faster than 400 px/s shows the next picture and wraps past the
				// end. With 5 pictures, position 4 goes to 0 and the title reads " 1 / 5 ".
				if (velocityX < -400) {
					
					position++;
					
					if(position >= _camera.getEventDetailList().size()){
						position = 0;
					}
					
					Bitmap bmp = getBmp(position);
					
					if(bmp!=null){
						image.setImageBitmap(bmp);
					}
					
					tvTitle.setText(String.format(" %d / %d ",
							position+1,
							_camera.getEventDetailList().size()));
 
				}
				// A rightward fling faster than 400 px/s shows the previous picture; from position
				// 0 it wraps to size-1.
				if (velocityX > 400) {
				
					position--;
					
					if(position<0){
						position = _camera.getEventDetailList().size()-1;
					}
					
					Bitmap bmp = getBmp(position);
					
					if(bmp!=null){
						image.setImageBitmap(bmp);
					}
					
					tvTitle.setText(String.format(" %d / %d ",
							position+1,
							_camera.getEventDetailList().size()));
				}

				// Defers to the default handler (which returns false) only when vertical speed is
				// at least 100 px/s and vertical travel is within 200 px either way. Otherwise the
				// fling is reported as consumed.
				if (!(Math.abs(velocityY) < 100) &&
						!(e2.getRawY() - e1.getRawY() > 200) &&
						!(e1.getRawY() - e2.getRawY() > 200)) {
					return super.onFling(e1, e2, velocityX, velocityY);
				}
				return true;
			}	
		});
	}
	
	private GestureDetector mGestureDetector;
	
	private void getDataFromOther() { // 获取传入数据
		Intent intent = getIntent();
		if (intent != null) {
			Log.d("tag", "intent!=null");

			strDID = intent.getStringExtra("did"); 
			strDate = intent.getStringExtra("date");
			// Defaults to the first picture when the extra is absent.
			position = intent.getIntExtra("position", 0);
		} else {
			Log.d("tag", "intent==null");
		}
	}
	private void findView() { // 声明组件
		tvTitle = (TextView) findViewById(R.id.tv_title);
		btnBack = (ImageButton) findViewById(R.id.back);
		image = (ImageView) findViewById(R.id.image);
		tvNoPics = (TextView) findViewById(R.id.localpic_tv_nopic);
		titleLayout = findViewById(R.id.layoutTitle);

		btnBack.setOnClickListener(this);
 
		// A null bitmap leaves the ImageView's layout content in place.
		Bitmap bmp = getBmp(position);
		
		if(bmp!=null){
			image.setImageBitmap(bmp);
		}
		
		image.setOnTouchListener(this);
		
		tvTitle.setText(String.format(" %d / %d ",
				position+1,
				_camera.getEventDetailList().size()));
	}
 
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;

		default:
			break;
		}
	}
     
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {  

        return super.onKeyDown(keyCode, event);  
    }

    @Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Stops sensor callbacks so the listener no longer changes this activity's orientation.
		mOrientationListener.disable();
		mLayoutManager = null;  
		mRecyclerView = null;
		mAdapter = null;
		_camera = null;
	}
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		super.onConfigurationChanged(newConfig); 
	}

	private OrientationEventListener mOrientationListener; //屏幕方向改变监听器
	
	private boolean isReverseLandscape = false; //转向标记
		private final void startOrientationChangeListener() {
			mOrientationListener = new OrientationEventListener(this) {

				@Override
				public void onOrientationChanged(int rotation) {

					// Rotation is in degrees. 45–135 selects reverse landscape and 225–315 selects
					// normal landscape. Readings near 0 or 180 change nothing, and
					// isReverseLandscape prevents re-requesting the current direction.
					if(((rotation >= 45) && (rotation <= 135))){ 
						if(!isReverseLandscape){  
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
							Pub.setReverseLandscape(true);
							isReverseLandscape = true;
						}
					}
					if(((rotation >= 225) && (rotation <= 315))){ 
						if(isReverseLandscape){  
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
							isReverseLandscape = false;
							Pub.setReverseLandscape(false);
						}
					}
				}
			};
			mOrientationListener.enable();    
		}

	/**
	 * Decodes the picture at position. Returns null if the file is missing or decoding
	 * throws, and callers then keep the image already shown.
	 */
	private Bitmap getBmp(int position){
		EventDetailBean bean = _camera.getEventDetailList().get(position);
		String picPath = bean.getPicturePath();
		
		Bitmap bmp = null;
		
		try{
			File file = new File(picPath);
			if(file.exists()){
				BitmapFactory.Options opts = new BitmapFactory.Options();    
				// The first pass reads only the image size without allocating pixels, so the
				// sample size can be chosen before the real decode.
				opts.inJustDecodeBounds=true;  
				BitmapFactory.decodeFile(picPath, opts);  
				Log.i("Picture", String.format("W:%d H:%d Path:%s",
						opts.outWidth, 
						opts.outHeight,picPath));
				 
				// Wider than 1440 px decodes at half width and half height. For example, a
				// 1920×1080 file becomes 960×540.
				if(opts.outWidth > 1440){
					opts.inSampleSize = 2;//图片宽高都为原来的二分之一，即图片为原来的四分之一 
				}else{
					opts.inSampleSize = 1;
				}
				
		        opts.inInputShareable= true;  
		        // Turns the second decodeFile call into a full pixel decode using the sample size
		        // chosen above.
		        opts.inJustDecodeBounds = false;  
		        opts.inPurgeable = true;  
		        
		        bmp = BitmapFactory.decodeFile(picPath, opts);
			} 
			 
		}catch(Exception ex){
			 
		}
		
		return bmp;
	}


	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Returning true keeps the later move and up events of the gesture coming to this view,
		// and the detector needs them to recognise a fling.
		mGestureDetector.onTouchEvent(event);
		
		return true;
	}
	 
	 
}
