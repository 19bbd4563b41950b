// Stand-in for the TUTK IOTC SDK (com.tutk.IOTC): the callbacks a Camera makes to its registered listeners.
package com.tutk.IOTC;

import android.graphics.Bitmap;

public interface IRegisterIOTCListener {
	void receiveOriginalFrameData(Camera camera, int avChannel, byte[] framehead, int headlen, byte[] data, int dataLen);

	void receiveFrameData(Camera camera, int avChannel, Bitmap bmp);

	void receiveRGBData(Camera camera, int avChannel, byte[] rgb, int width, int height);

	void receiveFrameInfo(Camera camera, int avChannel, long bitrate, int framerate, int onlineNm, int frameCount, int incompleteFrameCount);

	void receiveSessionInfo(Camera camera, int resultCode);

	void receiveChannelInfo(Camera camera, int avChannel, int resultCode);

	void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data);
}
