package com.fendavex.common;

import android.content.Context;
import android.net.Uri;

import com.fendavex.utils.LogUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import object.easyview.idoorphone.R;
import object.p2pipcam.utils.Pub;

/**
 * The camera's HTTP CGI (port: setting "cgi_port" in prefs "system", by default the cgi_port resource).
 */
public class CgiUtils {
	/** Gives the camera at ip the Wi-Fi network to join (keyType as WifiUtils.getKeyType); true on HTTP 200. */
	public boolean ConfigWifi(String ip, String ssid, String password, int keyType) {
		Context ctx = Pub.getContext();
		int port = ctx.getSharedPreferences("system", Context.MODE_PRIVATE).getInt("cgi_port", Integer.parseInt(ctx.getString(R.string.cgi_port)));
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
