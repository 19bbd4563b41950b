// Stand-in for the direct-Wi-Fi camera SDK (EVNet), as DCamera, DPlayActivity and RecordDownTask call it.
// No simulated direct-Wi-Fi camera answers yet: GetVersion reports none (0), commands go unanswered
// and a record download reports "not supported" (-1).
package com.fendavex.evnet;

public class EVNet {
	public interface IProgressListener {
		void OnProgress(Object owner, int cur, int total);
	}

	private static DCamera camera;
	private static Object progressOwner;
	private static IProgressListener progressListener;

	/** The camera that receives OnCommand and OnNotify. */
	public static void SetCamera(DCamera c) {
		camera = c;
	}

	public static void Initial() {
	}

	public static void Deinitial() {
	}

	/** The version of the camera that answers, or 0 when none does. */
	public static int GetVersion() {
		return 0;
	}

	public static void StartVideo() {
	}

	public static void StopVideo() {
	}

	public static void Command(int cmd, byte[] data, int len) {
	}

	/** Returns 0 when the request was sent, -1 when no camera answers. */
	public static int RequestCustomData(int cmd, byte[] data, int len) {
		return -1;
	}

	public static void SetRssi(int rssi) {
	}

	public static void SetDownProgressListener(Object owner, IProgressListener listener) {
		progressOwner = owner;
		progressListener = listener;
	}

	/** Downloads a record into savePath from startOffset; 0 done, -1 not supported, -2 cut off (retry). */
	public static int DownRecord(String user, String pwd, String ip, int port, String savePath, int recordIndex, int startOffset) {
		return -1;
	}

	public static void StopDownRecord() {
	}
}
