/*
 * Stand-in for the Baidu push SDK's PushManager. No Baidu server runs here: startWork and the tags
 * are kept on this device, and listTags logs them (the app has no Baidu receiver for its answer).
 */
package com.baidu.android.pushservice;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PushManager {
	private static final String TAG = "BaiduPush";
	private static final List<String> tags = new ArrayList<String>();

	public static void startWork(Context context, int loginType, String apiKey) {
		if (PushSettings.debug)
			Log.d(TAG, "startWork type:" + loginType);
	}

	public static synchronized void setTags(Context context, List<String> list) {
		tags.clear();
		tags.addAll(list);
	}

	public static synchronized void listTags(Context context) {
		if (PushSettings.debug)
			Log.d(TAG, "tags:" + tags);
	}
}
