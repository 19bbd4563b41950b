/*
 * Shows an incoming doorbell call: it finds the calling camera by the DID passed in the Intent,
 * rings through DoorBellMusicService, and plays the camera's live stream until the user answers,
 * talks, hangs up, or the call times out. onCreate resolves the camera and registers this activity
 * with BridgeService. Once the play surface has a size, SurfaceCallback starts the stream, and
 * callBackVideoData passes each frame to mHandler, which sizes the GL view and feeds MyRender. The
 * slider posts to mSliderHandler, which opens PlayActivity or AudioTalkActivity or calls Hangup,
 * while a 30-second runnableHangup ends an unanswered ringing call with a missed-call
 * notification. The shared preference isFirst/activity is true while this screen is up and is
 * reset on hangup and destroy.
 */
package object.p2pwificam.clientActivity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.fendavex.basecamera.ICamera;
import com.fendavex.camera.CameraApplication;
import com.fendavex.camera.EVBaseCamera;
import com.fendavex.utils.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

import object.easyview.idoorphone.R;
import object.p2pipcam.bean.LockBean;
import object.p2pipcam.nativecaller.NativeCaller;
import object.p2pipcam.utils.DataBaseHelper;
import object.p2pipcam.utils.Pub;

/**
 * Callbacks from BridgeService arrive here only while this activity is registered: onCreate sets
 * the play, lock and date-time interfaces, and the answer, audio and hangup paths set the play and
 * lock ones back to null.
 */
public class CallVideoActivity extends BaseActivity implements View.OnClickListener
, GestureDetector.OnDoubleTapListener, BridgeService.PlayInterface
, BridgeService.OpenLockInterface
, BridgeService.DateTimeInterface {
	private static final String LOG_TAG		= "CallVideoActivity";
	private static final int AUDIO_BUFFER_START_CODE = 0xFF00FF;
	private SurfaceView playSurface	= null;
	private SurfaceHolder playHolder	= null;
	
	/**
	 * Latest frame buffer from callBackVideoData, read on the UI thread by mHandler and by
	 * returnLastBmp2Home together with nVideoWidth and nVideoHeight, which are set only for H.264
	 * frames.
	 */
	private byte[]		videodata		= null;
	private int nVideoWidth = 0;
	private int nVideoHeight = 0;
	private ImageView vidoeView;
	private EVBaseCamera _camera;
	private LinearLayout ptzPlatform;
	private View progressView;
	private boolean bProgress = true;
	private ImageView image;
	private Bitmap mBmp;
	private boolean bInitCameraParam = false;
	private boolean	bManualExit	= false;
	private PopupWindow resolutionPopWindow;
	private PopupWindow mPopupWindowProgress;
	
	private String 				strName		= null;
	private String 				strDID		= null;
	/**
	 * Read from the Intent with a default of 3, but surfaceChanged and handler overwrite it with
	 * 10 before starting the live stream.
	 */
	private int	  				streamType	= 3;
	private int					nP2PMode	= 1;
	private int		playType = 0;
	private int		playMode = 0;
	
	private boolean		bTimeoutStarted	= false;

	private int		nTimeoutRemain			= 180;
	private int		nStreamCodecType;
	private boolean isTakeVideo = false;	
	private final int BRIGHT = 1;
	private final int CONTRAST = 2;
	private boolean isExit = false;
	private boolean isH264 = false;
	private int isTypeI = 0;
	private boolean isT = false;
	private boolean isstart = false;
	private boolean isPictSave = false;
	private ImageView imgViewRecord = null;
	private ImageView imgViewSnap = null;
	private ImageView imgViewOpenLock = null;
	private SharedPreferences preference;
	private LinkedList<byte[]> h264JpegVideoData = null;
	private LinkedList<Integer> IorP = null;
	private ImageButton button_back = null;
	private DataBaseHelper helper;
	private TextView textViewTitle = null;
	private boolean bgetCameraParamsThreadRuning = false;
	private SliderRelativeLayout sliderLayout = null;
	private boolean 				_ppcs_init	= false;
	private int					_noti_id	= 0;
	/**
	 * Counts nTimeoutRemain down once per message: each message decrements it and posts itself
	 * again one second later, so from 180 the screen finishes about three minutes after
	 * startTimeout, with the time-out toast unless isExit is set.
	 */
	private Handler timeoutHandle = new Handler() {
		public void handleMessage(Message msg) {

			if (nTimeoutRemain > 0) {
				nTimeoutRemain--;
				Message msgMessage = new Message();
				timeoutHandle.sendMessageDelayed(msgMessage, 1000);

			}
			else {
				if(!isExit)
					Toast.makeText(getApplicationContext(), R.string.p2p_view_time_out, Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	};
	private Handler mHandlerFramerate = new Handler() {
		public void handleMessage(Message msg) 
		{
			CallVideoActivity.this.getCameraParams();
		};
	};
	/**
	 * Reached from the status listener set in surfaceChanged once an offline camera comes online;
	 * it starts the stream on type 10, the same call surfaceChanged makes when the camera is
	 * already online.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				CallVideoActivity.this.streamType = 10;
				NativeCaller.StartPPPPLivestream(CallVideoActivity.this.strDID, CallVideoActivity.this.streamType);
			}
		}
	};
	/**
	 * Maps a quality index to a bitrate and frame rate: what 1 or 2 gives 15 fps at 64, what 3 or
	 * 5 gives 5 fps at 512, and any index not listed keeps the defaults of 10 fps at 512.
	 */
	private Handler mHandlerVideo = new Handler() {
		public void handleMessage(Message msg) {
			int nframerate = 10;
			int nbitrate = 512;
			switch (msg.what) {
				case 0:
				case 4:
					nframerate = 10;
					nbitrate = 128;
					break;
				case 1:
				case 2:
					nframerate = 15;
					nbitrate = 64;
					break;
				case 3:
				case 5:
					nframerate = 5;
					nbitrate = 512;
					break;
			}
			// 13: bitrate, 6: frame rate
			NativeCaller.PPPPCameraControl(strDID, 13, nbitrate);
			NativeCaller.PPPPCameraControl(strDID, 6, nframerate);
		};
	};
	/**
	 * Runs on the UI thread for each frame callBackVideoData lets through: what 1 is an H.264
	 * frame to draw, and what 2 is any other frame, which is not drawn here but still ends the
	 * progress display and reopens the frame gate.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1 || msg.what == 2) {
				setViewVisible();
			}
			switch (msg.what) {
			case 1:

				int width = getWindowManager().getDefaultDisplay().getWidth();
				int height = getWindowManager().getDefaultDisplay().getHeight();
				// Aspect ratio as height over width; for a 1280x720 stream s is 0.5625, so in
				// portrait on a 1080-pixel-wide display the GL view becomes 1080 by 607.
				float s = (float)(nVideoHeight * 1.0/ nVideoWidth);

				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, (int)(width* s));
					lp.gravity = Gravity.CENTER;
					myGlSurfaceView.setLayoutParams(lp);	
				} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
					lp.gravity = Gravity.CENTER;
					myGlSurfaceView.setLayoutParams(lp);
				}

				myRender.writeSample(videodata,nVideoWidth, nVideoHeight);
				break;
            default:
                break;
			}
			if (msg.what == 1 || msg.what == 2) {
				// This pairs with the check at the top of callBackVideoData. Without it, every
				// later frame would be dropped.
				bDisplayFinished = true;
				// nPlayCount wraps so it stays within 0 to 99.
				nPlayCount++;
				if (nPlayCount >= 100)
					nPlayCount = 0;
			}
		}
	};
	/**
	 * Frame gate: callBackVideoData clears it before posting a frame and mHandler sets it back
	 * once that frame is handled, so frames arriving while one is pending are dropped, not queued.
	 */
	private boolean bDisplayFinished = true;
	private SurfaceCallback videoCallback = new SurfaceCallback();

	/**
	 * Handles a connection-status report for this camera from callBackMessageNotify: shows the
	 * disconnect toast, stops the ring service and closes the screen.
	 */
	private Handler msgHandler = new Handler() {
		public void handleMessage(Message msg) {
			if(msg.what == 1){
				Toast.makeText(getApplicationContext(), R.string.pppp_status_disconnect, Toast.LENGTH_SHORT).show();
				stopService();
				finish();
			}
		}
	};
	
	private Handler msgStreamCodecHandler = new Handler() {
		public void handleMessage(Message msg) {
			if(nStreamCodecType == 1) {
			}
		}
	};

	/**
	 * Receives as msg.what the return code that callBackOpenLockParams read from the lock reply;
	 * codes other than 20 and 3 are ignored.
	 */
	private Handler viewHandler = new Handler() {
        @SuppressLint("HandlerLeak")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 20:
                    // This screen shows no snapshot mark, so there is nothing to hide.
                    if (imgViewSnap == null)
                        break;
                    // The one-second sleep runs on the UI thread, so the screen does not respond
                    // for that second before the mark is hidden.
                    try {
                        Thread.sleep(1000);
                        imgViewSnap.setVisibility(View.GONE);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    break;
				case 3:
					// Code 3 is the lock result forwarded by callBackOpenLockParams. It ends the
					// call as a manual hangup.
					Hangup(HANGUP_MANUAL);
					break;
                default:
                    break;
            }
        }
    };
	private MyRender myRender = null;
	private GLSurfaceView myGlSurfaceView = null;
	
	@SuppressLint("HandlerLeak")
	private Handler mSliderHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.i("zdclock", "handleMessage :  #### 2222222222222222222222222");
			if (SliderRelativeLayout.MSG_CALL_ON == msg.what) {
				// Hands the call to PlayActivity with fixed admin credentials and play_mode 1;
				// free_ppcs tells it this activity started P2P, since this answer path never
				// reaches Hangup and so never calls DeinitP2P itself.
				Intent in = new Intent(getBaseContext(), PlayActivity.class);
				in.putExtra("camera_type", 1);
				in.putExtra("stream_type", 3);
				in.putExtra("camera_name", "IPCAM");
				in.putExtra("cameraid", strDID);
				in.putExtra("camera_user", "admin");
				in.putExtra("camera_pwd", "admin");
				in.putExtra("camera_type", 1);
				in.putExtra("play_mode",	1);
				in.putExtra("play_type", 0);

				if(_ppcs_init){
					in.putExtra("free_ppcs", 1);					
				}

				//在点击监控按钮时，将传入摄像机的分辨率设为初始状态
				_camera.setVideoQuality(10);

				// Unregistered before leaving so frames and lock replies stop reaching this
				// finishing activity.
				BridgeService.setPlayInterface(null);
				BridgeService.setOpenLockInterface(null);

				//应答副码流
				NativeCaller.PPPPCameraControl(strDID, 101, 0);
				
				LogUtil.i(LOG_TAG, "BELL_ANSWER");
				
				// Blanking strDID makes onDestroy skip StopPPPPLivestream, so the stream stays up
				// for PlayActivity.
				strDID = "";
				// stopService also calls finish, but finish does not stop this handler, so the
				// notification is still cancelled and PlayActivity still started below.
				stopService();
				mHandler.removeCallbacks(runnableHangup);
				NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
				nm.cancel(_noti_id);
				
				startActivity(in);			
				finish();
	
			} else if (SliderRelativeLayout.MSG_CALL_AUDIO == msg.what) {
				// Starts AudioTalkActivity through the application context, which needs
				// FLAG_ACTIVITY_NEW_TASK; unlike the video path, strDID is kept here, so onDestroy
				// stops the live stream.
				Intent in = new Intent(getBaseContext(), AudioTalkActivity.class);
				in.putExtra("camera_type", 1);
				in.putExtra("stream_type", 3);
				in.putExtra("camera_name", "IPCAM");
				in.putExtra("cameraid", strDID);
				in.putExtra("camera_user", "admin");
				in.putExtra("camera_pwd", "admin");
				in.putExtra("camera_type", 1);
				in.putExtra("play_type", 0);
				in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
				getApplication().startActivity(in);
				
				stopService();
				mHandler.removeCallbacks(runnableHangup);
				
				BridgeService.setPlayInterface(null);
				BridgeService.setOpenLockInterface(null);				

			} else if (SliderRelativeLayout.MSG_CALL_OFF == msg.what) {
				Hangup(HANGUP_MANUAL);
				mHandler.removeCallbacks(runnableHangup);	
			}
		}
	};
	long lastTimeStamp = System.currentTimeMillis();
	int VideoFPS = 0; // 视频帧率
	int Video_fps = 0; // 前端设备采集帧率
	int Video_bps = 0; // 前端设备采集码率
	private int nPlayCount = 0;
	
	/**
	 * Hangup reason codes; only HANGUP_TIMEOUT posts the missed-call notification.
	 */
	private static final int		HANGUP_TIMEOUT			= 1;
	private static final int		HANGUP_MANUAL			= 2;
					
	/**
	 * This is posted on mHandler 30 s after the ring starts, only when playType is 1. It is
	 * removed on answer, audio answer, hangup and destroy.
	 */
	private Runnable	runnableHangup	= 
						new Runnable() {
						@Override
						public void run() 
						{
							Log.i("CallVideoActivity", "auto hangup");
							Hangup(CallVideoActivity.HANGUP_TIMEOUT);
						}
					};
	
	/**
	 * Builds a 70x50 thumbnail of the last frame on a worker thread and stores it as the camera's
	 * first picture. H.264 frames are first converted from YUV420 to RGB565 at two bytes per
	 * pixel, so a 1280x720 frame needs 1,843,200 bytes. Each axis is scaled on its own, by 70/1280
	 * and 50/720 in that case, so the aspect ratio is not kept.
	 */
	private void returnLastBmp2Home() {
		new Thread(){
			public void run() {
				if(isH264){
					byte[] rgb=new byte[nVideoWidth*nVideoHeight*2];
					NativeCaller.YUV4202RGB565(videodata, rgb, nVideoWidth, nVideoHeight);
					java.nio.ByteBuffer buffer=java.nio.ByteBuffer.wrap(rgb);
					mBmp=Bitmap.createBitmap(nVideoWidth,nVideoHeight,Bitmap.Config.RGB_565);
					mBmp.copyPixelsFromBuffer(buffer);
				}
				if (mBmp != null) {
					// 取得图片的长和宽
					int btmWidth = mBmp.getWidth();
					int btmHeight = mBmp.getHeight();
					// 计算缩放比例
					float scaleW = 70.0f / btmWidth;
					float scaleH = 50.0f / btmHeight;
					// 取得想要缩放的matrix参数
					Matrix matrix = new Matrix();
					matrix.postScale(scaleW, scaleH);
					// 得到新的图片
					Bitmap bmp = Bitmap.createBitmap(mBmp, 0, 0, btmWidth, btmHeight, matrix,
							true);				
					saveBmpToSDcard(strDID,bmp);		
				}
			};
		}.start();
	}
	
	/**
	 * Writes the bitmap as a quality-80 JPEG to IPcamer/picid/<did>.jpg on external storage,
	 * replacing any earlier file, and records its path only when the database holds no first
	 * picture for that DID yet; any exception is printed and swallowed.
	 */
	private void saveBmpToSDcard(String did,Bitmap bitmap) {
		File dir = new File(Environment.getExternalStorageDirectory(),
		"IPcamer/picid");
		if (!dir.exists()) {
		dir.mkdirs();
		}
		try {
		File file = new File(dir, did+".jpg");
		FileOutputStream fos = new FileOutputStream(file);
		//判断是否写入成功
		if(bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos)){
		//写入SDcard
		fos.flush();
		Cursor cursor = helper.queryFirstpic(did);
		if(cursor.getCount() <= 0) {
			String path = file.getAbsolutePath();
			helper.addFirstpic(did, path);
		}
		if(cursor != null){
		cursor.close();
		}
		}
		} catch (Exception e) {
		e.printStackTrace();
		}
		}
	/**
	 * Asks before leaving; OK stops the ring service when the call is ringing (playType 1),
	 * finishes, and plays the slide-out animation.
	 */
	public void showSureDialogPlay(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(R.string.exit_play_show);
		builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener()
		{
		@Override
		public void onClick(DialogInterface dialog, int whichButton)
		{
			stopMusicService();
			finish();
			overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);		
		}
		});
		builder.setNegativeButton(R.string.str_cancel, null);
		builder.show();
	}
	
	
	/**
	 * Closes any open popup first, then consumes Back and Home so those keys do not leave the call
	 * screen.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if(null != mPopupWindowProgress &&  mPopupWindowProgress.isShowing())  
		{
			mPopupWindowProgress.dismiss();
		}
		
        if(null != resolutionPopWindow &&  resolutionPopWindow.isShowing())  
		{
        	resolutionPopWindow.dismiss();
		}
		
		if(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
	}

	/**
	 * bTimeoutStarted keeps the countdown to one chain of delayed messages; a second chain would
	 * make the count run faster.
	 */
	private void startTimeout()
	{
		if(!bTimeoutStarted) {
			Message msgMessage = new Message();
			timeoutHandle.sendMessageDelayed(msgMessage, 1000);
			bTimeoutStarted = true;
		}
	}

	/**
	 * Acts on the first handled frame only: bProgress turns false, so the progress overlay and
	 * device image are hidden once.
	 */
	private void setViewVisible() 
	{
		if(bProgress) {
			bProgress = false;
			progressView.setVisibility(View.INVISIBLE);
			image.setVisibility(View.INVISIBLE);
			getCameraParams();
		}
	}
	

    /**
     * isPictSave lets only one save run at a time; a snapshot requested while one is being written
     * is dropped, and savePicToSDcard clears the flag in its finally block.
     */
    private void takePicture(final Bitmap bmp) {
		if(!isPictSave) {
			isPictSave = true;
			new Thread(){
				public void run() {
					savePicToSDcard(bmp);
				};
			}.start();
		}
    }
    
    /**
     * Numbers pictures per DID per minute: seri is one more than the pictures already recorded
     * with the same minute stamp, so with two such records the file ends in !3_.jpg. The toasts go
     * through runOnUiThread because this runs on the worker thread from takePicture.
     */
    private synchronized void savePicToSDcard(Bitmap bmp) {
		String strDate = getStrDate();
		Cursor cursor = helper.queryVideoOrPictureByDate(strDID, strDate, "picture");
		int seri = cursor.getCount()+1;		
        FileOutputStream fileOutputStream = null;
        try {
            File dir = new File(Environment.getExternalStorageDirectory(),
                    "IPcamer/pic");

            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(dir, strDate + "_=" + strDID + "!"+seri+"_.jpg");
            fileOutputStream = new FileOutputStream(file);

            if (bmp
                    .compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream)) {
                fileOutputStream.flush();
				helper.createVideoOrPic(strDID, file.getAbsolutePath(), "picture", strDate);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(CallVideoActivity.this, getResources().getString(R.string.ptz_takepic_ok), Toast.LENGTH_SHORT).show();
                    }
                });
            }

        } catch (Exception e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(CallVideoActivity.this, getResources().getString(R.string.ptz_takepic_fail), Toast.LENGTH_SHORT).show();
                }
            });
            Log.d("tag", "exception:" + e.getMessage());
            e.printStackTrace();
        }finally{
            isPictSave = false;
			if(fileOutputStream != null){
            try {
                fileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
				}
            }
        } 
    }
    
 
    private String getStrDate(){
        Date d = new Date();  
        // Minute resolution; pictures taken within the same minute share this stamp and differ
        // only by seri.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd_HH_mm");  
        String strDate =f.format(d);
        return strDate;
    }
    
	private void getCameraParams() {
		return;
	}

	/**
	 * Screen setup depends on the camera lookup: when getDataFromOther finds no camera it calls
	 * finish and leaves _camera null, and the layout, callbacks and receiver below are skipped.
	 */
	@SuppressLint("ServiceCast") @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.i("CallVideoActivity","onCreate");
		preference = getSharedPreferences("isFirst", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		editor.putBoolean("activity", true);
		editor.commit();
		
		//使窗口全屏  	
        Window win = getWindow(); 
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); 
       // These flags let the call show over the lock screen, wake the display and keep it on while
       // ringing.
       win.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD|WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED); 
       win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON|WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		helper = DataBaseHelper.getInstance(this);
		
		CameraApplication app = (CameraApplication)getApplication();
		// Records whether this activity started P2P; Hangup calls DeinitP2P only in that case, and
		// the answer path passes it on as free_ppcs.
		_ppcs_init = app.InitP2P();
		
		getDataFromOther();
		
		if(_camera != null) {		
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.call_video_view);
			
			findView();
			
			InitParams();
			
			// 设置回调的接口
			BridgeService.setPlayInterface(this);
			BridgeService.setOpenLockInterface(this);
			BridgeService.setDateTimeInterface(this);
			// The surface callback starts the stream, not onCreate: surfaceChanged fires once the
			// play surface has a size.
			playHolder = playSurface.getHolder();
			playHolder.setFormat(PixelFormat.RGB_565);
			playHolder.addCallback(videoCallback);
			getCameraParams();
			getSharedPreferences("ptzcontrol", Context.MODE_PRIVATE);
			
			// playType 1 marks a ringing call: the ring service starts with playMode, and
			// runnableHangup is posted to end the call if it is still unanswered after 30 s.
			if(playType == 1) {
				Intent service = new Intent(this, DoorBellMusicService.class);
				service.putExtra("playMode", playMode);
				startService(service);	
				mHandler.postDelayed(runnableHangup, 30 * 1000);
			}
			
            bgetCameraParamsThreadRuning = true;
		
			sliderLayout.setMainHandler(mSliderHandler);
			
			// Turning the screen off stops the ring; see screenOffReceiver.
			IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
			registerReceiver(screenOffReceiver, filter);
		}
	}
	
	/**
	 * Resolves the calling camera, first in the application's camera list, then in the database,
	 * adding the row to the list before a second lookup. An empty DID or a camera found nowhere
	 * calls finish and leaves _camera null.
	 */
	private void getDataFromOther()
	{
		Intent in = getIntent();
		if(in != null)
		{
			long now = 0;
			streamType = in.getIntExtra("stream_type", 3);
			
			strDID = in.getStringExtra("cameraid");
			// Blanking the extra in the held Intent means a later read of getIntent finds no DID.
			in.putExtra("cameraid", "");
			
			if(TextUtils.isEmpty(strDID))
			{
				LogUtil.d(LOG_TAG, "CallVideo: did is empty" + strDID);
				finish();
			}
			else
			{
				CameraApplication app = (CameraApplication)getApplication();				
				//根据did，在已有camera列表中查找
				_camera = (EVBaseCamera)app.getCameraList().getCamera(strDID);
				if(_camera == null) {
					//在已有camera中没有找到
					Cursor cursor = helper.fetchCamera(strDID);
					if ( cursor.moveToNext())
					{
						// Columns 1 to 4 of the fetchCamera row are read as name, DID, user and
						// password.
						String name = cursor.getString(1);
						String did = cursor.getString(2);
						String user = cursor.getString(3);
						String pwd = cursor.getString(4);
						//对于呼叫机的显示，最初的名称都是admin，这里具体显示的时候则要用具体的数字代理
						if(Pub.isBell(this))
							user = Pub.getCameraUser(this);
						
						app.getCameraList().Add(name, did, user, pwd);
					}
					_camera = (EVBaseCamera)app.getCameraList().getCamera(strDID);
				}
				if(_camera == null) {
					//在数据库也没有找到
					LogUtil.d(LOG_TAG, "CallVideo: no camera");
					finish();
				}
				else {
					_camera.StopAudio();
					_camera.StopTalk();
					strName = _camera.getName();		
					nP2PMode = in.getIntExtra("camera_type", 1);
					playType = in.getIntExtra("play_type", 0);
					playMode = in.getIntExtra("play_mode", 0);
					LogUtil.d(LOG_TAG, "CallVideo:" + strDID);
					Log.v("strDIDtag", "strName:" + strName + "strDID:" + strDID
							+ "streamType:" + streamType + "nP2PMode:" + nP2PMode);
					// The notification is given the current time in whole seconds as an int; its
					// returned id is kept in _noti_id so Hangup and the answer path can cancel it.
					now = System.currentTimeMillis()/1000;
					_noti_id=Pub.showNotification(getApplicationContext(), _camera, playMode, 0, (int)now, 0);
				}
			}
		}
	}
	
	@SuppressLint("ServiceCast") private void InitParams() {
		DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		textViewTitle.setText(strName);	
	}
	/**
	 * MyRender is attached to the GL view here; mHandler later feeds it frames and onDestroy frees
	 * its shaders. The device image shows the camera's stored bitmap until the first frame hides
	 * it.
	 */
	private void findView() {
		textViewTitle = (TextView)findViewById(R.id.live_view_title_text);
		progressView = findViewById(R.id.progressLayout);		
		playSurface = (SurfaceView) findViewById(R.id.playSurface);
		playSurface.setBackgroundColor(Color.BLACK);
		button_back = (ImageButton)findViewById(R.id.login_top_back);
		myGlSurfaceView = (GLSurfaceView) findViewById(R.id.myhsurfaceview);
		myRender = new MyRender(myGlSurfaceView);
		myGlSurfaceView.setRenderer(myRender);
		image = (ImageView) findViewById(R.id.image_device);
		Bitmap bmp = _camera.getBitmap();
		if(bmp != null)
			image.setImageBitmap(bmp);	
		sliderLayout = (SliderRelativeLayout)findViewById(R.id.slider_layout);
		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			lp.gravity = Gravity.LEFT;
			ptzPlatform.setLayoutParams(lp);	
		}else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			lp.gravity = Gravity.CENTER;
			ptzPlatform.setLayoutParams(lp);
		}
	}
	
	/**
	 * Stops the ring service only for ringing calls (playType 1), unlike stopService, which always
	 * stops it and also finishes.
	 */
	public void stopMusicService() {
		if(playType == 1) {
			Intent service = new Intent(this,
					DoorBellMusicService.class);
			stopService(service);		
		}
	}

	@Override
	public void onClick(View v)
	{
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}

	@SuppressLint("CommitPrefEdits") @Override
	protected void onDestroy()
	{
		NativeCaller.CloseAvi();
		isTakeVideo = false;
		isstart = false;
		isT = false;
		// Stopping the stream only when strDID is set leaves it running after the video answer
		// path has blanked the DID.
		if(!TextUtils.isEmpty(strDID)) {
			NativeCaller.StopPPPPLivestream(strDID);		
		}
		bgetCameraParamsThreadRuning = false;
		// A call that ends by a drop or a timeout must not ring out as a missed call later.
		mHandler.removeCallbacks(runnableHangup);
		if(_camera != null) {
			NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			// Cancels the call notification by the id Pub derives from the camera ID, not by
			// _noti_id.
			nm.cancel(Pub.getCallNotifyID(_camera.getID()));
		}
		if(myRender != null)
			myRender.destroyShaders();
		preference = getSharedPreferences("isFirst", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		editor.putBoolean("activity", false);
		editor.commit();
		
		// unregisterReceiver throws if the receiver was never registered, as when onCreate found
		// no camera; the empty catch absorbs that.
		if(screenOffReceiver != null) {
			try
			{
		    	unregisterReceiver(screenOffReceiver);
			}catch(Exception e){
				
			}
	    }
		if(_camera != null)
			_camera.setStatusListener(null);
		Log.d("tag", "CallVideoActivity onDestroy");
		super.onDestroy();
	}

	/**
	 * Only logs the reported values and marks the parameters as received.
	 */
	@Override
	public void callBackCameraParamNotify(String did, int resolution, int brightness, int contrast, int hue, int saturation, int flip)
	{		
		Log.d("CallVideoActivity", "CameraParamNotify...did:"+did+" brightness: "+ brightness+" resolution: "+ resolution+" contrast: "+contrast+" hue: "+hue+" saturation: "+saturation+" flip: "+flip);
		Log.d("tag", "contrast:"+contrast+" brightness:"+brightness);
		bInitCameraParam = true;
	}
	
	
	/**
	 * Turning the screen off silences the ring but leaves the call screen and stream running.
	 */
	private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();

            if(Intent.ACTION_SCREEN_OFF.equals(action)) {            	
            	Intent service = new Intent(CallVideoActivity.this, 
        				DoorBellMusicService.class);
        		CallVideoActivity.this.stopService(service);	
            }
        }
	};
	
	/**
	 * Besides stopping the ring service, this also finishes the activity, so each caller leaves
	 * the screen as well.
	 */
	private void	stopService() {
		Intent service = new Intent(this, 
				DoorBellMusicService.class);
		stopService(service);	
			
		finish();		
	}
	
	/**
	 * Ends the call: restores the keyguard if BridgeService disabled it, stops video and ringing,
	 * cancels the pending auto-hangup and the call notification, and for HANGUP_TIMEOUT posts a
	 * missed-call notification using playMode offset by Pub.MISSED_CALL. P2P is shut down only if
	 * this activity started it, and the bridge callbacks are cleared last.
	 */
	private void	Hangup(int type)
	{
		preference = getSharedPreferences("isFirst", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		editor.putBoolean("activity", false);
		editor.commit();
		
		if(BridgeService.lockFlag && BridgeService.mKeyguardLock != null) {
			BridgeService.mKeyguardLock.reenableKeyguard();
	        BridgeService.mKeyguardLock = null;
		}
		
		if(_camera != null) {
			_camera.StopVideo();
		}
		
		stopService();
		mHandler.removeCallbacks(runnableHangup);
		NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(_noti_id);
		if(type == HANGUP_TIMEOUT) {
			//发送 missed call 通知
			long now = System.currentTimeMillis()/1000;
			
			Pub.showNotification(getApplicationContext(), _camera, playMode + Pub.MISSED_CALL, 0, (int)now, 0);
		}

		LogUtil.d(LOG_TAG, "CallVideo Hangup:" + type);
		
		
		if(_ppcs_init){
			CameraApplication app = (CameraApplication)getApplication();
			app.DeinitP2P();
		}
		
		BridgeService.setPlayInterface(null);
		BridgeService.setOpenLockInterface(null);
		
	}
	
	/**
	 * Called by BridgeService for each decoded frame; h264Data 1 marks an H.264 frame, which also
	 * updates the frame size, and any other value is posted as what 2.
	 */
	@Override
	public void callBackVideoData(String did, byte[] videobuf, int h264Data,
			int len, int width, int height)
	{
		if(!bDisplayFinished)
		{
			Log.d("CallVideoActivity", "return bDisplayFinished");
			return;
		}

		bDisplayFinished = false;
		
		videodata = videobuf;
		Message msg = new Message();
		if(h264Data == 1)
		{
			nVideoWidth = width;
			nVideoHeight = height;
			isH264 = true;
			msg.what = 1;
		}
		else
		{
			msg.what = 2;
			if(isstart) {
				
				h264JpegVideoData.add(videobuf);
			}
		}
		mHandler.sendMessage(msg);
	}

	@Override
    public void callBackAudioData(byte[] pcm, int size) {

    }

	@Override
	public void callBackH264Data(byte[] h264, int type, int size) {
	}
	
	 /**
	  * Two message types are acted on: type 2 stores the codec type and posts to
	  * msgStreamCodecHandler, and type 0 is a connection-status report, where any report for the
	  * current DID, whatever its param, closes the screen through msgHandler.
	  */
	 @Override
	    public void callBackMessageNotify(String did, int msgType, int param) {
	        Log.d("tag123", "MessageNotify did: " + did + " msgType: " + msgType + " param: " + param);
			if (bManualExit) {
				return;
			}
			
			// 2: stream codec type
			if(msgType == 2) {
				nStreamCodecType = param;
				Message msgMessage = new Message();
				msgStreamCodecHandler.sendMessage(msgMessage);
				return;
			}
			
			// 0: connection status
	        if(msgType == 0){
	        	if(did.equals(strDID)){
	        		Message msg = new Message();
		        	msg.what = 1;
		        	Log.v("finshh", "MessageNotify did: " + did + " msgType: " + msgType + " param: " + param);
		        	msgHandler.sendMessage(msg);
	        	}
	        }
	    }

	/**
	 * The reply holds two little-endian ints, a type in bytes 0 to 3 and a return code in bytes 4
	 * to 7. Only the return code is used, posted to viewHandler as msg.what, so code 3 hangs up;
	 * data shorter than 8 bytes makes arraycopy throw.
	 */
	@Override
	public void callBackOpenLockParams(String did, byte[] data, int len) {
		byte[] intBytes = new byte[4];
		System.arraycopy(data, 0, intBytes, 0, 4);
		
		LockBean lockBean = new LockBean();
		int type = lockBean.byteArrayToInt_Little(intBytes);
		
		System.arraycopy(data, 4, intBytes, 0, 4);
		int retcode = lockBean.byteArrayToInt_Little(intBytes);
		
		viewHandler.sendEmptyMessage(retcode);
		
	}

	@Override
	public void callBackDatetimeParams(String did, int now, int tz, int ntp_enable, String ntp_svr) {
		 Date date = new Date();
		 SimpleDateFormat f = new SimpleDateFormat("HH:mm:ss");
		 // now is in seconds; multiplying by 1000L does the math in long, since a value such as
		 // 2,000,000,000 times 1000 would overflow an int.
		 long ms = now*1000L;
		 date.setTime(ms);
		 LogUtil.i(LOG_TAG, "Device Time:" + f.format(date) + " t:" + now);
	}
	
	@Override
	public void callBackSetSystemParamsResult(String did, int paramType,
			int result) {
	}
	
	/**
	 * Starts the live stream once the play surface has a size: directly on stream type 10 when the
	 * camera is online, otherwise it starts the camera and waits for a status result of 2.
	 */
	private class SurfaceCallback implements SurfaceHolder.Callback {
	
	public void surfaceChanged(SurfaceHolder holder, int format, int width,  int height)
	{
			if(holder == playHolder) { 
				if(_camera.isOnline()) {
					streamType = 10;
					NativeCaller.StartPPPPLivestream(strDID, streamType);
				} else {
					_camera.Start();
					_camera.setStatusListener(new ICamera.IRespondListener(){

						@Override
						public void OnRespondResult(ICamera camera, int cmd, int result) {
							Log.i("NDT", "Device online:" + result);
							if(result == 2) {
								// Clearing the listener first keeps later status reports from
								// starting the stream again.
								_camera.setStatusListener(null);
								handler.sendEmptyMessage(1);
							}
						}
						
					});					
				}
			}
	}
	
	public void surfaceDestroyed(SurfaceHolder holder)
	{
	}
	
	public void surfaceCreated(SurfaceHolder holder)
	{
		
	}
	}
}
