/*
 * Starts DPSService on boot or on a connectivity change unless auto-run is turned off. A boot
 * broadcast first sets auto-run to 1, so a boot always proceeds. On a connectivity change the
 * service is started unless both Wi-Fi and mobile are disconnected. The service receives the
 * log-to-file setting and the triggering action.
 */
package object.p2pwificam.clientActivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fendavex.camera.CameraApplication;
import com.fendavex.camera.CameraList;
import com.fendavex.dps.DPSService;
import com.fendavex.utils.LogUtil;

import object.p2pipcam.utils.Pub;

public class BootupReceiver extends BroadcastReceiver {
	public static final String CONNECT_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
	public static final String BOOT_ACTION = "android.intent.action.BOOT_COMPLETED";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		CameraApplication cameraApplication = (CameraApplication) context.getApplicationContext();
		CameraList cameraList = cameraApplication.getCameraList();
		// The camera count is only logged here.
		LogUtil.i("Bootup", String.format("Action:%s %d", action, cameraList.count()));
		
		if (BOOT_ACTION.equals(action)) //开机启动
			Pub.setAutoRun(context, 1);
		
		// Because boot has just stored 1, only other actions can stop at this check.
		if (Pub.getAutoRun(context) == 0) {
			LogUtil.i("Bootup", String.format("Action:%s not auto run", action));
			return;
		}

		// 网络切换时启动守护进程
		if (CONNECT_ACTION.equals(action)) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		    NetworkInfo.State wifiState = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
		    // A Wi-Fi-only tablet has no mobile network: it counts as disconnected.
		    NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		    NetworkInfo.State mobileState = mobile == null ? NetworkInfo.State.DISCONNECTED : mobile.getState();
			
			LogUtil.i("Bootup", String.format("WiFi State:%s Mobile State:%s", wifiState.toString(), mobileState.toString()));
			// Any other state of either network, such as CONNECTING, still lets the service start.
			if ((wifiState == NetworkInfo.State.DISCONNECTED) && (mobileState == NetworkInfo.State.DISCONNECTED))
				return;
		}
		// Other actions pass straight through to starting the service once auto-run is on.
		Intent service = new Intent(context, DPSService.class);
		service.putExtra("WriteLog", Pub.getSaveLogFile(context));
		service.putExtra("Action", action);
		context.startService(service);
				
	}

	private void startNDTService(Context context) {
		if (!Pub.get_event_notification(context)){
		}
	}
}
