/*
 * Subscribes an FCM registration token to push notifications for device DIDs over the NDT/PPCS
 * library. A query server, picked from QueryDID, returns a list of subscribe servers and a server
 * time, which Split_String stores in SubNum, SubDID and UTCTServerTime. Subscribe, unsubscribe and
 * check commands then go, encrypted, to one of those servers, and each reply refreshes the server
 * time. A query has to succeed before any of these commands can be sent, because SubNum stays 0
 * until then. The public wrappers start a new thread per call, and the synchronized methods run
 * one at a time on the singleton.
 */
package com.fendavex.dps;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.jaldario.ppcs_api.NDT_API;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Subscribes and unsubscribes devices for FCM push notifications through the WiPN
 * query and subscribe servers.
 **/
public class FCMUtil {

    /**
     * Sent as the APP= field of every subscribe, unsubscribe and check command; it is public and
     * static, so it can be changed before those commands are built.
     */
    public static String gAPP_Name = "idoorphone";
    private static final String KEY_DID = "fcm_did";
    private static final String TAG = "FCMUtil";
    /**
     * Created by the first getInstance call and kept for the life of the process; the context
     * passed to later calls is ignored.
     */
    private static FCMUtil instance;
    private boolean ndtInitSuccess;
    /**
     * Server time taken from the hex UTCT= field of the last reply; the code adds whole seconds of
     * local elapsed time to it.
     */
    private long UTCTServerTime;
    private String fcmToken;
    private DIDServerQueryThread queryDIDServerThread;
    private boolean querySuccess;
    /**
     * Local time in milliseconds at which the last reply was decoded; paired with UTCTServerTime
     * to estimate the current server time.
     */
    private long gRecvTime;
    private String aes128key = "YOUR_AES128_KEY";
    private String initString = "YOUR_NDT_INIT_STRING";
    /**
     * Query server DIDs that WiPN_Query tries in rotation.
     */
    private final String[] QueryDID = {"EXMPL-000100-AAAAA", "EXMPL-000101-BBBBB", "EXMPL-000102-CCCCC", "EXMPL-000103-DDDDD", "EXMPL-000104-EEEEE"};
    /**
     * Encrypts every outgoing command and decrypts every reply, always with gEncDecKey.
     */
    private WiPN_StringEncDec iPNStringEncDec = new WiPN_StringEncDec();
    private String gEncDecKey = "YOUR_ENC_DEC_KEY";
    private String AG_Name = "FCM";
    /**
     * Event channel, sent as CH= and compared with the channels listed by the check reply.
     */
    private long gEventCH = 0;
    /**
     * DID to channel string, rebuilt from the List= field of each decoded check reply.
     */
    Map<String, String> gSubscribed_DID_CH = new HashMap<String, String>();
    /**
     * One retry counter shared by every receive loop; each exit path resets it to 0, so no count
     * carries over to the next request.
     */
    int count = 0;
    private int QueryHandle = -1;
    private int SubHandle = -1;
    private String QSResponse = "";
    private String SubServerResponse = "";
    /**
     * Subscribe server DIDs and the count taken from the query reply; SubNum 0 means no query has
     * succeeded in this process.
     */
    private String[] SubDID = null;
    private int SubNum = 0;
    private String gDID = "";
    private int mode = 1;
    /**
     * Result of the last checkQueryServer run; it starts at -1, so the first subscribe always runs
     * a query.
     */
    private int initRet = -1;
    /**
     * Set true only when the check reply lists this DID on gEventCH, and cleared at the start of
     * each check.
     */
    private boolean gDID_Subscribed = false;
    private Context context;

    /**
     * Runs setup, so NDT initialization and the token read happen once, when the singleton is
     * built.
     */
    private FCMUtil(Context context) {
        this.context = context;
        setup();
    }

    public static FCMUtil getInstance(Context context) {
        if (instance == null)
            instance = new FCMUtil(context);
        return instance;
    }

    /**
     * The request blocks on network receives of several seconds each, so it runs on its own
     * thread; the synchronized subscribe method makes concurrent calls queue one after another.
     */
    public void subscribeFCM(final String did, final String regToken) {
        new Thread() {
            @Override
            public void run() {
                WiPN_Subscribe(did, regToken);
            }
        }.start();
    }

    public void unSubscribeFCM(final String did, final String regToken) {
        new Thread() {
            @Override
            public void run() {
                WiPN_UnSubscribe(did, regToken);
            }
        }.start();
    }

    /**
     * Any result other than SUCCESS counts as unsupported, including results that the user could
     * resolve.
     */
    public static boolean checkPlayServices(Context context) {
        boolean supported = true;
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            Log.i(TAG, "This device does not support Google Play Services. Push notifications are not supported");
            supported = false;
        }
        return supported;
    }

    /**
     * Copies the stored set before adding to it, since Android requires that the set returned by
     * getStringSet not be modified; adding a DID that is already stored leaves the set unchanged.
     */
    public void saveDID(String did) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(KEY_DID, Context.MODE_PRIVATE);
        Set<String> dids = new HashSet<String>(prefs.getStringSet(KEY_DID, new HashSet<String>()));
        dids.add(did);
        prefs.edit().putStringSet(KEY_DID, dids).commit();
    }

    /**
     * Sends an unsubscribe for each DID saved by saveDID using the current token; with no saved
     * DIDs or an empty or null token nothing is sent, and the saved set is not cleared.
     */
    public void unSubscribeAllFCM() {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(KEY_DID, Context.MODE_PRIVATE);
        final Set<String> dids = prefs.getStringSet(KEY_DID, new HashSet<String>());
        final String regToken = FirebaseInstanceId.getInstance().getToken();
        if (dids.size() > 0 && !TextUtils.isEmpty(regToken)) {
            new Thread() {
                @Override
                public void run() {
                    for (String did : dids) {
                        WiPN_UnSubscribe(did, regToken);
                    }
                }
            }.start();
        }
    }

    /**
     * Created on the first call only; later calls return the same thread, which keeps the DID from
     * that first call whatever did they pass.
     */
    private DIDServerQueryThread getDidServerQueryThread(String did) {
        if (queryDIDServerThread == null) {
            queryDIDServerThread = new DIDServerQueryThread(did);
        }
        return queryDIDServerThread;
    }

    /**
     * The token is read once here and used by checkQueryServer; an AlreadyInitialized result
     * counts as success, so initialization done elsewhere in the process does not block the
     * queries.
     */
    private void setup() {
        fcmToken = FirebaseInstanceId.getInstance().getToken();
        QSResponse = "";
        if (!ndtInitSuccess) {
            int ret = NDT_API.NDT_PPCS_Initialize(initString, 0, null, aes128key);
            if (ret != NDT_API.NDT_ERROR_NoError && ret != NDT_API.NDT_ERROR_AlreadyInitialized) {
                updateLog("NDT_PPCS_Initialize fail, ret:" + ret + ", 请查看 NDT 错误码");
            } else {
                updateLog("NDT_PPCS_Initialize Success initString:" + initString);
                ndtInitSuccess = true;
            }
        }
    }

    /**
     * Queries for the subscribe server list and then checks what this token is subscribed to,
     * unsubscribing anything that is not this DID on gEventCH. The Subs= test needs the marker
     * after the start of the reply, since index 0 fails the > 0 check.
     */
    private synchronized int checkQueryServer(String did) {
        int ret = -1;
        if (ndtInitSuccess && did.length() > 0) {
            ret = WiPN_Query(did, QueryDID);
            if (ret >= 0) {
                if (QSResponse.indexOf("Subs=") > 0) {
                    Split_String(QSResponse);
                    querySuccess = true;
                } else {
                    updateLog("WiPN_Query fail, ret:" + ret + ", 请查看错误码");
                    updateLog(QSResponse);
                }
            } else {
                updateLog("WiPN_Query fail, ret:" + ret + ", 请查看错误码");
            }
        }
        // querySuccess is never reset, so after one successful query the check runs even when this
        // query failed, using the server list stored earlier.
        if (querySuccess) {
            ret = WiPN_ChkSubscribe(did, fcmToken);
            if (ret >= 0) {
                Set<String> keys = gSubscribed_DID_CH.keySet();
                Iterator<String> t = keys.iterator();
                while (t.hasNext()) {
                    String key = t.next();
                    String value = gSubscribed_DID_CH.get(key);
                    // A channel value that is not a number makes parseInt throw
                    // NumberFormatException. Every other entry is sent an UnSubscribeAll for its
                    // DID; this runs under the lock already held, since synchronized locks are
                    // reentrant.
                    if (key.equals(did) && Integer.parseInt(value) == gEventCH) {
                        updateLog("DID:" + did + ", EventCH:" + gEventCH + " 已订阅.");
                        gDID_Subscribed = true;
                    } else {
                        WiPN_UnSubscribe(key, fcmToken);
                    }
                }
            } else {
                updateLog("WiPN_ChkSubscribe fail, ret:" + ret + ", 请查看 NDT 错误码");
            }
        }
        // ret comes from the check when it ran, otherwise from the query, so a query handle of 0
        // or more can be stored here even when no check ran.
        initRet = ret;
        return ret;
    }

    /**
     * Example: from "Subs=2,A,B,UTCT=0x1F&" the count is the text between '=' and the first comma
     * (2), the list lies between that comma and the comma before UTCT= ("A,B"), and the time is
     * "0x1F" read as hex after its first two characters, giving 31. SubNum comes from the count,
     * not from the list length. A missing marker makes substring throw.
     */
    public void Split_String(String _QSResponse) {
        Log.v(TAG, "Split_String:" + _QSResponse);
        int index = _QSResponse.indexOf("Subs=");
        String SubscribeServerString = _QSResponse.substring(index);
        System.out.println("SubscribeServerString = " + SubscribeServerString);
        int startNum = SubscribeServerString.indexOf("=");
        int endNum = SubscribeServerString.indexOf(",");
        SubNum = Integer.valueOf(SubscribeServerString.substring(startNum + 1, endNum));
        System.out.println("SubNum = " + SubNum);
        int indexUTCT = SubscribeServerString.indexOf("UTCT=");
        String subDidString = SubscribeServerString.substring(endNum + 1, indexUTCT - 1);
        System.out.println("subDidString = " + subDidString);
        SubDID = subDidString.split(",");
        //UTCT
        int Lastindex = SubscribeServerString.lastIndexOf("&");
        String UTCT = SubscribeServerString.substring(indexUTCT + 5, Lastindex);
        System.out.println("UTCT:" + UTCT);
        UTCTServerTime = Long.parseLong(UTCT.substring(2), 16);
    }

    /**
     * Sends the encrypted "DID=...&" to one query server, waits for its reply and stores the
     * decoded text in QSResponse. It returns the send handle, not the receive result, so callers
     * test QSResponse, which keeps its earlier text when no reply arrives.
     */
    public int WiPN_Query(String _Device_DID, String[] _QS_DID) {
        QueryHandle = -1;
        String QueryCommand = "DID=" + _Device_DID + "&";
        updateLog("QueryCommand: " + QueryCommand);

        // Twice the command length plus three, zero-filled; the whole buffer is sent, not just the
        // encoded bytes.
        byte[] Enc = new byte[QueryCommand.length() * 2 + 3];
        Arrays.fill(Enc, (byte) 0);

        iPNStringEncDec.iPN_StringEnc(gEncDecKey.getBytes(), QueryCommand.getBytes(), Enc, Enc.length);

        Random random = new Random();
        random.setSeed(System.currentTimeMillis());
        // The mask clears the sign bit so the modulo is never negative; the loop steps forward
        // before each send, so with five servers a start of 4 tries server 0 first and goes on to
        // servers 1, 2, 3 and 4.
        int index = (random.nextInt() & 0x7fffffff) % (_QS_DID.length);
        // If every SendTo fails, QueryHandle stays negative and the query ends after one round of
        // the server list.
        while (true) {
            if (QueryHandle < 0) {
                for (int i = 0; i < _QS_DID.length; i++) {
                    index = (index + 1) % (_QS_DID.length);
                    QueryHandle = NDT_API.NDT_PPCS_SendTo(_QS_DID[index], Enc, Enc.length, mode);
                    updateLog("NDT_PPCS_SendTo QS_DID=" + _QS_DID[index] + " data=" + new String(Enc) + " ret=" + QueryHandle);
                    if (QueryHandle >= 0) {
                        break;
                    }
                }
                if (QueryHandle < 0) {
                    break;
                }
            } else {
                updateLog("NDT_PPCS_SendTo() ret = " + QueryHandle);
                byte[] RecvBuf = new byte[1280];
                byte[] dest = new byte[1280];
                int[] Size1 = new int[1];
                Arrays.fill(RecvBuf, (byte) 0);
                Size1[0] = RecvBuf.length;
                // Later receive retries reuse the same handle and do not send the query again.
                int ret = NDT_API.NDT_PPCS_RecvFrom(QueryHandle, RecvBuf, Size1, 10000);
                updateLog("NDT_PPCS_RecvFrom ret=" + ret);
                if (ret == 0) {
                    gRecvTime = System.currentTimeMillis();
                    iPNStringEncDec.iPN_StringDnc(gEncDecKey.getBytes(), RecvBuf, dest, dest.length);
                    // Returns null when the decrypted buffer has no zero byte.
                    QSResponse = getAvailableString(dest);
                    if (QSResponse != null) {
                        Log.v(TAG, "QSResponse:" + QSResponse);
                    }
                    count = 0;
                    break;
                } else if (ret == NDT_API.NDT_ERROR_NoAckFromDevice || ret == NDT_API.NDT_ERROR_NoPushServerKnowDevice || ret == NDT_API.NDT_ERROR_TimeOut) {
                    // retryable errors: give up after 3 attempts
                    count++;
                    if (count == 3) {
                        count = 0;
                        updateLog("Query Fail! ret = " + ret);
                        break;
                    }
                } else if (NDT_API.NDT_ERROR_RemoteHandleClosed == ret) {
                    updateLog("QueryServer already call CloseHandle().");
                    break;
                } else {
                    count = 0;
                    updateLog("Query Fail! ret = " + ret);
                    break;
                }
            }
        }
        // Reached on every exit, including when no send succeeded and the handle is still
        // negative.
        NDT_API.NDT_PPCS_CloseHandle(QueryHandle);
        return QueryHandle;
    }

    /**
     * Returns -1 once any reply is decoded, whether RET is OK or not, and 0 when no server replied
     * or no server list exists.
     */
    public synchronized int WiPN_Subscribe(final String did, final String token) {
        // Runs the query first while initRet is not positive. WiPN_ChkSubscribe returns 0 on
        // success, so a zero result also repeats the query on every call. Without a subscribe
        // server list (SubNum 0) nothing can be sent.
        if (initRet <= 0) {
            gDID = did;
            checkQueryServer(did);
        }
        if (SubNum == 0) {
            return 0;
        }
        int i;
        byte[] Enc = new byte[1280];
        byte[] RecvBuf = new byte[1280];
        byte[] dest = new byte[1280];
        Arrays.fill(Enc, (byte) 0);
        Arrays.fill(RecvBuf, (byte) 0);
        Arrays.fill(dest, (byte) 0);
        // Size1 and size are one-element arrays so the native call can write back a length.
        int[] size = new int[1];// 命令长度 int型
        int[] size1 = new int[1];// 接收缓冲区的长度 int型
        size[0] = Enc.length;
        size1[0] = RecvBuf.length;
        String Command = "DID=" + did + "&CH=" + gEventCH + "&AG=" + AG_Name + "&APP=" + gAPP_Name + "&INFO=" + token + "&ACT=Subscribe&";
        Log.v(TAG, Command);
        Random random = new Random();
        random.setSeed(System.currentTimeMillis());
        // Same rotation as in the query: the first server tried is the one after the random start.
        int index = (random.nextInt() & 0x7fffffff) % (SubNum);
        for (i = 0; i < SubNum; i++) {
            long curTime = System.currentTimeMillis();
            System.out.println(UTCTServerTime + "   " + gRecvTime);
            // Estimated server time: e.g. UTCTServerTime 31 and 4500 ms since the last reply give
            // 31 + 4 (integer division) = 35, sent as "UTCT=0x23&".
            String SubCommand = Command + "UTCT=0x" + Long.toHexString(UTCTServerTime + (curTime - gRecvTime) / 1000) + "&";
            System.out.println(SubCommand);
            // Enc is not cleared between servers; the encoder writes into it with the full
            // 1280-byte size, and all 1280 bytes are sent.
            iPNStringEncDec.iPN_StringEnc(gEncDecKey.getBytes(), SubCommand.getBytes(), Enc, size[0]);
            index = (index + 1) % (SubNum);
            SubHandle = NDT_API.NDT_PPCS_SendTo(SubDID[index], Enc, Enc.length, mode);//sendto()
            updateLog("NDT_PPCS_SendTo ret=" + SubHandle);
            if (SubHandle >= 0) {
                while (true) {
                    // size1 is not reset between receives, so each retry passes whatever length
                    // the previous call left in it.
                    int ret = NDT_API.NDT_PPCS_RecvFrom(SubHandle, RecvBuf, size1, 5000);
                    updateLog("NDT_PPCS_RecvFrom ret=" + ret);
                    if (ret == 0) {
                        gRecvTime = System.currentTimeMillis();
                        iPNStringEncDec.iPN_StringDnc(gEncDecKey.getBytes(), RecvBuf, dest, dest.length);
                        SubServerResponse = getAvailableString(dest);
                        System.out.println(SubServerResponse);
                        //UTCT
                        int indexUTCT = SubServerResponse.indexOf("UTCT=");
                        int Lastindex = SubServerResponse.lastIndexOf("&");
                        String UTCT = SubServerResponse.substring(indexUTCT + 5, Lastindex);
                        System.out.println(UTCT);
                        // Refreshing the server time here keeps the UTCT of the next command near
                        // the server's clock.
                        UTCTServerTime = Long.parseLong(UTCT.substring(2), 16);

                        // The value runs from RET= up to the first '&' in the whole reply, so it
                        // is read correctly only when RET= is the reply's first field.
                        int start = SubServerResponse.indexOf("RET=");
                        int end = SubServerResponse.indexOf("&");
                        String str = SubServerResponse.substring(start + 4, end);
                        System.out.println("str = " + str);
                        if (str.equals("OK")) {
                            updateLog("DID:" + did + ", EventCH:" + gEventCH + " 订阅成功.");
                        } else {
                            updateLog("DID:" + did + ", EventCH:" + gEventCH + " 订阅失败！请看下面错误原因.");
                            updateLog(SubServerResponse);
                        }
                        NDT_API.NDT_PPCS_CloseHandle(SubHandle);
                        count = 0;
                        return -1;
                    } else if (ret == NDT_API.NDT_ERROR_NoAckFromDevice || ret == NDT_API.NDT_ERROR_NoPushServerKnowDevice || ret == NDT_API.NDT_ERROR_TimeOut) {
                        count++;
                        if (count == 3) {
                            count = 0;
                            // After the third retryable error on this handle the loop moves on to
                            // the next server in the list.
                            break;
                        }
                    } else {
                        count = 0;
                        break;
                    }
                }
                NDT_API.NDT_PPCS_CloseHandle(SubHandle);

            } else {
                updateLog("Subscribe SendTo Fail,SubHandle = " + SubHandle);
            }
        }
        // Holds whenever the loop runs to its end, that is, when no server gave a decoded reply.
        if (i == SubNum) {
            updateLog(gDID + "订阅失败！");
        }
        return 0;
    }

    /**
     * Same send, receive and parse flow as subscribe, with ACT=UnSubscribeAll placed after UTCT;
     * returns -1 on any decoded reply and 0 otherwise.
     */
    public synchronized int WiPN_UnSubscribe(String did, String token) {
        int i;
        byte[] Enc = new byte[1280];
        byte[] RecvBuf = new byte[1280];
        byte[] dest = new byte[1280];
        Arrays.fill(Enc, (byte) 0);
        Arrays.fill(RecvBuf, (byte) 0);
        Arrays.fill(dest, (byte) 0);

        int[] size = new int[1];// 命令长度 int型
        int[] size1 = new int[1];// 接收缓冲区的长度 int型
        size[0] = Enc.length;
        size1[0] = RecvBuf.length;

        String Command = "DID=" + did + "&CH=" + gEventCH + "&AG=" + AG_Name + "&APP=" + gAPP_Name + "&INFO=" + token + "&";
        Log.v("DPS", "WiPN_UnSubscribe, Cmd:" + Command);
        // The subscribe server list comes from a query; none has run yet when nothing was
        // subscribed in this process.
        if (SubNum == 0 && ndtInitSuccess && WiPN_Query(did, QueryDID) >= 0 && QSResponse.indexOf("Subs=") > 0) {
            Split_String(QSResponse);
        }
        if (SubNum == 0) {
            return 0;
        }
        Random random = new Random();
        random.setSeed(System.currentTimeMillis());
        int index = (random.nextInt() & 0x7fffffff) % (SubNum);
        for (i = 0; i < SubNum; i++) {
            long curTime = System.currentTimeMillis();
            // The action goes after the UTCT field here, while subscribe and check put it before
            // UTCT.
            String UnSubCommand = Command + "UTCT=0x" + Long.toHexString(UTCTServerTime + (curTime - gRecvTime) / 1000) + "&ACT=UnSubscribeAll&";
            iPNStringEncDec.iPN_StringEnc(gEncDecKey.getBytes(), UnSubCommand.getBytes(), Enc, size[0]);
            index = (index + 1) % (SubNum);
            SubHandle = NDT_API.NDT_PPCS_SendTo(SubDID[index], Enc, Enc.length, mode);//sendto()
            updateLog("NDT_PPCS_SendTo ret=" + SubHandle);
            if (SubHandle >= 0) {
                while (true) {
                    int ret = NDT_API.NDT_PPCS_RecvFrom(SubHandle, RecvBuf, size1, 5000);

                    updateLog("NDT_PPCS_RecvFrom ret=" + ret);
                    if (ret == 0) {
                        gRecvTime = System.currentTimeMillis();
                        iPNStringEncDec.iPN_StringDnc(gEncDecKey.getBytes(), RecvBuf, dest, dest.length);
                        SubServerResponse = getAvailableString(dest);
                        System.out.println(SubServerResponse);
                        //UTCT
                        int indexUTCT = SubServerResponse.indexOf("UTCT=");
                        int Lastindex = SubServerResponse.lastIndexOf("&");
                        String UTCT = SubServerResponse.substring(indexUTCT + 5, Lastindex);
                        System.out.println(UTCT);
                        UTCTServerTime = Long.parseLong(UTCT.substring(2), 16);

                        int start = SubServerResponse.indexOf("RET=");
                        int end = SubServerResponse.indexOf("&");
                        System.out.println(start);
                        System.out.println(end);
                        String str = SubServerResponse.substring(start + 4, end);
                        System.out.println("str = " + str);
                        if (str.equals("OK")) {
                            updateLog("DID:" + did + ", EventCH:" + gEventCH + " 取消订阅成功.");
                        } else {
                            updateLog("DID:" + did + ", EventCH:" + gEventCH + " 取消订阅失败.");
                            updateLog(SubServerResponse);
                        }
                        NDT_API.NDT_PPCS_CloseHandle(SubHandle);
                        count = 0;
                        return -1;
                    } else if (ret == NDT_API.NDT_ERROR_NoAckFromDevice || ret == NDT_API.NDT_ERROR_NoPushServerKnowDevice || ret == NDT_API.NDT_ERROR_TimeOut) {
                        count++;
                        if (count == 3) {
                            count = 0;
                            break;
                        }
                    } else {
                        count = 0;
                        break;
                    }

                }
                NDT_API.NDT_PPCS_CloseHandle(SubHandle);
            } else {
                updateLog("UnSubscribe SendTo Fail,UnSubHandle = " + SubHandle);
            }
        }
        if (i == SubNum) {
            updateLog(gDID + "取消订阅失败！");
        }
        return 0;
    }

    /**
     * Not synchronized itself and called from the synchronized checkQueryServer. SubNum has to be
     * above 0 first, since the modulo below throws ArithmeticException on zero. Returns 0 after a
     * decoded reply, otherwise the last receive result; if every send fails ret keeps its initial
     * 0.
     */
    public int WiPN_ChkSubscribe(String did, String token) {
        int i;
        byte[] Enc = new byte[1280];
        byte[] RecvBuf = new byte[1280];
        byte[] dest = new byte[1280];
        Arrays.fill(Enc, (byte) 0);
        Arrays.fill(RecvBuf, (byte) 0);
        Arrays.fill(dest, (byte) 0);

        int[] size = new int[1];// 命令长度 int型
        int[] size1 = new int[1];// 接收缓冲区的长度 int型
        size[0] = Enc.length;
        size1[0] = RecvBuf.length;

        int ret = 0;
        gDID_Subscribed = false;
        String Command = "DID=" + did + "&CH=" + gEventCH + "&AG=" + AG_Name + "&APP=" + gAPP_Name + "&INFO=" + token + "&ACT=ChkSubscribe&";
        Log.v("Main", Command);
        Random random = new Random();
        random.setSeed(System.currentTimeMillis());
        int index = (random.nextInt() & 0x7fffffff) % (SubNum);
        for (i = 0; i < SubNum; i++) {
            long curTime = System.currentTimeMillis();
            String SubCommand = Command + "UTCT=0x" + Long.toHexString(UTCTServerTime + (curTime - gRecvTime) / 1000) + "&";
            System.out.println(SubCommand);
            iPNStringEncDec.iPN_StringEnc(gEncDecKey.getBytes(), SubCommand.getBytes(), Enc, size[0]);
            index = (index + 1) % (SubNum);
            SubHandle = NDT_API.NDT_PPCS_SendTo(SubDID[index], Enc, Enc.length, mode);//sendto()
            updateLog("NDT_PPCS_SendTo ret=" + SubHandle);
            if (SubHandle >= 0) {
                while (true) {
                    ret = NDT_API.NDT_PPCS_RecvFrom(SubHandle, RecvBuf, size1, 5000);
                    updateLog("NDT_PPCS_RecvFrom ret=" + ret);
                    if (ret == 0) {
                        gRecvTime = System.currentTimeMillis();
                        iPNStringEncDec.iPN_StringDnc(gEncDecKey.getBytes(), RecvBuf, dest, dest.length);
                        SubServerResponse = getAvailableString(dest);
                        System.out.println("resp:" + SubServerResponse);
                        // UTCT
                        int indexUTCT = SubServerResponse.indexOf("UTCT=");
                        int Lastindex = SubServerResponse.lastIndexOf("&");
                        String UTCT = SubServerResponse.substring(indexUTCT + 5, Lastindex);
                        UTCTServerTime = Long.parseLong(UTCT.substring(2), 16);

                        // Example: "List=A:0,B:1&UTCT=0x1F&" gives entries A to 0 and B to 1; as
                        // with RET, the value ends at the first '&', so List= has to be the first
                        // field.
                        int start = SubServerResponse.indexOf("List=");
                        int end = SubServerResponse.indexOf("&");
                        String str = SubServerResponse.substring(start + 5, end);
                        System.out.println("str = " + str);

                        String[] DID_CHs = str.split(",");
                        gSubscribed_DID_CH.clear();
                        // Entries without a ':' are skipped, so an empty list leaves the map empty
                        // after the clear.
                        for (String did_ch : DID_CHs) {
                            String[] v = did_ch.split(":");
                            if (v.length > 1) {
                                gSubscribed_DID_CH.put(v[0], v[1]);
                                System.out.println(v[0] + ":" + v[1]);
                            }
                        }
                        return 0;
                    } else if (ret == NDT_API.NDT_ERROR_NoAckFromDevice || ret == NDT_API.NDT_ERROR_NoPushServerKnowDevice || ret == NDT_API.NDT_ERROR_TimeOut) {
                        count++;
                        if (count == 3) {
                            count = 0;
                            break;
                        }
                    } else {
                        count = 0;
                        break;
                    }

                }
                NDT_API.NDT_PPCS_CloseHandle(SubHandle);

            } else {
                updateLog("ChkSubscribe SendTo Fail,DID=" + SubDID[index] + "SubHandle = " + SubHandle);
            }
        }

        // Logged when no server gave a decoded reply, so the map keeps its earlier contents.
        if (i == SubNum) {
            updateLog("ChkSubscribe 失败！");
        }
        return ret;
    }

    private static void updateLog(String msg) {
        Log.i(TAG, msg);
    }

    /**
     * Decodes the bytes before the first zero as UTF-8. With no zero byte the length stays -1, the
     * String constructor throws, the exception is caught and null is returned.
     */
    private String getAvailableString(byte[] data){
        String s = null;
        int length = -1;
        int size = data.length;
        for(int i=0;i<size;i++){
            if(data[i] == 0){
                length = i;
                break;
            }
        }
        try {
            s = new String(data, 0, length, "UTF-8");
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return s;
    }

    /**
     * Runs checkQueryServer off the calling thread for the DID it was built with, so it takes the
     * same lock as the subscribe and unsubscribe calls.
     */
    class DIDServerQueryThread extends Thread {
        String did;

        DIDServerQueryThread(String did) {
            this.did = did;
        }

        @Override
        public void run() {
            checkQueryServer(did);
        }
    }

}
