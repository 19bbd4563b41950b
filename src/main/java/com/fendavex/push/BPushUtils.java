/*
 * Registers the app with the Baidu push service using the API key from resources, then sends the
 * push service a tag list built from the IDs of the stored cameras. start turns on debug logging
 * and starts push work before it calls update. update can also be called alone to rebuild the tag
 * list from the current cameras.
 */
package com.fendavex.push;

import android.content.Context;
import android.util.Log;

import com.baidu.android.pushservice.PushManager;
import com.baidu.android.pushservice.PushSettings;
import com.fendavex.ppcs.PPCSCamera;

import java.util.ArrayList;
import java.util.List;

import object.easyview.idoorphone.R;
import object.p2pipcam.utils.DataBaseHelper;
import object.p2pipcam.utils.Pub;

public class BPushUtils {
	
	public static void start(Context c)
	{
		// 开启支持debug模式的日志
    	PushSettings.enableDebugMode(c, true);
    	// 以apikey的方式登录
    	final String apikey = c.getString(R.string.bpush_api_key);
    	PushManager.startWork(c, 0, apikey);
    	
    	update(c);
	}
	
	public static void update(Context c)
	{
    	List<String> list = new ArrayList<String>();
    	List<PPCSCamera> cameras = DataBaseHelper.getCameras(c);
    	for(PPCSCamera cam : cameras)
    	{
    		String did = cam.getID();
    		int state = Pub.getDeviceState(c, did);
    		// Cameras whose state from Pub.getDeviceState is 5, 8 or 9 get no tag, so they are
    		// left out of the list sent by setTags.
    		if(state == 5 || state == 8 || state == 9)
        	{
        		Log.i("BPush", "can't addTag:"+did+" state:"+state);
        		continue;
        	}
    		Log.i("BPush", "addTag:"+did);
    		list.add(did);
    	}
    	
    	// 设置标签集合
    	Log.i("BPush", "setTags");
    	PushManager.setTags(c, list);
    	
    	Log.i("BPush", "listTags");
    	// listTags only sends a request here; nothing is read back in this method.
    	PushManager.listTags(c);
	}
}
