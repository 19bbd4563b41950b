/*
 * Registers and removes push subscriptions for a device ID by sending encrypted text commands
 * through NDT_API. A static Subscribe or UnSubscribe entry point checks the per-device state in
 * the "DPS_SERVICE" SharedPreferences, records a new state and starts a worker thread. The worker
 * takes the class-wide lock and goes on only if network detection reports a server hello
 * acknowledgment. It then builds an instance whose init picks keys, query nodes and app names from
 * the device-ID prefix. Query asks a query node for the subscribe-server list and server time,
 * which Split_String stores in SubDID, SubNum and UTCTServerTime, and subscribe or unSubscribe
 * then sends its command to those servers.
 */
package com.fendavex.dps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.dps.ppcs_api.DPS_API;
import com.fendavex.utils.LogUtil;
import com.jaldario.ppcs_api.NDT_API;
import com.jaldario.ppcs_api.st_NDT_NetInfo;

import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Instances are short-lived: each worker thread creates one, runs init, then Query, then subscribe
 * or unSubscribe, and discards it.
 */
public class WiPNUtils {
	private final static String TAG = "DPS";

	public static void writeLog(boolean isWrite) {
	}

	/**
	 * Fields ending in _1 to _4 form four profiles, and init picks one per device ID by its
	 * prefix: PPCS-, JASCH-, BWLED- or LONG-.
	 */
	private static final String DPS_Server_1 = "203.0.113.10";
	private static final String DPS_AES128Key_1 = "YOUR_DPS_AESKEY1";
	private static final String InitString_1 = "EBGAEIBIKHJJGFJKEOGCFAEPHPMAHONDGJFPBKCPAJJMLFKBDBAGCJPBGOLKIKLKAJMJKFDOOFMOBECEJIMM";
	private static final String AES128Key_1 = "0123456789ABCDEF";

	/**
	 * Query nodes for profile 1; Query asks them in turn for the subscribe-server list.
	 */
	private final String[] QueryDID_1 = { "PPCS-014143-SBKHR",
			"PPCS-014144-RVDKK" };

	private static final String DPS_Server_2 = "203.0.113.10";
	private static final String DPS_AES128Key_2 = "YOUR_DPS_AESKEY1";
	private static final String InitString_2 = "EFGHFDBPKPILGIJBECHIFGEJHMNGDBNKCEEMBPHDACMALBOEDEEADCKJGNOINILJFAMJKHGOOEIKAOCCMLMKMIABJAOAEECIENCBHOFMMFKGFNGB";
	private static final String AES128Key_2 = "0123456789ABCDEF";

	private final String[] QueryDID_2 = { "JASCH-000100-ZUFGW",
			"JASCH-000101-NXGGX",
			"JASCH-000102-XUTNW",
			"JASCH-000103-MZPBB",
			"JASCH-000104-TPWYZ" };
	
	private static final String DPS_Server_3 = "203.0.113.10";
	private static final String DPS_AES128Key_3 = "YOUR_DPS_AESKEY1";
	private static final String InitString_3 = "BDGCBFBNKEIADAJLBDGLBGFGDGMHCMMHCGFAAAGIAPNNONLEHJBACGLBHKPHJPKPAHJBLGHAPOIBBLHNIOIPJKFDMDOMFBDKEEGIDBFCMFOFBAGBBGBOKFIBDBJKBCGKBHFHDHMGCNMGCHFBABGJAONMOMLFHIBBCH";
	private static final String AES128Key_3 = "0123456789ABCDEF";

	private final String[] QueryDID_3 = {	"BWLED-000008-UZZJY",
						"BWLED-000009-NDBCB",
						"BWLED-000015-HYUGF",
						"BWLED-000016-WWXRD",
						"BWLED-000022-NCBSM",
						"BWLED-000023-PKRJL",
						"BWLED-000029-EHYUY",
						"BWLED-000030-ZKNHZ",
						"BWLED-000036-NKKCJ",
						"BWLED-000037-JZZFH"  };
	
	private static final String DPS_Server_4 = "203.0.113.20";
	private static final String DPS_AES128Key_4 = "YOUR_DPS_AESKEY2";
	private static final String InitString_4 = "EBGDEKBKKHJLGHJBEMHGFLEAHENOHPNCHCFLBDCEACJDLLKPDPAJCCPKGFLHIHLEAGNMKNDDPPNJBNDD";
	private static final String AES128Key_4 = "0123456789ABCDEF";

	private final String[] QueryDID_4 = {	"LONG-000003-HSYRH",
						"LONG-000004-ZMYKS",
						"LONG-000005-FZWTD",
						"LONG-000006-HEHDJ"  };
	
	/**
	 * Set by init from the stored token only; init never asks the library for a new one.
	 */
	private String DPS_token;
	/**
	 * InitString and AES128Key start with profile 1 values and keep them when init sees none of
	 * the four prefixes.
	 */
	private String InitString = InitString_1;
	private String AES128Key = AES128Key_1;

	private String[] QueryDID;

	private static String EncDecKey_1 = "YOUR_ENCDEC_KEY1";
	private static String APP_Name_1 = "DPS_JASCH";
	private static String FCM_APP_Name_1 = "idoorphone";
	
	private static String EncDecKey_2 = "YOUR_ENCDEC_KEY2";
	private static String APP_Name_2 = "DPS_JASCH";
	private static String FCM_APP_Name_2 = "EasyRing";
	
	private static String EncDecKey_3 = "YOUR_ENCDEC_KEY3";
	private static String APP_Name_3 = "BW_Pix";
	private static String FCM_APP_Name_3 = "idoorphone";
	
	private static String EncDecKey_4 = "YOUR_ENCDEC_KEY2";
	private static String APP_Name_4 = "wobell";
	private static String FCM_APP_Name_4 = "wobell";

	private WiPN_StringEncDec iPNStringEncDec = new WiPN_StringEncDec();

	private String gEncDecKey = "YOUR_ENCDEC_KEY1";
	/**
	 * These two names are static, so init on any instance changes them for every caller; the
	 * static Subscribe and UnSubscribe read them right after their own init.
	 */
	private static String gAPP_Name = "DPS_JASCH";
	private static String FCM_APP_Name = "idoorphone";
	
	/**
	 * Static and shared by all instances and threads; Subscribe skips a recent subscription only
	 * while UTCTServerTime is nonzero.
	 */
	public static long UTCTServerTime = 0;
	public static long UTCTLocalTime = 0;

	/**
	 * Filled by Split_String, so subscribe and unSubscribe depend on a Query that has already
	 * succeeded on the same instance.
	 */
	private String[] SubDID = null;
	private int SubNum = 0;
	/**
	 * Wall-clock milliseconds of the last decoded reply, used to age the server time before it is
	 * sent back.
	 */
	private long gRecvTime;

	private String DeviceToken = "";

	/**
	 * One lock for the class, so only one worker thread at a time runs network detection, query
	 * and subscribe exchanges.
	 */
	static Lock lock = new ReentrantLock();
			
	/**
	 * Initializes the library with profile 2's init string and key whatever device is used later;
	 * a negative result is only logged.
	 */
	public static void Init(){
		int ret = NDT_API.NDT_PPCS_Initialize(InitString_2, 0, null, AES128Key_2);
		if (ret < 0) {
			Log.i(TAG, "NDT_PPCS_Initialize fail:" + ret);
		} else {
			Log.i(TAG, "NDT_PPCS_Initialize success:" + InitString_2);

			int[] Version = new int[1];
			String s = NDT_API.NDT_PPCS_GetAPIVersion(Version);
			LogUtil.i(TAG, "NDT_PPCS_Version:" + s + " i:" + Version[0]);
		}
	}
	public static void Deinit(){
		Log.i(TAG, "NDT_PPCS_DeInitialize...");
		NDT_API.NDT_PPCS_DeInitialize();
	}
	
	/**
	 * The four prefix checks are independent ifs, but no ID can start with two of these prefixes,
	 * so at most one branch runs. The chosen server and key go into preferences, so getDPSServer
	 * and getDPSAES128Key return the profile of the most recent init.
	 */
	@SuppressLint("NewApi")
	private void init(Context context, String did){
		String DPS_Server = DPS_Server_1;
		String DPS_AES128Key = DPS_AES128Key_1;
		
		_context = context;		
		if(did.startsWith("PPCS-"))
		{
			InitString = InitString_1;
			AES128Key = AES128Key_1;
			QueryDID = QueryDID_1;
			gEncDecKey = EncDecKey_1;
			gAPP_Name = APP_Name_1;
			FCM_APP_Name = FCM_APP_Name_1;
			DPS_Server = DPS_Server_1;
			DPS_AES128Key = DPS_AES128Key_1;
		}
		if(did.startsWith("JASCH-"))
		{
			InitString = InitString_2;
			AES128Key = AES128Key_2;
			QueryDID = QueryDID_2;
			gEncDecKey = EncDecKey_2;
			gAPP_Name = APP_Name_2;
			FCM_APP_Name = FCM_APP_Name_2;
			DPS_Server = DPS_Server_2;
			DPS_AES128Key = DPS_AES128Key_2;
		}
		if(did.startsWith("BWLED-"))
		{
			InitString = InitString_3;
			AES128Key = AES128Key_3;
			QueryDID = QueryDID_3;
			gEncDecKey = EncDecKey_3;
			gAPP_Name = APP_Name_3;
			FCM_APP_Name = FCM_APP_Name_3;
			DPS_Server = DPS_Server_3;
			DPS_AES128Key = DPS_AES128Key_3;
		}
		if(did.startsWith("LONG-"))
		{
			InitString = InitString_4;
			AES128Key = AES128Key_4;
			QueryDID = QueryDID_4;
			gEncDecKey = EncDecKey_4;
			gAPP_Name = APP_Name_4;
			FCM_APP_Name = FCM_APP_Name_4;
			DPS_Server = DPS_Server_4;
			DPS_AES128Key = DPS_AES128Key_4;
		}
		// Passing false only reads the stored token and returns "" if none is stored.
		DPS_token = getToken(context,false);
		SharedPreferences settings = context.getSharedPreferences("DPS_SERVICE", Context.MODE_PRIVATE);
		SharedPreferences.Editor PE = settings.edit();
		PE.putString("DPS_SERVER", DPS_Server);
		PE.putString("DPS_AES128Key", DPS_AES128Key);
		PE.commit();
	}
	/**
	 * Set by init; Split_String and subscribe use it to save times and state, so init must run
	 * before Query.
	 */
	Context _context = null;
	/**
	 * mode is passed as the send mode of every SendToByServer call; count tallies retryable
	 * receive errors and persists between calls on the same instance.
	 */
	private int mode = 1;
	private int count = 0;
	/**
	 * Sends one encrypted command to did and waits for a single reply. It returns the decoded text
	 * up to and including its last '&', or "" if no usable reply arrives; callers treat "" as
	 * failure and move on to the next node.
	 */
	private String SendAndRead(String did, String command) {
		LogUtil.i(TAG, "Send Command,did:"+did+" command:"+command);
		// Sized from the command length: "DID=AB&" has 7 characters, giving 17 zero-filled bytes,
		// and the whole buffer, trailing zeros included, is sent.
		byte[] Enc = new byte[command.length() * 2 + 3];
		Arrays.fill(Enc, (byte) 0);
		iPNStringEncDec.iPN_StringEnc(gEncDecKey.getBytes(), command.getBytes(),
				Enc, Enc.length);
		LogUtil.i(TAG, "NDT_PPCS_SendToByServer... "+InitString+" mode:"+mode+" AES128Key:"+AES128Key);
		int handle = NDT_API.NDT_PPCS_SendToByServer(did, Enc, Enc.length, mode,
				InitString, AES128Key);
		LogUtil.i(TAG, "NDT_PPCS_SendToByServer:" + handle + " "+InitString+" mode:"+mode+" AES128Key:"+AES128Key+" len:"+Enc.length);

		if (handle < 0) {
			LogUtil.i(TAG, "NDT_PPCS_SendToByServer:" + handle + " "+InitString);
			Log.i(TAG, "did:" + did);
		}
		byte[] RecvBuf = new byte[1024 + 256];
		byte[] dest = new byte[1024 + 256];
		int[] Size1 = new int[1];
		Arrays.fill(dest, (byte) 0);
		Arrays.fill(RecvBuf, (byte) 0);
		// Size1 passes the buffer capacity of 1280 bytes to RecvFrom.
		Size1[0] = RecvBuf.length;
		String response = "";
		// keep waiting on errors -27, -29 and -3 until the third one; any other error ends the wait
		while (true) {
			// Each wait lasts up to 30000 ms, so three retryable errors in a row can hold the
			// thread for about 90 seconds.
			int ret = NDT_API.NDT_PPCS_RecvFrom(handle, RecvBuf, Size1, 30000);
			LogUtil.i(TAG, "NDT_PPCS_RecvFrom:" + ret);
			if (ret == 0) {
				Log.i(TAG, "NDT_PPCS_RecvFrom Size1:" + Size1[0]);
				gRecvTime = System.currentTimeMillis();
				iPNStringEncDec.iPN_StringDnc(gEncDecKey.getBytes(), RecvBuf,
						dest, dest.length);
				// dest was zero-filled, so the decoded text ends in NUL characters; cutting after
				// the last '&' drops them. A reply with no '&' gives lastIndexOf -1 and
				// substring(0, 0), so it counts as empty.
				String resp = new String(dest);
				response = resp.substring(0, resp.lastIndexOf("&") + 1);
				Log.i(TAG, "NDT_PPCS_RecvFrom :" + response);
				count = 0;
				break;
			} else if ((ret == NDT_API.NDT_ERROR_NoAckFromDevice || ret == NDT_API.NDT_ERROR_NoPushServerKnowDevice || ret == NDT_API.NDT_ERROR_TimeOut ) ) {
				count++;
				if (count == 3) {
					count = 0;
					System.out.println("Query Fail! ret = " + ret);
					break;
				}
			} else if (NDT_API.NDT_ERROR_RemoteHandleClosed == ret) {
				break;
			} else {
				count = 0;
				System.out.println("Query Fail! ret = " + ret);
				break;
			}
		}
		// Closing happens after every way out of the loop.
		NDT_API.NDT_PPCS_CloseHandle(handle);

		return response;
	}

	/**
	 * Parses a reply of the form "...Subs=N,d1,d2,...,UTCT=0xH&". For "Subs=2,A,B,UTCT=0x5F&",
	 * SubNum is 2, the text between the first comma and the comma before "UTCT=" is "A,B", SubDID
	 * becomes [A, B], and UTCT "0x5F" gives 95. A reply without "Subs=" makes indexOf return -1,
	 * and substring(-1) throws.
	 */
	public void Split_String(String _QSResponse) {
		int index = _QSResponse.indexOf("Subs=");
		String SubscribeServerString = _QSResponse.substring(index);
		System.out.println("SubscribeServerString = " + SubscribeServerString);
		int startNum = SubscribeServerString.indexOf("=");
		int endNum = SubscribeServerString.indexOf(",");
		SubNum = Integer.valueOf(SubscribeServerString.substring(startNum + 1,
				endNum));
		System.out.println("SubNum = " + SubNum);

		int indexUTCT = SubscribeServerString.indexOf("UTCT=");
		String subDidString = SubscribeServerString.substring(endNum + 1,
				indexUTCT - 1);
		Log.i(TAG, "subDidString = " + subDidString);
		SubDID = subDidString.split(",");
		
		int Lastindex = SubscribeServerString.lastIndexOf("&");
		Log.i(TAG, "indexUTCT = " + indexUTCT +" Lastindex = "+Lastindex);
		// The value runs from just past "UTCT=" to the last '&', so UTCT is expected to be the
		// final field.
		String UTCT = SubscribeServerString.substring(indexUTCT + 5, Lastindex);
		System.out.println("UTCT:"+UTCT);
		
		// UTCT is sent as "0x" followed by hex seconds
		UTCTServerTime =Long.parseLong(UTCT.substring(2),16);
		// Seconds since boot from elapsedRealtime, saved with the server time so the two form one
		// recorded pair.
		UTCTLocalTime = SystemClock.elapsedRealtime()/1000;
		saveServerTime(_context,UTCTServerTime);
		saveLocalTime(_context,UTCTLocalTime);
		LogUtil.i(TAG, "UTCT Server:"+UTCTServerTime+" Local:"+UTCTLocalTime);
	}

	/**
	 * Asks the query nodes one at a time, starting after a random index and wrapping, until one
	 * returns a non-empty reply, which is then parsed. With 5 nodes and a random index of 3 the
	 * order is 4, 0, 1, 2, 3. Each node is tried at most once, and the method returns false if
	 * every node gives "".
	 */
	public boolean Query(String did) {
		boolean ret = false;
		byte[] Enc = new byte[256];
		Arrays.fill(Enc, (byte) 0);
		String QueryCommand = "DID=" + did + "&";
		Log.i(TAG, "QueryCommand " + QueryCommand);

		Random random = new Random();
		random.setSeed(System.currentTimeMillis());
		// Masking with 0x7FFFFFFF clears the sign bit, so the modulo result is never negative.
		int index = (random.nextInt() & 0x7FFFFFFF) % (QueryDID.length);

		for (int i = 0; i < QueryDID.length; i++) {
			index = (index + 1) % QueryDID.length;
			String response = SendAndRead(QueryDID[index], QueryCommand);
			if (TextUtils.isEmpty(response)) {
				continue;
			} else {
				LogUtil.i(TAG, "Query respond: " + response);
				Split_String(response);
				ret = true;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Sends the subscribe command to the subscribe servers, starting at a random index: with
	 * SubNum 3 and index 2 the order is 2, 0, 1. The first non-empty reply stops the loop. State 1
	 * is stored only if that reply contains "OK"; otherwise the state left by the caller (2)
	 * stays. The return value is 0 on every path.
	 */
	public int subscribe(String did,int eventCH,String AG,String token,String appName) {
		byte[] Enc = new byte[1024 + 256];
		byte[] RecvBuf = new byte[1024 + 256];
		byte[] dest = new byte[1024 + 256];
		Arrays.fill(Enc, (byte) 0);
		Arrays.fill(RecvBuf, (byte) 0);
		Arrays.fill(dest, (byte) 0);
		int[] size = new int[1];
		int[] size1 = new int[1];
		size[0] = Enc.length;
		size1[0] = RecvBuf.length;
		
		String Command = "DID=" + did +
					"&CH=" + eventCH +
					"&AG="+ AG +
					"&APP="+ appName +
					"&INFO="+ token +"&";
		Random random = new Random();
		random.setSeed(System.currentTimeMillis());
		// SubNum comes from the last Split_String call, so Query must have succeeded on this
		// instance first.
		int index = (random.nextInt() & 0x7FFFFFFF) % (SubNum);
		int i = 0;
		long curTime;
		String SubCommand;
		int sub_index;
		String respond;
		for (i = 0; i < SubNum; i++) {
			curTime = System.currentTimeMillis();
			System.out.println(UTCTServerTime + "   " + gRecvTime);
			// server time advanced by the seconds elapsed since the last reply
			SubCommand = Command
					+ "UTCT=0x"
					+ Long.toHexString((UTCTServerTime + (curTime - gRecvTime) / 1000))
					+ "&" + "ACT=Subscribe&";
			sub_index = (index + i) % SubNum;
			respond = SendAndRead(SubDID[sub_index], SubCommand);
			if(TextUtils.isEmpty(respond))
			{
				continue;
			}else{
				LogUtil.i(TAG, "subscribe success!["+did+"] repond:"+respond);
				if(respond.contains("OK")){
					saveSubState(_context,did,AG,1);
				}
				break;
			}
		}
		
		// i reaches SubNum only when the loop ran to the end without a break, meaning every server
		// returned "".
		if (i == SubNum) {
			LogUtil.i(TAG, "subscribe fail!" + did);
		}
		return 0;
	}

	/**
	 * Builds the same command as subscribe with "ACT=UnSubscribe", but moves index forward before
	 * each send, so the first server tried is index + 1. Any non-empty reply counts as success,
	 * and no state is written because the static caller already stored 0. The return value is 0 on
	 * every path.
	 */
	public int unSubscribe(String did,int eventCH,String AG,String token,String appName) {
		byte[] Enc = new byte[1024 + 256];
		byte[] RecvBuf = new byte[1024 + 256];
		byte[] dest = new byte[1024 + 256];
		Arrays.fill(Enc, (byte) 0);
		Arrays.fill(RecvBuf, (byte) 0);
		Arrays.fill(dest, (byte) 0);
		int[] size = new int[1];
		int[] size1 = new int[1];
		size[0] = Enc.length;
		size1[0] = RecvBuf.length;
		
		String Command = "DID=" + did +
					"&CH=" + eventCH +
					"&AG="+ AG +
					"&APP="+ appName +
					"&INFO="+ token +"&";

		Random random = new Random();
		random.setSeed(System.currentTimeMillis());
		int index = (random.nextInt() & 0x7FFFFFFF) % (SubNum);

		int i = 0;
		long curTime;
		String UnSubCommand;
		String respond;
		for (i = 0; i < SubNum; i++) {
			curTime = System.currentTimeMillis();
			UnSubCommand = Command
					+ "UTCT=0x"
					+ Long.toHexString((UTCTServerTime + (curTime - gRecvTime) / 1000))
					+ "&" + "ACT=UnSubscribe&";
			iPNStringEncDec.iPN_StringEnc(gEncDecKey.getBytes(),
					UnSubCommand.getBytes(), Enc, size[0]);
			index = (index + 1) % SubNum;
			respond = SendAndRead(SubDID[index], UnSubCommand);
			if(!TextUtils.isEmpty(respond))
			{
				LogUtil.i(TAG, "unsubscribe success!"+did+" res:"+respond);
				break;
			}
		}
		if (i == SubNum) {
			LogUtil.i(TAG, "unsubscribe fail!" + did);
		}

		return 0;
	}
	
	/**
	 * Returns the stored token. Only when none is stored and acqure is true does it call
	 * DPS_TokenAcquire with a 48-byte buffer, keep the first 32 bytes as the token and store them.
	 * A nonzero result leaves the returned token as "".
	 */
	@SuppressLint("NewApi")
	public static String getToken(Context context,boolean acqure){
		SharedPreferences settings = context.getSharedPreferences("DPS_SERVICE", Context.MODE_PRIVATE);
		String token = settings.getString("DPS_TOKEN","");
	    if(TextUtils.isEmpty(token)&&acqure){
			byte[] RecvBuf = new byte[48];
			Arrays.fill(RecvBuf, (byte) 0);
			LogUtil.i(TAG,"DPS_TokenAcquire....");
			int ret = DPS_API.DPS_TokenAcquire(RecvBuf, 48);
			if(ret==0)
			{
				token = new String(Arrays.copyOf(RecvBuf, 32));
				LogUtil.i(TAG,"DPS_TokenAcquire:<"+token + ">");
				SharedPreferences.Editor PE = settings.edit();
				PE.putString("DPS_TOKEN", token);
				PE.commit();
			}
		}
	    LogUtil.i(TAG,"get token:<"+token + ">");
	    return token;
	}
	
	/**
	 * Returns the server saved by the most recent init, or "" if init has never run.
	 */
	public static String getDPSServer(Context context){
		SharedPreferences settings = context.getSharedPreferences("DPS_SERVICE", Context.MODE_PRIVATE);
		String server = settings.getString("DPS_SERVER","");
	    return server;
	}
	
	public static String getDPSAES128Key(Context context){
		SharedPreferences settings = context.getSharedPreferences("DPS_SERVICE", Context.MODE_PRIVATE);
		String AES128Key = settings.getString("DPS_AES128Key","");
	    return AES128Key;
	}
	
	/**
	 * Stored per device under "<did>_eventCH"; getEventCH returns 0 when nothing is stored.
	 */
	public static void saveEventCH(Context context,String did,int eventCH){
		SharedPreferences settings = context.getSharedPreferences("DPS_SERVICE", Context.MODE_PRIVATE);
		SharedPreferences.Editor PE = settings.edit();
		PE.putInt(did+"_eventCH", eventCH);
		PE.commit();
	}
	
	public static int getEventCH(Context context,String did){
		SharedPreferences settings = context.getSharedPreferences("DPS_SERVICE", Context.MODE_PRIVATE);
		return settings.getInt(did+"_eventCH", 0);
	}
	
	//state 0:未订阅;1:已订阅;2:处理中
	public static void saveSubState(Context context,String did,String AG,int state){
		// Keys are "<AG>_<did>_SubState" and "<AG>_<did>_SubTS", so each gateway keeps its own
		// state for a device. The timestamp is in seconds since the epoch, stored as an int.
		SharedPreferences settings = context.getSharedPreferences("DPS_SERVICE", Context.MODE_PRIVATE);
		SharedPreferences.Editor PE = settings.edit();
		PE.putInt(AG+"_"+did+"_SubState", state);
		int ts = (int) (System.currentTimeMillis()/1000);
		PE.putInt(AG+"_"+did+"_SubTS", ts);
		PE.commit();
	}
	
	public static int getSubState(Context context,String did,String AG){
		SharedPreferences settings = context.getSharedPreferences("DPS_SERVICE", Context.MODE_PRIVATE);
		return settings.getInt(AG+"_"+did+"_SubState", 0);
	}
	
	/**
	 * Returns 0 when no state has been saved, which makes the one-hour check in Subscribe fail and
	 * forces a new subscription.
	 */
	public static int getSubTS(Context context,String did,String AG){
		SharedPreferences settings = context.getSharedPreferences("DPS_SERVICE", Context.MODE_PRIVATE);
		return settings.getInt(AG+"_"+did+"_SubTS", 0);
	}
	
	/**
	 * These four helpers persist the pair Split_String records; nothing in this class reads the
	 * saved values back.
	 */
	public static void saveServerTime(Context context,long time){
		SharedPreferences settings = context.getSharedPreferences("DPS_SERVICE", Context.MODE_PRIVATE);
		SharedPreferences.Editor PE = settings.edit();
		PE.putLong("ServerTime", time);
		PE.commit();
	}
	
	public static long getServerTime(Context context){
		SharedPreferences settings = context.getSharedPreferences("DPS_SERVICE", Context.MODE_PRIVATE);
		return settings.getLong("ServerTime", 0);
	}
	
	public static void saveLocalTime(Context context,long time){
		SharedPreferences settings = context.getSharedPreferences("DPS_SERVICE", Context.MODE_PRIVATE);
		SharedPreferences.Editor PE = settings.edit();
		PE.putLong("LocalTime", time);
		PE.commit();
	}
	
	public static long getLocalTime(Context context){
		SharedPreferences settings = context.getSharedPreferences("DPS_SERVICE", Context.MODE_PRIVATE);
		return settings.getLong("LocalTime", 0);
	}
	
	/**
	 * Skips the request when the stored state is 1, fewer than 3600 s have passed since it was
	 * stored, and the server time is known in this process. For example, sub_ts 1000 and ts 4000
	 * give 3000 < 3600, so nothing is sent. Otherwise a non-empty token sets state 2 and starts a
	 * worker; an empty token does nothing.
	 */
	public static void Subscribe(Context context,String did,String AG,String token,String APP){
		int state = getSubState(context,did,AG);
		int sub_ts = getSubTS(context,did,AG);
		int ts = (int) (System.currentTimeMillis()/1000);
		LogUtil.i(TAG,"Ready Subscribe:"+did+" sub_ts:"+sub_ts+" ts:"+ts+" UTCT:"+UTCTServerTime+" AG:"+AG);
		if(state==1&&((ts-sub_ts)<3600)&&UTCTServerTime!=0){
			LogUtil.i(TAG,"have Subscribe:"+did+" sub_ts:"+sub_ts+" ts:"+ts+" UTCT:"+UTCTServerTime+" AG:"+AG);
		}else{
			LogUtil.i(TAG,"Subscribe:"+did+" token:"+token+" AG:"+AG);
			if(!TextUtils.isEmpty(token)){
				// State 2 is not checked above, so a second call while a worker is running starts
				// another worker, which waits on the lock.
				saveSubState(context,did,AG,2);
				ThreadSubRun thread = new ThreadSubRun(context,did,AG,token,APP);
				thread.start();
			}
		}
	}
	
	/**
	 * FCM subscriptions use FCM_APP_Name; every other gateway uses gAPP_Name, both as init
	 * selects them for did.
	 */
	public static void Subscribe(Context context,String did,String AG,String token){
		// The throwaway instance is used only for init's side effects on the static app names and
		// the stored server and key.
		new WiPNUtils().init(context, did);
		String APP = gAPP_Name;
		if(AG.equals("FCM"))
		{
			APP = FCM_APP_Name;
		}
		Subscribe(context, did,AG,token,APP);
	}
	
	/**
	 * Uses the stored token without acquiring one and always uses the "DPS" gateway; with no
	 * stored token the five-argument overload does nothing.
	 */
	public static void Subscribe(Context context,String did){
		String token = getToken(context,false);
		Subscribe(context, did,"DPS",token);
	}
	
	/**
	 * Picks the app name the same way as the four-argument Subscribe.
	 */
	public static void UnSubscribe(Context context,String did,String AG,String token){
		new WiPNUtils().init(context, did);
		String APP = gAPP_Name;
		if(AG.equals("FCM"))
		{
			APP = FCM_APP_Name;
		}
		UnSubscribe(context, did,AG,token,APP);
	}
	
	/**
	 * Does nothing when the state is already 0. Otherwise, with a non-empty token, it stores 0
	 * before the worker runs, so the state reads as not subscribed even if every server later
	 * fails to reply.
	 */
	public static void UnSubscribe(Context context,String did,String AG,String token,String app){
		int state = getSubState(context,did,AG);
		if(state==0){
			LogUtil.i(TAG,"have UnSubscribe:"+did);
		}else{
			LogUtil.i(TAG,"UnSubscribe:"+did+" token:"+token);
			if(!TextUtils.isEmpty(token)){
				saveSubState(context,did,AG,0);
				ThreadUnSubRun thread = new ThreadUnSubRun(context,did,AG,token,app);
				thread.start();
			}
		}
	}
	
	/**
	 * Unlike Subscribe, this checks the token before running init, so an empty token skips init
	 * and leaves the stored server and key unchanged.
	 */
	public static void UnSubscribe(Context context,String did){
		String token = getToken(context,false);
		LogUtil.i(TAG,"UnSubscribe:"+did+" token:"+token);
		if(!TextUtils.isEmpty(token)){
			UnSubscribe(context, did,"DPS",token);
		}
	}
	
	/**
	 * Runs network detection with a 2000 ms limit, then init, Query and subscribe with the event
	 * channel stored for the device, all under the class lock. The finally block releases the lock
	 * even if a step throws.
	 */
	static class ThreadSubRun extends Thread {
		String did = "";
		Context _context = null;
		String _AG;
		String _token;
		String _appName;


		ThreadSubRun(Context context,String did,String AG, String token,String appName) {
			super();
			this.did = did;
			_context = context;
			_AG = AG;
			_token = token;
			_appName = appName;
		}

		@Override
		public void run() {
			Log.i(TAG,"ThreadSubRun");
			lock.lock();
			try{
				st_NDT_NetInfo NetInfo = new st_NDT_NetInfo();
				int ret=NDT_API.NDT_PPCS_NetworkDetect(NetInfo,2000);
				Log.i(TAG,"NDT_PPCS_NetworkDetect ret:"+ret+" ack:"+NetInfo.bServerHelloAck);
				if(NetInfo.bServerHelloAck==1)
				{
					WiPNUtils utils = new WiPNUtils(); 
					utils.init(_context, did);
					if(utils.Query(did)){
						int eventCH = getEventCH(_context,did);
						utils.subscribe(did,eventCH,_AG,_token,_appName);
					}
				}
			}finally{
				lock.unlock();
			}
		}
	}

	/**
	 * Same sequence as ThreadSubRun but ends in unSubscribe; no request is sent if detection gets
	 * no hello acknowledgment or Query finds no node.
	 */
	static class ThreadUnSubRun extends Thread {
		String did = "";
		Context _context = null;
		String _AG;
		String _token;
		String _appName;
		
		ThreadUnSubRun(Context context,String did,String AG, String token,String appName) {
			super();
			this.did = did;
			_context = context;
			_AG = AG;
			_token = token;
			_appName = appName;
		}

		@Override
		public void run() {
			Log.i(TAG,"ThreadUnSubRun");
			lock.lock();
			try{
				st_NDT_NetInfo NetInfo = new st_NDT_NetInfo();
				int ret=NDT_API.NDT_PPCS_NetworkDetect(NetInfo,2000);
				Log.i(TAG,"NDT_PPCS_NetworkDetect ret:"+ret+" ack:"+NetInfo.bServerHelloAck);
				if(NetInfo.bServerHelloAck==1)
				{
					WiPNUtils utils = new WiPNUtils(); 
					utils.init(_context, did);
					if(utils.Query(did)){
						int eventCH = getEventCH(_context, did);
						utils.unSubscribe(did,eventCH,_AG,_token,_appName);
					}
				}
			}finally{
				lock.unlock();
			}
		}
	}
}
