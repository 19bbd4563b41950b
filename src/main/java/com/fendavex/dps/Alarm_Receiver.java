/*
 * Handles the repeating broadcast that DPSService schedules. It optionally turns on file logging
 * from the "save_log" preference, then asks the DPS library how long ago the connection was last
 * alive. When the query fails or the value exceeds 35, it starts DPSService with the connectivity
 * action, which makes the service tear down and rebuild its DPS connection.
 */
package com.fendavex.dps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.dps.ppcs_api.DPS_API;
import com.fendavex.utils.LogUtil;

public class Alarm_Receiver extends BroadcastReceiver {
    @Override
    public void onReceive( Context context, Intent intent )
    {

        SharedPreferences spf = context.getSharedPreferences("system", Context.MODE_PRIVATE);
        boolean isWriteLog = spf.getBoolean("save_log",false);
        Log.i("DPS","isWriteLog:"+isWriteLog);
        if(isWriteLog) {
            LogUtil.writeLogToFile(true);
            LogUtil.setLogFileName(context.getPackageName());
        }
        int[] LastAliveTime=new int[1];
        int ret = DPS_API.DPS_GetLastAliveTime(LastAliveTime);
        LogUtil.i("DPS","DPS_GetLastAliveTime, ret:" +ret+" time:"+LastAliveTime[0]);
        // The value is written into the one-element array as an out-parameter. The threshold of 35
        // sits just above the 30-second alarm period set in DPSService.SetAlarm.
        if(ret == -1 || LastAliveTime[0]>35) {
            Intent dpsService = new Intent(context, DPSService.class);
            dpsService.putExtra("WriteLog", isWriteLog);
            // This action makes onStartCommand deinitialize DPS and clear dps_init, so the receive
            // loop calls DPS_Init again on its next pass.
            dpsService.putExtra("Action", android.net.ConnectivityManager.CONNECTIVITY_ACTION);
            context.startService(dpsService);
        }
    }
}
