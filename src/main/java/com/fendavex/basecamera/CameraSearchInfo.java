package com.fendavex.basecamera;

/** A camera found by a LAN search. */
public class CameraSearchInfo {
	public int CameraType;
	public String ID;
	public String IP;
	public int port;
	public String deviceName;
}
