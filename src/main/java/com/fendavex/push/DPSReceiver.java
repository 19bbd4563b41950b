/*
 * Turns a DPS push broadcast into an app event. It reads the message text and the optional extras,
 * works out the alarm type, the event time in seconds and the device ID, and then hands the event
 * to Pub.onEvent if WiPNUtils reports a DPS subscription for that device. When no alarm type can
 * be found, the message is only logged.
 */
package com.fendavex.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.fendavex.dps.WiPNUtils;
import com.fendavex.utils.LogUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

import object.p2pipcam.utils.Pub;

public class DPSReceiver extends BroadcastReceiver {
	private static final String ILLEGAL_UNLOCK = " Open door failed ";
	private static final String OPEN_DOOR = " Open door success ";
	private static final String DOORBELL_ALARM = " Bell ";
	private static final String DEVICE_DESTROY = " Tamper ";
	private static final String MOTION_ALARM = " Motion Detection ";

	/**
	 * AlarmStrings and AlarmTypes are parallel arrays, so prefix i maps to type i; each prefix
	 * includes its leading and trailing space.
	 */
	private static final String[] AlarmStrings = { ILLEGAL_UNLOCK, OPEN_DOOR, DOORBELL_ALARM, DEVICE_DESTROY, MOTION_ALARM };
	private static final Integer[] AlarmTypes = { 0x103, 0x101, 0x22, 0x28, 0x1 };
	
	//content=DID Date Time Notification
	@Override
	public void onReceive(Context context, Intent intent) {
		//从DPS端获取到的消息内容
		String content = intent.getStringExtra("content");
		// Each numeric extra falls back to -1 when it is absent, and -1 is what the later checks
		// test for.
		int send_period = intent.getIntExtra("send_period", -1);
		//单位为秒的时间戳
		int event_time = intent.getIntExtra("event_time", -1);
		int event_type = intent.getIntExtra("event_type", -1);
		String did = intent.getStringExtra("did");
		// A DPS message carries no index, record or file ID, so these are always passed on as -1.
		int event_index = -1,event_record=-1,file_id = -1;
		
		//分析 content 字符串拿到 event_type
		if(event_type == -1){
			// The loop does not break on a match. For example, " Bell CAM01 ..." sets event_type
			// to 0x22 and leaves "CAM01 ..."; the remaining prefixes are then tested against that
			// stripped text.
			for(int i=0; i<AlarmStrings.length; ++i) {
				String alarm_str = AlarmStrings[i];
				if(content.startsWith(alarm_str)) {
					event_type = AlarmTypes[i];
					content = content.substring(alarm_str.length());
				}
			}
		}
		
		// With no event_type extra and no matching prefix, the broadcast is dropped after logging.
		if (event_type == -1) {
			LogUtil.i("DPS", String.format("onReceive unkown alarm:%s", content));
		}
		else {
			
			//分析 content 字符串拿到 did。
			String[] values = content.split(" ");
			// After stripping, the text follows "DID Date Time Notification", so values[0] is the
			// DID, values[1] the date and values[2] the time.
			LogUtil.i("DPS", "content:"+content+" length:"+values.length+" send_period:"+send_period+" event_time:"+event_time);
			// The time is parsed from the text only when the event_time extra is missing.
			if (event_time<0) {
				if(values.length>=3){
					String strDate = values[1] + " " + values[2];
					// Parsing uses the default time zone; on a ParseException, event_time stays -1
					// and the event is still processed.
					DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					try {
						Date t = df.parse(strDate);
						event_time = (int)(t.getTime()/1000);
					} catch (ParseException e) {
						e.printStackTrace();
					}
				} else {
					// With fewer than three tokens, today's date is joined to values[1] as the
					// time, or to the current time when only the DID is present.
					GregorianCalendar calendar = new GregorianCalendar();
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
					String strDate = dateFormat.format(calendar.getTime())+" "+(values.length>1 ? values[1] : new SimpleDateFormat("HH:mm:ss").format(calendar.getTime()));
					DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					try {
						Date t = df.parse(strDate);
						event_time = (int)(t.getTime()/1000);
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			}
			// A did extra takes precedence over the first token of the text.
			if(TextUtils.isEmpty(did)) {
				did = values[0];
			}
			if(WiPNUtils.getSubState(context, did, "DPS") > 0) {
				LogUtil.i("DPS", String.format("onReceive %s index:%d type:%d time:%d file_id:%d", 
						did, event_index, event_type, event_time, file_id));
				
				// 6 * 60 * 60 = 21600 seconds, so a send_period of 21600 or more is logged but not
				// dispatched; a missing extra (-1) always passes.
				if(send_period < 6 * 60 * 60)
					Pub.onEvent(context, did, event_index, event_type, event_record, event_time, file_id, send_period);
			}
			else {
				LogUtil.i("DPS", String.format("onReceive unsub %s index:%d type:%d time:%d file_id:%d", 
						did, event_index, event_type, event_time, file_id));
			}
		}
	}

}
