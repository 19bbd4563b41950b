// Stand-in for the TUTK IOTC SDK (com.tutk.IOTC): the SDK's init, LAN search and one camera session.
// The LAN search is answered by the simulated TUTK devices (kind tutk). Sessions are not served yet: a
// session reports the UID as unknown (state 5) to its listeners; requests to it are dropped.
package com.tutk.IOTC;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import simulated.SimulatedDevice;
import simulated.SimulatedNetwork;

public class Camera {
	/** Session state the listeners are given when no device answers to the UID. */
	static final int STATE_UNKNOWN_ID = 5;
	/** The UDP port a device answers the LAN search from. */
	static final int LAN_PORT = 32761;

	private static boolean initialised;

	private final List<IRegisterIOTCListener> listeners = new ArrayList<IRegisterIOTCListener>();
	private String uid;

	public static void init() {
		initialised = true;
	}

	/** The TUTK devices of the simulated network that are on answer, once the SDK is initialised. */
	public static st_LanSearchInfo[] SearchLAN() {
		List<st_LanSearchInfo> found = new ArrayList<st_LanSearchInfo>();
		for (SimulatedDevice d : SimulatedNetwork.devices("tutk")) {
			if (initialised && d.online) {
				st_LanSearchInfo info = new st_LanSearchInfo();
				info.UID = Arrays.copyOf(d.did.getBytes(), 21);
				info.IP = Arrays.copyOf(SimulatedNetwork.host().getBytes(), 47);
				info.port = LAN_PORT;
				found.add(info);
			}
		}
		return found.toArray(new st_LanSearchInfo[0]);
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
