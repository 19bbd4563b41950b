package com.fendavex.common;

/**
 * A camera found by CamUtils' LAN search: its ID and the address it answered from.
 */
public class EV_NetInfo {
	public String ID;
	public String IP;
}
