/*
 * Keeps a push-notification connection open through the native DPS library and relays each
 * received message as an app-scoped broadcast. onCreate starts a receive thread and a 30-second
 * repeating alarm whose receiver restarts the service when the connection goes stale. The receive
 * thread initializes DPS under the service lock, fetches a token and blocks in DPS_RecvNotify for
 * up to 295 seconds. It turns each JSON message into a "com.fendavex.dps.action.MESSAGE" intent
 * and reacts to error codes by reinitializing or refreshing the token. onStartCommand either drops
 * the DPS connection on a connectivity action or promotes the service to the foreground; onDestroy
 * stops the loop, cancels the alarm and deinitializes the library.
 */
package com.fendavex.dps;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.dps.ppcs_api.DPS_API;
import com.fendavex.utils.LogUtil;
import com.example.evdps.R;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class DPSService extends Service {
    private final String TAG = "DPS";
    private static final String DPS_Server_1 = "203.0.113.1";
    private static final String DPS_Server_4 = "203.0.113.4";
    private static final String DPS_AES128Key_1 = "AES128_KEY_PLACEHOLDER_1";
    private static final String DPS_AES128Key_4 = "AES128_KEY_PLACEHOLDER_4";
    /**
     * Taken from the "WriteLog" extra in onStartCommand and copied into the alarm intent by
     * SetAlarm.
     */
    private boolean isWriteLog = false;


    private Handler handler = new Handler();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    Thread readthread;
    Thread alive_thread;
    Thread reinit_thread;

    private int send_ALive_count = 0;
    /**
     * When true, a -1 receive error only waits two seconds instead of calling DPS_Init;
     * runnable_reInit clears it after its retry loop.
     */
    private boolean isReinit = false;
    private static final String CONNECT_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
    /**
     * Set by the receive thread after initialization succeeds, and cleared by onStartCommand on a
     * connectivity action so the next loop pass initializes again.
     */
    private boolean dps_init = false;
    String DPS_token = "";
    Runnable runnable_Recv = new Runnable() {
        ///json format
        private void dealCustomContent(final JSONObject recv_json,final  Intent intent){
            if(!recv_json.isNull("custom_content")){
                String custom_content=null;
                try {
                    custom_content = recv_json.getString("custom_content");
                }catch(JSONException e){
                    e.printStackTrace();
                }
                Log.i(TAG, "DPS_RecvNotify ,custom_content:"+custom_content);
                if(custom_content != null){
                    String payload=null;
                    try{
                        JSONObject json=new JSONObject(custom_content);
                        if(!json.isNull("payload"))
                            payload = json.getString("payload");
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                    if(payload==null)
                        payload=custom_content;
                    // An empty payload leaves the intent without event extras, and the caller
                    // still broadcasts it.
                    if(TextUtils.isEmpty(payload))
                        return ;

                    String payload_content=new String(Base64.decode(payload,Base64.DEFAULT));
                    Log.i(TAG, "DPS_RecvNotify ,payload_content:"+payload_content);
                    String[] key_values=payload_content.split(",");
                    for(String kv:key_values){
                        String[] k_v = kv.split(":");
                        if(k_v.length!=2)
                            continue;
                        String k = k_v[0];
                        String v = k_v[1];
                        if(k.equals("UTCT")){
                            // A non-numeric value here or in the Time, FileID or Type branches
                            // throws NumberFormatException, which escapes dealRecvNotify and is
                            // caught in run, so that message is never broadcast.
                            long  send_time = Integer.parseInt(v);
                            int send_period=(int)(System.currentTimeMillis()/1000-send_time);

                            long  server_time = WiPNUtils.getServerTime(DPSService.this);
                            long  local_time = WiPNUtils.getLocalTime(DPSService.this);
                            long    clock_second = SystemClock.elapsedRealtime()/1000;
                            if(server_time!=0&& clock_second>=local_time) {
                                // With a stored server/local time pair, delay = local seconds
                                // elapsed since sync minus server seconds from sync to send. With
                                // local_time 1000, clock 1100, server_time 5000 and send_time
                                // 5090, that is 100 - 90 = 10.
                                send_period = (int) (clock_second - local_time - (send_time - server_time));
                                LogUtil.i(TAG,String.format("local:%d(%d->%d) server:%d(%d->%d) period:%d",(clock_second - local_time),local_time,clock_second,(send_time - server_time),server_time,send_time,send_period));
                            }
                            // Clock skew can make the delay negative, so it is clamped to zero.
                            if(send_period<0)
                                send_period=0;
                            intent.putExtra("send_period", send_period);
                        }else if(k.equals("Time")){
                            int eventTime = Integer.parseInt(v);
                            intent.putExtra("event_time", eventTime);
                        }else if(k.equals("FileID")){
                            int fileID = Integer.parseInt(v);
                            intent.putExtra("file_id", fileID);
                        }else if(k.equals("Type")){
                            int EventType = Integer.parseInt(v);
                            intent.putExtra("event_type", EventType);
                        }else if(k.equals("DID")){
                            intent.putExtra("did", v);
                        }
                    }

                }

            }
        }
        // Only messages with a "content" field are broadcast; unparseable text is logged and
        // dropped.
        private void dealRecvNotify(String recv_str) throws JSONException {
            LogUtil.i(TAG, "DPS_RecvNotify:" + recv_str);
            JSONObject recv_json = null;
            try {
                recv_json = new JSONObject(recv_str);
            }catch(JSONException e){
                LogUtil.i(TAG, "error JSONObject:" + recv_str);
                e.printStackTrace();
            }
            if(recv_json ==null){
                LogUtil.i(TAG, "customJson is null");
                return;
            }
            if(!recv_json.isNull("content")) {
                Intent intent = new Intent("com.fendavex.dps.action.MESSAGE");
                // Restricting the intent to this package keeps other apps from receiving it.
                intent.setPackage(getPackageName());
                dealCustomContent(recv_json,intent);

                String content  = recv_json.getString("content");

                Log.i(TAG, "DPS_RecvNotify ,content:" + content);
                intent.putExtra("content", content);
                sendBroadcast(intent);
            }else{
                LogUtil.i(TAG, "customJson no content");
            }
        }
        @Override
        @SuppressLint("NewApi")
        public void run() {
            int ret;
            try
            {
                // Size is both an input and an output: it is reset to the buffer capacity before
                // each call, the library writes the received length into it, and run uses that
                // length to cut the string.
                final byte[] Buf=new byte[1408];
                final int[] Size=new int[1];
                WiPNUtils.Init();
                while( RUN_THREAD )
                {

                    // Initialization and the token fetch run under the service monitor. A result
                    // of -2 is accepted like 0, both here and in runnable_reInit.
                    synchronized(DPSService.this) {
                       if(dps_init==false){
                           ret=DPS_Init();
                           if (ret != 0) {
                               if (ret != -2)
                               {
                                   Thread.sleep(1000);
                                   continue;
                               }
                           }
                           dps_init = true;
                           DPS_token = WiPNUtils.getToken(DPSService.this,true);
                       }
                    }
                    Arrays.fill(Buf,(byte)0);
                    Size[0]=Buf.length;
                    LogUtil.i(TAG,"Start DPS_RecvNotify:"+DPS_token);

                    // Blocks for up to 295000 ms, just under five minutes, waiting for one
                    // notification.
                    ret=DPS_API.DPS_RecvNotify(DPS_token, Buf, Size, 295000);
                    if ( ret < 0 )
                    {
                        LogUtil.i(TAG, "DPS DPS_RecvNotify Error:" + ret);
                        // -1 triggers a plain re-init, -11 refreshes the token, and -4 to -8 force
                        // a full deinitialize before initializing again. Every error then sleeps
                        // one second so failures cannot spin the loop.
                        if (-1 == ret)
                        {
                           if(isReinit){
                               Thread.sleep(2000);
                           }else {
                               DPS_Init();
                           }
                        }
                        if (-11 == ret)
                        {
                            DPS_token = WiPNUtils.getToken(DPSService.this,true);
                        }
                        if( (-8 == ret) || (-4 == ret)
                                || (-5 == ret) || (-6 == ret) || (-7 == ret) )
                        {
                            LogUtil.i(TAG, "DPS DPS_RecvNotify Error:" + ret);
                            DPS_API.DPS_DeInitialize();
                            if(RUN_THREAD) {
                                DPS_Init();
                            }
                        }
                        Thread.sleep(1000);
                    }
                    else
                    {
                        // Only the first Size[0] bytes are decoded, using the platform default
                        // charset.
                        String str=new String(Arrays.copyOf(Buf,Size[0]));
                        try {
                            dealRecvNotify(str);
                        }catch(Exception e){
                            LogUtil.i(TAG, "dealRecvNotify Exception:" + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Deinitializes DPS, waits one second, then retries DPS_Init every second until it returns 0
     * or -2 or the service stops, and finally clears isReinit.
     */
    Runnable runnable_reInit = new Runnable() {
        @Override
        public void run() {
            LogUtil.i(TAG,"DPS_DeInitialize....");
            int ret =  DPS_API.DPS_DeInitialize();
            LogUtil.i(TAG,"DPS_DeInitialize:" + ret);
            if(RUN_THREAD) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                while (RUN_THREAD) {
                    ret = DPS_Init();
                    if(ret==0||ret==-2){
                        break;
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                isReinit = false;
            }
        }
    };

    /**
     * Chooses a server and key pair by package name and initializes DPS on port 32750, also
     * logging the library version. It returns -1 without calling the library when either value is
     * empty.
     */
    public int DPS_Init(){
        int ret = -1;
        String packageName = this.getPackageName();
        String DPS_Server=DPS_Server_4;
        String DPS_AES128Key=DPS_AES128Key_4;
        // Packages ending in ".wobell" keep the _4 pair, and every other package uses the _1 pair.
        if(!packageName.endsWith(".wobell")){
            DPS_Server = DPS_Server_1;
            DPS_AES128Key = DPS_AES128Key_1;
        }

        if(!TextUtils.isEmpty(DPS_AES128Key)&&!TextUtils.isEmpty(DPS_Server)) {
            LogUtil.i(TAG, "DPS_Initialize....server:" + DPS_Server);

            ret = DPS_API.DPS_Initialize(DPS_Server, 32750, DPS_AES128Key, 0);

            LogUtil.i(TAG, "DPS_Initialize:" + ret + " server:" + DPS_Server);
            int[] versionNumber = new int[1];
            String Version = DPS_API.DPS_GetAPIVersion(versionNumber);

            LogUtil.i(TAG, "DPS_Version:" + Version + " i:" + versionNumber[0]);
        }
        return ret;
    }
    @SuppressLint("NewApi")
    public void SetAlarm() {
        stopAlarm();
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        long triggerAtTime = SystemClock.elapsedRealtime();
        Intent alarmintent = new Intent(DPSService.this, Alarm_Receiver.class);
        alarmintent.putExtra("msg", "send_alive");
        alarmintent.putExtra("isWriteLog", isWriteLog);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(DPSService.this, 0, alarmintent, 0);
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                triggerAtTime, 30 * 1000, pendingIntent);
        LogUtil.i(TAG,"DPSService SetAlarm");
    }

    public void stopAlarm(){
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent alarmintent = new Intent(DPSService.this, Alarm_Receiver.class);

        // Intent matching ignores extras, so this PendingIntent matches the one SetAlarm
        // registered with the same receiver and request code 0.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(DPSService.this, 0, alarmintent, 0);
        alarmManager.cancel(pendingIntent);
    }
    /**
     * RUN_THREAD is the loop flag shared by the receive and reInit runnables: true from onCreate,
     * false from onDestroy. haveForeground limits startForeground to one call per service
     * instance.
     */
    Boolean RUN_THREAD=false;
    Boolean haveForeground=false;
    @SuppressLint("NewApi")
    @Override
    public void onCreate() {
        LogUtil.v(TAG,"DPSService onCreate");
        super.onCreate();
        LogUtil.setLogFileName(this.getPackageName());
        RUN_THREAD=true;
        readthread = new Thread(runnable_Recv);
        readthread.start();
        haveForeground=false;
        SetAlarm();
    }

    @Override
    @SuppressLint("NewApi")
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.i(TAG,"onStartCommand intent:"+intent);
        if(intent!=null){
            isWriteLog = intent.getBooleanExtra("WriteLog",false);
            LogUtil.writeLogToFile(isWriteLog);
            String action  = intent.getStringExtra("Action");
            LogUtil.i(TAG,"action:"+action);
            if(android.net.ConnectivityManager.CONNECTIVITY_ACTION.equals(action)){
                if(dps_init==true) {
                    int ret =  DPS_API.DPS_DeInitialize();
                    LogUtil.i(TAG, "DPS_ReInitialize:" + ret);
                    dps_init=false;
                }
                return START_STICKY;
            }
        }

        LogUtil.setLogFileName(this.getPackageName());
        if(!haveForeground) {
            haveForeground=true;
            PackageManager pm = getApplication().getPackageManager();
            ApplicationInfo appInfo = getApplication().getApplicationInfo();

            getApplication().getApplicationInfo().loadIcon(getPackageManager());
            Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            Notification.Builder builder = new Notification.Builder(this);
            PendingIntent contentIntent=PendingIntent.getActivity( this,0,
                    LaunchIntent,0);
            builder.setContentIntent(contentIntent);
            builder.setSmallIcon(appInfo.icon);
            builder.setContentTitle(appInfo.loadLabel(pm).toString());
            Notification notification = builder.build();
            // The notification id passed is the launcher drawable's resource id, which is non-zero
            // as startForeground requires.
            startForeground(R.drawable.ic_launcher, notification);
        }
        //如果Service被终止，当资源再次充足时会自动尝试创建
        return START_STICKY;
    }


    @Override
    public void onDestroy(){
        LogUtil.i(TAG,"DPSService onDestroy");
        // The flag is cleared before the interrupt so the loop cannot start another iteration. The
        // alarm is cancelled so Alarm_Receiver stops restarting the service, and only then is the
        // library torn down.
        RUN_THREAD=false;
        readthread.interrupt();
        readthread = null;
        stopAlarm();

        int ret =  DPS_API.DPS_DeInitialize();
        LogUtil.i(TAG,"DPS_DeInitialize:" + ret);
        WiPNUtils.Deinit();
        haveForeground=false;
        super.onDestroy();
    }
}
