/*
 * Records an incoming compressed video stream into AVI files through EVCamera's native calls and
 * shows a running record timer. start toggles recording. When starting, it requires 50 MB free,
 * resets state and launches a TakeVideoThread. add queues frames from the first type-0 frame on,
 * and the thread drains that queue into the open file at one frame per 50 ms tick. OnYUVData
 * receives decoded frames; it estimates the frame rate, tracks the picture size and saves a JPEG
 * cover beside each new file. Timer and progress updates go through TakeVideoHandler, so the
 * object must be created on a thread that has a Looper.
 */
package com.fendavex.utils;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.text.format.Formatter;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fendavex.camera.EVCamera;
import com.fendavex.dbutils.DBHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ConcurrentLinkedQueue;

public class TakeVideoUtil {
	private Activity activity;
	private DBHelper db;						// 事件记录DB管理
	private boolean isTakeVideo;				// 视频保存是否已经启动
	/**
	 * Counts 50 ms writer ticks in the current file. A value of 1 opens a new file, and 12000
	 * closes it.
	 */
	private int video_i;						// 写入帧存放计数
	private int nVideoWidth; 					// video image width 
	private int nVideoHeight; 					// video image height
	private boolean isstart;					// 记录该线程是否启动
	private volatile boolean running;			// 记录该线程是否运行
	private boolean isTakingFrames;
	private String name;						// 生成的录像文件名
	/**
	 * Bytes written into the current file. Compared against TakeVideoSizeK kilobytes to decide
	 * whether a closed file is kept.
	 */
	private long allVideoSize;
	private boolean hasWrittenFrame;
	private File delFile;
	private byte[] databyte = null;
	private String did;							// 设备Did
	static final int MESSAGE_PERIOD = 1;
	private final int TAKEVIDEO = 10000;
	/**
	 * Smoothed frame rate passed to OpenAvi. Starts at 15 until OnYUVData has measured the stream.
	 */
	private int _video_fps = 15;				// 摄像头视频传送帧率
	private int widthV = 0;
	private int heightV = 0;
	private boolean findKeyFrame = false;
	private File path = null;
	private StatFs stat;
	private long blockSize;
	private long totalBlocks;
	private long availableBlocks;
	private String sdSize;
	private String sdAvail;
	private String pathName = null;				// 生成的录像文件名和路径
	/**
	 * Replaced with a new queue on each start, rollover or size change, which discards any frames
	 * still pending.
	 */
	private volatile ConcurrentLinkedQueue<Pair<byte[], Integer>> videoData;
	private TakeVideoThread writer;
	/**
	 * Kilobyte threshold: a closed file below it is deleted, and the disk check counter only
	 * advances above it.
	 */
	private long TakeVideoSizeK;
	private int layout_id = 0;		// 计时显示包含视图id
	private View view = null;
	private TextView textPeriod = null;
	private ImageView imageView = null;
	private int take_seconds = 0;				// 持续录像时间
	/**
	 * Alternates between 1 and 2 each second to blink the record icon drawable.
	 */
	private int image_level = 1;
	private boolean showRecord = false;			// 是否显示录像计时
	private boolean isTakepic= false;
	private String pictureName = null;
	
	/**
	 * 录像工具构造方法
	 * 录像文件名称包含did
	 */
	public TakeVideoUtil(Activity activity, String did, DBHelper db, int layout_id){
		this.activity = activity;
		this.did = did;
		this.db = db;
		this.layout_id = layout_id;
		TakeVideoSizeK = 5;
		// Storage size and free space are captured once here. If StatFs throws, they stay zero and
		// path stays set.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			try {
				path = Environment.getExternalStorageDirectory();
			    stat = new StatFs(path.getPath());
			    blockSize = stat.getBlockSize();
			    totalBlocks = stat.getBlockCount();
			    availableBlocks = stat.getAvailableBlocks();
			    sdSize = formatSize(totalBlocks * blockSize);
		        sdAvail = formatSize(availableBlocks * blockSize);
			} catch (IllegalArgumentException e) {
				
			}
		}
	}
	
	/**
	 * 设定录制图标及计时单元控件
	 */
	public void setResId(int lay_rec, int text_period, int img_rec){
		// A resource id of 0 leaves the matching view unset, and later UI updates skip it.
		if(lay_rec != 0)
			this.view = activity.findViewById(lay_rec);
		if(text_period != 0)
			this.textPeriod = (TextView) activity.findViewById(text_period);
		if(img_rec != 0)
			this.imageView = (ImageView) activity.findViewById(img_rec);
	}
	
	/**
	 * 启动或者停止录像。
	 * @return true则启动，并开始录像。false则表示结束录像或可用空间不足未启动。
	 */
	public boolean start(){
		int videoSize;
		boolean start = false;
		// Stop branch: running=false ends the writer loop, and join waits for its last write
		// before the native file is closed.
		if (isTakeVideo) {
			running = false;
			try {
				writer.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			EVCamera.CloseAvi();
			isTakeVideo= false;
			isstart = false;
			// Whole kilobytes, truncated; for example, 4607 bytes gives 4 and the file is deleted.
			videoSize = (int) (allVideoSize / 1024);
			if(videoSize < TakeVideoSizeK){							 //如果文件太小则删除这个文件
				delFile = new File(CommonUtils.recordPathName(activity, did, name));
				boolean delect = delFile.delete();
				Log.d("tagdel", "if delect====" + delect);
			}
			
			isTakingFrames = false;
			if (view != null) {
				view.setVisibility(View.GONE);
			}
			TakeVideoHandler.removeMessages(MESSAGE_PERIOD);
		} else {
			// path is null when storage was not mounted at construction, so recording cannot
			// start.
			if (path == null) {
				return start;
			}
			// Free space is re-read here, but it is multiplied by the blockSize captured in the
			// constructor.
			stat = new StatFs(path.getPath());       //运行过程中统计sd卡的可用空间大小
		    availableBlocks = stat.getAvailableBlocks(); 
		    sdAvail = formatSize(availableBlocks * blockSize);
			// Refuses to start with under 50 MB free. For example, 12000 blocks of 4096 bytes is
			// 46 MB.
			if ((availableBlocks * blockSize)/(1024*1024)<50) {
				return start;
			}
			findKeyFrame = false;
			allVideoSize = 0;
			isTakeVideo= true;
			isstart = true;
			video_i= 0;
			running = true;
			isTakingFrames = false;
			// A new queue and a reset findKeyFrame mean frames from an earlier session are never
			// written.
			videoData = new ConcurrentLinkedQueue<Pair<byte[], Integer>>();
			start_record_time = System.currentTimeMillis();
			showRecordPeriod(0);
			writer = new TakeVideoThread();
			writer.start();
		}
		start = isTakeVideo;
		return start;
	}
	
	/**
	 * 停止录像
	 */
	public void stop(){
		int videoSize;
		// Same teardown as the stop branch of start(), but does nothing when no recording is
		// running.
		if (isTakeVideo) {
			running = false;
			try {
				writer.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			EVCamera.CloseAvi();
			isTakeVideo= false;
			isstart = false;
			videoSize = (int) (allVideoSize / 1024);
			if(videoSize < TakeVideoSizeK){							 //如果文件太小则删除这个文件
				delFile = new File(CommonUtils.recordPathName(activity, did, name));
				boolean delect = delFile.delete();
				Log.d("tagdel", "if delect====" + delect);
			}
			
			isTakingFrames = false;
			if (view != null) {
				view.setVisibility(View.GONE);
			}
			TakeVideoHandler.removeMessages(MESSAGE_PERIOD);
		}
	}
	
	public boolean isTakeVideo(){
		return isTakeVideo;
	}
	
	public void onConfigurationChanged(Configuration newConfig){
		// The layout view is looked up again because a configuration change may have replaced the
		// activity's views.
		if(layout_id != 0){
			View view = activity.findViewById(layout_id);
			if(view != null){
				if(showRecord)
					view.setVisibility(View.VISIBLE);
				else
					view.setVisibility(View.GONE);
			}
		}
	}
	
	public void add(byte[] data, int type){
		if(isTakeVideo){
			// Frames are ignored until one with type 0 arrives; from then on, every frame is
			// queued, whatever its type.
			if(type == 0){
				findKeyFrame = true;
			}    
			if(findKeyFrame){
				try{
					videoData.add(new Pair<byte[], Integer>(data, type));
				}catch(Exception e){
					
				}
			}
		}
	}
	/**
	 * Start of the current one-second window for counting frames.
	 */
	long lastTimeStamp = System.currentTimeMillis();
	int videoFPS = 0;
	
	/**
	 * OnYUVdata是在接收到相机图像数据后的回调
	 * 在此统计帧率，并按需保存录像的封面图片
	 */

	public void OnYUVData(String did, byte[] data, int len, int width, int height){
		nVideoWidth = width;
		nVideoHeight = height;
		
		// Once more than a second has passed, the rate becomes the mean of the old estimate and
		// the new count. For example, 15 and 25 give 20, with the fraction cut off by the int
		// cast.
		if(System.currentTimeMillis() - lastTimeStamp > 1000){
			lastTimeStamp = System.currentTimeMillis();
			_video_fps = (int) (_video_fps * 0.5 + videoFPS * 0.5);
			videoFPS = 0;		
			Log.i("Video", ("fps:"+_video_fps));
		}
		// Counted after any reset, so the frame that closes a window counts toward the next one.
		videoFPS ++;
		
		// Armed by the writer thread when it opens a file. The conversion and the JPEG save run on
		// this callback's thread.
		if(isTakepic){
			isTakepic = false;
            byte[] rgb = new byte[width*height*2];
            EVCamera.YUV4202RGB565(data, rgb, width, height);
            ByteBuffer buffer = ByteBuffer.wrap(rgb);
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            bmp.copyPixelsFromBuffer(buffer);
            savePicToSDcard(bmp);
            
        }
	}
	
		
		private synchronized void savePicToSDcard(Bitmap bmp) {
			Date d = new Date();
			SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
			String strDate = f.format(d);
			File file;
			FileOutputStream fos = null;
			try {
				try {
					// Writes to the cover path set when the file was opened. Errors are only
					// logged.
					file = new File(pictureName);
					fos = new FileOutputStream(file);
					if (bmp.compress(Bitmap.CompressFormat.JPEG, 50, fos)) {
						fos.flush();
					}
				} catch (Exception e) {
					android.util.Log.d("tag", "exception:" + e.getMessage());
					e.printStackTrace();
				}
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	
		/**
		 * Writer loop: each tick sleeps 50 ms, opens a file on tick 1, writes at most one queued
		 * frame, and posts progress to TakeVideoHandler. At most about 20 frames per second leave
		 * the queue.
		 */
		class TakeVideoThread extends Thread{
			private int sd_info_count = 10;
			public void run() {
				super.run();
				
				int videoSize;
				// Starts at 1 so the first free-space check is not triggered before any data is
				// written.
				sd_info_count  = 1;
				while(running){
					video_i++;
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if(video_i == 1){
						allVideoSize = 0;
						name = getDateTime();
						pathName = CommonUtils.recordPathName(activity, did, name);
						// The file uses the frame size and rate last seen by OnYUVData. The size
						// is also saved in widthV/heightV so a later change can be detected.
						EVCamera.OpenAvi(pathName, "h264", nVideoHeight, nVideoWidth, _video_fps);
						db.createVideoOrPic(did, pathName, "video", name);
						widthV = nVideoWidth;
						heightV = nVideoHeight;
						Log.i("TakeVideo", String.format("OpenAVI:%s", name));
						Log.i("TakeVideo", "widthV="+widthV+"  heightV="+heightV);
						// The cover picture shares the video's path with .jpg in place of .avi.
						pictureName = pathName.replace(".avi", ".jpg");
						Log.i("TakeVideo", "pictureName="+pictureName);
						isTakepic = true;
					}
					if(video_i < 12000){  // 12000*50ms，即10分钟
						// A change in picture size closes the file, removes it and its database
						// row if small, and returns. This ends the writer thread while isTakeVideo
						// and running stay as they are.
						if(widthV != nVideoWidth || heightV != nVideoHeight){
							EVCamera.CloseAvi();
							isTakingFrames = false;
							videoData = new ConcurrentLinkedQueue<Pair<byte[], Integer>>();
							videoSize = (int) (allVideoSize / 1024);
							if(videoSize < TakeVideoSizeK){							 //如果文件太小则删除这个文件
								delFile = new File(pathName);
								boolean delect = delFile.delete();
								db.deleteVideoOrPicture(did, pathName, "video");
								Log.d("tagdel", "if delect====" + delect);
							}
							video_i = 0;
							allVideoSize = 0;
							return;
						}						
						// hasWrittenFrame is never cleared, so after the first frame this block
						// runs on every tick.
						if(videoData.size() > 0 || hasWrittenFrame){
							if(!hasWrittenFrame){
								hasWrittenFrame = true;
							}
							int count = videoData.size();
							if(count > 0){
								Pair<byte[], Integer> data = videoData.poll();
								EVCamera.WriteData(data.first, data.first.length, data.second);
								allVideoSize += data.first.length;
								Log.i("TakeVideo", String.format("size:%d total size:%dK count:%d", data.first.length, allVideoSize/1024, count));
								// While the file holds 5 KB or less, the counter is pinned at 599.
								// The first frame past that raises it to 600 and triggers a check,
								// and the next check comes 600 written frames later.
								if(allVideoSize > TakeVideoSizeK*1024){
									sd_info_count++;
								}
								else
									sd_info_count = 599;
							}
							else{
								databyte = new byte [1];
							}
						}
					}
					// Rollover: the current file is closed, and resetting video_i to 0 makes the
					// next tick open a new file.
					if(video_i == 12000){
						EVCamera.CloseAvi();
						isTakingFrames = false;
						videoData = new ConcurrentLinkedQueue<Pair<byte[], Integer>>();
						videoSize = (int) (allVideoSize / 1024);
						if(videoSize < TakeVideoSizeK){							 //如果文件太小则删除这个文件
							delFile = new File(CommonUtils.recordPathName(activity, did, name));
							boolean delect = delFile.delete();
							Log.d("tagdel", "if delect====" + delect);
						}
						video_i = 0;
						allVideoSize = 0;
					}
					
					Message message = TakeVideoHandler.obtainMessage();
					message.what = TAKEVIDEO;
					message.arg1 = video_i;
					TakeVideoHandler.sendMessage(message);
					
					// Checked on every tick. The check therefore repeats on each tick while no
					// frame moves the counter off a multiple of 600.
					if(sd_info_count % 600 == 0){
						Message message1 = TakeVideoHandler.obtainMessage();
						stat = new StatFs(path.getPath());
					    availableBlocks = stat.getAvailableBlocks(); 
					    sdAvail = formatSize(availableBlocks * blockSize);
						message1.what = 1005;
						Bundle bundle = new Bundle();
						bundle.putString("sd_size", sdAvail);
						message1.setData(bundle);
						TakeVideoHandler.sendMessage(message1);
						// Under 50 MB free, recording stops; running=false ends this loop after
						// the current tick.
						if ((availableBlocks * blockSize)/(1024*1024)<50) {
							isTakeVideo = false;
							isstart = false;
							running = false;
							EVCamera.CloseAvi();
							activity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									
								}
							});
						}
					}
				}
				
			}
		}
		
		/**
		 * Resets the timer to period seconds, shows the record view, and schedules the first
		 * one-second tick.
		 */
		public void showRecordPeriod(int period){
			showRecord = true;
			take_seconds = period;
			if(textPeriod != null)
				textPeriod.setText(String.format("%02d:%02d", take_seconds/60, take_seconds%60));
			start_record_time = System.currentTimeMillis();
			if(view != null)
				view.setVisibility(View.VISIBLE);
			image_level = 1;
			if(imageView != null)
				imageView.getDrawable().setLevel(image_level);
			TakeVideoHandler.sendEmptyMessageDelayed(MESSAGE_PERIOD, 1000);
		}
		
		
		/**
		 * Removing pending MESSAGE_PERIOD messages is what stops the timer, since each tick posts
		 * the next one.
		 */
		public void hideRecordPeriod(){
			if(view != null)
				view.setVisibility(View.GONE);
			TakeVideoHandler.removeMessages(MESSAGE_PERIOD);
			showRecord = false;
		}
		
		public int getRecordPeriod(){
			return take_seconds;
		}
		
		private long start_record_time;
		/**
		 * Created with the no-argument Handler constructor, so it is bound to the Looper of the
		 * thread that builds this object.
		 */
		private Handler TakeVideoHandler = new Handler() {  
	        public void handleMessage(Message msg) {
	        	switch (msg.what) {
				case MESSAGE_PERIOD:
					// Each tick adds one second; for example, 125 seconds shows as 02:05.
					take_seconds++;
					if(textPeriod != null)
						textPeriod.setText(String.format("%02d:%02d", take_seconds/60, take_seconds%60));
					if(imageView != null){
						// 3 - level flips 1 to 2 and 2 to 1.
						image_level = 3 - image_level;
						imageView.getDrawable().setLevel(image_level);
					}
					TakeVideoHandler.sendEmptyMessageDelayed(MESSAGE_PERIOD, 1000);
					break;
				case TAKEVIDEO:
                	int progress2 = (msg.arg1*1000*5/100) % 1000;
                	break;
				case 1005:
					Log.d("tagg", msg.getData().getString("sd_size"));
					break;
				default:
					break;
				}
	        }
		};
		
		private String formatSize(long size) {
	        return Formatter.formatFileSize(activity, size);
	    }
	    
	    public void showToastLong(final int rid){
			Toast.makeText(activity, activity.getResources().getString(rid), Toast.LENGTH_LONG).show();
		}
	    
	    /** 
	     * 获取系统当前日期时间
	     */
	    private String getDateTime(){
	    	Date d = new Date();
			SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
			String strDate = f.format(d);
			Log.d("tag", "record strDate:" + strDate); 
			return strDate;
	    }
	    
	    /**
	     * Full path of the most recently opened recording. It is null until the writer thread
	     * opens a file.
	     */
	    public String getFileName() {
			return pathName;
		}
}
