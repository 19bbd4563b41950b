package object.p2pipcam.utils;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;

import com.fendavex.common.WifiUtils;

import java.util.List;

/**
 * The device list's view of the phone's Wi-Fi (over WifiUtils).
 */
public class MyWifiUtils extends WifiUtils {
	public MyWifiUtils(Context context) {
		super(context);
	}

	public String getConnectedSSID() {
		return getCurrentSSID();
	}

	public void WifiOpen() {
		WifiEnabled();
	}

	public void WifiStartScan() {
		_wifiManager.startScan();
	}

	/** WifiManager.WIFI_STATE_*: 3 = enabled. */
	public int WifiCheckState() {
		return _wifiManager.getWifiState();
	}

	public List<ScanResult> getScanResults() {
		return _wifiManager.getScanResults();
	}

	public List<WifiConfiguration> getConfiguration() {
		return _wifiManager.getConfiguredNetworks();
	}

	/** Joins ssid (open when pwd is empty). */
	public static boolean connectToWifi(String ssid, String pwd) {
		return new MyWifiUtils(Pub.getContext()).connect(ssid, pwd);
	}
}
