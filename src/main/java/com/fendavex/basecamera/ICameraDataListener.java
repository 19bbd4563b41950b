package com.fendavex.basecamera;

public interface ICameraDataListener {
	void OnH264Data(ICamera camera, byte[] buf, int len, int type);

	/** buf is a YUV420 frame of width x height. */
	void OnVideoData(ICamera camera, byte[] buf, int len, int width, int height);
}
