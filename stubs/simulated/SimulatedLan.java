// Stand-in for what the devices with an access point of their own (direct-Wi-Fi cameras, kind evnet, and
// P2P devices with an ap column) offer on the local network, served on this machine: the LAN search, a
// UDP datagram "EV_SEARCH" that each device answers with its ID, and the device's HTTP CGI set_wifi.cgi,
// which gives it the Wi-Fi network to join. A device answers only the phone on its network
// (SimulatedDevice.onLan): on its own access point until it is given a network, then on that network
// once it has joined it (SimulatedDevice.wifiStatus() 2).
package simulated;

import com.fendavex.common.WifiUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import object.p2pipcam.utils.Pub;

public class SimulatedLan {
	private static DatagramSocket _search = null;
	private static HttpServer _cgi = null;

	/** Starts both services on free ports of this machine, once; returns the search port and the CGI port. */
	public static synchronized int[] start() throws IOException {
		if (_search == null) {
			_search = new DatagramSocket(0);
			Thread t = new Thread(SimulatedLan::answer, "LAN search");
			t.setDaemon(true);
			t.start();
			_cgi = HttpServer.create(new InetSocketAddress(0), 0);
			_cgi.createContext("/set_wifi.cgi", SimulatedLan::setWifi);
			_cgi.start();
		}
		return new int[] { _search.getLocalPort(), _cgi.getAddress().getPort() };
	}

	/** The direct-Wi-Fi cameras that are on and reachable, whatever network the phone is on (the EVNet SDK's session). */
	public static List<SimulatedDevice> reachable() {
		List<SimulatedDevice> list = new ArrayList<SimulatedDevice>();
		for (SimulatedDevice d : SimulatedNetwork.devices("evnet"))
			if (d.online && (d.wifiSsid.isEmpty() || d.wifiStatus() == 2))
				list.add(d);
		return list;
	}

	/** The network the phone is on: its Wi-Fi's SSID, "" when none. */
	public static String phoneNetwork() {
		return new WifiUtils(Pub.getContext()).getCurrentSSID();
	}

	/** The devices with an access point of their own that the phone reaches on its network. */
	private static List<SimulatedDevice> onPhoneNetwork() {
		String network = phoneNetwork();
		List<SimulatedDevice> list = new ArrayList<SimulatedDevice>();
		for (SimulatedDevice d : SimulatedNetwork.devices())
			if (!d.ownAp().isEmpty() && d.onLan(network))
				list.add(d);
		return list;
	}

	private static void answer() {
		byte[] buf = new byte[256];
		while (true) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				_search.receive(p);
				if (new String(buf, 0, p.getLength()).equals("EV_SEARCH"))
					for (SimulatedDevice d : onPhoneNetwork())
						_search.send(new DatagramPacket(d.did.getBytes(), d.did.length(), p.getSocketAddress()));
			} catch (IOException e) {
				return;
			}
		}
	}

	/** ssid, key, keytype, user, pwd: 200 when a camera took the network, 401 when user or password is wrong. */
	private static void setWifi(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		int code = 401;
		for (SimulatedDevice d : onPhoneNetwork()) {
			if (d.login(q.get("user"), q.get("pwd"))) {
				synchronized (d) {
					d.wifiSsid = q.get("ssid");
					d.wifiKey = q.get("key");
					d.wifiAuth = Integer.parseInt(q.get("keytype"));
				}
				code = 200;
			}
		}
		ex.sendResponseHeaders(code, -1);
		ex.close();
	}

	private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
		Map<String, String> q = new HashMap<String, String>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0)
				q.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
		}
		return q;
	}
}
