/*
 * Routes XG push notifications to cameras in the app. Registration, tag and unsubscribe results
 * are ignored, and text messages and tag deletions are only logged. When a notification is shown
 * or clicked, an 11-character device key is cut from its custom content and compared with the
 * first 11 characters of each camera ID in the application's camera list. Every match sends a
 * broadcast carrying the full camera ID.
 */
package com.fenbevel.ipn;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fendavex.camera.CameraApplication;
import com.fendavex.camera.EVBaseCamera;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

public class XGPushReceiver extends XGPushBaseReceiver{
	private static final String TAG = "";
	@Override
	public void onRegisterResult(Context context, int errorCode,
			XGPushRegisterResult result) {

	}
	@Override
	public void onSetTagResult(Context context, int errorCode, String tag) {

	}
	@Override
	public void onTextMessage(Context context, XGPushTextMessage message) {
		Log.i(TAG,"onTextMessage");
	}
	@Override
	public void onUnregisterResult(Context context, int errorCode) {

	}
	@Override
	public void onDeleteTagResult(Context context, int errorCode, String tag) {
		Log.i(TAG,"onDeleteTagResult");
	}

	@Override
	public void onNotifactionClickedResult(Context context,XGPushClickedResult result) {
		Log.i(TAG,"onNotifactionClickedResult");
		// Custom content must be non-null, since indexOf is called on it directly.
		String customContent = result.getCustomContent();
		int pos = customContent.indexOf("");
		// Only a marker found after position 0 counts. The 11 characters starting at it form the
		// key, so at least 11 characters must follow or substring throws.
		if(pos>0){
			String did = customContent.substring(pos, pos+11);
			CameraApplication application = (CameraApplication)context.getApplicationContext();
        	int count = application.getCameraList().count();
        	// There is no break after a match, so every camera sharing the 11-character prefix
        	// gets its own broadcast.
        	for (int i = 0; i < count; i++) {
        		EVBaseCamera camera = application.getCameraList().getCamera(i);
        		String camera_id = camera.getID();
        		// Every camera ID needs at least 11 characters, or substring throws and ends the
        		// loop.
        		String sub_id = camera_id.substring(0, 11);
    			if(did.equals(sub_id)){
    				Log.i(TAG,"onNotifactionClickedResult, find sub_id:" + sub_id);
    				Intent in = new Intent();
    				// Receivers of this action get the full camera ID under the cameraid extra,
    				// not the prefix.
    				in.setAction("object.ipcam.client.pushinforeceiver"); 
    				in.putExtra("cameraid", camera_id);
    				context.sendBroadcast(in);
    			}
    		}
		}
	}

	@Override
	public void onNotifactionShowedResult(Context context,XGPushShowedResult result) {
		// Same matching and broadcast as the clicked handler, so a displayed notification already
		// routes the camera ID before any tap.
		String customContent = result.getCustomContent();
		int pos = customContent.indexOf("");
		if(pos>0){
			String did = customContent.substring(pos, pos+11);
			CameraApplication application = (CameraApplication)context.getApplicationContext();
        	int count = application.getCameraList().count();
        	for (int i = 0; i < count; i++) {
        		EVBaseCamera camera = application.getCameraList().getCamera(i);
        		String camera_id = camera.getID();
        		String sub_id = camera_id.substring(0, 11);
    			if(did.equals(sub_id)){
    				Intent in = new Intent();
    				in.setAction("object.ipcam.client.pushinforeceiver"); 
    				in.putExtra("cameraid", camera_id);
    				context.sendBroadcast(in);
    			}
    		}
		}
		Log.i(TAG,"onNotifactionShowedResult:" + result.getCustomContent());
	}

}
