// Stand-in for the TUTK IOTC SDK (com.tutk.IOTC): one device found by a LAN search (NUL-padded UID and IP).
package com.tutk.IOTC;

public class st_LanSearchInfo {
	public byte[] UID;
	public byte[] IP;
	public int port;
}
