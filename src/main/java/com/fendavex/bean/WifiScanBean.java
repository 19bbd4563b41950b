package com.fendavex.bean;

/**
 * One access point found by a camera's Wi-Fi scan.
 */
public class WifiScanBean
{
	private String ssid;
	private int security;
	private int dbm0;

	public String getSsid() { return ssid; }
	public void setSsid(String ssid) { this.ssid = ssid; }
	public int getSecurity() { return security; }
	public void setSecurity(int security) { this.security = security; }
	public int getDbm0() { return dbm0; }
	public void setDbm0(int dbm0) { this.dbm0 = dbm0; }
}
