/*
 * Stand-in for the P2P SDK's native AVI reader. It reads RIFF AVI files such as
 * com.fendavex.camera.EVCamera writes: the frames of the movi list in file order, video chunks
 * ('##dc', '##db', H.264 Annex-B) and audio chunks ('##wb', 16-bit PCM), with the key-frame flags
 * of idx1 for seeking. Times: TotalDuration() in seconds, Duration() and SeekNext() in ms.
 */
package object.p2pipcam.nativecaller;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class Avi {
	private static final int DC = fourcc("00dc") >>> 16, DB = fourcc("00db") >>> 16, WB = fourcc("01wb") >>> 16;
	private RandomAccessFile _file = null;
	private final ArrayList<long[]> _frames = new ArrayList<long[]>();	// {offset, size, video 1 / audio 0, key 1, video number}
	private byte[] _buffer = new byte[0];
	private int _next, _frameSize, _width, _height, _fps, _bitrate, _total, _duration, _videos, _scale, _rate, _usPerFrame, _indexed;
	private long _videoBytes;
	private boolean _video;

	public synchronized int Open(String path) {
		Close();
		try {
			_file = new RandomAccessFile(path, "r");
			if (u32(0) != fourcc("RIFF") || u32(8) != fourcc("AVI "))
				return -1;
			walk(12, Math.min(_file.length(), 8 + (u32(4) & 0xffffffffL)));
		} catch (IOException e) {
			return -1;
		}
		_fps = _scale > 0 && _rate > 0 ? _rate / _scale : _usPerFrame > 0 ? 1000000 / _usPerFrame : 0;
		if (_fps <= 0 || _videos == 0) {
			_frames.clear();
			return -1;
		}
		_total = (int) ((_videos * 1000L / _fps + 999) / 1000);
		_bitrate = (int) (_videoBytes * 8 * _fps / _videos);
		return 0;
	}

	private void walk(long pos, long end) throws IOException {
		while (pos + 8 <= end) {
			int id = u32(pos), size = u32(pos + 4), kind = id >>> 16;
			if (id == fourcc("LIST")) {
				walk(pos + 12, Math.min(end, pos + 8 + size));
			} else if (id == fourcc("avih")) {
				_usPerFrame = u32(pos + 8);
				_width = u32(pos + 40);
				_height = u32(pos + 44);
			} else if (id == fourcc("strh") && u32(pos + 8) == fourcc("vids")) {
				_scale = u32(pos + 28);
				_rate = u32(pos + 32);
			} else if (id == fourcc("idx1")) {
				for (long e = pos + 8; e + 16 <= pos + 8 + size && _indexed < _frames.size(); e += 16) {
					int k = u32(e) >>> 16;
					if (k == DC || k == DB || k == WB)
						_frames.get(_indexed++)[3] = (u32(e + 4) & 0x10) != 0 ? 1 : 0;
				}
			} else if (size > 0 && (kind == DC || kind == DB || kind == WB)) {
				boolean video = kind != WB;
				_frames.add(new long[] { pos + 8, size, video ? 1 : 0, 1, video ? _videos++ : 0 });
				if (video)
					_videoBytes += size;
			}
			pos += 8 + (size & 0xffffffffL) + (size & 1);
		}
	}

	public synchronized void Close() {
		try {
			if (_file != null)
				_file.close();
		} catch (IOException e) {
		}
		_file = null;
		_frames.clear();
		_next = _frameSize = _width = _height = _fps = _bitrate = _total = _duration = _videos = _scale = _rate = _usPerFrame = _indexed = 0;
		_videoBytes = 0;
	}

	public int getWidth() {
		return _width;
	}

	public int getHeight() {
		return _height;
	}

	public int getBitRate() {
		return _bitrate;
	}

	public int getFrameRate() {
		return _fps;
	}

	public int TotalDuration() {
		return _total;
	}

	/** Reads the next frame; its first frameSize() bytes are valid, and frameSize() is 0 at the end. */
	public synchronized byte[] Frame() {
		_frameSize = 0;
		if (_file != null && _next < _frames.size()) {
			long[] f = _frames.get(_next++);
			if (_buffer.length < f[1])
				_buffer = new byte[(int) f[1]];
			try {
				_file.seek(f[0]);
				_file.readFully(_buffer, 0, (int) f[1]);
				_frameSize = (int) f[1];
			} catch (IOException e) {
				_next = _frames.size();
			}
			_video = f[2] == 1;
			if (_video)
				_duration = (int) ((f[4] + 1) * 1000 / _fps);
		}
		return _buffer;
	}

	public int frameSize() {
		return _frameSize;
	}

	public boolean isAudioFrame() {
		return _frameSize > 0 && !_video;
	}

	public boolean isVideoFrame() {
		return _frameSize > 0 && _video;
	}

	public synchronized boolean EOF() {
		return _next >= _frames.size();
	}

	/** The play position in ms: the end of the last video frame read. */
	public int Duration() {
		return _duration;
	}

	/** Moves to the first video key frame at or after ms; past the last one, to the end. */
	public synchronized int SeekNext(int ms) {
		int i = 0;
		for (; i < _frames.size(); i++) {
			long[] f = _frames.get(i);
			if (f[2] == 1 && f[3] == 1 && f[4] * 1000 / _fps >= ms)
				break;
		}
		_next = i;
		return i < _frames.size() ? 0 : -1;
	}

	private int u32(long pos) throws IOException {
		_file.seek(pos);
		return Integer.reverseBytes(_file.readInt());
	}

	private static int fourcc(String s) {
		return (s.charAt(0)) | (s.charAt(1) << 8) | (s.charAt(2) << 16) | (s.charAt(3) << 24);
	}
}
