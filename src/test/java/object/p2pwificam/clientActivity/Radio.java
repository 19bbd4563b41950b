package object.p2pwificam.clientActivity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

import simulated.SimulatedDevice;
import simulated.SimulatedNetwork;

/** The phone's Wi-Fi radio among the simulated devices: the access points in range and the network it is on. */
final class Radio {
	static WifiManager wifi() {
		return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
	}

	/** The phone sees these access points of the device table, each at -40 dBm. */
	static void inRange(String... ssids) {
		List<ScanResult> list = new ArrayList<ScanResult>();
		for (String ssid : ssids) {
			SimulatedDevice ap = SimulatedNetwork.find(ssid);
			ScanResult r = new ScanResult();
			r.SSID = ssid;
			r.level = -40;
			r.capabilities = ap != null && ap.kind.equals("ap") && !ap.pwd.isEmpty() ? "[WPA2-PSK-CCMP][ESS]" : "[ESS]";
			list.add(r);
		}
		shadowOf(wifi()).setScanResults(list);
	}

	static void join(String ssid) {
		WifiConfiguration c = new WifiConfiguration();
		c.SSID = "\"" + ssid + "\"";
		wifi().enableNetwork(wifi().addNetwork(c), true);
		wifi().reconnect();
	}

	static String ssid() {
		return wifi().getConnectionInfo().getSSID().replace("\"", "");
	}
}
