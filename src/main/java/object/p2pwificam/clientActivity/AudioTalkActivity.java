/*
 * Runs a full-screen two-way audio session with one camera, starting microphone talk and camera
 * audio playback as soon as it is created. The activity registers itself with BridgeService, so
 * incoming PCM arrives in callBackAudioData and is queued to the AudioPlayer. Recorder output
 * arrives in AudioRecordData and goes to the camera through NativeCaller.PPPPTalkAudioData.
 * onDestroy stops playback and talk and releases the recorder. The "activity" flag in the
 * "isFirst" preferences is true while this screen exists.
 */
package object.p2pwificam.clientActivity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendavex.audioutils.AudioPlayer;
import com.fendavex.audioutils.CustomAudioRecorder;
import com.fendavex.audioutils.CustomBufferData;
import com.fendavex.audioutils.CustomBufferHead;
import com.fendavex.basecamera.BaseCamera;
import com.fendavex.camera.CameraApplication;
import com.fendavex.camera.CameraList;

import object.easyview.idoorphone.R;
import object.p2pipcam.nativecaller.NativeCaller;

public class AudioTalkActivity extends BaseActivity implements CustomAudioRecorder.AudioRecordResult, BridgeService.PlayInterface{
	
	private final String LOG_TAG = "AudioTalkActivity";

	private SharedPreferences preference;

	/**
	 * Defaults used when the intent lacks "stream_type" or "camera_type".
	 */
	private int streamType = 3;
	private int nP2PMode = 1;
	
	private TextView textTitle;
	private ImageView imageCamera;
	private ImageButton stopAudio;
	
	/**
	 * Start code written into each audio buffer head before it is handed to the player.
	 */
	private static final int AUDIO_BUFFER_START_CODE = 0x00FF00FF;
	private CustomBufferHead AudioBuffer = null;
	private AudioPlayer audioPlayer = null;
	private boolean bAudioStart = false;
	private CustomAudioRecorder customAudioRecorder = null; 
	private boolean bAudioRecordStart = false;

	private String strName = null;
	private String strDID = null;
	
	private int playType = 0;
		
	private BaseCamera _camera;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Sets the "activity" flag to true on entry; onDestroy writes false.
		preference = getSharedPreferences("isFirst", MODE_PRIVATE);
		boolean activity = preference.getBoolean("activity", true);
		Log.d(LOG_TAG, "audio    isfirst: " + activity);
		SharedPreferences.Editor editor = preference.edit();
		editor.putBoolean("activity", true);
		editor.commit();
		
		// Must run before the title and image are set below, because it looks up _camera in the
		// application's camera list by "cameraid".
		getDataFromOther();
		
		// Both window settings have to be applied before setContentView.
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.audio_talk);
		
		findview();
		
		textTitle = (TextView)findViewById(R.id.talk_view_text);
		textTitle.setText(_camera.getName());

		imageCamera = (ImageView)findViewById(R.id.talk_view_image);
		Bitmap bmp = _camera.getBitmap();
		if(bmp != null){
			imageCamera.setImageBitmap(bmp);
		}
		
		// The recorder and player must exist before StartTalk and StartAudio use them. Registering
		// the play interface routes the camera's callbacks to this activity.
		customAudioRecorder = new CustomAudioRecorder(this, this);
		audioPlayer = new AudioPlayer();
		BridgeService.setPlayInterface(this);
		
		getCameraParams();
		// AudioRecordData forwards microphone data only while this flag is true.
		bAudioRecordStart = true;
		
		bAudioStart = true;
		StartTalk();
		StartAudio();
		
	}

	
	private void getDataFromOther() {

			Intent in = this.getIntent();
			if (in != null) {
				streamType = in.getIntExtra("stream_type", 3);
				strName = in.getStringExtra("camera_name");
				strDID = in.getStringExtra("cameraid");
				nP2PMode = in.getIntExtra("camera_type", 1);
				playType = in.getIntExtra("play_type", 0);
				
				CameraApplication cameraApplication = (CameraApplication)this.getApplication();
				CameraList cameraList = cameraApplication.getCameraList();							
				_camera = cameraList.getCamera(strDID);
				
				Log.d(LOG_TAG, "strDID: " + strDID);
				
				Log.v("strDIDtag", "strName:" + strName +"strDID:" + strDID+"streamType:" + streamType+"nP2PMode:" + nP2PMode);
			}

	}

	private void getCameraParams() {
		Log.v("playactivitytest", "strDID  === " + strDID);
		// Asks the native layer for the camera's system parameters.
		NativeCaller.PPPPGetSystemParams(strDID, 2);
	}
	
	private void findview() {
		stopAudio = (ImageButton) findViewById(R.id.stop_audio);
	}
	
	private void StartAudio() {
		// Locking on the activity keeps start and stop of the player and native audio stream from
		// interleaving.
		synchronized (this) {
			audioPlayer.AudioPlayStart();
			NativeCaller.PPPPStartAudio(strDID);
		}
	}

	private void StopAudio() {
		synchronized (this) {
			audioPlayer.AudioPlayStop();
			NativeCaller.PPPPStopAudio(strDID);
		}
	}
	
	private void StartTalk() {
		if (customAudioRecorder != null) {
			customAudioRecorder.StartRecord();
			NativeCaller.PPPPStartTalk(strDID);
		}
	}
	
	private void releaseTalk() {
		// Called in onDestroy after StopTalk, so recording has already stopped when the recorder
		// is released.
		customAudioRecorder.releaseRecord();
	}
	
	private void StopTalk() {
		if (customAudioRecorder != null) {
			customAudioRecorder.StopRecord();
			NativeCaller.PPPPStopTalk(strDID);
		}
	}

	/**
	 * Finishing leads to onDestroy, which shuts down audio and talk.
	 */
	public void stopAudio(View view) {
		Log.v("audio_talk", "1111111111111111111111111111111111111");
		finish();
	}
	
	@Override
	protected void onDestroy() {
		StopAudio();
		StopTalk();
		releaseTalk();
		preference = getSharedPreferences("isFirst", MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		editor.putBoolean("activity", false);
		editor.commit();
		 super.onDestroy();

	}

	@Override
	public void callBackCameraParamNotify(String did, int resolution,
			int brightness, int contrast, int hue, int saturation, int flip) {
		
	}

	@Override
	public void callBackVideoData(String did, byte[] videobuf, int h264Data,
			int len, int width, int height) {
		
	}

	@Override
	public void callBackMessageNotify(String did, int msgType, int param) {
	}

	@Override
	public void callBackAudioData(byte[] pcm, int len) {
		// Audio that arrives while the player is not playing is dropped.
		if (audioPlayer.isAudioPlaying()) {
			CustomBufferHead head = new CustomBufferHead();
			CustomBufferData data = new CustomBufferData();
			// Each PCM chunk is wrapped in a head holding its length and the start code, then
			// queued to the player.
			head.length = len;
			head.startcode = AUDIO_BUFFER_START_CODE;
			data.head = head;
			data.data = pcm;
			audioPlayer.addData(data);
		}
	}

	@Override
	public void callBackH264Data(byte[] h264, int type, int size) {
		
	}

	@Override
	public void AudioRecordData(byte[] data, int len) {
		// Only non-empty buffers are sent to the camera.
		if (bAudioRecordStart && len > 0) {
			NativeCaller.PPPPTalkAudioData(strDID, data, len);
		}
	}
	
}
