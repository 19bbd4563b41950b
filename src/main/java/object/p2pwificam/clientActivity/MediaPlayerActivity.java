/*
 * Plays a local video file full-screen in landscape, with audio played alongside it. When the
 * SurfaceView's surface is ready, a PlayerThread feeds samples from MediaExtractor into a
 * MediaCodec decoder that renders onto that surface. Each 160-byte sample is decoded as G.711
 * A-law into the AudioTrack opened in onCreate. The UI thread and the player share the flags
 * thread_run (stop request) and is_play (pause), and the player posts progress back with
 * runOnUiThread. When decoding ends, the thread sends message 1 to msgHandler, which closes the
 * activity; an orientation listener switches between landscape and reverse landscape.
 */
package object.p2pwificam.clientActivity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.decoder.util.DecG711A;

import java.io.IOException;
import java.nio.ByteBuffer;

import object.easyview.idoorphone.R;
import object.p2pipcam.nativecaller.Avi;
import object.p2pipcam.utils.Pub;

public class MediaPlayerActivity extends Activity implements SurfaceHolder.Callback {

	/**
	 * Default source; onCreate replaces it with the intent's "filepath" extra whenever an intent
	 * is present.
	 */
	private String _filePath = Environment.getExternalStorageDirectory()+ "/test.avi";
	
	private PlayerThread mPlayer = null;
	private AudioTrack m_AudioTrack = null; // audio track
	private ProgressBar playProgressBar = null;
	/**
	 * Receives DecG711A's PCM output; only the first sampleSize*2 bytes (320 for a 160-byte input)
	 * are written to the AudioTrack.
	 */
	private byte[] g711aOutBuf = new byte[640];
	
	private SurfaceView  surfaceView = null;
	private MyRender myRender = null;
	private GLSurfaceView myGlSurfaceView = null;
	private TextView tvFileName = null;
	private TextView curTime = null;
	private TextView totalTime = null;
	private ImageButton playButton = null;
	/**
	 * Set true by the player when its loop starts and cleared to request a stop; onKeyDown reads
	 * it to choose between joining the thread and finishing at once.
	 */
	private boolean thread_run = false;
	/**
	 * While false, both playback loops sleep in one-second steps instead of reading samples.
	 */
	private boolean is_play = true;


	/**
	 * Created on the main thread, so the finish() requested by the player thread with what == 1
	 * runs on the UI thread.
	 */
	private Handler msgHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 1)
				MediaPlayerActivity.this.finish();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	//保持屏幕常亮
		// requestWindowFeature must come before setContentView, or the window rejects the request.
		requestWindowFeature(Window.FEATURE_NO_TITLE); //去标题栏
		setContentView(R.layout.media_play);	

		// Landscape
		isReverseLandscape = false;
		// Starts in the orientation stored in Pub, so a reverse-landscape choice made by the
		// listener survives into the next launch.
		if (Pub.isReverseLandscape()) 
		{
			isReverseLandscape = true;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
		}
		else
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); // 横屏
		}

		// The track is created and started before any player thread exists, because the thread
		// writes audio to m_AudioTrack.
		initAudioDev();
		surfaceView = (SurfaceView)this.findViewById(R.id.myhsurfaceview);
		tvFileName = (TextView)this.findViewById(R.id.FileName);
		playProgressBar = (ProgressBar)this.findViewById(R.id.playProgressBar);
		curTime = (TextView)this.findViewById(R.id.curTime);
		totalTime = (TextView)this.findViewById(R.id.totalTime);
		playButton = (ImageButton)this.findViewById(R.id.play);
		// Playback does not start here; it starts from surfaceChanged once the surface has a size.
		surfaceView.getHolder().addCallback(this); 
		
		Intent in = getIntent();

		if(in != null)
		{
			_filePath = in.getStringExtra("filepath");
			tvFileName.setText(_filePath);
		}
		
		// The icon shows the action the next tap will perform: pausing switches it to the play
		// image, resuming to the pause image.
		playButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(is_play)
					playButton.setImageResource(R.drawable.ic_button_play);
				else
					playButton.setImageResource(R.drawable.ic_button_pause);
				is_play = !is_play;
			}
		});
		
		// start listen Orientation
		startOrientationChangeListener();

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bHandled = false;
		
		
		// The back key is always consumed. If playback is running, it stops the loop and waits for
		// the thread, which then finishes the activity through msgHandler; otherwise it finishes
		// the activity at once.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(thread_run)
			{
			Log.d("DecodeActivity", "KEY_BACK");
			thread_run = false;
			try {
				// Blocks the UI thread until the player leaves its loop, which can take up to
				// about one second if it is sleeping in the paused state.
				mPlayer.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			}
			else finish();
			bHandled = true;
		}
		if (bHandled == false) {
			bHandled = super.onKeyDown(keyCode, event);
		}
		return bHandled;
	}
	
	@Override
	protected void onDestroy() {
		// Stops the sensor callbacks so they no longer request orientation changes after the
		// activity is gone.
		mOrientationListener.disable();
		super.onDestroy();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// surfaceChanged can fire several times, for example on a resize; the null check ensures
		// that only one player thread is ever created.
		if(mPlayer == null)
		{
			mPlayer = new PlayerThread(holder.getSurface());
			mPlayer.start();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mPlayer != null) {
			// Ends the run loop through its Thread.interrupted() check, or cuts short a sleep,
			// whose handler sets the flag again.
			mPlayer.interrupt();
		}
		
	}
	

	@SuppressLint("NewApi")
	private class PlayerThread extends Thread{
		private MediaExtractor extractor;
		private MediaCodec decoder;
		private MediaCodec mediaCodec = null;
		private Avi avi = null;
		private Surface surface;
		

		public PlayerThread(Surface surface) {
			this.surface = surface;
		}
		
		/**
		 * Alternative path through the Avi reader, which reads frames in order and sends audio
		 * frames to the AudioTrack and video frames to myRender. Duration() is divided by
		 * 10,000,000 for seconds and by 10,000 for the bar, whose maximum is total*1000; for
		 * example, 25,000,000 gives 00:02 and progress 2500.
		 */
		@SuppressLint("NewApi")
		public void play()
		{
			Avi avi = new Avi();
			avi.Open(_filePath);
			
			int width = avi.getWidth();
			int height = avi.getHeight();
			avi.getBitRate();
			avi.getFrameRate();
			int total = avi.TotalDuration();
			Log.d("MediaPlayer", String.format("avi h:%d w:%d total:%d", height, width, avi.TotalDuration()));
			
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
				playProgressBar.setMax(total * 1000);
				totalTime.setText(String.format("%02d:%02d", total/60, total % 60));//显示总时间;
				}
			});
		
			thread_run = true;
			
			while(!avi.EOF())
			{	
				if(!thread_run)
				{
					Log.d("DecodeActivity", "Play Abort");
					break;
				}
				if(!is_play)
				{
					try {
						sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}
				byte[]buf = avi.Frame();
				int buf_len = avi.frameSize();
				// A zero-length frame is treated as the end of the file.
				if(buf_len == 0)
				{
					Log.d("DecodeActivity", "Play Finish!");
					break;
				}
				if(avi.isAudioFrame())
				{
					m_AudioTrack.write(buf, 0,buf_len);
				}
				else if(avi.isVideoFrame())
				{
					myRender.writeSample(buf, width, height);
					final int duration = avi.Duration();
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							int seconds = duration/10000000;
							playProgressBar.setProgress(duration/10000);
							curTime.setText(String.format("%02d:%02d", seconds/60, seconds % 60));//显示当前时间;
						}
					});
				}
				
			}
			avi.Close();
			
			
			
		}

		@SuppressLint("NewApi")
		@Override
		public void run() {
			extractor = new MediaExtractor();
			try {
				extractor.setDataSource(_filePath);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			boolean have_audio = false;
			int trackCount = extractor.getTrackCount();
			// Selects the video track and configures a decoder for it that renders to the surface;
			// audio tracks are selected too, so their samples arrive interleaved with video from
			// readSampleData.
			for (int i = 0; i < trackCount; i++) {
				MediaFormat format = extractor.getTrackFormat(i);
				
				ByteBuffer csd0 = format.getByteBuffer("csd-0");
				byte[] pps_sps = csd0 != null ? csd0.array() : null;
				Log.d("MediaPlayer", "csd-0:"+pps_sps);
				String mime = format.getString(MediaFormat.KEY_MIME);
				if (mime.startsWith("video/")) {
					// KEY_DURATION is in microseconds, and the bar's maximum uses the same unit as
					// the later setProgress(ts); for example, 90,000,000 shows as 01:30.
					final long duration = format.getLong(MediaFormat.KEY_DURATION);
					final int seconds = (int) (duration / 1000000);
					Log.d("MediaPlayer", "Duration:"+duration);
					
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							playProgressBar.setMax((int)duration);
							totalTime.setText(String.format("%02d:%02d", seconds/60, seconds % 60));//显示总时间;
						}
					});
					
					extractor.selectTrack(i);
					try {
						decoder = MediaCodec.createDecoderByType(mime);
						decoder.configure(format, surface, null, 0);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if(mime.startsWith("audio/"))
				{
					
					have_audio = true;
					extractor.selectTrack(i);
				}
			}
			
			
			if (decoder != null) 
			{
				thread_run = true;
				decoder.start();
				ByteBuffer[] inputBuffers = decoder.getInputBuffers();  
				ByteBuffer[] outputBuffers = decoder.getOutputBuffers();  
				BufferInfo info = new BufferInfo();
				boolean isEOS = false;
				// Wall-clock origin: an output frame is released once the elapsed milliseconds
				// reach presentationTimeUs / 1000.
				long startMs = System.currentTimeMillis();
				// Kept across iterations: after an audio sample is consumed, the dequeued buffer
				// is not queued, so it is reused for the next sample instead of dequeuing another.
				int inputBufferId=-1;
				// Thread.interrupted() clears the flag as it reads it, so each interrupt ends the
				// loop only once.
				while (!Thread.interrupted()) {
					if(!thread_run)
					{
						Log.d("DecodeActivity", "Play Abort");
						break;
					}
					if(!is_play)
					{
						long pauseMs = System.currentTimeMillis();
						try {
							sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
							// The exception cleared the interrupt flag; setting it again lets the
							// while condition end the loop.
							interrupt();
						}
						// Paused time does not count towards the frames' presentation times.
						startMs += System.currentTimeMillis() - pauseMs;
						continue;
					}
					if (!isEOS) {  
						if(inputBufferId < 0)
						    inputBufferId = decoder.dequeueInputBuffer(10000);
						if (inputBufferId >= 0) {
							ByteBuffer inputBuffer = inputBuffers[inputBufferId];
							int sampleSize =  extractor.readSampleData(inputBuffer, 0);  
                            if (sampleSize < 0) {  
                                Log.d("DecodeActivity", "InputBuffer " +  
                                        "BUFFER_FLAG_END_OF_STREAM"); 
                                // An empty buffer carrying the end-of-stream flag; the decoder
                                // later returns output with that flag, which ends the loop further
                                // down.
                                decoder.queueInputBuffer(inputBufferId, 0, 0, 0,  
                                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);  
                                isEOS = true;  
                                inputBufferId = -1;                              
                            }  else {
                            	
                            	Log.d("DecodeActivity", "InputBuffer size:" + sampleSize); 
                            	// 160-byte samples are G.711 A-law audio, decoded here and played directly
                            	if(sampleSize == 160) {
                            		byte[] g711a = new byte[sampleSize];
                        			// clear() rewinds to position 0, so get() copies the 160 bytes
                        			// that readSampleData wrote at offset 0.
                        			inputBuffer.clear(); 
                        			inputBuffer.get(g711a);
                        			DecG711A.Decode(g711a, sampleSize, g711aOutBuf);
                        			// Each A-law byte becomes one 16-bit sample, so 160 bytes
                        			// become 320 bytes, which is 20 ms at 8 kHz mono.
                        			m_AudioTrack.write(g711aOutBuf, 0, sampleSize*2);
                            	}
                            	else {
    							 decoder.queueInputBuffer(inputBufferId, 0, sampleSize,
                                              extractor.getSampleTime(), 0);
    							 final long ts = extractor.getSampleTime();
    							 final int seconds = (int) (ts / 1000000);
    							 runOnUiThread(new Runnable() {
    								
    								@Override
    								public void run() {
    									// The progress is in microseconds, matching setMax; for
    									// example, ts = 65,000,000 shows as 01:05.
    									playProgressBar.setProgress((int) ts);
    									curTime.setText(String.format("%02d:%02d", seconds/60, seconds % 60));//显示当前时间;
    								}
    							});
    							Log.d("MediaPlayer", "time:"+ts);
     							// The codec now owns this buffer, so the next sample needs a
     							// freshly dequeued one.
     							inputBufferId = -1;
         	 
                            	}
                                
                                // Runs after either branch, so the next readSampleData returns the
                                // following sample, whether audio or video.
                                extractor.advance(); 
                            }
						}
					}
				
					
					// Called even after end of stream has been queued, so the decoder keeps being
					// drained until its end-of-stream output appears.
					int outputBufferId = decoder.dequeueOutputBuffer(info, 10000);  
					switch (outputBufferId) {
					case MediaCodec.INFO_TRY_AGAIN_LATER:
						break;
					case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
						Log.d("DecodeActivity", "New format " + decoder.getOutputFormat());
						break;
					case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
						Log.d("DecodeActivity", "INFO_OUTPUT_BUFFERS_CHANGED");
						// The indices returned afterwards refer to the new array, so the old one
						// must not be used.
						outputBuffers = decoder.getOutputBuffers();
						break;
					default:
						ByteBuffer buf = outputBuffers[outputBufferId];
						// wait until the frame's presentation time is reached
						while (info.presentationTimeUs / 1000 > System.currentTimeMillis() - startMs) 
						{
							try{
								sleep(10);
							}catch (InterruptedException e) {
								e.printStackTrace();
								interrupt();
								// Stops waiting and renders the frame at once; the flag that was
								// set again then ends the outer loop.
								break;
							}		
						}
						
						// Passing true renders the buffer onto the configured surface before
						// returning it to the codec.
						decoder.releaseOutputBuffer(outputBufferId, true);
						break;
					}
					
					
					if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
						Log.d("DecodeActivity", "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
						break;
					}

				}
				// Cleared first so that a back key pressed from now on finishes directly instead
				// of joining; finishing the activity itself is posted last, through msgHandler.
				thread_run = false;
				Log.d("DecodeActivity", "Play Finish");
				m_AudioTrack.stop();
				
				decoder.stop();
				decoder.release();
				if(avi != null)
					avi.Close();
				msgHandler.sendEmptyMessage(1);
			}
			else Log.e("DecodeActivity", "Can't find video info!");
				
		}
	}
	
	public boolean initAudioDev()
	{
		// Values of 8 kHz, mono and 16-bit PCM match the decoded G.711 output written by the
		// player thread.
		int sampleRateInHz = 8000;
		int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
		int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

        int mMinBufSize = AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
        System.out.println("--audio, mMinBufSize=" + mMinBufSize);
        // Returns false without creating a track if the platform rejects these parameters.
        if (mMinBufSize == AudioTrack.ERROR_BAD_VALUE
                || mMinBufSize == AudioTrack.ERROR) {
            return false;
        }

        try {        		
        		// Streaming mode with twice the minimum buffer, so that writes block only when the
        		// buffer is full.
        		m_AudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRateInHz, 
        				channelConfig, audioFormat, mMinBufSize * 2, AudioTrack.MODE_STREAM);
        		m_AudioTrack.setStereoVolume(1.0f, 1.0f);
        } catch (IllegalArgumentException e) {
        	e.printStackTrace();
        	return false;
        }
        
        m_AudioTrack.play();
		
		return true;
	}
	
	private class PlayerAudioThread extends Thread
	{
	}
	// start listen orientation change
	private OrientationEventListener mOrientationListener; // 屏幕方向改变监听器
	/**
	 * Mirrors the orientation last requested, so the listener acts only on real transitions and
	 * does not request the same orientation again.
	 */
	private boolean isReverseLandscape; // 当前是否反向横屏
	/**
	 * Device rotation between 45 and 135 degrees switches to reverse landscape, and between 225
	 * and 315 back to normal landscape; for example, 90 while in normal landscape flips the
	 * orientation. Other angles, including an unknown orientation, change nothing, and each switch
	 * is stored in Pub.
	 */
	private final void startOrientationChangeListener() 
	{
		mOrientationListener = new OrientationEventListener(this) 
		{
			@Override
			public void onOrientationChanged(int rotation) 
			{
				Log.i("MediaPlayer", String.format("rotation %d ", rotation));
				if (((rotation >= 45) && (rotation <= 135))
						&& (isReverseLandscape == false)) 
				{
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
					Pub.setReverseLandscape(true);
					isReverseLandscape = true;
				}
				if (((rotation >= 225) && (rotation <= 315))
						&& (isReverseLandscape == true)) 
				{
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					Pub.setReverseLandscape(false);
					isReverseLandscape = false;
				}
			}
		};

		// Callbacks start only after enable(); onDestroy disables them.
		mOrientationListener.enable();
	}

}
