/*
 * Receives a broadcast and only writes a log line; the intent is never read.
 */
package com.fendavex.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fendavex.utils.LogUtil;

public class NDTAlarmReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		LogUtil.i("NDTAlarm", "onReceive");
	}

}
