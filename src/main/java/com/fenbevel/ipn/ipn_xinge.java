/*
 * Keeps push subscriptions in step with network and screen state. Init registers with XG push,
 * initializes the native iPN library and starts a check that reschedules itself every 5 seconds on
 * the Handler. Each check re-registers while no XG token exists; once one does, it calls
 * subscribeDevices or unSubscribeDevices only when the wanted state differs from isSubscribe. For
 * a device, a subscribe token is read from that device's SharedPreferences file or queried
 * natively, then used to subscribe the XG token. The returned subscriber ID is stored for a later
 * unsubscribe.
 */
package com.fenbevel.ipn;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import com.fendavex.common.WifiUtils;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import object.p2pipcam.utils.Pub;

public class ipn_xinge {
	private static final String TAG = "";
	private String EventName = "DoorBell";
	private String InitString = "";
	private String gAESKey = "0123456789ABCDEF";
	private String appName = "idoorphone";
	private final String SUB_TOKEN	= "subscribe_token";
	/**
	 * Set asynchronously by the registerPush callback. Null means no successful registration yet,
	 * which blocks subscribing.
	 */
	private String mXinGeToken = null;
	private Context _context = null;
	private boolean isSubscribe = false;
	public ipn_xinge(){
		
	}
	public void Init(Context context){
		_context = context;
		SharedPreferences setsubtoken = _context.getSharedPreferences(SUB_TOKEN,
				0);
		setsubtoken.edit().putString("SUBTOKEN", "").commit();
		registerPush();
		iPN_API.iPN_Initialize(InitString, gAESKey);
		// The first check runs 5 seconds later, by which time the asynchronous registration may
		// have delivered a token.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				checkNetState();
			}
		}, 5000);
	}
	
	private void registerPush(){
		XGPushManager.registerPush(_context, new XGIOperateCallback(){
			@Override
			public void onSuccess(Object data, int flag) {
				// Example: XG token abc123 becomes idoorphone:android:abc123, the address later
				// passed to iPN_Subscribe_XinGe.
				mXinGeToken = appName + ":" + "android" + ":" + (String)data;
				Log.d(TAG, TAG + mXinGeToken);
				System.out.println(TAG + mXinGeToken);
			}
			@Override
			public void onFail(Object data, int errCode, String msg) {
			}
		});
	}
	
	/**
	 * Off Wi-Fi the result is true unless the app is in the foreground with the screen on; on
	 * Wi-Fi it is false. Example: mobile data, app in foreground, screen off gives true.
	 */
	private boolean isNeedSubscribe(){
		boolean ret = false;
		if(!WifiUtils.checkWifiConnection(_context)){
			ret = true;
			if (Pub.isAppOnForeground(_context)) {
				PowerManager pm = (PowerManager) _context.getSystemService(Context.POWER_SERVICE);
	    		boolean isScreenOn = pm.isScreenOn();//如果为true，则表示屏幕“亮”了，否则屏幕“暗”了。
	    		if(isScreenOn)
	    		{ 
	    			ret = false;
	    			return false;
	    		} 
	    		else
	    		{ 
	    			ret = true;
	    		}
			}
		}
		else
		{
			ret = false;
		}
		
		return ret;
	}

	/**
	 * A no-argument Handler binds to the Looper of the constructing thread, so this object must be
	 * created on a Looper thread, and the checks run there.
	 */
	private Handler handler = new Handler() {};
	private void checkNetState(){
		if(mXinGeToken == null){
			registerPush();
		}
		// Checked again instead of using else, because registration completes asynchronously. A
		// token requested just above may still be null, and the decision then waits for the next
		// tick.
		if(mXinGeToken != null){
			if(isNeedSubscribe()){
				if(!isSubscribe){
					subscribeDevices();
					isSubscribe = true;
				}
			}
			else{
				if(isSubscribe){
					unSubscribeDevices();		
					isSubscribe = false;
				}
			}
		}
		// Reschedules unconditionally, and no code in this class removes the callback, so polling
		// continues while the Handler's thread lives.
		handler.postDelayed(new Runnable() {
            @Override  
            public void run() {
            	checkNetState();
            }

        }, 5000);

	}
	
	private void subscribeDevices(){
	}
	private void subscribeDevice(String did){
		SharedPreferences setting = _context.getSharedPreferences(did,
				0);
		String subscribeToken = setting.getString("SUBSCRIBETOKEN", null);
		// A cached token is reused. Only a miss goes to the native query, which also caches its
		// result on success.
		if (subscribeToken == null) {
			try {
				subscribeToken = querySubscribeToken(did);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		if (subscribeToken != null) {
			subscribeXinGe(did, subscribeToken);
		}
	}
	
	private void unSubscribeDevices(){
	}
	private void unSubscribeDevice(String did){
		SharedPreferences setting = _context.getSharedPreferences(did,
				0);
		String subscribeToken = setting.getString("SUBSCRIBETOKEN", null);
		// Unsubscribing never queries: without a cached token there is nothing to undo.
		if (subscribeToken != null) {
			unSubscribeXinGe(did, subscribeToken);
		}
	}
	  private String querySubscribeToken(String did)throws UnsupportedEncodingException {
	      	SharedPreferences setting = _context.getSharedPreferences(did, 0);
	      	// Zero-filled so the token's end can be found as the first zero byte.
	      	byte[] token = new byte[iPN_API.iPN_PROTO_TOKEN_SIZE];  
	      	Arrays.fill(token,(byte)0);
	          String QueryTokenPassword;
	      	int result = iPN_API.iPN_Error_TimeOut;
	      	String subToken = null;
	      	subToken = did;
	      	QueryTokenPassword = subToken;
	      	iPN_API.iPN_Debug( -1, "./debug.log");
	      	iPN_API.iPN_Initialize(InitString,gAESKey);
	          System.out.println("did="+did);
	          System.out.println("EventName="+EventName);
	          System.out.println("QueryTokenPassword="+QueryTokenPassword);
	          result = iPN_API.iPN_QueryToken(did,EventName,QueryTokenPassword,token,gAESKey);
	          int i=0;
	          // i stops at the first zero byte, or is 160 if none. Example: 40 token bytes
	          // followed by zeros give a 40-character string.
	          for(i=0;i<token.length;i++){
	          	if(token[i]==0){
	          		break;
	          	}
	          }
	          final String subscribeToken = new String(token,0,i,"US-ASCII");
	    	      switch(result)
	    	      {
	    		   case iPN_API.iPN_Error_Success:		  
	    		   {
	    			   System.out.println("iPN_Query_Token Succeed!\n");
	    			   System.out.println("The return subscribeToken="+subscribeToken);
	    				setting.edit().putString("SUBSCRIBETOKEN", subscribeToken).commit();
	    		   }
	    		   break;
	    		   default:
	    		   {
	    			   System.out.println(""+result);
	    		   	// Any nonzero status discards the decoded bytes and reports failure as null.
	    		   	return null;
	    		   }      		   
	    	      }
	    	      return subscribeToken;    	      
	      }
	  private int subscribeXinGe(String did, String subscribeToken) {
			SharedPreferences setting = _context.getSharedPreferences(did, 0);
			int ret = iPN_API.iPN_Error_QueryTokenPassword_Or_NotOpen;
			// Saved before the XG token check, so it persists even when the method then returns
			// -1.
			setting.edit().putString("TOKEN", subscribeToken).commit();
			String subToken = _context.getSharedPreferences(SUB_TOKEN, 0).getString("SUBTOKEN", null);
			System.out.println("subToken+" + subToken);
			System.out.println("subscribeToken+" + subscribeToken);
			if(mXinGeToken == null){
				return -1;
			}
			System.out.println(TAG + mXinGeToken);
			int mXinGeId = 0;
			System.out.println(TAG + mXinGeId);
			int SubscriberID[] = new int[1];
			SubscriberID[0] = mXinGeId;
			iPN_API.iPN_Initialize(InitString, gAESKey);
			System.out.println("subscribeToken="+subscribeToken +""+ gAESKey +""+ mXinGeToken + "---SubscriberID:" + SubscriberID[0]);
			// The subscribe token fills the DeviceID parameter and the composed XG token fills
			// Address.
			ret = iPN_API.iPN_Subscribe_XinGe(subscribeToken, gAESKey, mXinGeToken, SubscriberID);
			if (ret != iPN_API.iPN_Error_Success) {
				System.out.println("iPN_Subscribe_XinGe Failed!\n");
				System.out.println(""+ret);
				log("iPN_Subscribe_XinGe Failed!");
			} else {
				Log.d(TAG,"iPN_Subscribe_XinGe Succeed!" + SubscriberID[0]);
				System.out.println("iPN_Subscribe_XinGe Succeed!\n");
				System.out.println("The return SubscriberID=" + SubscriberID[0]);
				// unSubscribeXinGe reads this ID back. A value of 0 there means nothing to
				// unsubscribe.
				setting.edit().putInt("XINGEID", SubscriberID[0]).commit();
			}			
			// Maps failure codes to log text. Success and unlisted codes log nothing here.
			switch (ret) {
			case iPN_API.iPN_Error_QueryTokenPassword_Or_NotOpen:
				log("QueryTokenPassword Or NotOpen!");
				break;
			case iPN_API.iPN_Error_Connect_Error:
				log("Connect Error!");
				break;
			case iPN_API.iPN_Error_TimeOut:
				log("TimeOut!");
				break;
			case iPN_API.iPN_Error_Already_Posted:
				log("Already Posted!");
				break;
			case iPN_API.iPN_Error_Already_Subscribed:
				log("Already Subscribed!");
				break;
			case iPN_API.iPN_Error_Already_Published:
				log("Already Published!");
				break;
			case iPN_API.iPN_Error_Table_NotExist:
				log("Table NotExist!");
				break;
			case iPN_API.iPN_Error_Internal_Error:
				log("Internal Error!");
				break;
			case iPN_API.iPN_Error_SubscriberID_NotExist:
				log("SubscriberID NotExist!");
				break;
			case iPN_API.iPN_Error_Event_NotExist:
				log("Event NotExist!");
				break;
			case iPN_API.iPN_Error_Event_Exist:
				log("Event Exist!");
				break;
			case iPN_API.iPN_Error_Max_Event:
				log("Max Event!");
				break;
			case iPN_API.iPN_Error_Invalid_Token:
				log("Invalid Token!");
				break;
			case iPN_API.iPN_Error_Invalid_AuthCode:
				log("Invalid AuthCode!");
				break;
			}
			return ret;
		}
		private int unSubscribeXinGe(String did, String subscribeToken) {
			SharedPreferences setting = _context.getSharedPreferences(did, 0);
			int ret = iPN_API.iPN_Error_QueryTokenPassword_Or_NotOpen;
			if(subscribeToken == null){
				log("Invalid Token!");
				return -1;
			}
			System.out.println("subscribeToken="+subscribeToken);
			int mXinGeId = setting.getInt("XINGEID", 0);
			// 0 is the default when no ID was saved, and the value left by a previous successful
			// unsubscribe, so the native call is skipped.
			if (mXinGeId == 0){
				return -1;
			}
			System.out.println(TAG + mXinGeId);
			int unSubscriberID[] = new int[1];
			unSubscriberID[0] = mXinGeId;
			iPN_API.iPN_Debug( -1, "./debug.log");
			iPN_API.iPN_Initialize(InitString, gAESKey);
			ret = iPN_API.iPN_UnSubscribe_XinGe(subscribeToken, gAESKey,unSubscriberID[0]);
			if (ret != iPN_API.iPN_Error_Success) {
				System.out.println("");
				System.out.println(""+ret);
			} else {
				Log.d(TAG,"iPN_UnSubscribe_XinGe Succeed!" + unSubscriberID[0]);
				System.out.println("");
				System.out.println("The return unSubscriberID=" + unSubscriberID[0]);
				// Resetting to 0 makes a repeat call return -1 early instead of unsubscribing the
				// same ID twice.
				setting.edit().putInt("XINGEID", 0).commit();
			}
			return ret;
		}
		
		private void log(String string) {
			System.out.println("xinge:" + string);
		}
}
