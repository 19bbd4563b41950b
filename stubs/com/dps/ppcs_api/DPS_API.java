/*
 * Stand-in for the DPS push SDK (com.dps.ppcs_api.DPS_API, a native library in the original). No
 * DPS server is reached yet: Initialize succeeds, TokenAcquire hands out a token made on this
 * device, RecvNotify waits up to a second and reports a time-out with no message, and
 * GetLastAliveTime gives the seconds since RecvNotify last returned.
 */
package com.dps.ppcs_api;

import java.util.UUID;

public class DPS_API {
	public static final int ERROR_NotInitialized = -1;
	public static final int ERROR_TimeOut = -3;
	private static volatile boolean _initialized = false;
	private static volatile long _lastAlive = 0;

	public static int DPS_Initialize(String server, int port, String aes128Key, int reserved) {
		_initialized = true;
		_lastAlive = System.currentTimeMillis();
		return 0;
	}

	public static String DPS_GetAPIVersion(int[] version) {
		version[0] = 0x01000000;
		return "1.0.0.0";
	}

	public static int DPS_DeInitialize() {
		_initialized = false;
		return 0;
	}

	/** Writes a 32-character token into buf. */
	public static int DPS_TokenAcquire(byte[] buf, int size) {
		byte[] token = UUID.randomUUID().toString().replace("-", "").getBytes();
		System.arraycopy(token, 0, buf, 0, Math.min(token.length, size));
		return 0;
	}

	public static int DPS_RecvNotify(String token, byte[] buf, int[] size, int timeoutMs) {
		if (!_initialized)
			return ERROR_NotInitialized;
		try {
			Thread.sleep(Math.min(timeoutMs, 1000));
		} catch (InterruptedException e) {
		}
		size[0] = 0;
		_lastAlive = System.currentTimeMillis();
		return ERROR_TimeOut;
	}

	public static int DPS_GetLastAliveTime(int[] seconds) {
		if (!_initialized)
			return -1;
		seconds[0] = (int) ((System.currentTimeMillis() - _lastAlive) / 1000);
		return 0;
	}
}
