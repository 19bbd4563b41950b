/*
 * Shows a recording played back from a camera, which is looked up in the application's camera list
 * by the "did" extra. onCreate registers this screen as the camera's data listener and as
 * BridgeService's playback interface, then asks the camera to play the "filepath" recording. Each
 * frame reaches callBackPlaybackVideoData, which stores it in shared fields and posts a message to
 * mHandler. On the UI thread, message 1 hands the frame and its size to MyRender, and message 2
 * decodes the bytes as a bitmap into the ImageView with a date stamp. A watchdog thread finishes
 * the screen when frames stop, and onDestroy stops the recording and removes both registrations.
 */
package object.p2pwificam.clientActivity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.fendavex.basecamera.BaseCamera;
import com.fendavex.basecamera.ICamera;
import com.fendavex.basecamera.ICameraDataListener;
import com.fendavex.camera.CameraApplication;

import java.text.SimpleDateFormat;
import java.util.Date;

import object.easyview.idoorphone.R;

public class PlayBackActivity extends BaseActivity implements
		BridgeService.PlayBackInterface {

	private GLSurfaceView myGlSurfaceView;

	private ImageView playImg;

	private SeekBar playSeekBar;

	private LinearLayout layoutConnPrompt;

	private MyRender myRender;

	private static final int AUDIO_BUFFER_START_CODE = 0x00ff00ff;

	private String strDID;

	private int _recordIndex;

	private String strFilePath;

	private BaseCamera _camera;

	
	/**
	 * Holds only the latest frame. Each callback overwrites it, so a frame that arrives before the
	 * handler runs replaces the earlier one.
	 */
	private byte[] videodata = null;
    private int videoDataLen = 0;
    private int nVideoWidth = 0;
    private int nVideoHeight = 0;

    /**
     * Seconds, since it is multiplied by 1000 to build the Date shown under message 2.
     */
    private long nTimestamp = 0;
    private TextView m_textTimestampTextView = null;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getDataFromOther();

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.playback);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		findView();
		setListener();

		BridgeService.setPlayBackInterface(this);
		// Playback starts only after the data listener and the playback interface are both
		// registered, so the first frames have a receiver.
		_camera.recordPlay(strFilePath);
		
        // Starts the watchdog that ends the screen when frames stop arriving.
        new MyThread().start();
	}

	private void setListener() {
		playSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
			}
		});
	}

	private boolean isPlaySeekBar = false;

	public boolean onTouchEvent(android.view.MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:

			break;

		case MotionEvent.ACTION_UP:
			// Each release of a touch toggles the seek bar between shown and gone.
			if (!isPlaySeekBar) {
				isPlaySeekBar = true;
				playSeekBar.setVisibility(View.VISIBLE);

			} else {
				isPlaySeekBar = false;
				playSeekBar.setVisibility(View.GONE);
			}
			break;

		case MotionEvent.ACTION_MOVE:
			break;
		}

		return super.onTouchEvent(event);
	}

	private void getDataFromOther() {
		Intent intent = getIntent();
		strDID = intent.getStringExtra("did");
		_recordIndex = intent.getIntExtra("recordIndex", 0);
		strFilePath = intent.getStringExtra("filepath");
		
		CameraApplication app = (CameraApplication)getApplication();
		_camera = app.getCameraList().getCamera(strDID);
		
		_camera.AddDataListener( dataListener);

	}

	private void findView() {
		

		playImg = (ImageView) findViewById(R.id.playback_img);
		layoutConnPrompt = (LinearLayout) findViewById(R.id.layout_connect_prompt);
		playSeekBar = (SeekBar) findViewById(R.id.playback_seekbar);

		myGlSurfaceView = (GLSurfaceView) findViewById(R.id.myhsurfaceview);
		myRender = new MyRender(myGlSurfaceView);

		myGlSurfaceView.setRenderer(myRender);
		
		m_textTimestampTextView = (TextView) findViewById(R.id.playbackTimestamp);
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	@SuppressWarnings("deprecation")
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// Any message means the connection produced something, so the connecting prompt is
			// hidden for every case.
			layoutConnPrompt.setVisibility(View.GONE);

			switch (msg.what) {
			case 1:
				myRender.writeSample(videodata, nVideoWidth, nVideoHeight);

				playImg.setVisibility(View.GONE);
				// The GL view is stretched to the full display size on every frame.
				int width = getWindowManager().getDefaultDisplay().getWidth();
				int height = getWindowManager().getDefaultDisplay().getHeight();
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
						width, height);

				lp.gravity = Gravity.CENTER;
				myGlSurfaceView.setLayoutParams(lp);
				break;

			case 2:
				Bitmap bmp = BitmapFactory
						.decodeByteArray(videodata, 0, videoDataLen);
				// Bytes that do not decode leave the last picture shown.
				if (bmp == null)
					break;
				Bitmap bitmap = null;
				int dstwidth = getWindowManager().getDefaultDisplay()
						.getWidth();
				int dstheight = getWindowManager().getDefaultDisplay()
						.getHeight();

				FrameLayout.LayoutParams lpparam = new FrameLayout.LayoutParams(
						dstwidth, dstwidth * 3 / 4);
				lpparam.gravity = Gravity.CENTER;
				playImg.setLayoutParams(lpparam);

				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					bitmap = Bitmap.createScaledBitmap(bmp, dstwidth, dstwidth * 3 / 4, true);
				} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					bitmap = Bitmap.createScaledBitmap(bmp, dstwidth, dstheight, true);
				}
				playImg.setVisibility(View.VISIBLE);
				playImg.setImageBitmap(bitmap);
				
				SimpleDateFormat sDateFormat = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				Log.d("iven", "nTimeStamp: " + nTimestamp);
				// Example: frames from dataListener carry timestamp 0, which shows the 1970 epoch
				// start in local time.
				String date = sDateFormat.format(new Date(nTimestamp * 1000));
				m_textTimestampTextView.setText(date);
				break;
			case 10:
				PlayBackActivity.this.finish();
				break;

			}

		}

	};

    ICameraDataListener dataListener = new ICameraDataListener()
    {
		@Override
		public void OnVideoData(ICamera camera, byte[] data, int len, int width, int height) {
            // Frames from this listener always take the message 1 path with timestamp 0.
            callBackPlaybackVideoData(data, 1, len, width, height, 0);
		}

		@Override
		public void OnH264Data(ICamera camera, byte[] videobuf, int len, int type){
		}
    };  
    
    /**
     * Frames received, and the watchdog's snapshot of that count.
     */
    private int frameCount=0,checkedFrameCount = 0;
	@Override
	public void callBackAudioData(byte[] pcm, int len) {
		Log.d("PlayBack", "AudioData: len :" + len);
	}


	@Override
	public void callBackMessageNotify(String did, int msgType, int param){
	}

	@Override
	public void callBackPlaybackVideoData(byte[] videobuf, int h264Data, int len, int width, int height,
			int timestamp) {
		// Read by the watchdog thread to detect that frames have stopped.
		frameCount++;
		videodata = videobuf;
        videoDataLen = len;
        nVideoWidth= width;
        nVideoHeight = height;
        nTimestamp = timestamp;

		Message msg = new Message();
		if(h264Data == 1) {
			msg.what = 1;
		} else {
			msg.what = 2;
		}
		
		mHandler.sendMessage(msg);
	}

	boolean watching = true;

	// Closes the activity when no video frame arrives within the wait time
	class MyThread extends Thread {
		public void run() {
			// Each pass snapshots frameCount and waits 15 s before any frame has arrived, or 5 s
			// once frames have come. An unchanged count finishes the screen. Example: after 40
			// frames, 5 s with no new frame closes it.
			while (watching) {
				Log.d("tagx", "checkedFrameCount="+checkedFrameCount+"frameCount="+frameCount);
				checkedFrameCount = frameCount;
				int delay=15000;
				// 收到过数据后，超时时间缩短为5秒
				if(checkedFrameCount>0){delay=5000;}			
				try {
					Thread.sleep(delay);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// The finish runs on the UI thread, which also clears watching so the loop stops.
				if (checkedFrameCount == frameCount) {
					runOnUiThread(new Runnable() {		
						@Override
						public void run() {
							watching=false;
							PlayBackActivity.this.finish();
							 Log.d("tagx", "PlayBackActivity.this.finish();");
							PlayBackActivity.this.overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
						}
					});
				}
			}
			super.run();
		}
	}

	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// The watchdog notices this only after its current sleep ends.
		watching=false;
		
		_camera.recordStop();
		_camera.RemoveDataListener(dataListener);
		BridgeService.setPlayBackInterface(null);
		Log.d("tag", "PlayBackActivity  onDestroy()");	
	}

}
