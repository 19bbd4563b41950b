/*
 * Java wrapper around the native ev_avi library for reading and writing AVI files. ReadOpen fills
 * a 32-byte file header and unpacks the duration, height, width, bit rate and frame rate from it.
 * Each ReadFrame fills one shared data buffer and a 16-byte frame header, and frameSize,
 * GetFrameType and the audio and video checks then describe that last frame. Writing uses its own
 * handle: WriteOpen marks it open, and WriteFrame and WriteClose act only while it is open.
 */
package com.fendavex.utils;

import object.p2pipcam.utils.Pub;

public class EVAvi {
	/**
	 * 1280*720*3 = 2764800 bytes; this length is what readFrame is told it may fill.
	 */
	private static final int MAX_BUF_SIZE = 1280*720*3;
	
	public static final int AUDIO_FRAME = 1;
	public static final int VIDEO_FRAME = 2;
	public static final int AVI_VIDEO_H264 = 0;
	
	private int _read_handle = 0;
	private byte[] _buffer = new byte[MAX_BUF_SIZE];
	private byte[] _fileInfo = new byte[32];
	private byte[] _frameInfo = new byte[16];
	private int _frame_size = 0;
	private int _duration = 0;
	private int _height = 0;
	private int _width = 0;
	private int _bitrate = 0;
	private int _framerate = 0;
	
	private boolean _write_is_open = false;
	private int _write_handle = 0;
	
	private native static int readOpen(String filename, byte[] fileInfo, int size);
	private native static int readClose(int handle);
	public int ReadOpen(String fileName) {
		_read_handle = readOpen(fileName, _fileInfo, _fileInfo.length);
		_frame_size = TotalDuration();
		// File header offsets: 0 holds the duration, 4 the height, 8 the width, 12 the bit rate
		// and 16 the frame rate, each decoded by Pub.byte2int.
		_height = Pub.byte2int(_fileInfo, 4);
		_width = Pub.byte2int(_fileInfo, 8);
		_bitrate = Pub.byte2int(_fileInfo, 12);
		_framerate = Pub.byte2int(_fileInfo, 16);
		_duration = 0;
		return _read_handle;
	}
	public void ReadClose() {
		readClose(_read_handle);
	}
	
	private native static int readFrame(int handle, byte[] buffer, int size, byte[] infoBuf, int infoSize);
	public byte[] ReadFrame() {
		// The same array is returned on every call and overwritten by the next one; only the first
		// frameSize() bytes belong to the current frame.
		_frame_size = readFrame(_read_handle, _buffer, _buffer.length, _frameInfo, _frameInfo.length);
		if(GetFrameType() == VIDEO_FRAME) {
			// Duration sums the value at offset 4 of each video frame header; audio frames add
			// nothing.
			_duration += Pub.byte2int(_frameInfo, 4);
		}
		return _buffer;
	}

	public int TotalDuration() {
		return  Pub.byte2int(_fileInfo, 0);
	}
	
	public int getHeight() {
		return _height;
	}
	
	public int getWidth() {
		return _width;
	}
	
	public int getBitRate() {
		return _bitrate;
	}
	
	public int getFrameRate() {
		return _framerate;
	}
	
	public int GetFrameType() {
		return Pub.byte2int(_frameInfo, 0);
	}
	
	public int Duration() {
		return _duration;
	}
	
	public boolean isAudioFrame() {
		return GetFrameType() == AUDIO_FRAME;
	}
	
	public boolean isVideoFrame() {
		return GetFrameType() == VIDEO_FRAME;
	}
	
	public int frameSize() {
		return _frame_size;
	}
	
	/**
	 * EOF is true once the last native read returns 0 bytes.
	 */
	public boolean EOF() {
		return _frame_size == 0;
	}
	
	private native static int writeOpen(String filename, int type, int height, int width, int fps);
	private native static int writeClose(int handle);
	public int WriteOpen(String fileName, int type, int height, int width, int fps) {
		_write_handle = writeOpen(fileName, type, height, width, fps);
		_write_is_open = true;
		return _write_handle;
	}
	
	/**
	 * After a close, later calls to WriteClose and WriteFrame do nothing until WriteOpen is called
	 * again.
	 */
	public void WriteClose() {
		if(_write_is_open) {
			writeClose(_write_handle);
			_write_is_open = false;
		}
	}

	private native static int writeFrame(int handle, int type, byte[] buf, int size);
	public void WriteFrame(int type, byte[] buf, int size) {
		if(_write_is_open) {
			writeFrame(_write_handle, type, buf, size);
		}
	}
	
	static {
        // A load failure is only printed, and the first native call will then throw
        // UnsatisfiedLinkError.
        try {
            System.loadLibrary("ev_avi");
        } catch (UnsatisfiedLinkError ule) {
            System.out.println("loadLibrary(ev_avi," + ule.getMessage());
        }
    }
}
