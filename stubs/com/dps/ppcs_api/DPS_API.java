/*
 * Stand-in for the DPS push SDK (com.dps.ppcs_api.DPS_API, a native library in the original) and
 * the DPS notify server it reaches, which lives in this process. The server hands out tokens and
 * keeps, per token, the notifications that the WiPN push server (stubs/shadows/ShadowNDT_API)
 * posts for it; RecvNotify long-polls them. GetLastAliveTime gives the seconds since the server
 * was last heard from (a waiting RecvNotify hears from it each second).
 */
package com.dps.ppcs_api;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class DPS_API {
	public static final int ERROR_NotInitialized = -1;
	public static final int ERROR_TimeOut = -3;
	private static volatile boolean _initialized = false;
	private static volatile long _lastAlive = 0;
	private static final Map<String, BlockingQueue<String>> _queues = new ConcurrentHashMap<String, BlockingQueue<String>>();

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

	/** Waits up to timeoutMs for a notification to token; writes its JSON text and length. */
	public static int DPS_RecvNotify(String token, byte[] buf, int[] size, int timeoutMs) {
		BlockingQueue<String> queue = queue(token);
		for (long end = System.currentTimeMillis() + timeoutMs; _initialized && System.currentTimeMillis() < end; ) {
			_lastAlive = System.currentTimeMillis();
			String message;
			try {
				message = queue.poll(Math.min(1000, end - _lastAlive), TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return ERROR_TimeOut;
			}
			if (message != null) {
				byte[] text = message.getBytes();
				size[0] = Math.min(text.length, size[0]);
				System.arraycopy(text, 0, buf, 0, size[0]);
				return 0;
			}
		}
		size[0] = 0;
		return _initialized ? ERROR_TimeOut : ERROR_NotInitialized;
	}

	public static int DPS_GetLastAliveTime(int[] seconds) {
		if (!_initialized)
			return -1;
		seconds[0] = (int) ((System.currentTimeMillis() - _lastAlive) / 1000);
		return 0;
	}

	/** The server's side: the push server posts a notification (JSON text) for token. */
	public static void post(String token, String json) {
		queue(token).add(json);
	}

	private static BlockingQueue<String> queue(String token) {
		BlockingQueue<String> queue = _queues.get(token);
		if (queue == null) {
			_queues.putIfAbsent(token, new LinkedBlockingQueue<String>());
			queue = _queues.get(token);
		}
		return queue;
	}
}
