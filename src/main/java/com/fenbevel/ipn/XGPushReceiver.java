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
	public void onRegisterResult(Context arg0, int arg1,
			XGPushRegisterResult arg2) {

	}
	@Override
	public void onSetTagResult(Context arg0, int arg1, String arg2) {

	}
	@Override
	public void onTextMessage(Context arg0, XGPushTextMessage arg1) {
		Log.i(TAG,"onTextMessage");
	}
	@Override
	public void onUnregisterResult(Context arg0, int arg1) {

	}
	@Override
	public void onDeleteTagResult(Context arg0, int arg1, String arg2) {
		Log.i(TAG,"onDeleteTagResult");
	}

	@Override
	public void onNotifactionClickedResult(Context arg0,XGPushClickedResult result) {
		Log.i(TAG,"onNotifactionClickedResult");
		String customContent = result.getCustomContent();
		int pos = customContent.indexOf("");
		if(pos>0){
			String did = customContent.substring(pos, pos+11);
			CameraApplication Application = (CameraApplication)arg0.getApplicationContext();
        	int count = Application.getCameraList().count();
        	for (int i = 0; i < count; i++) {
        		EVBaseCamera camera = Application.getCameraList().getCamera(i);
        		String camera_id = camera.getID();
        		String sub_id = camera_id.substring(0, 11);
    			if(did.equals(sub_id)){
    				Log.i(TAG,"onNotifactionClickedResult, find sub_id:" + sub_id);
    				Intent in = new Intent();
    				in.setAction("object.ipcam.client.pushinforeceiver"); 
    				in.putExtra("cameraid", camera_id);
    				arg0.sendBroadcast(in);
    			}
    		}
		}
	}

	@Override
	public void onNotifactionShowedResult(Context arg0,XGPushShowedResult arg1) {
		String customContent = arg1.getCustomContent();
		int pos = customContent.indexOf("");
		if(pos>0){
			String did = customContent.substring(pos, pos+11);
			CameraApplication Application = (CameraApplication)arg0.getApplicationContext();
        	int count = Application.getCameraList().count();
        	for (int i = 0; i < count; i++) {
        		EVBaseCamera camera = Application.getCameraList().getCamera(i);
        		String camera_id = camera.getID();
        		String sub_id = camera_id.substring(0, 11);
    			if(did.equals(sub_id)){
    				Intent in = new Intent();
    				in.setAction("object.ipcam.client.pushinforeceiver"); 
    				in.putExtra("cameraid", camera_id);
    				arg0.sendBroadcast(in);
    			}
    		}
		}
		Log.i(TAG,"onNotifactionShowedResult:" + arg1.getCustomContent());
	}

}
