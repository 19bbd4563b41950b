/*
 * Turns one camera YUV frame into a JPEG snapshot on external storage and records it in the
 * database. doSnap plays the shutter sound and sets isTakepic. The next OnYUVData call clears the
 * flag, converts that frame to an RGB565 bitmap and passes it to takePicture, which saves it on a
 * new thread. isSavePicture lets only one save run at a time. The outcome is shown with a toast on
 * the UI thread.
 */
package com.fendavex.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.fendavex.camera.EVCamera;
import com.fendavex.dbutils.DBHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TakePictureUtil {
	private int string_id_ok;
	private int string_id_fail;
	private Activity activity;
	private String deviceDid = null;
	private DBHelper helper;
	private SoundPool soundPool;
	private boolean isTakepic = false;					// 是否执行截图操作
	private boolean isSavePicture = false;
	private Bitmap bmp = null;

	/**
	 * 拍照工具构造函数
	 */
	public TakePictureUtil(Activity activity, String deviceDid, DBHelper helper, int rid, int string_id_ok, int string_id_fail){
		this.activity = activity;
		this.deviceDid = deviceDid;
		this.helper = helper;
		this.string_id_ok = string_id_ok;
		this.string_id_fail = string_id_fail;
		// Pool of up to 10 concurrent streams on the music stream; the shutter sound is loaded
		// from resource rid.
		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		soundPool.load(activity, rid, 1);
		isTakepic = false;
	}
	
	/**
	 * 执行拍照操作
	 */
	public void doSnap(){
		// Without mounted external storage nothing is armed, so no snapshot is taken.
		if (existSdcard()) {
			// Plays sample 1 at volume 0.01 on both channels, with no loop and normal rate.
			soundPool.play(1, (float) 0.01, (float) 0.01, 0, 0, 1);
			isTakepic = true;
			try {
				// Blocks the calling thread for one second. The capture itself happens on
				// whichever thread delivers the next frame.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	public void OnYUVData(String did, byte[] data, int len, int width, int height){
		if(isTakepic){
			isTakepic = false;
            // RGB565 uses two bytes per pixel, so a 640x480 frame needs 614400 bytes.
            byte[] rgb = new byte[width*height*2];
            EVCamera.YUV4202RGB565(data, rgb, width, height);
            ByteBuffer buffer = ByteBuffer.wrap(rgb);
            bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            bmp.copyPixelsFromBuffer(buffer);
            takePicture();
		}
	}
	
	public void playSound(){
		soundPool.play(1, (float) 0.01, (float) 0.01, 0, 0, 1);
	}
	
	private boolean existSdcard(){
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	private void takePicture() {
		// A frame that arrives while an earlier save is still running is dropped, not queued.
		if (!isSavePicture) {
			isSavePicture = true;
			// The bitmap is captured in a local before the thread starts, so clearing or replacing
			// the field does not change the image being written.
			final Bitmap picture = bmp;
			new Thread() {
				public void run() {
					savePicToSDcard(picture);
					bmp = null;
				};
			}.start();
		}
	}
	
	private synchronized void savePicToSDcard(Bitmap bmp) {
		Date d = new Date();
		// The file is named by local time to the second, so two saves in the same second use the
		// same path.
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
		String strDate = f.format(d);
		File file;
		FileOutputStream fos = null;
		try {
			try {
				File dir = CommonUtils.snapPathFile(activity, deviceDid);
				file = new File(dir, strDate + ".jpg");
				fos = new FileOutputStream(file);
				// JPEG at quality 50. The database row and the success toast are produced only
				// when compress reports success. A false result shows neither toast.
				if (bmp.compress(Bitmap.CompressFormat.JPEG, 50, fos)) {
					fos.flush();
					helper.createVideoOrPic(deviceDid, file.getAbsolutePath(), "picture", strDate);
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(activity, activity.getResources().getString(string_id_ok), Toast.LENGTH_SHORT).show();
						}
					});
				}
			} catch (Exception e) {
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Toast.makeText(activity, activity.getResources().getString(string_id_fail), Toast.LENGTH_SHORT).show();
					}
				});
				android.util.Log.d("tag", "exception:" + e.getMessage());
				e.printStackTrace();
			}
		} finally {
			// Reset in finally so that a later snapshot can save even after a failure.
			isSavePicture = false;
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
