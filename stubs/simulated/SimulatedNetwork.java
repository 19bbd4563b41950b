// Stand-in for the camera network the app reaches: one table of simulated devices, read from the
// settings file stubs/simulated/devices.txt (or the file named by the system property
// simulated.devices). Every SDK stand-in (NativeCaller, EVNet, com.tutk.IOTC, DPS) serves these
// devices. ringBell and raiseAlarm are the devices' side: whoever drives the app calls them.
package simulated;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimulatedNetwork {
	/** Hears what the devices do; called on the thread of whoever drives the device. */
	public interface Listener {
		/** A device recorded an event (a ring, an alarm) with its picture. */
		void onEvent(SimulatedDevice device, SimulatedDevice.Event event);

		/** A device was switched on or off. */
		void onOnline(SimulatedDevice device, boolean online);
	}

	private static List<SimulatedDevice> _devices = null;
	private static final List<Listener> _listeners = new CopyOnWriteArrayList<Listener>();

	/** Every device of the table, in the file's order. */
	public static synchronized List<SimulatedDevice> devices() {
		if (_devices == null) {
			List<SimulatedDevice> list = new ArrayList<SimulatedDevice>();
			String path = System.getProperty("simulated.devices", "stubs/simulated/devices.txt");
			try (BufferedReader in = new BufferedReader(new FileReader(path))) {
				for (String line; (line = in.readLine()) != null; ) {
					String[] c = line.trim().split("\\s+");
					if (c.length >= 5 && !c[0].startsWith("#")) {
						list.add(new SimulatedDevice(c[0], dash(c[1]), dash(c[2]), dash(c[3]), c[4]));
						if (c.length > 5)
							list.get(list.size() - 1).ap = c[5];
					}
				}
			} catch (IOException e) {
				throw new IllegalStateException("simulated devices: cannot read " + path, e);
			}
			_devices = Collections.unmodifiableList(list);
		}
		return _devices;
	}

	private static String dash(String s) {
		return s.equals("-") ? "" : s;
	}

	/** The device with this DID (or SSID), or null. */
	public static SimulatedDevice find(String did) {
		for (SimulatedDevice d : devices())
			if (d.did.equals(did))
				return d;
		return null;
	}

	/** The devices of one kind ("bell", "camera", "evnet", "tutk", "ap"). */
	public static List<SimulatedDevice> devices(String kind) {
		List<SimulatedDevice> list = new ArrayList<SimulatedDevice>();
		for (SimulatedDevice d : devices())
			if (d.kind.equals(kind))
				list.add(d);
		return list;
	}

	/** Whether ssid is the access point that a device which is on and not set up yet opens. */
	public static boolean isOpenAccessPoint(String ssid) {
		for (SimulatedDevice d : devices())
			if (d.online && d.settingUp() && d.ownAp().equals(ssid))
				return true;
		return false;
	}

	/** The address the devices answer at: this machine, unless the property simulated.host says otherwise. */
	public static String host() {
		return System.getProperty("simulated.host", "127.0.0.1");
	}

	public static void addListener(Listener l) {
		if (!_listeners.contains(l))
			_listeners.add(l);
	}

	public static void removeListener(Listener l) {
		_listeners.remove(l);
	}

	/** Someone presses the bell's button. */
	public static SimulatedDevice.Event ringBell(String did) {
		return raiseAlarm(did, SimulatedDevice.BELL);
	}

	/** The device detects an event of this type (1 motion, 0x22 bell, 0x28 tamper, ...) and reports it. */
	public static SimulatedDevice.Event raiseAlarm(String did, int type) {
		SimulatedDevice d = find(did);
		SimulatedDevice.Event e = d.addEvent(type);
		for (Listener l : _listeners)
			l.onEvent(d, e);
		return e;
	}

	/** Switches a device on or off; its connections drop while it is off. */
	public static void setOnline(String did, boolean online) {
		SimulatedDevice d = find(did);
		d.online = online;
		for (Listener l : _listeners)
			l.onOnline(d, online);
	}
}
