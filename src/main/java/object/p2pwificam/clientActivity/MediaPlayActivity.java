/*
 * Plays a recorded clip full-screen in landscape and also shows frames pushed by a camera.
 * onCreate reads the device id and file path from the Intent, looks the camera up in the
 * application's camera list and registers a data listener. It then builds the GL view with
 * MyRender, opens an 8000 Hz mono 16-bit AudioTrack and starts PlayerThread. PlayerThread reads
 * the Avi file frame by frame, writing audio to the AudioTrack and video to MyRender. Camera
 * frames go through callBackPlaybackVideoData into shared fields that the main-thread Handler then
 * draws, and onDestroy clears thread_run and unregisters from the camera and BridgeService.
 */
package object.p2pwificam.clientActivity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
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
import object.p2pipcam.nativecaller.Avi;

/**
 * Receives playback callbacks through BridgeService.PlayBackInterface; of these, only the video
 * callback acts, while the audio callback just logs and the notify callback does nothing.
 */
public class MediaPlayActivity extends BaseActivity implements BridgeService.PlayBackInterface {
	private ImageView playImg;
	private LinearLayout layoutConnPrompt;

	private SurfaceHolder surfaceHolder;
	private GLSurfaceView myGlSurfaceView;
	private MyRender myRender;

	/**
	 * Latest frame handed from callBackPlaybackVideoData to mHandler; it is written on the
	 * callback's thread and read on the main thread with no lock, so each message draws whatever
	 * buffer is stored when it is handled.
	 */
	private byte[] videodata = null;
	private int videoDataLen = 0;
	private int nVideoWidth = 0;
	private int nVideoHeight = 0;

	private SeekBar playSeekBar;
	private String strDID;
	private int _recordIndex;
	private long nTimestamp = 0;

	private TextView m_textTimestampTextView = null;

	private boolean isPlaySeekBar = false;
	private static final int AUDIO_BUFFER_START_CODE = 0x00ff00ff;
	/**
	 * Cleared by onDestroy to stop PlayerThread's loop; play() itself sets it true when it starts.
	 */
	private boolean thread_run = false;
	/**
	 * When false, PlayerThread keeps the file open and sleeps a second per pass instead of reading
	 * frames.
	 */
	private boolean is_play = true;
	private AudioTrack m_AudioTrack = null;
	private String strFilePath;
	private PlayerThread mPlayer = null;

	private BaseCamera _camera;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs first because the camera lookup and listener registration depend on the did extra.
		getDataFromOther();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.mediaplay);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		findView();
		setListener();
		// The AudioTrack has to exist before PlayerThread starts, since the thread writes audio
		// frames into it and releases it at the end.
		initAudioDev();
		
		(new PlayerThread()).start();
	}

	/**
	 * Each finger lift toggles the seek bar between shown and gone; the event is still passed on
	 * to the superclass.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			if (isPlaySeekBar) {
				isPlaySeekBar = false;
				playSeekBar.setVisibility(View.GONE);
			} else {
				isPlaySeekBar = true;
				playSeekBar.setVisibility(View.VISIBLE);
			}
			break; 
		}
		return super.onTouchEvent(event);
	}

	private void getDataFromOther() {
		Intent intent = getIntent();
		strDID = intent.getStringExtra("did");
		_recordIndex = intent.getIntExtra("recordIndex", 0);
		strFilePath = intent.getStringExtra("filepath");
		CameraApplication app = (CameraApplication) getApplication();
		// The did extra must name a camera in the application's list, as the result is used
		// straight away.
		_camera = app.getCameraList().getCamera(strDID);
		// The listener stays registered until onDestroy removes it; its frames reach
		// callBackPlaybackVideoData.
		_camera.AddDataListener(dataListener);
	}

	private void findView() {

		playImg = (ImageView) findViewById(R.id.playback_img);
		layoutConnPrompt = (LinearLayout) findViewById(R.id.layout_connect_prompt);
		playSeekBar = (SeekBar) findViewById(R.id.playback_seekbar);

		myGlSurfaceView = (GLSurfaceView) findViewById(R.id.myhsurfaceview);
		// MyRender is both the GL renderer and the sink for frames: mHandler and PlayerThread both
		// call its writeSample.
		myRender = new MyRender(myGlSurfaceView);
		myGlSurfaceView.setRenderer(myRender);
		surfaceHolder = myGlSurfaceView.getHolder();
		m_textTimestampTextView = (TextView) findViewById(R.id.playbackTimestamp);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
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
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

			}
		});
	}

	/**
	 * Created on the main thread while the activity is built, so its messages run on the main
	 * thread and only after onCreate returns, by which time findView has set the views they use.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every message, including 10, first hides the connecting prompt.
			layoutConnPrompt.setVisibility(View.GONE);
			switch (msg.what) {
			case 1:// h264
				// Message 1 draws the stored buffer through MyRender and stretches the GL view to
				// the full display size.
				myRender.writeSample(videodata, nVideoWidth, nVideoHeight);
				playImg.setVisibility(View.GONE);
				int width = getWindowManager().getDefaultDisplay().getWidth();
				int height = getWindowManager().getDefaultDisplay().getHeight();

				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
						width, height);

				lp.gravity = Gravity.CENTER;
				myGlSurfaceView.setLayoutParams(lp);
				break;
			case 2:// snapshot
				Bitmap bmp = BitmapFactory.decodeByteArray(videodata, 0,
						videoDataLen);
				Bitmap bitmap = null;

				int width2 = getWindowManager().getDefaultDisplay().getWidth();
				int height2 = getWindowManager().getDefaultDisplay().getHeight();
				// The image view gets the display width by three quarters of it; on a 1280-wide
				// display that is 1280 by 960.
				FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(
						width2, width2 * 3 / 4);
				lp2.gravity = Gravity.CENTER;
				playImg.setLayoutParams(lp2);
				// In portrait the bitmap matches the view's 4:3 size; in landscape it is scaled to
				// the whole display, e.g. 1280 by 720. If neither orientation matches, bitmap
				// stays null and the view shows nothing.
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					bitmap = Bitmap.createScaledBitmap(bmp, width2, width2 * 3
							/ 4, true);
				} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					bitmap = Bitmap.createScaledBitmap(bmp, width2, height2,
							true);
				}
				playImg.setVisibility(View.VISIBLE);
				playImg.setImageBitmap(bitmap);

				SimpleDateFormat sDateFormat = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				Log.d("iven", "nTimeStamp: " + nTimestamp);
				// nTimestamp is taken as seconds: multiplying by 1000 gives the milliseconds Date
				// expects, so 1 becomes 1000 ms.
				String date = sDateFormat.format(new Date(nTimestamp * 1000));
				m_textTimestampTextView.setText(date);
				break;
			// Message 10 closes the activity.
			case 10:// play finish
				finish();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends a running MyThread loop and the player at their next check.
		watching=false;
		thread_run=false;
		// Stops the camera's recording and detaches both the camera listener and the BridgeService
		// callback so no further frames reach this finishing activity.
		_camera.recordStop();
		_camera.RemoveDataListener(dataListener);
		BridgeService.setPlayBackInterface(null);
		Log.d("tag", "PlayBackActivity  onDestroy()");
	}

	/**
	 * Audio from BridgeService is only logged; sound during playback comes from PlayerThread
	 * writing file audio into m_AudioTrack.
	 */
	@Override
	public void callBackAudioData(byte[] pcm, int len) {
		Log.d("PlayBack", "AudioData: len :" + len);
	}
	
	/**
	 * frameCount counts every call of callBackPlaybackVideoData; MyThread compares it with
	 * checkedFrameCount to see whether frames stopped arriving, and watching keeps that loop
	 * alive.
	 */
	private int frameCount=0;
	private int checkedFrameCount=0;
	boolean watching = true;
	@Override
	public void callBackPlaybackVideoData(byte[] videobuf, int h264Data, int len, int width, int height, int timestamp) {
		{ 
			frameCount=frameCount+1;
			
			// Only the last frame is kept: if two frames arrive before the handler runs, both
			// messages draw the second one.
			videodata = videobuf;
			videoDataLen = len;
			nVideoWidth = width;
			nVideoHeight = height;

			// A flag of 1 sends the buffer to MyRender; any other value treats it as an image for
			// BitmapFactory.
			if (h264Data == 1) {// h264
				mHandler.sendEmptyMessage(1);
			} else {// snapshot
				mHandler.sendEmptyMessage(2);
			}
		}

	}

	@Override
	public void callBackMessageNotify(String did, int msgType, int param) {
	}

	/**
	 * Returns false when the minimum buffer size is an error code or the track cannot be built;
	 * m_AudioTrack then stays null.
	 */
	public boolean initAudioDev() {// 初始化音频设备
		boolean bRet = true;
		int mMinBufSize = AudioTrack.getMinBufferSize(8000,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT);

		System.out.println("--audio, mMinBufSize=" + mMinBufSize);
		if (mMinBufSize == AudioTrack.ERROR || mMinBufSize == AudioTrack.ERROR_BAD_VALUE) {
			bRet = false;
		} else {
			try {
				// The buffer is twice the reported minimum, e.g. a minimum of 640 bytes gives
				// 1280.
				m_AudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
						AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT, mMinBufSize * 2,AudioTrack.MODE_STREAM);
				m_AudioTrack.setStereoVolume(1.0f, 1.0f);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				return false;
			}
			// Playback starts at once; in stream mode the track plays bytes as PlayerThread writes
			// them.
			m_AudioTrack.play();
		}
		return bRet;
	}

	MediaPlayer mediaPlayer=null;
    /**
     * Background thread that reads the file and, when it ends, releases m_AudioTrack.
     */
    private  class PlayerThread extends Thread
    {
        private MediaExtractor extractor;
        private MediaCodec decoder;
        
		private MediaCodec mediaCodec = null;

        private Avi avi = null;
    	@SuppressLint("NewApi")
		public void play()  {
    		
		// The reader lives only for this play() call and is closed after the loop.
		Avi avi = new Avi();
		
		avi.Open(strFilePath);	
		int m_width=avi.getWidth();
		int m_height=avi.getHeight();
		int bit=avi.getBitRate();
		int frameRate=avi.getFrameRate();
		int iTotalDuration=avi.TotalDuration();
		Log.d("MediaPlayer", String.format("avi h:%d w:%d total:%d",m_height,m_width,avi.TotalDuration()));
	
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });

		thread_run=true;
		
		// The loop ends at end of file, when onDestroy clears thread_run, or when a read returns
		// zero bytes.
		while(!avi.EOF())
		{
			if(!thread_run)
			{
				Log.d("DecodeActivity","Play Abort");
				break;
			}
			
			if(is_play)
			{
				byte[] avi_media=avi.Frame();
				int avi_media_size=avi.frameSize();
				if(avi_media_size==0)
				{
					Log.d("DecodeActivity","Play Finish!");
					break;
				}
				
				if(avi.isAudioFrame())
				{
					// Audio frames are written whole; in MODE_STREAM this write blocks until the
					// bytes are queued.
					m_AudioTrack.write(avi_media, 0, avi_media_size);
				}else
				if(avi.isVideoFrame())
				{
					Log.d("MediaPlayer", String.format("duration:%d size:%d",avi.Duration(),avi_media_size));
					
					// Video frames use the width and height read once after Open, not per-frame
					// values.
					myRender.writeSample(avi_media, m_width, m_height);
					int nTotalDuration=avi.Duration();
					runOnUiThread(new Runnable() {
			            @Override
			            public void run() {
			            	int progress=nTotalDuration/10000000;
			            }
			        });
				}
				
			}else
			{
				// While paused, the thread wakes once a second, so a cleared thread_run still ends
				// it within about a second.
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		// The track is released here, so it cannot be reused after the file finishes or playback
		// is aborted.
		avi.Close();
		m_AudioTrack.release();
	}    	


        /**
         * run only calls play, so the thread ends as soon as play returns.
         */
        @Override
        @SuppressLint("NewApi")
        public void run()  {

        	{
        		play();
			}

        }

    }

	/**
	 * Watchdog that closes the activity once callBackPlaybackVideoData stops being called.
	 */
	class MyThread extends Thread{
        @Override
        public void run(){
            while(watching) {
                Log.d("tagx","checkedFrameCount="+checkedFrameCount+"frameCount="+frameCount);

                // Takes a count of frames before sleeping; if it still equals frameCount afterwards,
                // nothing arrived during the wait.
                checkedFrameCount=frameCount;
                
                if(checkedFrameCount>0){
                	try {
						Thread.sleep(5000);// data has arrived: check again after 5 s
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
                }else
                	try {
						Thread.sleep(15*1000);// no data yet: wait 15 s
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
                // Example: a snapshot of 40 with frameCount still 40 after the sleep leads here,
                // while 40 then 41 keeps watching.
                if (checkedFrameCount == frameCount){// no new data during the wait: leave
                	
                    // finish and the screen transition run on the main thread via runOnUiThread;
                    // clearing watching there ends the loop at its next check.
                    MediaPlayActivity.this.runOnUiThread(new Runnable() {
            			@Override
            			public void run() {
                            watching=false;
                            
            			    MediaPlayActivity.this.finish();
                            Log.d("tagx", "PlayBackActivity.this.finish();");
            			    MediaPlayActivity.this.overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
            			}
            		});

                }
            }
            super.run();
        }
    }
	
	// receives video frames from the camera
	ICameraDataListener dataListener = new ICameraDataListener() {

		@Override
		public void OnH264Data(ICamera camera, byte[] videobuf, int len, int type) {

		}

		// Each camera frame is passed on with the flag 1 and a zero timestamp, so it takes the
		// MyRender path in mHandler.
		@Override
		public void OnVideoData(ICamera camera, byte[] videobuf,
				int len, int width, int height) {
			callBackPlaybackVideoData(videobuf, 1, len, width, height, 0);
		}

	};


}
