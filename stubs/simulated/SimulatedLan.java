// Stand-in for what the direct-Wi-Fi cameras (kind evnet) of the simulated network offer on the local
// network, served on this machine: the LAN search, a UDP datagram "EV_SEARCH" that each camera answers
// with its ID, and the camera's HTTP CGI set_wifi.cgi, which gives it the Wi-Fi network to join. A
// camera answers while it is on and reachable: on its own access point until it is given a network,
// then on that network once it has joined it (SimulatedDevice.wifiStatus() 2).
package simulated;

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

	/** The direct-Wi-Fi cameras that are on and reachable. */
	public static List<SimulatedDevice> reachable() {
		List<SimulatedDevice> list = new ArrayList<SimulatedDevice>();
		for (SimulatedDevice d : SimulatedNetwork.devices("evnet"))
			if (d.online && (d.wifiSsid.isEmpty() || d.wifiStatus() == 2))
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
					for (SimulatedDevice d : reachable())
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
		for (SimulatedDevice d : reachable()) {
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
