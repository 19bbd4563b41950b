/*
 * Declares what the app can ask of a camera: connecting, live video, audio and talk-back, plus
 * Wi-Fi, alarm, time, mail and card settings, events, recordings and downloads. Most calls return
 * nothing and answer later through the listener they take, with cmd and result values chosen by
 * the implementation. Nested interfaces carry streamed or listed results. BaseCamera and
 * EVBaseCamera supply the shared parts.
 */
package com.fendavex.basecamera;

import com.fendavex.bean.AlermBean;
import com.fendavex.bean.DateBean;
import com.fendavex.bean.MailBean;
import com.fendavex.bean.SdcardBean;
import com.fendavex.bean.WifiBean;
import com.fendavex.bean.WifiScanBean;

/**
 * A camera: connection, live media, device settings, events and records. Replies come back through
 * the listener of each call.
 */
public interface ICamera {

	/**
	 * BaseCamera's status listener reuses this with cmd 0 and the connection state as the result.
	 */
	interface IRespondListener {
		void OnRespondResult(ICamera camera, int cmd, int result);
	}

	/** H.264 frames of the live stream. */
	interface IDataListener {
		void OnData(ICamera camera, byte[] data, int len);
	}

	/** Decoded YUV420 frames of the live stream. */
	interface IYUVDataListener {
		void OnData(ICamera camera, byte[] data, int len, int width, int height);
	}

	/**
	 * Used by downRecord; stopDownRecord takes the same listener.
	 */
	interface IDownloadListener {
		void OnProgress(ICamera cam, int cur, int total);

		void OnFinish(ICamera cam, int result, String filename);
	}

	/** One call per access point; a null bean ends the list. */
	interface IWifiScanListener {
		void OnScanResult(ICamera cam, WifiScanBean bean);
	}

	interface IAlarmParamListener {
		void OnAlarmParam(ICamera cam, AlermBean bean);
	}

	/** type 1 is motion, 2 is GPIO. */
	interface IAlarmListener {
		void OnAlarm(ICamera camera, int type);
	}

	/**
	 * Has no methods, so nothing is ever called on it.
	 */
	interface IWifiParamListener {
	}

	/**
	 * BaseCamera returns the id given at construction. CameraList finds, replaces and deletes
	 * cameras by it, so two cameras in one list with equal ids cannot coexist.
	 */
	String getID();

	/**
	 * CameraList.Del and CameraList.Stop call Stop, while CameraList.Clear removes cameras without
	 * it.
	 */
	void Start();
	void Stop();

	/**
	 * EVBaseCamera.isStartVideo reports video as running while either the IDataListener or the
	 * IYUVDataListener is held.
	 */
	void StartVideo(IDataListener listener);
	void StopVideo();
	void StartVideoYUV(IYUVDataListener listener);
	void StartAudio();
	void StopAudio();
	void StartTalk();
	void StopTalk();
	/**
	 * Takes microphone data for talk-back, such as the 160-byte frames CustomAudioRecorder hands
	 * out.
	 */
	void TalkAudioData(byte[] data, int len);
	void clearListener();

	void getWifiParam(WifiBean bean, IRespondListener listener);
	void setWifiParam(WifiBean bean, IRespondListener listener);
	void wifiScan(IWifiScanListener listener);
	void queryWifiResult(IRespondListener listener);
	void setPassword(String newPwd, String oldPwd, IRespondListener listener);
	void getAlarmParam(IAlarmParamListener listener);
	void setAlarmParam(AlermBean bean, IRespondListener listener);
	void getTimeParam(DateBean bean, IRespondListener listener);
	void setTimeParam(DateBean bean, IRespondListener listener);
	void getMailParam(MailBean bean, IRespondListener listener);
	void setMailParam(MailBean bean, IRespondListener listener);
	void getStoreParam(SdcardBean bean, IRespondListener listener);
	void setStoreParam(SdcardBean bean, IRespondListener listener);
	void querystorageState(IRespondListener listener);
	void formatTF(IRespondListener listener);
	/**
	 * Neither call takes thresholds as an argument; both work on the ExtThresholds object the
	 * camera holds.
	 */
	void getExtThres(IRespondListener listener);
	void setExtThres(IRespondListener listener);

	void snapShot(IRespondListener listener);
	void startRecord(IRespondListener listener);
	void stopRecord(IRespondListener listener);
	void setResolution(int resolution);
	void setVideoQuality(int quality);
	void ptzControl(int command);
	void setLanguage(int lang, IRespondListener listener);
	void getCaps(IRespondListener listener);

	/**
	 * EVBaseCamera keeps the list brought by the last queryEventList, copied out by GetEvents.
	 */
	void searchEvents(int beginIndex, int endIndex, IRespondListener listener);
	void queryEventInfo(IRespondListener listener);
	void queryEventList(int beginIndex, int endIndex, IRespondListener listener);
	void queryEvent(int index, String pathName, IRespondListener listener);
	void delEvents(int[] ids, IRespondListener listener);
	/**
	 * Record searches fill EVBaseCamera's record list, copied out by GetRecords.
	 */
	void searchRecordList(long beginTime, long endTime, IRespondListener listener);
	void searchRecords(int begin, int end, int withSnap, IRespondListener listener);
	void recordPlay(String fileName);
	void recordStop();
	void downRecord(int index, int offset, IDownloadListener listener);
	void stopDownRecord(IDownloadListener listener);

	void playMusic(int index, IRespondListener listener);
	void stopMusic(int index, IRespondListener listener);
	void enablePairing(IRespondListener listener);

	void setBrightness(int value, IRespondListener listener);
	void setContrast(int value, IRespondListener listener);
	void setShowOSD(int value, IRespondListener listener);
	void setRotate(int value, IRespondListener listener);
	void RequestParams(IRespondListener listener);
	void setWiFiName(String name, IRespondListener listener);
	/**
	 * In EVBaseCamera these read stored DeviceParams fields and send nothing.
	 */
	int getBrightness();
	int getContrast();
	int getShowOSD();
	int getRotate();
	String getWiFiName();
	String getDefaultWiFiName();

	void timing();
	void setRssi(int level);
	void setSensor(int value, IRespondListener listener);
	void queryDeviceInfo(IRespondListener listener);
	void upgradeDevice(IRespondListener listener);
	void upgradeCheck(IRespondListener listener);
	void setLightValue(int white, int yellow, int type, IRespondListener listener);
	void queryLightValue(IRespondListener listener);
	void getImageParam(IRespondListener listener);
	void setImageParam(int powerFreq, IRespondListener listener);
}
