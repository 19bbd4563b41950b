/*
 * Shows one camera's live stream and lets the user switch listening, talking, snapshots and
 * recording on and off. onCreate builds the GL renderer and the picture, video and audio helpers,
 * registers with BridgeService as its PlayInterface and starts the native live stream. The SDK
 * then pushes YUV frames, H.264 frames and PCM audio through the callbacks, which feed MyRender,
 * the audio player and the two helpers. The latest YUV frame is kept in volatile fields so finish
 * can write it out as a JPEG. onDestroy detaches the callbacks first, then stops recording, talk,
 * audio and the stream, and releases the P2P layer only when free_ppcs was 1.
 */
package object.p2pwificam.clientActivity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fendavex.audioutils.AudioPlayer;
import com.fendavex.audioutils.CustomAudioRecorder;
import com.fendavex.audioutils.CustomBufferData;
import com.fendavex.audioutils.CustomBufferHead;
import com.fendavex.camera.CameraApplication;
import com.fendavex.camera.EVCamera;
import com.fendavex.dbutils.DBHelper;
import com.fendavex.utils.TakePictureUtil;
import com.fendavex.utils.TakeVideoUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import object.easyview.idoorphone.R;
import object.p2pipcam.nativecaller.NativeCaller;

/**
 * Live view of one camera: its video through MyRender, its sound, talk, snapshots (TakePictureUtil)
 * and local recordings (TakeVideoUtil). Started by the device list (for result 2) and by an
 * answered call, which passes free_ppcs=1 when this screen must release the P2P layer. On closing
 * it saves the last frame as <external storage>/ipcam/pic/<did>.jpg, the device list's thumbnail,
 * and hands the did back as result 2.
 */
public class PlayActivity extends BaseActivity implements View.OnClickListener, BridgeService.PlayInterface,
		CustomAudioRecorder.AudioRecordResult {
	private String strDID, strName, strUser, strPwd;
	/**
	 * freePPCS equal to 1 makes onDestroy call DeinitP2P; streamType defaults to 3 and the other
	 * ints to 0.
	 */
	private int cameraType, streamType, playMode, playType, freePPCS;
	private GLSurfaceView myGlSurfaceView;
	private MyRender myRender;
	private View progressView;
	private TakePictureUtil takePictureUtil;
	private TakeVideoUtil takeVideoUtil;
	/**
	 * The player's isAudioPlaying state, not a separate flag, drives the audio toggle.
	 */
	private final AudioPlayer audioPlayer = new AudioPlayer();
	private CustomAudioRecorder customAudioRecorder;
	/**
	 * Flipped on each talk click; true while the recorder and the camera's talk channel are
	 * running.
	 */
	private boolean bTalk = false;
	/** The last YUV420 frame and its size. */
	private volatile byte[] videodata = null;
	/**
	 * Set with each frame in callBackVideoData, alongside videodata, and read by saveLastFrame to
	 * size the bitmap.
	 */
	private volatile int nVideoWidth, nVideoHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before the layout and helpers are built, since the title lookup and both helpers
		// need strDID.
		getDataFromOther();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.play);
		myGlSurfaceView = (GLSurfaceView) findViewById(R.id.myhsurfaceview);
		myRender = new MyRender(myGlSurfaceView);
		myGlSurfaceView.setRenderer(myRender);
		progressView = findViewById(R.id.progressLayout);
		((TextView) findViewById(R.id.play_title)).setText(
				((CameraApplication) getApplication()).getCameraList().getCamera(strDID).getName());
		// All five buttons route to onClick, which tells them apart by view id.
		for (int id : new int[] { R.id.play_back, R.id.play_audio, R.id.play_talk, R.id.play_snap, R.id.play_record })
			findViewById(id).setOnClickListener(this);

		// One DBHelper is shared by the snapshot and recording helpers, both bound to this
		// camera's did.
		DBHelper db = new DBHelper(this);
		takePictureUtil = new TakePictureUtil(this, strDID, db, R.raw.paizao, R.string.ptz_takepic_ok, R.string.ptz_takepic_fail);
		takeVideoUtil = new TakeVideoUtil(this, strDID, db, R.id.record_layout);
		takeVideoUtil.setResId(R.id.record_layout, R.id.record_time, R.id.record_img);
		customAudioRecorder = new CustomAudioRecorder(this, this);

		// Registered before the stream starts, so BridgeService has a target for the first frame
		// and message.
		BridgeService.setPlayInterface(this);
		// A negative return means the stream did not start; finish still runs saveLastFrame, which
		// returns at once because no frame has arrived.
		if (NativeCaller.StartPPPPLivestream(strDID, 10) < 0) {
			showToast(R.string.device_not_on_line);
			finish();
		}
	}

	private void getDataFromOther() {
		Intent in = getIntent();
		cameraType = in.getIntExtra("camera_type", 0);
		streamType = in.getIntExtra("stream_type", 3);
		strName = in.getStringExtra("camera_name");
		strDID = in.getStringExtra("cameraid");
		strUser = in.getStringExtra("camera_user");
		strPwd = in.getStringExtra("camera_pwd");
		playMode = in.getIntExtra("play_mode", 0);
		playType = in.getIntExtra("play_type", 0);
		freePPCS = in.getIntExtra("free_ppcs", 0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.play_back:
			finish();
			break;
		case R.id.play_audio:
			// When the local player fails to start, the camera is not asked for audio; the button
			// then mirrors the player's real state, so a failed start leaves it unchecked.
			if (audioPlayer.isAudioPlaying()) {
				audioPlayer.AudioPlayStop();
				NativeCaller.PPPPStopAudio(strDID);
			} else if (audioPlayer.AudioPlayStart()) {
				NativeCaller.PPPPStartAudio(strDID);
			}
			((ToggleButton) v).setChecked(audioPlayer.isAudioPlaying());
			break;
		case R.id.play_talk:
			// The recorder and the camera's talk channel start and stop together; recorded chunks
			// reach the camera through AudioRecordData.
			bTalk = !bTalk;
			if (bTalk) {
				customAudioRecorder.StartRecord();
				NativeCaller.PPPPStartTalk(strDID);
			} else {
				customAudioRecorder.StopRecord();
				NativeCaller.PPPPStopTalk(strDID);
			}
			break;
		case R.id.play_snap:
			// doSnap waits a second for the next frame to be taken.
			new Thread() {
				public void run() {
					takePictureUtil.doSnap();
				}
			}.start();
			break;
		case R.id.play_record:
			// The same call is made on every click; the button shows whatever isTakeVideo reports
			// afterwards.
			takeVideoUtil.start();
			((ToggleButton) v).setChecked(takeVideoUtil.isTakeVideo());
			break;
		}
	}

	@Override
	public void finish() {
		// Overriding finish means every exit, whether back, disconnect or a failed start, saves
		// the thumbnail and returns the did with result code 2.
		saveLastFrame();
		Intent data = new Intent();
		data.putExtra("did", strDID);
		setResult(2, data);
		super.finish();
	}

	private void saveLastFrame() {
		// The volatile reference is read once, so the null check and the conversion use the same
		// frame while the SDK keeps replacing it.
		byte[] yuv = videodata;
		if (yuv == null)
			return;
		int w = nVideoWidth, h = nVideoHeight;
		// RGB565 takes two bytes per pixel, so a 640x480 frame needs 614,400 bytes.
		byte[] rgb = new byte[w * h * 2];
		NativeCaller.YUV4202RGB565(yuv, rgb, w, h);
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		bmp.copyPixelsFromBuffer(ByteBuffer.wrap(rgb));
		File dir = new File(Environment.getExternalStorageDirectory(), "ipcam/pic");
		dir.mkdirs();
		// The stream truncates any earlier <did>.jpg; an IOException is only printed and the
		// screen still closes.
		try (FileOutputStream out = new FileOutputStream(new File(dir, strDID + ".jpg"))) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		// Cleared first, so BridgeService stops routing data here before the helpers and the
		// renderer are torn down.
		BridgeService.setPlayInterface(null);
		takeVideoUtil.stop();
		customAudioRecorder.releaseRecord();
		// Talk and audio are stopped whether or not they were switched on.
		NativeCaller.PPPPStopTalk(strDID);
		audioPlayer.AudioPlayStop();
		NativeCaller.PPPPStopAudio(strDID);
		NativeCaller.StopPPPPLivestream(strDID);
		myRender.destroyShaders();
		super.onDestroy();
		// Checked after super.onDestroy; only a caller that passed free_ppcs=1 has this screen
		// release the P2P layer.
		if (freePPCS == 1) {
			((CameraApplication) getApplication()).DeinitP2P();
		}
	}

	/** A YUV420 frame (h264Data 1), on the SDK's thread: shown, and handed to snapshot and recording (its cover). */
	@Override
	public void callBackVideoData(String did, byte[] videobuf, int h264Data, int len, int width, int height) {
		if (h264Data != 1)
			return;
		myRender.writeSample(videobuf, width, height);
		takePictureUtil.OnYUVData(did, videobuf, len, width, height);
		takeVideoUtil.OnYUVData(did, videobuf, len, width, height);
		// A null videodata means this is the first frame, so the loading view is hidden once, on
		// the UI thread.
		if (videodata == null) {
			runOnUiThread(new Runnable() {
				public void run() {
					progressView.setVisibility(View.GONE);
				}
			});
		}
		nVideoWidth = width;
		nVideoHeight = height;
		videodata = videobuf;
	}

	@Override
	public void callBackAudioData(byte[] pcm, int len) {
		// Each PCM chunk is wrapped with its length and queued for playback, and also added to any
		// running recording as an audio frame.
		CustomBufferData data = new CustomBufferData();
		data.head = new CustomBufferHead();
		data.head.length = len;
		data.data = pcm;
		audioPlayer.addData(data);
		takeVideoUtil.add(pcm, EVCamera.AUDIO_FRAME);
	}

	/** Only a dropped connection is told (msgType 0): the view closes. */
	@Override
	public void callBackMessageNotify(String did, int msgType, int param) {
		if (msgType == 0) {
			runOnUiThread(new Runnable() {
				public void run() {
					showToast(R.string.pppp_status_disconnect);
					finish();
				}
			});
		}
	}

	@Override
	public void AudioRecordData(byte[] data, int len) {
		// Empty reads from the recorder are not sent to the camera.
		if (len > 0)
			NativeCaller.PPPPTalkAudioData(strDID, data, len);
	}

	@Override
	public void callBackCameraParamNotify(String did, int resolution, int brightness, int contrast, int hue, int saturation, int flip) {
	}

	/** The same frame as H.264 (type 0 a key frame): what a recording keeps. */
	@Override
	public void callBackH264Data(byte[] h264, int type, int size) {
		takeVideoUtil.add(h264, type);
	}
}
