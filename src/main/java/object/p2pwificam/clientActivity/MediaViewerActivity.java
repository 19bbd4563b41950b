/*
 * Plays a recorded AVI file full screen in landscape. Video frames go through a MediaCodec H.264
 * decoder onto a SurfaceView, and audio frames are written to an 8 kHz mono PCM AudioTrack. Once
 * the surface reports its size, a PlayerThread opens the file through Avi, feeds its frames to the
 * decoder in a loop, releases decoded frames at their presentation time and pushes progress to the
 * seek bar and time labels on the UI thread. The play button, the seek bar, the Back key and
 * surface destruction reach that thread through the shared flags is_play, is_seek and thread_run,
 * or through interruption. When play() returns, the thread posts message 1 and the handler
 * finishes the activity.
 */
package object.p2pwificam.clientActivity;

import static android.media.MediaCodec.BUFFER_FLAG_END_OF_STREAM;
import static android.media.MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED;
import static android.media.MediaCodec.INFO_OUTPUT_FORMAT_CHANGED;
import static android.media.MediaCodec.INFO_TRY_AGAIN_LATER;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaFormat;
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import object.easyview.idoorphone.R;
import object.p2pipcam.nativecaller.Avi;
import object.p2pipcam.utils.Pub;

public class MediaViewerActivity extends BaseActivity implements
		SurfaceHolder.Callback {
	private static final String LOG_TAG = "Media";

	// 自定义文件路径
	private String _filePath = Environment.getExternalStorageDirectory()
			+ "/test.avi";

	/**
	 * Created once, by the first surfaceChanged; later surface changes keep the same thread.
	 */
	private PlayerThread mPlayer = null;

	/**
	 * Set up by initAudioDev. It stays null if the minimum buffer size query reports an error or
	 * the constructor throws.
	 */
	private AudioTrack m_AudioTrack = null;

	// 定义播放进度条
	private SeekBar sb_progress = null;
	private SurfaceView surfaceView = null;
	
	private TextView tvFileName = null;
	private TextView curTime = null;
	private TextView totalTime = null;
	
	private ImageButton playButton = null;
	/**
	 * True from decoder start until the playback loop ends. Clearing it makes the next input pass
	 * queue end of stream instead of a frame, and stops the pause branch from sleeping.
	 */
	private boolean thread_run = false;
    /**
     * Toggled by the play button; while false and thread_run holds, the loop sleeps in one-second
     * steps instead of feeding or draining the decoder.
     */
    private boolean is_play = true;
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 设置全屏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// 设置无标题格式
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.media_view);

		// 设置横屏
		if (Pub.isReverseLandscape()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		// The track is created and started before playback, so audio frames can be written to it
		// as soon as they are read.
		initAudioDev();

		// 设置录像文件播放控件
		surfaceView = (SurfaceView) this.findViewById(R.id.myhsurfaceview);
		tvFileName = (TextView)findViewById(R.id.FileName);
		sb_progress = (SeekBar)findViewById(R.id.sb_progress);
		curTime = (TextView)findViewById(R.id.curTime);
		totalTime = (TextView)findViewById(R.id.totalTime);
		playButton = (ImageButton)findViewById(R.id.play);
		
		// Playback starts from surfaceChanged, because the decoder is configured with this
		// surface.
		surfaceView.getHolder().addCallback(this);

		// 获取录像文件路径
		Intent in = getIntent();
		if (in != null) {
			// Replaces the default path; getStringExtra gives null when the extra is absent.
			_filePath = in.getStringExtra("filepath");
			tvFileName.setText(_filePath);
		}

		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The icon is set before the flag flips: pausing shows the play icon and resuming
				// shows the pause icon.
				if(is_play) {
					playButton.setImageResource(R.drawable.ic_button_play);
				} else {
					playButton.setImageResource(R.drawable.ic_button_pause);
				}

				is_play = !is_play;
			}
		});
		
		// The listener started here is disabled in onDestroy.
		startOrientationChangeListener();
	
	}

	/**
	 * Back is always consumed here. During playback it stops the player and waits for it; the
	 * finish itself comes through message 1. Otherwise the screen finishes at once.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            // The loop then drains the decoder, so join returns only after the end-of-stream
            // marker has come out and the codec and file are released. Message 1 then finishes the
            // screen.
            if (thread_run) {
            	Log.d("DecodeActivity", "KEY_BACK");
            	thread_run = false;
            	
            	try {
					mPlayer.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
            }
            else finish();
        }
		else
			ret = super.onKeyDown(keyCode, event);

		return ret;
	}
	
	@Override
	protected void onDestroy() {
		mOrientationListener.disable();
		super.onDestroy();
	}

	// 处理消息
	private Handler msgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message 1 is posted by PlayerThread.run whenever play() returns, including on an
			// unreadable file or a missing decoder.
			if (msg.what == 1) {
				MediaViewerActivity.this.finish();
			}
		}
	};

	public void surfaceCreated(SurfaceHolder holder) {
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Prevents a second player from starting when the surface size is reported again.
		if (mPlayer == null) {
			mPlayer = new PlayerThread(holder.getSurface());
			mPlayer.start();
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mPlayer != null) {
			// The loop ends at its next check; a catch around one of its sleeps sets the interrupt
			// again, so it ends there too.
			mPlayer.interrupt();
		}
	}

	/**
	 * Owns the decoder and the Avi reader for one playback. All the work happens in play(), and
	 * run() signals the activity once it returns.
	 */
	private class PlayerThread extends Thread {
		private MediaCodec decoder;
		private Surface surface;
		private Avi avi = null;
		/**
		 * True while the user holds the seek bar. It lets drags seek the file and keeps the loop's
		 * progress updates from moving the thumb.
		 */
		private boolean is_seek = false;

		// 滑动条改变时执行此方法
		SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Progress changes made by the loop's setProgress happen while is_seek is false,
				// so only user drags seek. Progress is in milliseconds, because the bar's maximum
				// is the total seconds times 1000.
				if(is_seek && avi != null) {
					avi.SeekNext(progress);
				}

			}

			// 按住滑动条时执行此方法
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				is_seek = true;
			}

			// 放开滑动条时执行此方法
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				is_seek = false;
			}
		};

		public PlayerThread(Surface surface) {
			this.surface = surface;
		}

		@SuppressLint("NewApi")
		public void play() {
			String mime = "video/avc";
			avi = new Avi();
			avi.Open(_filePath);

			int width = avi.getWidth();
			int height = avi.getHeight();
			avi.getBitRate();
			int frameRate = avi.getFrameRate();
			// Total length in seconds, as used for the bar maximum and the total label. Zero is
			// treated as an unreadable file.
			int total = avi.TotalDuration();
			
			// The unreadable file is deleted and a toast is shown on the UI thread. After the
			// one-second sleep, the return still lets run() send message 1, which closes the
			// screen.
			if(total == 0) {
				Log.d("Media", String.format("avi file error:%s",_filePath));
				runOnUiThread(new Runnable() {
                    public void run() {					
				        File file = new File(_filePath);
						if(file.exists()) {
							file.delete();					
						}
						
						showToast("AVI File Error!");
                    }
                });
				
				avi.Close();
				

				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				return;
			}
			
			Log.i("Media", String.format("avi (%d,%d) fr:%d total:%sS",width,height,frameRate,total));
			
			MediaFormat format = MediaFormat.createVideoFormat(mime, width,
					height);
			format.setString("file-format", "video/avi");
			format.setLong("use-arbitrary-mode", 0);
			// A video frame larger than the decoder's input buffer is skipped in the feed loop.
			format.setLong(MediaFormat.KEY_MAX_INPUT_SIZE, 500000);

			// SPS/PPS header passed to the decoder as codec specific data
			if(width == 1920) {
				//high 42
				byte[] header_sps1 = { 0, 0, 0, 1, 0x67, 0x4D, 0, 0x2A, (byte) 0x95, (byte) 0xB8, 0x1E, 0, (byte) 0x89, (byte) 0xF9, (byte)0x50, 0, 0, 0, 1, 0x68, (byte)0xEE, 0x3C, (byte) 0x80 };
				// The header is chosen by width alone: 1920 takes this one and any other width
				// takes the next.
				format.setByteBuffer("csd-0", ByteBuffer.wrap(header_sps1));
			}
			else {
				byte[] header_sps1 = { 0, 0, 0, 1, 0x67, 0x4D, 0, 0x1F, (byte) 0x95, (byte) 0xB8, 0x14, 1, 0x6E, (byte)0x40, 0, 0, 0, 1, 0x68, (byte)0xee, 0x3c, (byte) 0x80 };
				format.setByteBuffer("csd-0", ByteBuffer.wrap(header_sps1));
			}
			
			// Example: a 90-second file gives a bar maximum of 90000 and a total label of "01:30".
			final long duration = total * 1000;
			final int sec = total;
			runOnUiThread(new Runnable() {
                public void run() {	
                	sb_progress.setMax((int)duration);
                	totalTime.setText(String.format("%02d:%02d", sec / 60,sec % 60));
                }});

			// If creation throws, decoder stays null and play() ends after logging, without
			// touching the file again.
			try {
    			decoder = MediaCodec.createDecoderByType(mime);
            }
            catch(IOException e) {
            	e.printStackTrace();
            }
            
            if (decoder == null) {
                Log.e(LOG_TAG, "Can't find video info!");
            }
            else {
            	decoder.configure(format, surface, null, 0);
            	// Set before the loop starts, so Back pressed during playback takes the
            	// stop-and-join path.
            	thread_run = true;
            	decoder.start();

            	// The buffer arrays are indexed by the slot numbers that the dequeue calls return.
            	ByteBuffer[] inputBuffers = decoder.getInputBuffers();
            	Log.e(LOG_TAG, "inputBuffers:" + inputBuffers.length);
            	ByteBuffer[] outputBuffers = decoder.getOutputBuffers();
            	BufferInfo info = new BufferInfo();
            	boolean isEOS = false;
            	boolean isAbort = false;

            	long startMs = System.currentTimeMillis();
            	// The input slot is held across passes. It is reset only after a video frame or
            	// end of stream is queued, so an audio frame or a skipped video frame leaves the
            	// same slot for the next frame.
            	int inIndex = -1;

            	// The loop ends on interruption, from surfaceDestroyed or a sleep's catch block,
            	// or when end of stream reaches the output.
            	while (!Thread.interrupted()) {

            		if(false == is_play) {
            			// When paused with thread_run already cleared, no sleep happens, so the
            			// loop keeps draining toward end of stream.
            			if(thread_run) {
            				long pauseMs = System.currentTimeMillis();
            				try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
								interrupt();
							}
            				// Paused time does not count towards the frames' presentation times.
            				startMs += System.currentTimeMillis() - pauseMs;
            				continue;
						}
            		}
            		
            		if (!isEOS) {

            			if (inIndex < 0 && !isAbort) {
            				inIndex = decoder.dequeueInputBuffer(10000);
            			}

            			int sampleSize = 0;

            			if (inIndex >= 0) {

            				ByteBuffer inputBuffer = inputBuffers[inIndex];

            				// A size of zero or less means the file has no more frames, and the
            				// else branch then queues end of stream.
            				byte[] frameBuffer = avi.Frame();
                			sampleSize = avi.frameSize();
                			if(sampleSize > 0 && thread_run) {

                				inputBuffer.clear();

                				int cap = inputBuffer.capacity();

                				// The larger heap buffer only keeps the put below from
                				// overflowing. Such a frame is never queued to the decoder.
                				if (cap < sampleSize) {
                					inputBuffer = ByteBuffer.allocate(sampleSize);
                				}

            					inputBuffer.put(frameBuffer, 0, sampleSize);

            					// Audio frames go straight to the track and keep inIndex, so the
            					// same slot waits for the next video frame.
            					if(avi.isAudioFrame()) {
            						//play audio
            						m_AudioTrack.write(frameBuffer, 0, sampleSize);
            					} else if (sampleSize <= cap) {
                					// ts is the frame's position. The seek bar and labels read it
                					// in milliseconds, and the same value goes to the decoder as
                					// the presentation time. Example: 65000 gives second 65 and
                					// the label "01:05".
                					final long ts = avi.Duration();
                					decoder.queueInputBuffer(inIndex, 0, sampleSize, ts, 0);
                					
                					final int second = (int)(ts/1000);
                					runOnUiThread(new Runnable() {
                                        public void run() {	
                                        	if(!is_seek) {
                                        		sb_progress.setProgress((int)ts);
                                        	}
                                        	
                                        	curTime.setText(String.format("%02d:%02d", second / 60,second % 60));
                                        }});
                					
                					inIndex = -1;
            					}
            				}
            				else {
            					Log.d(LOG_TAG, "InputBuffer BUFFER_FLAG_END_OF_STREAM");
            					// Reached when the file runs out or thread_run was cleared. The
            					// flag itself comes back on an output buffer and ends the loop.
            					decoder.queueInputBuffer(inIndex, 0, 0, 0, BUFFER_FLAG_END_OF_STREAM);
            					inIndex = -1;
            					isEOS = true;
            				}
            			}
            		}


            		// Waits at most 10 ms (10000 µs) for a decoded frame on each pass, so input
            		// keeps being fed.
            		int outIndex = decoder.dequeueOutputBuffer(info, 10000);
            		ByteBuffer buffer;
            		switch (outIndex) {
            		case INFO_OUTPUT_BUFFERS_CHANGED:
            			Log.d(LOG_TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
            			// The earlier array no longer matches the codec's slots after this notice.
            			outputBuffers = decoder.getOutputBuffers();
            			break;
            		case INFO_OUTPUT_FORMAT_CHANGED:
            			Log.d(LOG_TAG, "New format " + decoder.getOutputFormat());
            			break;
            		case INFO_TRY_AGAIN_LATER:
            			break;
            		default:
            			buffer = outputBuffers[outIndex];

            			// Each frame is held until the wall-clock time since startMs reaches its
            			// presentation time. For example, 2000000 µs is released 2000 ms after
            			// start. The pause moves startMs on by the time paused.
            			while (info.presentationTimeUs / 1000 > System.currentTimeMillis() - startMs) {
            				try {
            					sleep(10);
            				} catch (InterruptedException e) {
            					e.printStackTrace();
            					interrupt();
            					break;
            				}
            			}
            			// Passing true renders the frame to the surface configured above.
            			decoder.releaseOutputBuffer(outIndex, true);
            			break;
            		}

            		if ((info.flags & BUFFER_FLAG_END_OF_STREAM) != 0) {
            			Log.d(LOG_TAG, "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
            			break;
            		}
            	}

            	// Runs however the loop ended. It stops audio, then stops and releases the decoder
            	// and closes the file.
            	thread_run = false;
            	m_AudioTrack.stop();
            	decoder.stop();
            	decoder.release();

            	if(avi != null) {
            		avi.Close();
            	}
            	Log.d(LOG_TAG, "Play Finish");
            }
		}

		/**
		 * The seek listener is attached here, so drags act on this thread's Avi reader. Message 1
		 * is posted however play() ends.
		 */
		public void run() {

			sb_progress.setOnSeekBarChangeListener(seekBarListener);

			play();
			msgHandler.sendEmptyMessage(1);

		}
	}
	/**
	 * Builds an 8000 Hz mono 16-bit streaming track with twice the minimum buffer and starts it.
	 * Returns true only when the track was created.
	 */
	public boolean initAudioDev() {
		boolean bRet = false;
		int mMinBufSize = AudioTrack.getMinBufferSize(8000,
				AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
		System.out.println("--audio, mMinBufSize=" + mMinBufSize);
		if (mMinBufSize != AudioRecord.ERROR_BAD_VALUE && mMinBufSize != AudioRecord.ERROR) {
			try {
				m_AudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
						8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT, mMinBufSize * 2,
						AudioTrack.MODE_STREAM);
				m_AudioTrack.setStereoVolume(1.0f, 1.0f);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				return bRet;
			}
			m_AudioTrack.play();
			bRet = true;
		}

		return bRet;
	}
	
	private OrientationEventListener mOrientationListener;
	/**
	 * A rotation of 45 to 135 degrees switches to reverse landscape, and 225 to 315 switches back.
	 * The flag kept in Pub prevents repeated requests and sets the orientation the next onCreate
	 * starts with. Example: 90 while not reversed requests reverse landscape once.
	 */
	private final void startOrientationChangeListener() { 
		mOrientationListener = new  OrientationEventListener(this) { 
			@Override 
			public void onOrientationChanged(int rotation) {
				if(((rotation >=45) && (rotation <=135)) &&(Pub.isReverseLandscape()!=true)){	
					setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
					Pub.setReverseLandscape(true);
				}
				
				if(((rotation >=225) && (rotation <=315)) &&(Pub.isReverseLandscape()==true)) {
					setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);	
					Pub.setReverseLandscape(false);
				}
			} 
		}; 
		mOrientationListener.enable(); 
	} 
	
}
