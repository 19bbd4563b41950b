/* Stand-in for the Baidu push SDK's PushSettings: the debug-log switch. */
package com.baidu.android.pushservice;

import android.content.Context;

public class PushSettings {
	static boolean debug = false;

	public static void enableDebugMode(Context context, boolean enable) {
		debug = enable;
	}
}
