// Stand-in for the TUTK IOTC SDK (com.tutk.IOTC): the SDK's init, LAN search and one camera session.
// No simulated camera answers over TUTK yet: the search finds none, and a session reports the UID as
// unknown (state 5) to its listeners; requests to a session that is not online are dropped.
package com.tutk.IOTC;

import java.util.ArrayList;
import java.util.List;

public class Camera {
	/** Session state the listeners are given when no device answers to the UID. */
	static final int STATE_UNKNOWN_ID = 5;

	private static boolean initialised;

	private final List<IRegisterIOTCListener> listeners = new ArrayList<IRegisterIOTCListener>();
	private String uid;

	public static void init() {
		initialised = true;
	}

	/** The devices that answer on the LAN. */
	public static st_LanSearchInfo[] SearchLAN() {
		return new st_LanSearchInfo[0];
	}

	public void registerIOTCListener(IRegisterIOTCListener listener) {
		if (!listeners.contains(listener)) listeners.add(listener);
	}

	public void connect(String uid) {
		this.uid = uid;
	}

	public void disconnect() {
		uid = null;
	}

	/** Opens an AV channel of the connected UID with the credentials. */
	public void start(int avChannel, String user, String pwd) {
		if (!initialised || uid == null) return;
		for (IRegisterIOTCListener l : new ArrayList<IRegisterIOTCListener>(listeners))
			l.receiveSessionInfo(this, STATE_UNKNOWN_ID);
	}

	public void sendIOCtrl(int avChannel, int type, byte[] data) {
	}

	public void startShow(int avChannel) {
	}

	public void stopShow(int avChannel) {
	}

	public void SetMute(int avChannel, boolean mute) {
	}

	public void startListening(int avChannel) {
	}

	public void stopListening(int avChannel) {
	}

	public void startSpeaking(int avChannel) {
	}

	public void stopSpeaking(int avChannel) {
	}
}
