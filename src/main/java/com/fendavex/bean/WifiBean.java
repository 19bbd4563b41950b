/*
 * Holds the Wi-Fi settings exchanged by getWifiParam and setWifiParam: an enable switch, network
 * name, auth type, WPA key and mode. The key is a plain String, and the setters accept any value.
 */
package com.fendavex.bean;

/**
 * Wi-Fi settings of a camera.
 */
public class WifiBean
{
	private int enable;
	private String ssid;
	private int authtype;
	private String wpa_psk;
	private int mode;

	public int getEnable() { return enable; }
	public void setEnable(int enable) { this.enable = enable; }
	public String getSsid() { return ssid; }
	public void setSsid(String ssid) { this.ssid = ssid; }
	public int getAuthtype() { return authtype; }
	public void setAuthtype(int authtype) { this.authtype = authtype; }
	public String getWpa_psk() { return wpa_psk; }
	public void setWpa_psk(String wpa_psk) { this.wpa_psk = wpa_psk; }
	public int getMode() { return mode; }
	public void setMode(int mode) { this.mode = mode; }
}
