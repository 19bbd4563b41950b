/*
 * Remuxes an AVI recording into an MP4 file without re-encoding. Frames are read one by one from
 * the native Avi reader and video frames are written as H.264 samples through MediaMuxer, while
 * audio frames are skipped. The track takes its width and height from the AVI, plus a fixed codec
 * header chosen by width.
 */
package com.fendavex.utils;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import object.p2pipcam.nativecaller.Avi;

public class ConvertToMP4 {
	private static final String LOG_TAG = "MP4";
    
    /**
     * Returns false only when the AVI reports zero duration, which happens before any MP4 is
     * created; otherwise it returns true at the end of the stream.
     */
    @SuppressLint("NewApi")
	public static boolean AviToMP4(String avi_file,String mp4_file) throws IOException
    {
    	final String MIME_TYPE ="video/avc";
    	//打开AVI文件
    	Avi avi = new Avi();
    	avi.Open(avi_file);
    	//获取AVI文件的配置参数
    	final int VIDEO_WIDTH = avi.getWidth();
    	final int VIDEO_HEIGHT = avi.getHeight();
    	final int BIT_RATE =  avi.getBitRate();
    	final int FRAME_RATE = avi.getFrameRate();
    	
    	final int duration = avi.TotalDuration();
    	if(duration==0)
    	{    
    		Log.d(LOG_TAG, String.format("avi file error:%s", avi_file));
    		return false;
    	}
    	
    	MediaMuxer mMediaMuxer =new MediaMuxer(mp4_file,MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);  //创建MediaMuxer
    	MediaFormat format =MediaFormat.createVideoFormat(MIME_TYPE,VIDEO_WIDTH,VIDEO_HEIGHT);   //FORMAT
    	format.setLong("use-arbitrary-mode", 0);
    	format.setLong("max-input-size", 500000);
    	// MediaFormat 添加SPS PPS
    	if(VIDEO_WIDTH==1920)
    	{
    		byte[] header_sps = new byte[]{0,0 , 0 , 1, 103 , 77, 0, 42,
            (byte)149, (byte)184, 30, 0, (byte)137, (byte)249, 80, 0, 0,
            0, 1,104, -18,60,-128};
    		 format.setByteBuffer("csd-0", ByteBuffer.wrap(header_sps));
    	}
    	else
    	{
    		byte[] header_sps = new byte[]{0,0,0,1,103,77,0,31,(byte)149,(byte)184,20,1,110,64,0,0,
                   0,1,104,(byte)238,60,(byte)128};
    		format.setByteBuffer("csd-0", ByteBuffer.wrap(header_sps));
    	}
    	int mVideoTrackIndex =mMediaMuxer.addTrack(format);  // 向MediaMuxer 添加视轨道
    	// addTrack must come before start, because MediaMuxer takes no new tracks once it has
    	// started.
    	mMediaMuxer.start();    //MediaMuxer start 

         MediaCodec.BufferInfo mInfo =new MediaCodec.BufferInfo();
         // Timestamps start at zero and grow by one frame period per video frame, so the first
         // sample is already one period in.
         mInfo.presentationTimeUs=0;  
        
        int capacity = 512000;
        ByteBuffer bb = ByteBuffer.allocate(capacity);
        while (true)
        {
        	byte[] buf = avi.Frame();
        	int size =  avi.frameSize();
        	
        	 // A frame size of zero or less ends the conversion: the muxer is stopped and released
        	 // before returning true.
        	 if(size <= 0)  // 当没有输入数据的时候 的处理位置
             {
        		Log.d(LOG_TAG, "InputBuffer BUFFER_FLAG_END_OF_STREAM");
		        mMediaMuxer.stop();
		        mMediaMuxer.release();

               return true;
             }
              {
            	bb.clear();
            	// The buffer is replaced only when a frame is larger than it, so its capacity can
            	// only grow from 512000 bytes.
            	if(bb.capacity()<size)
            		bb = ByteBuffer.allocate(size);
            	bb.put(buf, 0, size);
            	// Audio frames are copied into bb but skipped before timing, so they add no time.
            	if(avi.isAudioFrame()) continue;
            	// The frame period is in microseconds: at 25 fps it is 1000000/25 = 40000, so the
            	// tenth video frame gets 400000. A frame rate of 0 makes this division throw
            	// ArithmeticException.
            	final int perFrameTime = 1000000/ FRAME_RATE;
            	mInfo.offset = 0;
            	mInfo.size = size;
            	// Every sample is flagged as a key frame, whatever its content.
            	mInfo.flags =MediaCodec.BUFFER_FLAG_KEY_FRAME;
            	mInfo.presentationTimeUs += perFrameTime;
            	mMediaMuxer.writeSampleData(mVideoTrackIndex, bb, mInfo);
              }
        }
    }
}
