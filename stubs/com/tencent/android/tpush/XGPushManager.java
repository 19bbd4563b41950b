/*
 * Stand-in for the Tencent XG push SDK's XGPushManager. No XG server runs here: registerPush hands
 * the callback a device token made on this device.
 */
package com.tencent.android.tpush;

import android.content.Context;

import java.util.UUID;

public class XGPushManager {
	private static String token = null;

	public static synchronized void registerPush(Context context, XGIOperateCallback callback) {
		if (token == null)
			token = UUID.randomUUID().toString().replace("-", "");
		callback.onSuccess(token, 0);
	}
}
