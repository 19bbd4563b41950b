package com.fendavex.common;

import android.content.Context;
import android.net.Uri;

import com.fendavex.utils.LogUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import object.p2pipcam.utils.Pub;

/**
 * The camera's HTTP CGI (port: setting "cgi_port" in prefs "system", 80 by default).
 */
public class CgiUtils {
	/** Gives the camera at ip the Wi-Fi network to join (keyType as WifiUtils.getKeyType); true on HTTP 200. */
	public boolean ConfigWifi(String ip, String ssid, String password, int keyType) {
		int port = Pub.getContext().getSharedPreferences("system", Context.MODE_PRIVATE).getInt("cgi_port", 80);
		String url = new Uri.Builder().scheme("http").encodedAuthority(ip + ":" + port).path("set_wifi.cgi")
				.appendQueryParameter("ssid", ssid).appendQueryParameter("key", password)
				.appendQueryParameter("keytype", String.valueOf(keyType))
				.appendQueryParameter("user", "admin").appendQueryParameter("pwd", "admin").build().toString();
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			int code = conn.getResponseCode();
			conn.disconnect();
			return code == HttpURLConnection.HTTP_OK;
		} catch (IOException e) {
			LogUtil.i("CgiUtils", "ConfigWifi: " + e);
			return false;
		}
	}
}
