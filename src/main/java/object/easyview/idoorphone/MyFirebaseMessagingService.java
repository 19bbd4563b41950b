/*
 * Receives Firebase Cloud Messaging pushes and, unless Pub.getFCMState reports 0, turns a
 * message's data payload into a broadcast inside this app. onMessageReceived pulls the payload and
 * body fields out of the data map's text form. sendBroadcast then Base64-decodes the payload into
 * comma-separated key:value pairs and copies the known keys into Intent extras. The send delay is
 * measured against the server time reference in WiPNUtils when one is set.
 */
package object.easyview.idoorphone;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;
import android.util.Log;

import com.fendavex.dps.WiPNUtils;
import com.fendavex.utils.LogUtil;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import object.p2pipcam.utils.Pub;
import object.p2pwificam.clientActivity.MainActivity;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

	private static final String TAG = "FCM";


	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Log.d(TAG, "From: " + remoteMessage.getFrom());
		
		// A state of 0 means the message is only logged; any other value processes it.
		int state=Pub.getFCMState(this);
		
		if(state==0)
			Log.d(TAG, "FCM Have OFF:" + (remoteMessage.getNotification() != null ? remoteMessage.getNotification().getBody() : null));
		else{
			// Check if message contains a data payload.
			if (remoteMessage.getData().size() > 0) {
				String data=remoteMessage.getData().toString();
				Log.i(TAG,"payload:"+data);

				// data is the map's text form: {payload=..., body=...}
				String datas[]=data.split(",");
				String payload="";
				String body="";


				// Each piece is tested for payload= before body=, so a piece holding both counts
				// as payload; pieces with neither are ignored and a missing field stays empty.
				for(String s: datas){
					int payload_pos=s.indexOf("payload=");
					int body_pos=s.indexOf("body=");
					if(payload_pos!=-1){
						payload=s.substring(payload_pos+"payload=".length());
					}else if(body_pos!=-1){
						// The body value drops its final character, which for the map's last entry
						// is the closing brace; the payload value runs to the end of its piece.
						body=s.substring(body_pos+"body=".length(),s.length()-1);
					}
				}

				sendBroadcast(payload,body);
			}

			// Check if message contains a notification payload.
			if (remoteMessage.getNotification() != null) {
				Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
			}
		}
	}


	private void sendBroadcast(String payloadEnc,String content){
		Intent it=new Intent("com.fendavex.dps.action.MESSAGE");
		// Limits delivery to receivers in this app's own package.
		it.setPackage(getPackageName());
		it.putExtra("content",content);


		// The decoded bytes are read with the platform default charset.
		String payload_content=new String(Base64.decode(payloadEnc, Base64.DEFAULT));
		Log.i(TAG,"payload_content:"+payload_content);
		String []payloads=payload_content.split(",");

		for(String payload: payloads){
			Log.i(TAG,"payload :"+payload);
			// Only entries that split into exactly two parts are used, so one without a colon or
			// with a colon in its value is skipped; unknown keys are ignored.
			String kv[]=payload.split(":");

			if(kv.length==2){
				String key=kv[0];
				String val=kv[1];

				if(key.equals("UTCT")){
					// parseInt throws NumberFormatException on non-numeric or out-of-int-range
					// text, and nothing here catches it.
					long send_time=Integer.parseInt(val);
					long now_time=System.currentTimeMillis()/1000;
					// Without a server reference, the delay is wall-clock seconds since sending,
					// e.g. now 1012 minus send time 1000 gives 12.
					int send_period=(int) (now_time-send_time);

					if(WiPNUtils.UTCTServerTime!=0){
						long clock_second=SystemClock.elapsedRealtime()/1000;

						// Local seconds on the boot-based clock since UTCTLocalTime, minus server
						// seconds from UTCTServerTime to the send time; e.g. local 500 to 530 is
						// 30 and server 10000 to 10020 is 20, giving 10.
						send_period=(int) ((clock_second-WiPNUtils.UTCTLocalTime)-(send_time-WiPNUtils.UTCTServerTime));

						LogUtil.i(TAG, String.format("local:%d(%d->%d) server:%d(%d->%d) period:%d",
								(clock_second-WiPNUtils.UTCTLocalTime),WiPNUtils.UTCTLocalTime,clock_second,
								(send_time-WiPNUtils.UTCTServerTime),WiPNUtils.UTCTServerTime,send_time,
								send_period));
					}

					// A negative delay, as when the sender's clock runs ahead, is reported as 0.
					if(send_period<0)
						send_period=0;

					it.putExtra("send_period",send_period);

				}else if(key.equals("Time")){
					int event_time=Integer.parseInt(val);
					it.putExtra("event_time",event_time);
					LogUtil.i(TAG,"event_time:"+event_time);
				}else if(key.equals("Type")){
					int eventType=Integer.parseInt(val);
					it.putExtra("event_type",eventType);
				}else  if(key.equals("DID")){
					it.putExtra("did",val);
				}
			}
		}
		
		// The Intent overload inherited from Context, not a recursive call to this method.
		sendBroadcast(it);
	}
	/**
	 * Create and show a simple notification containing the received FCM message.
	 *
	 * @param messageBody FCM message body received.
	 */
	private void sendNotification(String messageBody) {
		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// FLAG_ONE_SHOT lets this PendingIntent be used only once.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_ONE_SHOT);

		Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.app)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(messageBody)
				.setAutoCancel(true)
				.setSound(defaultSoundUri)
				.setContentIntent(pendingIntent);

		NotificationManager notificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// A fixed id of 0 makes each new notification replace the previous one.
		notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
	}
}
