package com.fendavex.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's Wi-Fi: scanning, joining a device's access point and going back to the network the
 * phone was on when this object was made (the home network).
 */
public class WifiUtils {
	protected WifiManager _wifiManager;
	private String _ssid;

	public WifiUtils(Context context) {
		_wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		_ssid = getCurrentSSID();
	}

	public static boolean checkWifiConnection(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/** Turns Wi-Fi on if it is off; true once it is on. */
	public boolean WifiEnabled() {
		if (!_wifiManager.isWifiEnabled())
			_wifiManager.setWifiEnabled(true);
		return _wifiManager.isWifiEnabled();
	}

	/** Starts a scan, gives it a second and returns what the phone sees. */
	public List<ScanResult> Scan() {
		_wifiManager.startScan();
		SystemClock.sleep(1000);
		List<ScanResult> results = _wifiManager.getScanResults();
		return results != null ? results : new ArrayList<ScanResult>();
	}

	/** The network the phone is on now, without quotes; "" when none. */
	public String getCurrentSSID() {
		WifiInfo info = _wifiManager.getConnectionInfo();
		String ssid = info != null ? info.getSSID() : null;
		if (ssid == null || ssid.equals(WifiManager.UNKNOWN_SSID))
			return "";
		return ssid.replace("\"", "");
	}

	public int getRssi() {
		WifiInfo info = _wifiManager.getConnectionInfo();
		return info != null ? info.getRssi() : -127;
	}

	/** The home network. */
	public String getSSID() {
		return _ssid;
	}

	/** Security of the home network as the scan shows it: 0 open, 1 WEP, 2 WPA/WPA2. */
	public int getKeyType() {
		List<ScanResult> results = _wifiManager.getScanResults();
		if (results != null) {
			for (ScanResult result : results) {
				if (result.SSID.equals(_ssid))
					return result.capabilities.contains("WPA") ? 2 : (result.capabilities.contains("WEP") ? 1 : 0);
			}
		}
		return 0;
	}

	/** Goes back to the home network. */
	public boolean Connect() {
		return connect(_ssid, null);
	}

	/** Joins an open network (a device's access point); true once the phone is on it. */
	public boolean Connect(String ssid) {
		return connect(ssid, null);
	}

	protected boolean connect(String ssid, String password) {
		if (TextUtils.isEmpty(ssid))
			return false;
		String quoted = "\"" + ssid + "\"";
		int id = -1;
		List<WifiConfiguration> configs = _wifiManager.getConfiguredNetworks();
		if (configs != null) {
			for (WifiConfiguration config : configs) {
				if (quoted.equals(config.SSID))
					id = config.networkId;
			}
		}
		if (id < 0) {
			WifiConfiguration config = new WifiConfiguration();
			config.SSID = quoted;
			if (TextUtils.isEmpty(password))
				config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			else
				config.preSharedKey = "\"" + password + "\"";
			id = _wifiManager.addNetwork(config);
		}
		if (id < 0 || !_wifiManager.enableNetwork(id, true) || !_wifiManager.reconnect())
			return false;
		for (int i = 0; i < 20 && !ssid.equals(getCurrentSSID()); i++)
			SystemClock.sleep(500);
		return ssid.equals(getCurrentSSID());
	}
}
