package com.jaldario.ppcs_api;

import android.util.Log;

/**
 * Holds only static JNI bindings. The native library finds each method by package, class and
 * method name, so renaming, moving or changing a signature breaks the link at call time.
 */
public class NDT_API
{

    /**
     * Zero is success and every failure code is negative. Codes run from -1 to -36, with -99 as a
     * separate value outside that range.
     */
    public final static int    NDT_ERROR_NoError                   =       0;           // No error

	public final static int    NDT_ERROR_AlreadyInitialized        =     -1;            // NDT API already initialized
	public final static int    NDT_ERROR_NotInitialized            =     -2;            // NDT API not initialized
	public final static int    NDT_ERROR_TimeOut                   =     -3;            // NDT Socket Time out
	public final static int    NDT_ERROR_ScketCreateFailed         =     -4;            // NDT Socket failed
	public final static int    NDT_ERROR_ScketBindFailed           =     -5;            // NDT Socket bind failed
	public final static int    NDT_ERROR_HostResolveFailed         =     -6;            // NDT Host resolve failed
	public final static int    NDT_ERROR_ThreadCreateFailed        =     -7;            // NDT Thread create failed
	public final static int    NDT_ERROR_MemoryAllocFailed         =     -8;            // NDT Memory allocate failed

	public final static int    NDT_ERROR_NotEnoughBufferSize       =     -9;            // NDT not enough buffer size
	public final static int    NDT_ERROR_InvalidInitString         =    -10;            // NDT Invalid init string
	public final static int    NDT_ERROR_InvalidAES128Key          =    -11;            // NDT Invalid AES128 key
	public final static int    NDT_ERROR_InvalidDataOrSize         =    -12;            // NDT Invalid data or size

	public final static int    NDT_ERROR_InvalidDID                =    -13;            // NDT Server said DID is invalid
	public final static int    NDT_ERROR_InvalidNDTLicense         =    -14;

	public final static int    NDT_ERROR_InvalidHandle             =    -15;
	public final static int    NDT_ERROR_ExceedMaxDeviceHandle     =    -16;            // NDT Exceed Max Device handle
	public final static int    NDT_ERROR_ExceedMaxClientHandle     =    -17;            // NDT Exceed Max Client Handle

	public final static int    NDT_ERROR_NetworkDetectRunning      =    -18;            // NDT Network detection is running
	public final static int    NDT_ERROR_SendToRunning             =    -19;            // NDT SendTo thread is running
	public final static int    NDT_ERROR_RecvRunning               =    -20;            // NDT Recv thread is running
	public final static int    NDT_ERROR_RecvFromRunning           =    -21;            // NDT RecvFrom thread is running
	public final static int    NDT_ERROR_SendBackRunning           =    -22;            // NDT SendBack thread is running
	public final static int    NDT_ERROR_DeviceNotOnRecv           =    -23;            // NDT device not in recv
	public final static int    NDT_ERROR_ClientNotOnRecvFrom       =    -24;            // NDT Client not in recvFrom
	public final static int    NDT_ERROR_NoAckFromCS               =    -25;            // NDT no ack from CS
	public final static int    NDT_ERROR_NoAckFromPushServer       =    -26;            // NDT no ack from push server
	public final static int    NDT_ERROR_NoAckFromDevice           =    -27;            // NDT no ack from device
	public final static int    NDT_ERROR_NoAckFromClient           =    -28;            // NDT no ack from client
	public final static int    NDT_ERROR_NoPushServerKnowDevice    =    -29;            // NDT no push know device
	public final static int    NDT_ERROR_NoPushServerKnowClient    =    -30;            // NDT no push know client
    public final static int    NDT_ERROR_UserBreak                 =    -31;            // NDT user break
    public final static int    NDT_ERROR_SendToNotRunning          =    -32;            // NDT SendTo thread not running
    public final static int    NDT_ERROR_RecvNotRunning            =    -33;            // NDT Recv thread not running
	public final static int    NDT_ERROR_RecvFromNotRunning        =    -34;            // NDT RecvFrom thread not running
	public final static int    NDT_ERROR_SendBackNotRunning        =    -35;            // NDT SendBack thread not running
	public final static int    NDT_ERROR_RemoteHandleClosed        =    -36;            // NDT remote handle closed

	public final static int    NDT_ERROR_FAESupportNeeded          =    -99;            // NDT FAE Support


    /**
     * Runs once, when the class is first used. A load failure is only printed, so the class still
     * loads, but every native call then throws UnsatisfiedLinkError.
     */
    static
    {
		try
		{
            // The runtime maps this name to libNDT_API_PPCS.so on the app's library path.
            System.loadLibrary("NDT_API_PPCS");

			Log.v("", "NDT_API loaded!");
        }
		catch (UnsatisfiedLinkError ule)
		{
            System.out.println("!!!!!!!!!!!!!!!!!!!!! loadLibrary(NDT_API_PPCS)," + ule.getMessage());
        }
    }

    /**
     * The one-element array lets the native side write the version number back, since Java passes
     * ints by value.
     */
    public static native  String NDT_PPCS_GetAPIVersion(int[] pApiVer);

	public static native  void NDT_RunNDT_SM();

    public static native int NDT_RunNDT_SM2();

	public static native  int NDT_PPCS_Initialize(String strDSCInitStringList, int iMaxDevice, String strDSID, String strKey);

	public static native  int NDT_PPCS_NetworkDetect(st_NDT_NetInfo NDT_NetInfo, int iNDTCount);

	public static native  int NDT_PPCS_DeInitialize();

	public static native  int NDT_PPCS_SendTo(String strDID, byte[] pbyData, int iSize, int iResendCount);

	/**
	 * piSize is an array so the native side can write the received length back to the caller.
	 */
	public static native  int NDT_PPCS_RecvFrom(int iClientHandle, byte[] pbyData, int[] piSize, int iTimeOut);

	public static native  int NDT_PPCS_SendTo_Break(String strDID);

	public static native  int NDT_PPCS_Recv_Break();

	public static native  int NDT_PPCS_RecvFrom_Break(int iClientHandle);

	public static native  int NDT_PPCS_SendBack(int iClientHandle,byte[] pbyData,int iSize);

	public static native  int NDT_PPCS_SendBack_Break(int iClientHandle);

	/**
	 * piSize is an array here for the same reason, so the received length can be written back.
	 */
	public static native  int NDT_PPCS_Recv(byte[] pbyData, int[] piSize, int iChannelMask, int iTimeOut);

	public static native  int NDT_PPCS_SendToByServer(String strWID, byte[] pBuffer, int iBufferSize, int iResendCount,String WanDID, String strDID);

	public static native  int NDT_PPCS_CloseHandle(int iClientHandle);

}
