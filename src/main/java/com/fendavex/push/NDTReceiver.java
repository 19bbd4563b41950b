/*
 * Forwards an NDT event broadcast to Pub.onEvent, copying the device ID, event type, index, time,
 * record index and file ID from the intent extras.
 */
package com.fendavex.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fendavex.utils.LogUtil;

import object.p2pipcam.utils.Pub;

public class NDTReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		String did = intent.getStringExtra("DID");
		int event_type = intent.getIntExtra("EventType", 0);
		int event_index = intent.getIntExtra("EventIndex", 0);
		int event_time = intent.getIntExtra("EventTime", 0);
		int event_record = intent.getIntExtra("RecordIndex", 0);
		int file_id = intent.getIntExtra("FileID", 0);
		// File logging is switched on before the first log call, so this event's line already goes
		// to the file named after the package.
		if(Pub.getSaveLogFile(context)) {
			LogUtil.writeLogToFile(true);
			LogUtil.setLogFileName(context.getPackageName());
		}
		LogUtil.i("NDT", String.format("onReceive %s index:%d type:%d time:%d record:%d file_id:%d", 
				did, event_index, event_type, event_time,event_record, file_id));
		// Missing numeric extras arrive as 0, not -1 as in DPSReceiver, and send_period is always
		// passed as -1.
		Pub.onEvent(context, did, event_index, event_type, event_record, event_time, file_id, -1);
	}

}
