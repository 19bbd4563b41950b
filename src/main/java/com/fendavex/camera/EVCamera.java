/*
 * Converts frames and writes one AVI at a time through static state held under the class lock.
 * OpenAvi closes any open file, writes a placeholder header and resets the counters. WriteData
 * appends chunks and builds the index in memory. CloseAvi appends idx1 and then rewrites the
 * header with the final sizes and counts. Calls must go OpenAvi, then WriteData any number of
 * times, then CloseAvi.
 */
package com.fendavex.camera;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Media helpers of the camera layer: YUV420 (I420) to RGB565 for snapshots, and the one AVI file
 * that a local recording writes. Video frames go into '00dc' chunks, audio frames (type
 * AUDIO_FRAME, 8 kHz 16-bit mono PCM) into '01wb' chunks; type 0 marks a video key frame. CloseAvi
 * writes the idx1 index and completes the header.
 */
public class EVCamera {
	public static final int AUDIO_FRAME = 1;
	/**
	 * The sum is 12 for RIFF, 12 for hdrl, 64 for avih, 124 for the video strl, 100 for the audio
	 * strl and 12 for the movi list head, giving 324.
	 */
	private static final int HEADER_SIZE = 324;			// RIFF, hdrl with two strl lists, LIST movi
	private static final int MOVI_OFFSET = HEADER_SIZE - 4;	// idx1 offsets count from the 'movi' fourcc

	private static RandomAccessFile _avi = null;
	private static ByteArrayOutputStream _index = null;
	private static String _codec;
	private static int _width, _height, _fps, _frames, _audioBytes, _maxFrame;

	/**
	 * Uses integer BT.601 coefficients scaled by 256. The U plane starts at w*h and the V plane at
	 * w*h + w*h/4, both at half resolution. Output is two bytes per pixel, low byte first, so
	 * rgb565 needs 2*w*h bytes.
	 */
	public static void YUV4202RGB565(byte[] yuv, byte[] rgb565, int w, int h) {
		int size = w * h;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// For example, with w=4 and h=2, pixel (3,1) gives c = 8 + 0*2 + 1 = 9.
				int c = size + (y / 2) * (w / 2) + x / 2;
				// Y=235 with U=V=128 gives (298*219 + 128) >> 8 = 255 for each channel, which is
				// white; Y=16 gives black.
				int Y = 298 * ((yuv[y * w + x] & 0xff) - 16), U = (yuv[c] & 0xff) - 128, V = (yuv[c + size / 4] & 0xff) - 128;
				int r = clip((Y + 409 * V + 128) >> 8), g = clip((Y - 100 * U - 208 * V + 128) >> 8), b = clip((Y + 516 * U + 128) >> 8);
				// Packs 5 bits of red at bit 11, 6 of green at bit 5 and 5 of blue; white becomes
				// 0xFFFF.
				int p = ((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3), i = 2 * (y * w + x);
				rgb565[i] = (byte) p;
				rgb565[i + 1] = (byte) (p >> 8);
			}
		}
	}

	private static int clip(int v) {
		return v < 0 ? 0 : v > 255 ? 255 : v;
	}

	public static synchronized int OpenAvi(String path, String codec, int height, int width, int fps) {
		CloseAvi();
		// Pads or cuts the codec name to four characters, so "mp4" becomes "MP4 " and "h264"
		// becomes "H264".
		_codec = (codec.toUpperCase() + "    ").substring(0, 4);
		_width = width;
		_height = height;
		_fps = fps;
		_frames = _audioBytes = _maxFrame = 0;
		_index = new ByteArrayOutputStream();
		try {
			_avi = new RandomAccessFile(path, "rw");
			// Truncates an existing file so no old bytes remain past the new end.
			_avi.setLength(0);
			// The placeholder header leaves the file pointer at 324, where the first chunk goes.
			_avi.write(header(HEADER_SIZE, 4));
			return 0;
		} catch (IOException e) {
			_avi = null;
			return -1;
		}
	}

	public static synchronized int WriteData(byte[] data, int len, int type) {
		if (_avi == null)
			return -1;
		boolean audio = type == AUDIO_FRAME;
		int id = fourcc(audio ? "01wb" : "00dc");
		try {
			long pos = _avi.getFilePointer();
			// Each chunk is an 8-byte head, id then length, followed by the data.
			_avi.write(le(8).putInt(id).putInt(len).array());
			_avi.write(data, 0, len);
			// An odd length gets one pad byte so the next chunk starts on an even offset; the size
			// field keeps the unpadded len.
			if ((len & 1) != 0)
				_avi.write(0);
			// Each index entry is 16 bytes, flagged 0x10 for audio and for type 0. The first
			// chunk, written at 324, gets offset 324 - 320 = 4.
			_index.write(le(16).putInt(id).putInt(audio || type == 0 ? 0x10 : 0).putInt((int) (pos - MOVI_OFFSET)).putInt(len).array());
		} catch (IOException e) {
			return -1;
		}
		if (audio)
			_audioBytes += len;
		else
			_frames++;
		// Taken over both audio and video chunks, and later written as the suggested buffer size.
		_maxFrame = Math.max(_maxFrame, len);
		return 0;
	}

	public static synchronized void CloseAvi() {
		if (_avi == null)
			return;
		try {
			// Counts the 'movi' fourcc plus all chunks. One 100-byte chunk leaves the pointer at
			// 432, giving 112.
			long movi = _avi.getFilePointer() - MOVI_OFFSET;
			_avi.write(le(8).putInt(fourcc("idx1")).putInt(_index.size()).array());
			_avi.write(_index.toByteArray());
			long end = _avi.getFilePointer();
			_avi.seek(0);
			// Only now are the file end and movi size known; the RIFF size is end minus its own
			// 8-byte head.
			_avi.write(header(end, movi));
			_avi.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		_avi = null;
	}

	private static byte[] header(long fileSize, long moviSize) {
		// Example: 112 movi bytes at 25 fps over 1 frame gives 2800 bytes per second; with no
		// frames it stays 0.
		int bytesPerSec = _frames > 0 ? (int) (moviSize * _fps / _frames) : 0;
		ByteBuffer b = le(HEADER_SIZE);
		b.putInt(fourcc("RIFF")).putInt((int) (fileSize - 8)).putInt(fourcc("AVI "));
		b.putInt(fourcc("LIST")).putInt(292).putInt(fourcc("hdrl"));
		// At 25 fps the frame period is 40000 µs. Flag 0x10 marks the file as indexed, and 2 is
		// the stream count.
		b.putInt(fourcc("avih")).putInt(56).putInt(_fps > 0 ? 1000000 / _fps : 0).putInt(bytesPerSec).putInt(0)
			.putInt(0x10).putInt(_frames).putInt(0).putInt(2).putInt(_maxFrame).putInt(_width).putInt(_height).putLong(0).putLong(0);
		b.putInt(fourcc("LIST")).putInt(116).putInt(fourcc("strl"));
		b.putInt(fourcc("strh")).putInt(56).putInt(fourcc("vids")).putInt(fourcc(_codec)).putLong(0).putInt(0).putInt(1).putInt(_fps)
			.putInt(0).putInt(_frames).putInt(_maxFrame).putInt(-1).putInt(0).putShort((short) 0).putShort((short) 0)
			.putShort((short) _width).putShort((short) _height);
		b.putInt(fourcc("strf")).putInt(40).putInt(40).putInt(_width).putInt(_height).putShort((short) 1).putShort((short) 24)
			.putInt(fourcc(_codec)).putInt(_width * _height * 3).putLong(0).putLong(0);
		b.putInt(fourcc("LIST")).putInt(92).putInt(fourcc("strl"));
		// A scale of 2 and rate of 16000 give 8000 samples per second. The length counts 2-byte
		// samples, so it is the byte count halved.
		b.putInt(fourcc("strh")).putInt(56).putInt(fourcc("auds")).putInt(0).putLong(0).putInt(0).putInt(2).putInt(16000)
			.putInt(0).putInt(_audioBytes / 2).putInt(320).putInt(-1).putInt(2).putLong(0);
		// A PCM tag of 1 with 1 channel, 8000 Hz, 16000 bytes per second, block align 2 and 16
		// bits.
		b.putInt(fourcc("strf")).putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
			.putShort((short) 2).putShort((short) 16);
		b.putInt(fourcc("LIST")).putInt((int) moviSize).putInt(fourcc("movi"));
		return b.array();
	}

	private static ByteBuffer le(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static int fourcc(String s) {
		// Reading the four bytes little-endian makes them land in string order when written back
		// with le().
		return ByteBuffer.wrap(s.getBytes()).order(ByteOrder.LITTLE_ENDIAN).getInt();
	}
}
