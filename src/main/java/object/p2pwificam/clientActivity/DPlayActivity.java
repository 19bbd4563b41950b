/*
 * Runs the live view for a Wi-Fi camera device. ThreadConnect joins the device's access point and
 * finds the camera by a network search or a version probe, then posts MESSAGE_START so the UI
 * handler starts the camera and asks for video. Frames arrive in one of two ways. YUV images go
 * through mHandler to a GL renderer. Encoded packets are queued in _videoDataQueue, and
 * PlayerThread feeds them to a MediaCodec decoder that draws on the play surface. StatusThread
 * ticks about once a second: it counts idle time for video, the control bar and notices, and polls
 * storage and recording state. StopAll clears _connectRun so both loops end before the camera is
 * stopped.
 */
package object.p2pwificam.clientActivity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.SoundPool;
import android.net.wifi.ScanResult;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.GestureDetector.OnDoubleTapListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fendavex.basecamera.CameraSearchInfo;
import com.fendavex.basecamera.ICamera;
import com.fendavex.basecamera.ICameraSearchListener;
import com.fendavex.camera.CameraList;
import com.fendavex.camera.EVBaseCamera;
import com.fendavex.common.EV_NetInfo;
import com.fendavex.common.WifiUtils;
import com.fendavex.evnet.DCamera;
import com.fendavex.evnet.EVNet;
import com.fendavex.ppcs.PPCSCamera;
import com.fendavex.utils.LogUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import object.easyview.idoorphone.R;
import object.p2pipcam.nativecaller.NativeCaller;
import object.p2pipcam.system.SystemValue;
import object.p2pipcam.utils.Pub;
import object.p2pipcam.utils.VideoDataQueue;

/**
 * Screen, connection and recording state live in plain fields shared by the UI thread, the connect
 * thread, the status thread and the decoder thread. View changes are routed to the UI thread
 * through the Handler fields or runOnUiThread.
 */
@SuppressLint({ "HandlerLeak", "InlinedApi", "NewApi" })
public class DPlayActivity extends BaseActivity implements
		OnClickListener, OnDoubleTapListener , View.OnTouchListener {
	private static final int AUDIO_BUFFER_START_CODE = 0xFF00FF;
	private static final String LOG_TAG = "DPlay";
	private static final boolean isDebug = false;
	private SharedPreferences preference;
	// Bit 0 of device_state, the value the camera's state listener reports; when it is set, the
	// device is recording.
	private static final int RECORD_STATE_FLAG = 0x01;
	private int			   nStreamCodecType;
	// Codes checked by handler and mHandler; handler also reacts to the raw codes 9 and 10.
	private static final int MESSAGE_START 			= 1;
	private static final int MESSAGE_ONLINE			= 2;
	private static final int MESSAGE_SHOWSURFACE	= 3;
	private static final int MESSAGE_QUERY_STORAGESTATE = 100;
	private static final int MESSAGE_QUERY_WIFIRSSI = 101;
	private static final int MESSAGE_HIDE_PROGRESSBAR = 102;
	private static final int MESSAGE_DATA_TIMEOUT = 103;
	private static final int MESSAGE_DEVICE_STATE = 104;
	private static final int MESSAGE_SHOW_SETUP = 105;
	private static final int MESSAGE_RECORD_TEXT = 106;
	
	// record_state moves from STOP to STARTTING when a start is sent, to START once the device
	// reports recording, to STOPPING when a stop is sent, and back to STOP once the device reports
	// it has stopped.
	private static final int RECORD_STATE_STOP = 0;
	private static final int RECORD_STATE_STARTTING = 1;
	private static final int RECORD_STATE_START = 2;
	private static final int RECORD_STATE_STOPPING = 3;
	
	// Thresholds in MB passed to isLowMemory: below 256 a recording is refused, while below 512
	// only a warning is shown.
	private static final int MEMORY_FULL_MB = 256;
	private static final int LOW_MEMORY_MB = 512;
	private static final String MEMORY_FULL = "The memory is full";
	private static final String LOW_MEMORY = "The memory will be full";
	private static final String NO_CARD = "No Memory Card Installed";
	private static final String LOW_POWER = "Low Battery - Land Soon and Unplug";
	
	// Counted in StatusThread ticks of about a second; the 11th tick without data posts
	// MESSAGE_DATA_TIMEOUT.
	private static final int VIDEO_DATA_TIMEOUT = 10;
    
	private WifiUtils		   _wifiUtils;

	private MediaCodec decoder;
	private Bitmap mBmp;
	private LinearLayout ptzPlatform;
	private SurfaceView playSurface 	= null;
	private SurfaceHolder playHolder 	= null;		
	
    private PlayerThread mPlayer = null;
    private boolean isRunning = false;

	private StatusThread			_statusThread	= null;
	private ThreadConnect			_connectThread	= null;

	private byte[] 					videodata		= null;
	private int 					nVideoWidth 	= 0;
	private int 					nVideoHeight 	= 0;
	private View 					progressView 	= null;
	private boolean 				bProgress 		= true;
	private boolean 				bInitCameraParam = false;
	private boolean 				bManualExit 	= false;

	private String 					strName 		= null;
	private String 					strDID 			= null;

	private int streamType 						= 3;
	private boolean bDisplayFinished 			= true;
	private SurfaceCallback videoCallback 		= new SurfaceCallback();
	private int  nPlayCount = 0;

	private int  nP2PMode = 1;

	private int playType = 0;
	private boolean bTimeoutStarted = false;

	// Seconds left for timeoutHandle to count down once startTimeout has started it.
	private int nTimeoutRemain = 180;

	private boolean isTakeVideo = false;
	private boolean isExit = false;
	
	private boolean isH264 = false;
	private boolean restart = false;
	private int isTypeI = 0 ;
	private boolean isT = false;
	private boolean isstart = false;
	
	private boolean isPictSave = false;
	
	private boolean findKeyFrame = false;

	// Baseline settings read from the camera when the settings panel opens; the nCur fields below
	// hold the edited values, and any difference between the two counts as an unsaved change.
	private int 					nBrightness = 0;
	private int 					nContrast = 0;
	private int 					nFlip = 0;
	private int 					nRotate = 0;	
	private int						nDateCode = -1;
	private int						nSensorRes = 0;
	
	private int						nCurBrightness = 0;
	private int						nCurContrast = 0;
	private int						nCurRotate = 0;	
	private int						nCurDateCode = 0;
	private int						nCurSensorRes = 0;
	
	private boolean isModified = false;
	private boolean paramCanSave = false;
	
	// Both data listeners reset this, and StatusThread raises it once per tick.
	private int video_data_idle_count = 0;
	// The first six decoded output buffers are released without being drawn.
	private int render_idle_count = 6;
	
	private ImageView				imgViewRecord = null;
	private ImageView				imgViewSnap = null;
	private ImageView				imgViewOpenLock = null;

	private LinkedList<byte []>	 	h264JpegVideoData = null;
	private LinkedList<Integer>		IorP = null;	
	
	private View control_layout = null;
	private View left_control_layout = null;
	private ImageButton snap_sel_local		= null;
	private ImageButton snap_sel_card 		= null;
	private ImageButton drone_snap 			= null;
	
	private ImageButton record_sel_local 	= null;
	private ImageButton record_sel_card 	= null;
	private ImageButton drone_record 		= null;	
	
	private ImageButton gallery_sel_local 	= null;
	private ImageButton gallery_sel_card 	= null;
	private ImageButton drone_gallery 		= null;
	
	private ImageButton drone_setup 		= null;
	private ImageButton drone_do 			= null;
	private ImageButton drone_return 		= null;	
	private ImageButton drone_save 			= null;	
	private EditText edit_wifi_name = null;
	private SeekBar brightseekBar = null;
	private SeekBar contrastseekBar = null;
	
	private ImageButton drone_view_rotate_on 	= null;	
	private ImageButton drone_view_rotate_off 	= null;
	private ImageButton drone_date_code_on 		= null;	
	private ImageButton drone_date_code_off 	= null;
	private ImageButton drone_sensor_on 		= null;	
	private ImageButton drone_sensor_off 		= null;
	private ImageButton drone_wifi 				= null;
	private Button drone_reset 					= null;
	private ImageButton button_sel 				= null;
	
	private View vedioview = null;
	private View record_show_layout = null;
	private View setup_show_layout = null;
	private TextView no_sd_text = null;
	private ImageButton drone_record_show = null;
	private TextView drone_record_text = null;
	private TextView search_text = null;
	private TextView ap_name_text = null;
	private TextView wait_text = null;
	private TextView rssi_text = null;
	
	private View sensor_layout = null;
	
	private int wait_seconds = 0;
	private boolean control_show = true;
	private boolean sel_gallery = false;
	private boolean is_recording = false;
	private int start_record_count = 0;
	
	private boolean is_record = false;
	private  int record_state = 0;
	
	private boolean setup_is_show = false;
	private boolean is_close_video = false;
	
	private EV_NetInfo _camInfo		= null;
	
	// Shown only in the debug text; while debug is on, the brightness and contrast bars overwrite
	// them with the negated bar position.
	private int _min_rssi = -72;
	private int _max_rssi = -64;
	
	// Access point the device was reached on. Null makes the connect thread search for any AP
	// whose SSID starts with one of wifi_ap_prefixs.
	private String 					_dev_ssid 		= null;
	private String					WiFiName		= null;

	private int _wifi_rssi_level = 0;
	
	private SoundPool				_soundPool;
	
	private boolean					bgetCameraParamsThreadRuning = false;
	
	private EVBaseCamera			_camera = null;
	private PPCSCamera				_ppcsCamera = null;
	private DCamera				 	_dCamera = null;
    private boolean  isCameraReady = false;
	// First entry of the WIFI_AP_PREFIX array. The settings panel strips it from the AP name for
	// editing and adds it back when saving.
	private String					_prefix;
	// Seconds until the control bar hides. StatusThread decrements it and posts message 10 when it
	// reaches 0; a value of 0 means no hide is pending.
	private int						_control_idle_count = 0;
	// Seconds after a recording stops during which the gallery button is ignored.
	private int						_stop_record_count = 0;
	private boolean					_isConnected = false;
	private boolean					_connectRun = false;
	private boolean					_isPause = false;
	private int						_conntect_count = 0;
	// Status ticks left before no_sd_text is hidden again; 2 keeps a notice up for about two
	// seconds.
	private int no_sd_show_count = 0;
	// Starting 4 s in the past keeps the first back press, recording and snapshot from being
	// throttled.
	private long					lastBackKeyTimeStamp = System.currentTimeMillis() - 4000;
	private long					lastRecordTime = System.currentTimeMillis() - 4000;
	private long					lastSnapTime = System.currentTimeMillis() - 4000;
	private OrientationEventListener mOrientationListener;
	private boolean					isReverseLandscape = false;
	private String[]				wifi_ap_prefixs;
	private int						CameraVersion = 0;
	
	private Surface 				surface = null;
	private int						device_state = 0;
	private int 					record_second = 0;
	// onVideoData adds packets to this queue and PlayerThread takes them out to decode.
	private VideoDataQueue			_videoDataQueue = new VideoDataQueue();
	
	private boolean showDebugInfo = false;
	private TextView rssi_value_text = null;
	private TextView step_text = null;
	private int _step = 0;
	private int _tran_mode = 0;
	// Packet timing statistics for the debug text: the time of the last packet, the largest recent
	// gap, and counts plus the last value of gaps above 200, 500 and 1000 ms.
	private long _frame_ms = 0;
	private int _frame_period = 0;
	private int _frame_period_count = 0;
	private int _period_0 = 0;
	private int _frame_timeout_count = 0;
	private int _period_1 = 0;
	private int _frame_timeout_count_1 = 0;
	private int _period_2 = 0;
	private int _frame_timeout_count_2 = 0;
	
	private MyRender myRender=null;
	private GLSurfaceView myGlSurfaceView = null;
	
	private CameraList _cameraList = null;
	
	//倒计时
	private  Handler timeoutHandle = new Handler()
	{
		// Each message lowers nTimeoutRemain and schedules the next one a second later. With 180
		// remaining, the toast comes on about the 181st second after startTimeout, unless isExit
		// is set.
		public void handleMessage(Message msg){
			if(nTimeoutRemain > 0){
				nTimeoutRemain--;
				Message msgMessage = new Message();
				timeoutHandle.sendMessageDelayed(msgMessage, 1000);
			}else{
				if(isExit == false)
				Toast.makeText(getApplicationContext(), R.string.p2p_view_time_out, Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * 退出提示
	 * 
	 * @param context
	 */
	public void showSureDialogPlay(Context context) {
		// Only the positive button closes the screen; the negative button just dismisses the
		// dialog.
		Builder builder = new Builder(context);
		builder.setMessage(R.string.exit_play_show);
		builder.setPositiveButton(R.string.str_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
						overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
					}
				});
		builder.setNegativeButton(R.string.str_cancel, null);
		builder.show();
	}

	private PopupWindow resolutionPopWindow;
	private PopupWindow mPopupWindowProgress;
	private Animation showAnim;
	private Animation dismissAnim;
	private Animation showFromLeft;
	private Animation dismissToLeft;

	// Any key first closes an open popup. For back, a press more than 2000 ms after the previous
	// one only shows a hint and records the time. A second press within 2 s removes the pending
	// firstRequest retry, stops the threads and the camera, and ends the process. For example,
	// presses at t=0 and t=1500 ms exit, while presses at t=0 and t=2500 ms only show the hint
	// twice.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(mPopupWindowProgress != null){
			if(mPopupWindowProgress.isShowing()){
				mPopupWindowProgress.dismiss();
			}
		}

		if(resolutionPopWindow != null){
			if(resolutionPopWindow.isShowing()){
				resolutionPopWindow.dismiss();
			}
		}
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			//退出
			if(2000 < (System.currentTimeMillis() - lastBackKeyTimeStamp)) {
				Toast.makeText(DPlayActivity.this, getText(R.string.txtExitInfo), Toast.LENGTH_SHORT).show();
				lastBackKeyTimeStamp = System.currentTimeMillis();
				return true;
			}
			
			handler.removeCallbacks(run_firstRequest);
			
			StopAll();
			
			android.os.Process.killProcess(android.os.Process.myPid());
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

		
	// Clearing isRunning makes PlayerThread queue end-of-stream and leave its loop; the join waits
	// until the decoder is released and camera video is stopped. When isRunning is already false
	// nothing happens, so repeated calls are harmless.
	private void StopPlayThread() {
		if(isRunning)
		{
			Log.i(LOG_TAG, String.format("ready finish play thread"));
			isRunning = false;
			try {
				mPlayer.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mPlayer = null;
		}
	}

	// _connectRun=false ends both background loops at their next check. The joins can wait through
	// a full sleep, or through a Wi-Fi scan round in the connect thread, before the camera is
	// stopped and dropped.
	private void StopAll()
	{
		_connectRun = false;
		StopPlayThread();
		try {
			_statusThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		try {
			_connectThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		if(_camera != null)
		{
			_camera.Stop();
		}
		_camera = null;
	}
	
	// bTimeoutStarted lets the countdown chain start at most once per activity.
	private void startTimeout(){
		if(bTimeoutStarted == false){
			Message msgMessage = new Message();
			timeoutHandle.sendMessageDelayed(msgMessage, 1000);
			bTimeoutStarted = true;
		}
		
	}
	
	// Acts only while bProgress is true, so it runs once per connection. It saves the current SSID
	// as _dev_ssid so later reconnects go to this exact AP, then posts MESSAGE_ONLINE to request
	// parameters and MESSAGE_HIDE_PROGRESSBAR.
	private void setViewVisible(){
		if(bProgress){
			bProgress = false;
			progressView.setVisibility(View.INVISIBLE);		
			_isConnected = true;
			LogUtil.i(LOG_TAG, "device connect!!!");
			_dev_ssid = _wifiUtils.getCurrentSSID();
			handler.sendEmptyMessage(MESSAGE_ONLINE);
			handler.sendEmptyMessage(MESSAGE_HIDE_PROGRESSBAR);
		}
	}
	
	private Handler mHandler = new Handler() {
		// Gets MESSAGE_START from onYUVData for every frame. For MESSAGE_START and MESSAGE_ONLINE
		// it first ends the progress state, then counts the frame in nPlayCount, which wraps from
		// 99 back to 0.
		public void handleMessage(Message msg) {
			if (msg.what == MESSAGE_START || msg.what == MESSAGE_ONLINE) {
				setViewVisible();
			}

			switch (msg.what) {
			case MESSAGE_START:
			{
				//保持视频比例
				int w = getWindowManager().getDefaultDisplay().getWidth();
				int h = getWindowManager().getDefaultDisplay().getHeight();
				// Height-to-width ratio of the video. For example, 1280x720 video in portrait on a
				// 1080-pixel-wide screen gives s=0.5625 and a 1080x607 view; in landscape the view
				// fills the window instead.
				float s = (float)(nVideoHeight*1.0 / nVideoWidth );
				if(getResources().getConfiguration().orientation== Configuration.ORIENTATION_PORTRAIT)
				{
					FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, (int)(w * s));
					lp.gravity = Gravity.CENTER;
					myGlSurfaceView.setLayoutParams(lp);
				}
				else if(getResources().getConfiguration().orientation== Configuration.ORIENTATION_LANDSCAPE)
				{
					FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
					lp.gravity = Gravity.CENTER;
					myGlSurfaceView.setLayoutParams(lp);	
				}
				// Passes the most recent frame reference and size to the renderer.
				myRender.writeSample(videodata,nVideoWidth,nVideoHeight);
			}
				break;
			default:
			}

			if (msg.what == MESSAGE_START || msg.what == MESSAGE_ONLINE) {
				bDisplayFinished = true;
				nPlayCount++;
				if (nPlayCount >= 100) {
					nPlayCount = 0;
				}
			}
		}
	};

	private Handler msgStreamCodecHandler = new Handler() {

		public void handleMessage(Message msg) {
			if(nStreamCodecType==1){
				
			}
		
		}

	};

	//设备是否找到
	protected boolean findCamera = false;
	// firstRequest reposts this every second while the progress view shows; onKeyDown and
	// onDestroy remove it.
	private Runnable run_firstRequest = new Runnable()
	{
		public void run()
		{
			firstRequest();
		}
	};
	
	private boolean is_record_show = false;	

	private Handler handler = new Handler() 
	{
		// UI-thread dispatcher for the connect and status threads. Each code is tested with its
		// own if, so a message runs only its own branch.
		public void handleMessage(Message msg) 
		{
			if(msg.what == MESSAGE_DATA_TIMEOUT)
			{
				dealVideoDataTimeOut();
			}
			
			// The connect thread posts this after choosing a camera. It posts it again each time
			// it rediscovers the camera while not connected, so Start and the listener
			// registration can repeat.
			if (msg.what == MESSAGE_START)
			{
				_camera.Start();

				_camera.setDeviceStateListener(new ICamera.IRespondListener() {
					@Override
					public void OnRespondResult(ICamera camera, int cmd, int result) {
						// Only a change in the reported state is forwarded, and not while paused.
						// onRestart clears the pause, and the next change is then shown.
						if (device_state != result) {
							device_state = result;
							if (_isPause == false)
								handler.sendEmptyMessage(MESSAGE_DEVICE_STATE);
						}
					}
				});
				
				firstRequest();
			}
			// Parameters are requested first; storage is queried only after they answer.
			if (msg.what == MESSAGE_ONLINE) 
			{
				Log.i(LOG_TAG, "RequestParams");
				_camera.RequestParams(new ICamera.IRespondListener() 
				{					
					@Override
					public void OnRespondResult(ICamera camera, int cmd, int result) 
					{
						_camera.querystorageState(null);
					}
				});
			}
			
			if(msg.what == MESSAGE_SHOWSURFACE)
			{
			}
			
			// Shows the progress view again. If the app is in the background it also forgets
			// _dev_ssid, so the connect thread searches by prefix next time.
			if (msg.what == 9 && !bProgress)
			{
				bProgress = true;
				progressView.setVisibility(View.VISIBLE);
				Log.i(LOG_TAG, "device disconnect!!!");
				if (!Pub.isAppOnForeground(DPlayActivity.this)) {
					_dev_ssid = null;
				}
			}
			
			if(msg.what == MESSAGE_DEVICE_STATE)
			{					
				// For example, a device_state of 3 gives 1 (recording) and a state of 2 gives 0.
				final int record_flag = device_state &  RECORD_STATE_FLAG;
				
				if (record_flag == 0)
				{
					// The device has stopped recording: controls are restored and hide after 5 s,
					// the state returns to STOP, and the gallery stays blocked for 2 ticks.
					if (is_record)
					{
						record_show_layout.setVisibility(View.GONE);
						control_layout.setVisibility(View.VISIBLE);
						left_control_layout.setVisibility(View.VISIBLE);
						_control_idle_count = 5;
						_soundPool.play(2, 0.1f, 0.1f, 0, 0, 1);
						is_record = false;
						is_recording = false;
						record_state = RECORD_STATE_STOP;
						_stop_record_count = 2;
					}
				}
				else
				{
					// While a stop is pending, the record indicator is not brought back even
					// though the device still reports recording.
					if (record_state != RECORD_STATE_STOPPING)
					{
						if (control_layout.getVisibility() == View.VISIBLE)
						{
							control_layout.setVisibility(View.GONE);
							left_control_layout.setVisibility(View.GONE);
						}
						record_show_layout.setVisibility(View.VISIBLE);
						record_second	= 0;
					}
					
					// Only the first report of a recording plays the sound and sets
					// RECORD_STATE_START.
					if (true != is_record)
					{
						_soundPool.play(2, 0.1f, 0.1f, 0, 0, 1);
						is_record = true;
						record_state = RECORD_STATE_START;
					}
				}
			}
			if(msg.what == MESSAGE_SHOW_SETUP)
			{
				show_setup_view();
			}
			
			// 控制栏空闲超时后隐藏
			if(msg.what == 10)
			{
				if(control_show)
				{
					if (dismissAnim != null)
					{
						control_layout.startAnimation(dismissAnim);
						control_layout.setVisibility(View.GONE);
						left_control_layout.startAnimation(dismissToLeft);
						left_control_layout.setVisibility(View.GONE);
					}
					control_show = false;
					_control_idle_count = 0;
				}
			}
			if(msg.what == MESSAGE_RECORD_TEXT)
			{
				updateRecState();
			}
			
			if (msg.what == MESSAGE_QUERY_STORAGESTATE && _camera != null)
			{
				_camera.querystorageState(null);
			}
			
			// Posted once per status tick. The RSSI is read on the UI thread and passed to the
			// camera; when debug is on, the debug text is refreshed as well.
			if (msg.what == MESSAGE_QUERY_WIFIRSSI)
			{
				int rssi = _wifiUtils.getRssi();
				getRssiLevel(rssi);
				
				if (_camera != null) {
					_camera.setRssi(rssi);
				}
				if (_camera != null && _camera.isOnline()) {
				}
				
				if (showDebugInfo) {
					int quality = 0;
					String wifiName = "";
					if (_camera != null) {
						quality = _camera.getQuality();
						wifiName = _camera.getWiFiName();
					}
					
					rssi_value_text.setText(String.format("%d %d %d",
							rssi, _min_rssi, _max_rssi));
					step_text.setText(String.format("step:%d tran:%d qua:%d period:%3d %d(%d) %d(%d) %d(%d) %s",
							_step, _tran_mode, quality, _frame_period, 
							_frame_timeout_count, _period_0,
							_frame_timeout_count_1, _period_1,
							_frame_timeout_count_2, _period_2,
							wifiName));
				}
			}
		
			// Also posted by PlayerThread once the first frame is drawn, so video from either path
			// ends the progress state.
			if(msg.what == MESSAGE_HIDE_PROGRESSBAR)
			{
				_dev_ssid = _wifiUtils.getCurrentSSID();				
				bProgress = false;
				_isConnected = true;
				progressView.setVisibility(View.INVISIBLE);	
			}
		}
	};
	
	private ICamera.IYUVDataListener onYUVData = new ICamera.IYUVDataListener() {
		// Keeps only the reference to the newest frame and its size, clears the idle count, and
		// asks mHandler to draw.
		public void OnData(ICamera camera, byte[] data, int len, int width,int height) {				
			videodata = data;
			nVideoWidth = width;
			nVideoHeight = height;
			
			video_data_idle_count = 0;
			
			mHandler.sendEmptyMessage(MESSAGE_START);
		}
	};
	
	private ICamera.IDataListener onVideoData = new ICamera.IDataListener() 
	{
		@Override
		public void OnData(ICamera camera, byte[] data, int len) 
		{
			long now = System.currentTimeMillis();
			if (_frame_ms > 0) {
				int period = (int)(now-_frame_ms);
				
				if (_frame_period_count > 0) {
					_frame_period_count--;
				}
				
				if (period > _frame_period || 0 == _frame_period_count) {
					_frame_period = period;
					_frame_period_count = 20;
				}
				
				// The buckets are nested, so a 1200 ms gap is counted in all three.
				if (period > 200) {
					_period_0 = period;
					_frame_timeout_count++;
					
					if (period > 500) {
						_period_1 = period;
						_frame_timeout_count_1++;

						if (period > 1000) {
							_period_2 = period;
							_frame_timeout_count_2++;
						}
					}
				}
			}
			_frame_ms = now;
			
			_isConnected = true;
			// Packets are dropped until one whose fifth byte has its low three bits set arrives.
			// An H.264 sequence parameter set after a four-byte start code passes this test, so
			// decoding begins with stream parameters. Each packet must be at least 5 bytes long.
			if ((data[4]&0x07) == 0x07) {
				findKeyFrame = true;
			}
			
			video_data_idle_count = 0;
			
			if (findKeyFrame) {
				_videoDataQueue.add(data,len);
			}
		}
	};
	
	private int seek_brightness = 0;
	private int seek_contrast = 0;
	private long seek_Time = System.currentTimeMillis();
	private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			
			long now = System.currentTimeMillis();
			boolean sendNow = false;
			if (now - seek_Time > 1000) {
				Log.v("Drone", String.format("onProgressChanged %d -> %d", seek_Time, now));
				sendNow = true;
				seek_Time = now;
			}
			
			if (seekBar.getId() == R.id.brightseekBar) {
				if (showDebugInfo) {
					_min_rssi = -progress;
				}
				seek_brightness = progress;

				if (sendNow) {
					nCurBrightness = progress;
					_camera.setBrightness(progress, null);
				}
			}

			if (seekBar.getId() == R.id.contrastseekBar) {
				if (showDebugInfo) {
					_max_rssi = -progress;
				}
				seek_contrast = progress;

				if (sendNow) {
					nCurContrast = progress;
					_camera.setContrast(progress, null);
				}
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar arg0) {
			seek_Time = System.currentTimeMillis();
			seek_brightness = nCurBrightness;
			seek_contrast = nCurContrast;
		}

		@Override
		public void onStopTrackingTouch(SeekBar arg0) {
			
			if (seek_brightness != nCurBrightness) {
				nCurBrightness = seek_brightness;
				_camera.setBrightness(nCurBrightness, null);
			}
			
			if (seek_contrast != nCurContrast) {
				nCurContrast = seek_contrast;
				_camera.setContrast(nCurContrast, null);
			}
		}
	};
	
	private OnClickListener onControlClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
		
			long now = System.currentTimeMillis();
			
			if (lastSnapTime > now) {
				lastSnapTime = now-4000;
			}
			
			if (lastRecordTime > now) {
				lastRecordTime = now-4000;
			}
			
			switch (v.getId()) {
			
			case R.id.drone_snap:
				
				// Snapshots are throttled to one per 2 s. can_snap only decides the sound and
				// flash; the snapshot command itself is sent whenever the throttle and null check
				// pass.
				if (now - lastSnapTime < 2000) {
					break;
				}
				
				if (_camera == null) {
					break;
				}

					lastSnapTime = now;
				
				{
					boolean can_snap = true;
					if (_camera.isLowPower()) {
						can_snap = false;
						no_sd_text.setText(LOW_POWER);
						no_sd_text.setVisibility(View.VISIBLE);
						no_sd_show_count = 2;
					} else if (!_camera.haveStorage()) {
						no_sd_text.setText(NO_CARD);
						no_sd_text.setVisibility(View.VISIBLE);
						no_sd_show_count = 2;
						can_snap = false;
					}

					if (can_snap) {
						_soundPool.play(1, 0.1f, 0.1f, 0, 0, 1);
						vedioview.setVisibility(View.VISIBLE);
					}
					
					control_layout.setVisibility(View.GONE);
					left_control_layout.setVisibility(View.GONE);
					_camera.snapShot(null);
					_camera.querystorageState(null);
					_control_idle_count = 5;
					
					// The flash view shows for 500 ms, then the controls come back.
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							vedioview.setVisibility(View.GONE);
							control_layout.setVisibility(View.VISIBLE);
							left_control_layout.setVisibility(View.VISIBLE);
						}
						
					}, 500);
					break;
				}
				
			case R.id.drone_record:
				
				// Recording starts are throttled to one per 3 s. Only a card under 256 MB aborts
				// the start. Low power, no card and a card under 512 MB show a notice, and the
				// start command is still sent.
				if (now - lastRecordTime < 3000) {
					break;
				}
				
				if (_camera == null) {
					break;
				}
				
				if (_camera.isLowPower()) {
					no_sd_text.setText(LOW_POWER);
					no_sd_text.setVisibility(View.VISIBLE);
					no_sd_show_count = 2;
				} else if (!_camera.haveStorage()) {
					no_sd_text.setText(NO_CARD);
					no_sd_text.setVisibility(View.VISIBLE);
					no_sd_show_count = 2;
				} else {
					
					if (_camera.isLowMemory(MEMORY_FULL_MB)) {
						no_sd_text.setText(MEMORY_FULL);
						no_sd_text.setVisibility(View.VISIBLE);
						no_sd_show_count = 2;
						break;
					} else if (_camera.isLowMemory(LOW_MEMORY_MB)) {
						no_sd_text.setText(LOW_MEMORY);
						no_sd_text.setVisibility(View.VISIBLE);
						no_sd_show_count = 2;
					}
				} 
				
				lastRecordTime = now;
				is_recording	= true;
				record_state = RECORD_STATE_STARTTING;
				_camera.startRecord(null);
				_camera.querystorageState(null);
				control_layout.setVisibility(View.GONE);
				left_control_layout.setVisibility(View.GONE);			
				
				drone_record_text.setText("");
				_control_idle_count = 0;
				break;
				
			// Stopping needs a recording the device has confirmed and 3 s since the last record
			// action. record_state becomes STOPPING until the device reports the stop.
			case R.id.drone_record_show:
				
				if (!is_record) {
					break;
				}
				
				if (now - lastRecordTime > 3000) {
					lastRecordTime = now;
					record_state = RECORD_STATE_STOPPING;
					_camera.stopRecord(null);
					is_recording	= false;
					
					record_show_layout.setVisibility(View.GONE);
					_control_idle_count = 5;
				}
				break;
				
			case R.id.drone_gallery:
				
				// The gallery is ignored while video is off, during the 2 ticks after a stop, and
				// while a start is pending or running.
				if (is_close_video || _stop_record_count > 0 || is_recording) {
					break;
				}
				
				Intent in = new Intent(DPlayActivity.this, DroneGalleryActivity.class);
				in.putExtra("ReverseLandscape", isReverseLandscape);
				startActivity(in);
				break;

			// The panel is made visible here; its contents are filled in by show_setup_view,
			// reached through MESSAGE_SHOW_SETUP.
			case R.id.drone_setup:
				control_layout.setVisibility(View.GONE);
				left_control_layout.setVisibility(View.GONE);
				setup_show_layout.setVisibility(View.VISIBLE);
				handler.sendEmptyMessage(MESSAGE_SHOW_SETUP);
				break;
			}
		}
	};

	// 点击后显示另一个选项按钮，隐藏当前按钮
	private OnClickListener onSelectClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
		
			switch(v.getId()) {
			case R.id.snap_sel_local:
				button_sel = snap_sel_card;
				break;
				
			case R.id.snap_sel_card:
				button_sel = snap_sel_local;
				break;

			case R.id.record_sel_local:
				button_sel = record_sel_card;
				break;
				
			case R.id.record_sel_card:
				button_sel = record_sel_local;
				break;
				
			case R.id.gallery_sel_local:
				button_sel = gallery_sel_card;
				break;
				
			case R.id.gallery_sel_card:
				button_sel = gallery_sel_local;
				break;
			}
			
			button_sel.setVisibility(View.VISIBLE);
			v.setVisibility(View.GONE);
			
		}
	};
	
	private OnClickListener onWifiClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (_camera != null && _camera.isOnline()) {
				if (is_close_video) {
					drone_wifi.setBackgroundColor(0xFF009BDF);
					drone_wifi.setColorFilter(0xFF000000);
					is_close_video = false;
					_camera.StartVideoYUV(onYUVData);
				} else {
					_camera.StopVideo();
					drone_wifi.setBackgroundColor(0x80009BDF);
					drone_wifi.setColorFilter(0x00FFFFFF);
					is_close_video = true;
				}
			}
		}
	};
	
	private Handler viewHandler = new Handler() {
		// Code 3 closes the screen through quit when the "playflag" preference is true, which is
		// the default when unset. Codes 21 to 23 show or hide the record and lock icons; code 20
		// hides the snapshot icon after a one-second sleep.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 3:
			{
				preference = getSharedPreferences("isFirst", MODE_PRIVATE);
				boolean playflag = preference.getBoolean("playflag", true);
				Log.v("ViewRecord", "callBackOpenLockParams    playflag == " + playflag);
				if (playflag) {
					quit();
				}
				break;
			}
			case 20:
				try {
					Thread.sleep(1000);
					imgViewSnap.setVisibility(View.GONE);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				break;
			case 21:
				imgViewRecord.setVisibility(View.VISIBLE);
				break;
			case 22:
				imgViewRecord.setVisibility(View.GONE);
				break;
			case 23:
				imgViewOpenLock.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		}
	};
	
	long lastTimeStamp = System.currentTimeMillis();
	int VideoFPS = 0;
	int Video_fps = 0;
	int Video_bps = 0;
	
	public void onClick(View arg0) {
	}

	public boolean onDoubleTap(MotionEvent e) {
		return false;
	}

	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	public boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}

	// A PlayerThread is created on the first surfaceChanged for playHolder while mPlayer is null.
	// surfaceDestroyed stops it and sets mPlayer back to null, so the next surface gets a new
	// thread.
	private class SurfaceCallback implements SurfaceHolder.Callback {
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			Log.v(LOG_TAG, "surfaceChanged  === width:"+width+" h:"+height);
			if (holder == playHolder) {
				surface = holder.getSurface();
				if (mPlayer == null) {
					mPlayer = new PlayerThread(surface);
					mPlayer.start();
				}
			}
		}

		public void surfaceCreated(SurfaceHolder holder) {
			Log.v(LOG_TAG, "surfaceCreated  === ");
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			Log.v(LOG_TAG, "surfaceDestroyed  === ");
			StopPlayThread();
		}
	}

	private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
		// On screen-off it stops DoorBellMusicService; other broadcasts are ignored.
		@Override
		public void onReceive(Context context, Intent intent) {		
			String action = intent.getAction();
			// 如果捕捉到的action是ACTION_SCREEN_OFF，即屏幕关闭
			if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				// 停止播放音乐的服务
				Intent service = new Intent(DPlayActivity.this, DoorBellMusicService.class);
				stopService(service);
			}
			
		}
	};

	@Override
	@SuppressLint({ "ServiceCast", "NewApi" })
	public void onCreate(Bundle savedInstanceState) {		
		// The window feature is requested before setContentView, as Android requires. findView
		// must run before playSurface is used. wifi_ap_prefixs and _prefix are set before the
		// threads start because both threads read them. The control bar hides after 3 s, and the
		// record text refreshes every second.
		super.onCreate(savedInstanceState);
		
		Log.d(LOG_TAG, "onCreate=========");
		restart = false;
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.drone_play);

		findView();
		
		if (Pub.isReverseLandscape()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
		}
		else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		
		com.fendavex.camera.CameraApplication app = (com.fendavex.camera.CameraApplication)getApplication();
		_cameraList = app.getCameraList();
		
		NativeCaller.Init();
		
		playHolder = playSurface.getHolder();
		playHolder.addCallback(videoCallback);  //添加回调事件

		playSurface.setOnTouchListener(this); //触摸
		
		_wifiUtils = new WifiUtils(this);
		bgetCameraParamsThreadRuning = true;
		
		_soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		_soundPool.load(this, R.raw.paizao, 1);
		_soundPool.load(this, R.raw.ding, 1);
				
		wifi_ap_prefixs = getResources().getStringArray(R.array.WIFI_AP_PREFIX);
		if (wifi_ap_prefixs.length > 0) {
			_prefix = wifi_ap_prefixs[0];
		} else {
				_prefix = "DRONEVIEW-";
		}
		
		_dev_ssid = null;
		_connectThread = new ThreadConnect();
		_connectThread.start();
		_statusThread = new StatusThread();
		_statusThread.start();

		startOrientationChangeListener();
		
		_control_idle_count = 3;
		
		record_timer.schedule(record_task, 1000, 1000);
	}

	@Override
	public void onRestart() {
		Log.v(LOG_TAG, "===onRestart====");
		_isPause = false;
		
		if (_isConnected) {
		}
		super.onRestart();
	}	
	
	@Override
	public void onPause() {
		_isPause = true;
		Log.v(LOG_TAG, "===onPause===");
        super.onPause();
	}
	
	
	private void connectDevice() 
	{
		_connectRun = true;
		
		int idle_count = 0;
		while (_connectRun) {
			if (idle_count > 0) {
				idle_count--;
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}

			if (searchDeviceWifi() == false) {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
				
			if (!_isConnected) {
				_wifiUtils.getCurrentSSID();
				findCamera = false;
				Log.i(LOG_TAG, String.format("Search P2P Camera"));								
				SharedPreferences p = getSharedPreferences("camera_info", Context.MODE_PRIVATE);
				// The camera user name comes from the "camera_info" preferences and defaults to
				// "admin".
				PPCSCamera.CameraUser = p.getString("camera_user", "admin");
				String searchPort = getString(R.string.search_port);
				int port = Integer.parseInt(searchPort);
				PPCSCamera.StartSearch(new ICameraSearchListener(){
					@Override
					public void OnSearch(CameraSearchInfo info) {
						// Only this one device ID counts as a search hit.
						if (info.ID.equals("PPCS-000000-MYGXJ")) {
							LogUtil.i(LOG_TAG, String.format("Find Camera"));
							findCamera = true;
						}
					}
				}, port);
				
				// Up to 10 version probes with no pause between them; a positive version or a
				// search hit ends the loop early.
				int count = 10;
				while (count-- > 0) {
					CameraVersion = EVNet.GetVersion();
					if (CameraVersion > 0) {
						Log.i(LOG_TAG, String.format("Camera Version:%d", CameraVersion));
						findCamera = true;
					}
					
					if (findCamera || !_connectRun) {
						break;
					}
				}
				
				_step = 3;
				if (findCamera) {
					PPCSCamera.StopSearch();
					
					// A camera that already exists is reused. Camera objects are built once and
					// kept for later discoveries. A positive version selects DCamera (_tran_mode
					// 2); otherwise PPCSCamera is used (_tran_mode 1). The shared camera list is
					// replaced with the chosen one.
					if (_camera == null) 
					{
						if (CameraVersion == 0) 
						{
							if (_ppcsCamera == null) 
							{
								strDID = "PPCS-000000-MYGXJ";
								Log.i(LOG_TAG, String.format("new PPCS Camera"));
								_ppcsCamera = new PPCSCamera("IPCamera", strDID, "admin", "admin");
								_ppcsCamera.reconnect = 1000;
								_step = 4;
							}
							_tran_mode = 1;
							_camera = _ppcsCamera;
						} else {
							if (_dCamera == null) {
								Log.i(LOG_TAG, String.format("Start DCamera"));
								_dCamera = new DCamera("Camera", "Camera", null, null);
								_step = 5;
							}
							_tran_mode = 2;
							_camera = _dCamera;
						}
						_cameraList.Clear();
						_cameraList.Add(_camera);
					}
					
					Log.i(LOG_TAG, String.format("Start Camera"));					
					handler.sendEmptyMessage(MESSAGE_START);
					idle_count = 20;
				}
			}
		
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	private boolean searchDeviceWifi()
	{
        if (_dev_ssid == null) {
            Log.i(LOG_TAG, String.format("Search Device AP"));
            return searchDeviceWifiAP();
        } else {
            String ssid = _wifiUtils.getCurrentSSID();
            if (!_dev_ssid.equals(ssid)) {
                _step = 0;
                int count = 0;
                while (count++ < 40 && _connectRun) {
                   // In the background the remembered AP is given up: video and sensor are turned
                   // off, the camera is dropped, a timeout is posted, and one prefix search runs.
                   // True is returned even if that search fails.
                   if (Pub.isAppOnForeground(this) == false) {
                        LogUtil.i(LOG_TAG, String.format("App is backgroud, drop wifi: %s", _dev_ssid));
                        _dev_ssid = null;
                        _isConnected = false;
                        if(_camera != null){
                            _camera.StopVideo();
                            _camera.setSensor(0, null);
                        }
                        _camera = null;
                        WiFiName = null;
                        handler.sendEmptyMessage(MESSAGE_DATA_TIMEOUT);
                        searchDeviceWifiAP();
                        _step = 0;
                        return true;
                    }

                    if (_dev_ssid != null) {
                        LogUtil.i(LOG_TAG, String.format("Scan Wifi"));
                        List<ScanResult> results = _wifiUtils.Scan();
                        // Connects only when a scan shows the remembered SSID, then waits 2 s for
                        // the link before reporting success.
                        for (ScanResult result : results) {
                            if (_dev_ssid.equals(result.SSID)) {
                                LogUtil.i(LOG_TAG, String.format("Connect AP %s", _dev_ssid));
                                if (_wifiUtils.Connect(_dev_ssid)) {
                                    try {
                                        Thread.sleep(2000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    return true;
                                }
                            }

                            if (!_connectRun) {
                                break;
                            }
                        }
                    } else {
                        LogUtil.i(LOG_TAG, String.format("Direct Connect AP %s", _dev_ssid));
                        if (_wifiUtils.Connect(_dev_ssid)) {
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            LogUtil.i(LOG_TAG, String.format("Direct Connect AP %s OK", _dev_ssid));
                            return true;
                        }
                    }


                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                return false;
            }
        }
        return true;
	}
	
	private boolean searchDeviceWifiAP()
	{
		String ssid = _wifiUtils.getCurrentSSID();
		for (String prefix : wifi_ap_prefixs) {
			if (ssid.startsWith(prefix)) {
				Log.i(LOG_TAG, String.format("Have Connect AP %s", ssid));
				_step = 2;
				return true;
			}
		}

		int result_level = -100;
		String result_ssid = "";
		int count = 0;
		while (count++ < 20 && _connectRun) {
			result_level = -100;
			result_ssid = "";
			LogUtil.i(LOG_TAG, String.format("Scan Wifi"));
			List<ScanResult> results = _wifiUtils.Scan();
			for (ScanResult result : results) {
				ssid = result.SSID;
				for (String prefix : wifi_ap_prefixs) {
					if (ssid.startsWith(prefix)) {

						if (result.level > result_level) {
							result_level = result.level;
							result_ssid = ssid;
						}
						break;
					}
				}
			}

			if (result_level > -100) {
				LogUtil.i(LOG_TAG, String.format("Connect %s", result_ssid));
				// Success is reported as soon as the connect call is made; the next connectDevice
				// round checks whether it took.
				_wifiUtils.Connect(result_ssid);
				_step = 1;
				return true;
			}

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	private void dealVideoDataTimeOut()
	{
		if(!bProgress)
		{
			bProgress = true;
			progressView.setVisibility(View.VISIBLE);	
			_isConnected = false;			
			_step = 7;
			Log.i("DPlay", "device disconnect!!!");
		}
	}
	
	private void firstRequest()
	{
		Log.i(LOG_TAG, "firstRequest!!!");
		if(bProgress)
		{
			_camera.StartVideoYUV(onYUVData);
			_step = 6;
			handler.postDelayed(run_firstRequest, 1000);
		}
		else
		{
			Log.i(LOG_TAG, "have video!!!");
			_camera.timing();
		}
		
	}
	
	// Ticks about once a second until _connectRun is cleared. Work that touches views goes to the
	// UI thread through handler or runOnUiThread.
	class StatusThread extends Thread
	{
		/**
		 * Starts at 20 so that, without a card, the first connected tick already queries storage.
		 */
		private int storageCount = 20;
		
		private void queryStorageState() 
		{
			if (_isConnected) {
				storageCount++;
				
				// While a start or stop is pending, storage is queried every 4th tick, both
				// directly and through handler.
				if (record_state == RECORD_STATE_STARTTING || record_state == RECORD_STATE_STOPPING) { 
					if (storageCount > 3) {
						_camera.querystorageState(null);
						handler.sendEmptyMessage(MESSAGE_QUERY_STORAGESTATE);
						storageCount = 0;
					}
					return;
				} 

				// With a card, the query runs every 40 ticks and a card under 512 MB shows a
				// warning; without a card it runs every 10 ticks.
				if (_camera.haveStorage()) {
					
					if (storageCount < 40) {
						return;
					}
					
					if (_camera.isLowMemory(LOW_MEMORY_MB)) {
						showMessage(LOW_MEMORY);
					}
				} else {
					if (storageCount < 10) {
						return;
					}
				}
				
				handler.sendEmptyMessage(MESSAGE_QUERY_STORAGESTATE);
				storageCount = 0;
			}
		}
		
		private void hideNoSDShow() 
		{
			if (no_sd_show_count == 0) {
				return;
			}

			no_sd_show_count--;
			if (no_sd_show_count == 0) {
				runOnUiThread(new Runnable() {
					public void run() {
						no_sd_text.setVisibility(View.GONE);
					}
				});
			}
		}
		
		private void check_video_data()
		{
			if (_camera == null) {
				return;
			}

			if (_isPause) {
				return;
			}

			if (is_close_video) {
				return;
			}
			
			video_data_idle_count++;
			if(video_data_idle_count > VIDEO_DATA_TIMEOUT) {
				handler.sendEmptyMessage(MESSAGE_DATA_TIMEOUT);
				video_data_idle_count = 0;
			}
		}
		
		@Override
		public void run() {
			_connectRun = true;
			
			int count = 0;
			long start_ms = System.currentTimeMillis();
			
			super.run();
            while(_connectRun)
            {
            	handler.sendEmptyMessage(MESSAGE_QUERY_WIFIRSSI);
            	
            	hideNoSDShow();
            	check_video_data();
            	
            	if (_camera != null) {
            		
            		queryStorageState();
            		
            		if (_control_idle_count > 0) {
            			_control_idle_count--;
            			if (_control_idle_count == 0) {
            				handler.sendEmptyMessage(10);
            			}
            		}
                	
            		if (_stop_record_count > 0) {
            			_stop_record_count--;
            		}
            		
                	// Polling the camera's recording state keeps the display right even if a
                	// device-state report is missed. Its UI branches match those of
                	// MESSAGE_DEVICE_STATE.
                	if (_camera.isRecording()) {
                		runOnUiThread(new Runnable() {
        					public void run() {
        						if (record_state != RECORD_STATE_STOPPING) {
        							if (control_layout.getVisibility() == View.VISIBLE) {
        								control_layout.setVisibility(View.GONE);
        							}
        							record_show_layout.setVisibility(View.VISIBLE);
        						}
        						//窗口上显示
        						if (true != is_record) {
        							_soundPool.play(2, 0.1f, 0.1f, 0, 0, 1);
        							is_record = true;
        							record_state = RECORD_STATE_START;
        							record_second	= 0;
        						}
        					}
                		});
                	} else if (is_record) {
                		runOnUiThread(new Runnable() {
        					public void run() {
        						record_show_layout.setVisibility(View.GONE);
        						control_layout.setVisibility(View.VISIBLE);
        						_control_idle_count = 5;
        						_soundPool.play(2, 0.1f, 0.1f, 0, 0, 1);
        						is_record = false;
        						is_recording = false;
        						record_state = RECORD_STATE_STOP;
        						_stop_record_count = 2;
        					}
                		});
                	}
            	}
            	          	
            	// Keeps ticks on a one-second grid. When count*1000 is not ahead of the elapsed
            	// time, the sleep is 980 ms to catch up. For example, at count 5 with 5100 ms
            	// elapsed, it sleeps 980 ms.
            	long now = System.currentTimeMillis();
				long ms = (now - start_ms);
				
				int delta_ms = 20;
				if (count *1000 > ms) {
					delta_ms = 0;
				}
				
				try {
					Thread.sleep(1000 - delta_ms);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				count++;
            }
            Log.i(LOG_TAG, String.format("StatusThread Finish "));
		}
	}
	
	// Fires every second from onCreate to refresh the recording indicator.
	private Timer record_timer = new Timer();
	private TimerTask record_task = new TimerTask() {
        @Override
        public void run() {
    		handler.sendEmptyMessage(MESSAGE_RECORD_TEXT);
        }
    };
	
	private void updateRecState()
	{
		if (_camera != null && is_record)
		{
			if (is_record_show)
			{
				drone_record_show.setImageResource(R.drawable.drone_record);
				is_record_show = false;
			}
			else
			{
				drone_record_show.setImageResource(R.drawable.drone_record_hide);
				is_record_show = true;
			}
			
			drone_record_text.setText(_camera.getRecordText());
			record_second++;
		}
	}
	
	@Override
	@SuppressLint("CommitPrefEdits")
	protected void onDestroy() {
		Log.d(LOG_TAG, "onDestroy=========");
		NativeCaller.CloseAvi();
		
		isTakeVideo = false;
		isstart = false;
		isT = false;
		
		bgetCameraParamsThreadRuning = false;
        
        handler.removeCallbacks(run_firstRequest);

		StopAll();
		Log.d("tag", "DPlayActivity onDestroy StopAll");
		
		preference = getSharedPreferences("isFirst", MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();	
		editor.putBoolean("activity", false);
		editor.commit();	
		
		if (screenOffReceiver != null) {
			try{
				unregisterReceiver(screenOffReceiver);
			}catch (Exception e) {
			}
		}
		
		Log.d("tag", "DPlayActivity onDestroy");
		Intent intent = new Intent();
		intent.setClass(this, BridgeService.class);
		stopService(intent);
		
		NativeCaller.Free();
		SystemValue.checkSDStatu = 0;
		if(restart)
		{
			Intent in = new Intent(this, DPlayActivity.class);
			in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(in);
		}
	 	android.os.Process.killProcess(android.os.Process.myPid());
		finish();
		super.onDestroy();
	}

	private class PlayerThread extends Thread {
		/**
		 * Owns its own decoder, separate from the activity's decoder field.
		 */
		private MediaCodec decoder;
		private int csd_info_size = 0;
		private boolean set_csd_info = false;
		private Surface surface;
		
		public PlayerThread(Surface surface) {
			this.surface = surface;
		}
		
		@SuppressLint("NewApi")
		public void play() 
		{
			int width = 640;
			int height = 360;
			String mime = "video/avc";
			MediaFormat mediaFormat = MediaFormat.createVideoFormat("video/avc", width, height);
			mediaFormat.setString("file-format", "video/avi");
			mediaFormat.setLong("use-arbitrary-mode", 0l);
			mediaFormat.setLong("max-input-size", 1000000);
			byte csd_info[] = {0x00,0x00,0x00,0x01,0x67,0x4D,0x00,0x1E,(byte) 0x95,(byte) 0xB0,0x28,0x0B,(byte) 0xFE,0x54,0x00,0x00,0x00,0x01,0x68,(byte) 0xEE,0x3C,(byte) 0x80};

			// Create the decoder
			try {
				decoder = MediaCodec.createDecoderByType(mime);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			decoder.configure(mediaFormat, surface, null, 0);

			if (decoder != null) 
			{
				decoder.start();				
				//使用监听器
				if (_camera != null) {
					Log.i(LOG_TAG, "Start Video!");
					findKeyFrame = false;
					_videoDataQueue.clear();
					_camera.StartVideo(onVideoData);
				}
				ByteBuffer[] inputBuffers = decoder.getInputBuffers();
				ByteBuffer[] outputBuffers = decoder.getOutputBuffers();
				MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
				long startMs = System.currentTimeMillis();
				int inIndex = -1;
				Pair<Integer,byte []> data = null;
				
				while (!Thread.interrupted()) 
				{
					// An input index is kept across rounds until a packet is available, so no
					// buffer is dequeued and then lost.
					if(inIndex < 0) 
					{
						inIndex = decoder.dequeueInputBuffer(10000);
					}
					
					if (inIndex >= 0)
					{
						// Once isRunning is cleared, end-of-stream is queued. The decoder passes
						// that flag to an output buffer, and the loop then ends.
						if(!isRunning)
						{
							Log.d(LOG_TAG, "Play Abort");
							decoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
							inIndex = -1;
						}
						else
						{
							if(_videoDataQueue.size() > 0)
							{
								data = _videoDataQueue.get();
								ByteBuffer buffer = inputBuffers[inIndex];
								buffer.clear();
								buffer.put(data.second,0,data.first);
								// Every packet gets the same 1000 µs timestamp.
								decoder.queueInputBuffer(inIndex, 0, data.first, 1000, 0);
								inIndex = -1;
							}
							else
							{
								try{
									Thread.sleep(10);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
					}
					int outIndex = decoder.dequeueOutputBuffer(bufferInfo, 10000);
					switch (outIndex) 
					{
					case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
						Log.d(LOG_TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
						outputBuffers = decoder.getOutputBuffers();
						break;
					case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
						MediaFormat format = decoder.getOutputFormat();
						Log.d(LOG_TAG, "New format " + format);
						break;
					case MediaCodec.INFO_TRY_AGAIN_LATER:
						break;
					default:
						// Waits until the buffer's timestamp has passed since startMs. Because
						// every timestamp is 1000 µs, only the first millisecond can wait; after
						// that, frames show as soon as they are decoded.
						ByteBuffer buffer = outputBuffers[outIndex];
						// We use a very simple clock to keep the video FPS, or the video
						// playback will be too fast
						while (bufferInfo.presentationTimeUs / 1000 > System.currentTimeMillis() - startMs) 
						{
							try 
							{
								sleep(10);
							} catch (InterruptedException e) {
								e.printStackTrace();
								break;
							}
						}
						boolean render = true;
						
						// After the skipped buffers, each drawn frame posts online and hide
						// messages while the progress view still shows.
						if (render_idle_count > 0) {
							render_idle_count--;
							render = false;
						} else if (bProgress) {
							handler.sendEmptyMessage(MESSAGE_ONLINE);
							handler.sendEmptyMessage(MESSAGE_HIDE_PROGRESSBAR);
						}
						decoder.releaseOutputBuffer(outIndex, render);
						break;
					}
					 
                   
					// All decoded frames have been rendered, we can stop playing now
					if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) 
					{
						Log.d(LOG_TAG, "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
						break;
					}
				}
				Log.d(LOG_TAG, "Play Thread Finish....");
				decoder.stop();
				decoder.release();
				decoder = null;
				//播放器停止，视频停止
				if(_camera != null)
				{
					_camera.StopVideo();
				}
				Log.d(LOG_TAG, "Play Thread Finish");
			} else {
				Log.e(LOG_TAG, "Can't find video info!");
			}
		}

		@Override
		public void run() {
			isRunning = true;
			while(isRunning)
			{
				if(_camera != null && _camera.isOnline())
					break;
				try {
					sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}				
			}
			if(isRunning)
			{
				Log.d(LOG_TAG, "Play Thread Start...");
				handler.sendEmptyMessage(MESSAGE_ONLINE);
				play();				
			}
		}
	}

	class ThreadConnect extends Thread {
		
		@Override
		public void run() {
			super.run();
			connectDevice();
			Log.i(LOG_TAG, String.format("ThreadConnect Finish "));
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				if (setup_is_show) {
					long now_touch = System.currentTimeMillis();
					
					if (now_touch - last_touch > 200) {
						touch_count = 0;
					}
					
					Log.i(LOG_TAG, String.format("onTouch delta:%d count:%d", 
						now_touch - last_touch, touch_count));
					last_touch = now_touch;
					
					// 快速连续点击多次后显示调试信息
					if (touch_count++ > 6) {
						
						findViewById(R.id.debug_info).setVisibility(View.VISIBLE);
						rssi_value_text = (TextView)findViewById(R.id.rssi_value);
						step_text = (TextView)findViewById(R.id.step_text);
						_frame_timeout_count = 0;
						_period_0 = 0;
						_frame_timeout_count_1 = 0;
						_period_1 = 0;
						_frame_timeout_count_2 = 0;
						_period_2 = 0;
						showDebugInfo = true;
					}
				}
				
				if (!setup_is_show) {
				
					if (left_control_layout.getVisibility() == View.VISIBLE) {
						left_control_layout.startAnimation(dismissToLeft);
						left_control_layout.setVisibility(View.GONE);
					} else {
						left_control_layout.startAnimation(showFromLeft);
						left_control_layout.setVisibility(View.VISIBLE);
					}

					if (is_record && record_state != RECORD_STATE_STOPPING) {
						Log.i(LOG_TAG, String.format("onTouch is record"));
						break;
					}

					if (is_record) {
						long now_touch = System.currentTimeMillis();
						
						if (lastRecordTime > now_touch) {
							lastRecordTime = now_touch-4000;
						}
						
						if (now_touch - lastRecordTime > 3000) {
							lastRecordTime = now_touch;
							is_recording	= false;
							record_show_layout.setVisibility(View.GONE);
							control_layout.setVisibility(View.VISIBLE);
							left_control_layout.setVisibility(View.VISIBLE);
							_control_idle_count = 5;
						}
						break;
					} 

					if(control_show)
					{
						if (dismissAnim != null) 
						{
							control_layout.startAnimation(dismissAnim);
							control_layout.setVisibility(View.GONE);
						}
						control_show = false;
						_control_idle_count = 0;
					}
					else
					{
						if (showAnim != null) 
						{
							control_layout.startAnimation(showAnim);
							control_layout.setVisibility(View.VISIBLE);
						}
						control_show = true;
						_control_idle_count = 5;
					}
				}
				break;
		}
		return false;
	}

	private int touch_count = 0;
	private long last_touch = 0;
	
	@SuppressLint("NewApi")
	private void findView() {
		
		progressView = findViewById(R.id.progressLayout);
		
		playSurface 	= (SurfaceView) findViewById(R.id.playSurface);
		
		control_layout = findViewById(R.id.control_layout);
		left_control_layout = findViewById(R.id.left_control_layout);
		snap_sel_local =  (ImageButton) findViewById(R.id.snap_sel_local);
		snap_sel_card =  (ImageButton) findViewById(R.id.snap_sel_card);
		drone_snap =  (ImageButton) findViewById(R.id.drone_snap);
		
		record_sel_local =  (ImageButton) findViewById(R.id.record_sel_local);
		record_sel_card =  (ImageButton) findViewById(R.id.record_sel_card);
		drone_record =  (ImageButton) findViewById(R.id.drone_record);
		
		gallery_sel_local =  (ImageButton) findViewById(R.id.gallery_sel_local);
		gallery_sel_card =  (ImageButton) findViewById(R.id.gallery_sel_card);
		drone_gallery =  (ImageButton) findViewById(R.id.drone_gallery);
		
		drone_setup =  (ImageButton) findViewById(R.id.drone_setup);
		
		drone_do =  (ImageButton) findViewById(R.id.drone_do);		
		drone_return =  (ImageButton) findViewById(R.id.drone_return);
		
		record_show_layout = findViewById(R.id.record_show_layout);
		vedioview = findViewById(R.id.vedioview);
	
		setup_show_layout = findViewById(R.id.setup_show_layout);
		
		drone_save =  (ImageButton) findViewById(R.id.drone_save);
		edit_wifi_name =  (EditText) findViewById(R.id.edit_wifi_name);
		
		brightseekBar =  (SeekBar) findViewById(R.id.brightseekBar);
		contrastseekBar =  (SeekBar) findViewById(R.id.contrastseekBar);
		
		drone_view_rotate_on =  (ImageButton) findViewById(R.id.drone_view_rotate_on);
		
		drone_view_rotate_off =  (ImageButton) findViewById(R.id.drone_view_rotate_off);
		
		drone_date_code_on =  (ImageButton) findViewById(R.id.drone_date_code_on);
		drone_date_code_off =  (ImageButton) findViewById(R.id.drone_date_code_off);
		
		drone_sensor_on =  (ImageButton) findViewById(R.id.drone_sensor_on);
		drone_sensor_off =  (ImageButton) findViewById(R.id.drone_sensor_off);
		
		drone_wifi =  (ImageButton) findViewById(R.id.drone_wifi);
		
		drone_reset = (Button) findViewById(R.id.drone_reset);
		
		drone_record_show =  (ImageButton) findViewById(R.id.drone_record_show);
		
		drone_record_text = (TextView) findViewById(R.id.drone_record_text);
		no_sd_text = (TextView) findViewById(R.id.no_sd_text);
		search_text = (TextView) findViewById(R.id.search_text);
		

		sensor_layout = findViewById(R.id.drone_sensor);
		control_layout.setVisibility(View.VISIBLE);	
		left_control_layout.setVisibility(View.VISIBLE);	

		snap_sel_local.setVisibility(View.GONE);
		snap_sel_card.setVisibility(View.GONE);
		record_sel_local.setVisibility(View.GONE);
		record_sel_card.setVisibility(View.GONE);
		gallery_sel_local.setVisibility(View.GONE);
		gallery_sel_card.setVisibility(View.GONE);
		
		drone_do.setVisibility(View.GONE);
		record_show_layout.setVisibility(View.GONE);
		setup_show_layout.setVisibility(View.GONE);
		
		drone_snap.setOnClickListener(onControlClick);
		drone_record.setOnClickListener(onControlClick);
		drone_gallery.setOnClickListener(onControlClick);
		drone_setup.setOnClickListener(onControlClick);
		drone_record_show.setOnClickListener(onControlClick);
			
		snap_sel_local.setOnClickListener(onSelectClick);
		snap_sel_card.setOnClickListener(onSelectClick);
		record_sel_local.setOnClickListener(onSelectClick);
		record_sel_card.setOnClickListener(onSelectClick);
		gallery_sel_local.setOnClickListener(onSelectClick);
		gallery_sel_card.setOnClickListener(onSelectClick);
		
		drone_wifi.setOnClickListener(onWifiClick);
		
		showAnim = AnimationUtils.loadAnimation(this, R.anim.in_from_right);
		dismissAnim = AnimationUtils.loadAnimation(this, R.anim.out_to_right);
		showFromLeft = AnimationUtils.loadAnimation(this, R.anim.in_from_left);
		dismissToLeft = AnimationUtils.loadAnimation(this, R.anim.out_to_left);

		myGlSurfaceView = (GLSurfaceView)findViewById(R.id.myhsurfaceview);
		myRender = new MyRender(myGlSurfaceView);
		myGlSurfaceView.setRenderer(myRender);
		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@SuppressLint("InlinedApi")
	public void quit() {
		Log.v("ViewRecord", "555555555555555555555555555555555555555555555");
		bManualExit = true;		
		if (!bProgress) {
			if (isTakeVideo) {
				showToast(R.string.ptz_takevideo_show);
			} else {
				//关闭页面				
				finish();
				overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
			}
		}
	}
	
	private void show_setup_view()
	{	
		setup_is_show = true;
		if (_camera != null) {
			nDateCode = _camera.getShowOSD();
			nRotate = _camera.getRotate();
			nBrightness = _camera.getBrightness();
			nContrast = _camera.getContrast();
			nSensorRes = _camera.getSensorRes();
			nCurSensorRes = nSensorRes;
			if (nSensorRes > 0) {
				sensor_layout.setVisibility(View.VISIBLE);
			} else {
				sensor_layout.setVisibility(View.GONE);
			}
		}

		nCurDateCode = nDateCode;
		nCurRotate = nRotate;
		nCurBrightness = nBrightness;
		nCurContrast = nContrast;
		
		brightseekBar.setProgress(nBrightness);
		contrastseekBar.setProgress(nContrast);
		
		if (showDebugInfo) {
			brightseekBar.setProgress(-_min_rssi);
			contrastseekBar.setProgress(-_max_rssi);
		}
		
		drone_return.setOnClickListener(new OnClickListener() {
			
			private boolean isModify() {
				// Counts a change only when saving is allowed and the link is up. An empty name
				// field counts as the old name.
				boolean change = false;
				if (paramCanSave && _isConnected) {
					if (nRotate != nCurRotate) {
						change = true;
					} else if (nDateCode != nCurDateCode) {
						change = true;
					} else if (nBrightness != nCurBrightness) {
						change = true;
					} else if (nContrast != nCurContrast) {
						change = true;
					} else if (nSensorRes != nCurSensorRes) {
						change = true;
					} else {
						String editedName = edit_wifi_name.getText().toString();
						if (TextUtils.isEmpty(editedName)) {
							editedName = WiFiName;
						}
						if (!WiFiName.equals(editedName)) {
							//修改WIFI SSID
							Log.v("DPlay", String.format("WifName modify:%s -> %s",
									WiFiName, editedName));
							change = true;
						}
					}
				}
				return change;
			}

			@Override
			public void onClick(View arg0) {
				
				setup_is_show = false;
				
				if (!isModify()) {
					control_layout.setVisibility(View.VISIBLE);
					left_control_layout.setVisibility(View.VISIBLE);
					setup_show_layout.setVisibility(View.GONE);
					
					if(!_isConnected)
					{
						bProgress = true;
						progressView.setVisibility(View.VISIBLE);					
					}
					_control_idle_count = 5;
					
				} else {
					AlertDialog.Builder builder = new Builder(DPlayActivity.this);
					// Yes commits the edits as the new baseline and sends the name and sensor. No
					// resends the baseline rotation, date stamp, brightness and contrast to undo
					// what was applied live.
					builder.setMessage(R.string.confirm_save);
					builder.setPositiveButton(R.string.str_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								
									nRotate = nCurRotate;	
									nDateCode = nCurDateCode;
									nBrightness = nCurBrightness;
									nContrast = nCurContrast;
									String editedName = edit_wifi_name.getText().toString();
									
									// The field holds the name without its prefix. A changed name
									// is sent with _prefix added and becomes _dev_ssid, so the
									// connect thread looks for the renamed AP. An empty field
									// keeps the name, as isModify counts it.
									if (!TextUtils.isEmpty(editedName) && !WiFiName.equals(editedName)) {
										editedName = _prefix + editedName;
										WiFiName = editedName;
										
										_camera.setWiFiName(editedName, null);
										_dev_ssid = editedName;
									}
									
									if (nSensorRes != nCurSensorRes ) {
										_camera.setSensor(nCurSensorRes, null);
									}
									
									control_layout.setVisibility(View.VISIBLE);
									left_control_layout.setVisibility(View.VISIBLE);
									setup_show_layout.setVisibility(View.GONE);
									
									if(!_isConnected)
									{
										bProgress = true;
										progressView.setVisibility(View.VISIBLE);					
									}
									
									_control_idle_count = 5;
								}
							});
					builder.setNegativeButton(R.string.str_no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									
									setup_is_show = false;
									if (_camera != null) {
										_camera.setRotate(nRotate, null);
										_camera.setShowOSD(nDateCode, null);
										_camera.setBrightness(nBrightness, null);
										_camera.setContrast(nContrast, null);
									}

									control_layout.setVisibility(View.VISIBLE);
									left_control_layout.setVisibility(View.VISIBLE);
									setup_show_layout.setVisibility(View.GONE);
									
									if(!_isConnected)
									{
										bProgress = true;
										progressView.setVisibility(View.VISIBLE);					
									}									
									
									_control_idle_count = 5;
								}
							});
					builder.show();
				}
				
				
			}
		});
		
		// Saving is allowed only while connected. The AP name is fetched once and its prefix
		// stripped for editing. For example, with prefix "AB-", the name "AB-123" shows as "123".
		if (_camera != null) {
			paramCanSave = false;
			if (_isConnected) {
				paramCanSave = true;
				if (TextUtils.isEmpty(WiFiName)) {
					WiFiName = _camera.getWiFiName();
					Log.d(LOG_TAG, "WifiName1:"+WiFiName);
				}

				if (WiFiName.startsWith(_prefix)) {
					WiFiName = WiFiName.substring(_prefix.length());
				}				
				Log.d(LOG_TAG, "WifiName:"+WiFiName);
				edit_wifi_name.setText(WiFiName);
				nCurSensorRes = nSensorRes;
				if (nSensorRes > 0) {
					sensor_layout.setVisibility(View.VISIBLE);
				}
			}

			if (nRotate == 1) {
				drone_view_rotate_on.setVisibility(View.VISIBLE);
				drone_view_rotate_off.setVisibility(View.GONE);
			} else {
				drone_view_rotate_on.setVisibility(View.GONE);
				drone_view_rotate_off.setVisibility(View.VISIBLE);
			}
			
			if (nDateCode == 1) {
				drone_date_code_on.setVisibility(View.VISIBLE);
				drone_date_code_off.setVisibility(View.GONE);
			} else {
				drone_date_code_on.setVisibility(View.GONE);
				drone_date_code_off.setVisibility(View.VISIBLE);
			}
			
			// 31 shows the off button and 29 the on button; any other value leaves both buttons as
			// they were.
			if (nSensorRes == 31) {
				drone_sensor_on.setVisibility(View.GONE);
				drone_sensor_off.setVisibility(View.VISIBLE);
			} else if (nSensorRes == 29) {
				drone_sensor_off.setVisibility(View.GONE);
				drone_sensor_on.setVisibility(View.VISIBLE);
			}
			
			brightseekBar.setOnSeekBarChangeListener(seekBarChangeListener);
			contrastseekBar.setOnSeekBarChangeListener(seekBarChangeListener);
			drone_view_rotate_on.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					nCurRotate = 0;
					_camera.setRotate(nCurRotate, null);
					drone_view_rotate_on.setVisibility(View.GONE);
					drone_view_rotate_off.setVisibility(View.VISIBLE);
				}
			});
			
			drone_view_rotate_off.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					nCurRotate = 1;
					_camera.setRotate(nCurRotate, null);
					drone_view_rotate_on.setVisibility(View.VISIBLE);
					drone_view_rotate_off.setVisibility(View.GONE);
				}
			});
			
			drone_date_code_on.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					nCurDateCode = 0;
					_camera.setShowOSD(nCurDateCode, null);
					drone_date_code_on.setVisibility(View.GONE);
					drone_date_code_off.setVisibility(View.VISIBLE);
				}
			});
			
			drone_date_code_off.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					nCurDateCode = 1;
					_camera.setShowOSD(nCurDateCode, null);
					drone_date_code_on.setVisibility(View.VISIBLE);
					drone_date_code_off.setVisibility(View.GONE);
				}
			});
			
			drone_sensor_on.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					nCurSensorRes = 31;
					drone_sensor_on.setVisibility(View.GONE);
					drone_sensor_off.setVisibility(View.VISIBLE);
				}
			});
			
			drone_sensor_off.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					nCurSensorRes = 29;
					drone_sensor_on.setVisibility(View.VISIBLE);
					drone_sensor_off.setVisibility(View.GONE);
				}
			});
			
			drone_save.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Commits the baseline and the Wi-Fi name (which becomes _dev_ssid), but not
					// the sensor value.
					nRotate = nCurRotate;	
					nDateCode = nCurDateCode;
					nBrightness = nCurBrightness;
					nContrast = nCurContrast;
					String editedName = edit_wifi_name.getText().toString();
					
					if (!TextUtils.isEmpty(editedName) && !WiFiName.equals(editedName)) {
						editedName = _prefix + editedName;
						WiFiName = editedName;
						
						_camera.setWiFiName(editedName, null);
						_dev_ssid = editedName;
					}
				}
			});
			
			drone_reset.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Sets the defaults of 0, 0, 50 and 50, plus 31 for the sensor when one is
					// present, and sends all but the sensor to the camera. The default AP name is
					// only put in the field, without its prefix.
					nCurRotate = 0;
					nCurDateCode = 0;
					nCurBrightness = 50;
					nCurContrast = 50;
					
					if (nCurSensorRes > 0) {
						nCurSensorRes = 31;
					}
					
					brightseekBar.setProgress(nCurBrightness);
					contrastseekBar.setProgress(nCurContrast);
					
					drone_view_rotate_on.setVisibility(View.GONE);
					drone_view_rotate_off.setVisibility(View.VISIBLE);
					
					drone_date_code_on.setVisibility(View.GONE);
					drone_date_code_off.setVisibility(View.VISIBLE);

					drone_sensor_on.setVisibility(View.GONE);
					drone_sensor_off.setVisibility(View.VISIBLE);
					
					String defaultName = _camera.getDefaultWiFiName();	
					
					if (defaultName.startsWith(_prefix)) {
						defaultName = defaultName.substring(_prefix.length());
					}

					edit_wifi_name.setText(defaultName);
					
					_camera.setRotate(nCurRotate, null);
					_camera.setShowOSD(nCurDateCode, null);
					_camera.setBrightness(nCurBrightness, null);
					_camera.setContrast(nCurContrast, null);
				}
			});

		}
	}
	
	private void adjustFontSize()
	{		
		DisplayMetrics dm = new DisplayMetrics();  
		
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);  
		
		int widthPixels= dm.widthPixels;  
		
		int heightPixels=dm.heightPixels;
       
		final ViewGroup view = (ViewGroup) findViewById(R.id.setup_show_text_layout);
	
				int w = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
				
				int h = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
				
				drone_return.measure(w, h);
				
				int height =drone_return.getMeasuredHeight();
				
				int width =drone_return.getMeasuredWidth();
				
				String txt = String.format("%d %d", height, heightPixels);
				
				float font = (heightPixels -height)/10-5;
				
				Log.i(LOG_TAG, String.format("adjustFontSize %f ", font));
				
				adjustFontSize(view, font);
	}
	
	private void adjustFontSize(ViewGroup view, float font)
	{		
		for(int i = 0; i < view.getChildCount(); i++)
		{
			View child = view.getChildAt(i);
			
			if(child instanceof ViewGroup) 
			{				
				adjustFontSize((ViewGroup)child, font); 
				
			}
			else if(child instanceof TextView) 
			{ 				
				((TextView)child).setTextSize(TypedValue.COMPLEX_UNIT_PX, font); 
				
			}
			else if(child instanceof EditText) 
			{ 				
				((EditText)child).setTextSize(TypedValue.COMPLEX_UNIT_PX, font); 
				
			}
			else if(child instanceof Button) 
			{ 				
				((Button)child).setTextSize(TypedValue.COMPLEX_UNIT_PX, font); 
				
			}
	
		}		
		
	}

	private  final void startOrientationChangeListener() {     
		// Tilts of 45–135° switch to reverse landscape, and tilts of 225–315° switch back. Angles
		// outside both ranges keep the current mode. Pub stores the choice, and onCreate uses it
		// on the next launch.
		mOrientationListener = new OrientationEventListener(this) {      
			@Override         
			public void onOrientationChanged(int rotation) {  
								
				if (rotation >= 45 && rotation <= 135) {
					
					if (!isReverseLandscape) {
						
						Log.i(LOG_TAG, String.format("ReverseLandscape "));
						
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
					
						Pub.setReverseLandscape(true);
					
						isReverseLandscape = true;
					}
				}
				
				if (rotation >= 225 && rotation <= 315) {
					
					if (isReverseLandscape) {
						
						Log.i(LOG_TAG, String.format("Landscape "));
						
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						
						isReverseLandscape = false;
						
						Pub.setReverseLandscape(false);
					}
				}
			}     
		};      
		mOrientationListener.enable();  
	} 
	
	private void showMessage(final String text) {
		// Safe to call from StatusThread: the notice is set on the UI thread and hidden after two
		// ticks.
		runOnUiThread(new Runnable() {
			public void run() {
				no_sd_text.setText(text);
				no_sd_text.setVisibility(View.VISIBLE);
				no_sd_show_count = 2;
			}
		});
	}
	
	private int getRssiLevel(int rssi) {
		// Each threshold the RSSI reaches raises the level. For example, −65 dBm gives 2 and −80
		// gives 0.
		int level = 0;
		
		if (rssi >= -76) {
			level = 1;
		}
		if (rssi >= -68) {
			level = 2;
		}
		if (rssi >= -60) {
			level = 3;
		}
		if (rssi >= -50) {
			level = 4;
		}
		
		return level;
	}
	
	private int getRssiRes(int level) {
		
		int res = R.drawable.wifi4;
		if (level == 0) {
			res = R.drawable.wifi0;
		} else if (level == 1) {
			res = R.drawable.wifi1; //-76
		} else if (level == 2) {
			res = R.drawable.wifi2; //-68
		} else if (level == 3) {
			res = R.drawable.wifi3; //-60
		}
		return res;
	}
}
