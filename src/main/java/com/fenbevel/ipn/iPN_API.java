/*
 * Java binding to a native push-notification library. The library is loaded when the class
 * initializes, and static native entry points are declared for setup, subscribing and
 * unsubscribing addresses per delivery channel, publishing and querying event tokens, and posting.
 * Each native call returns an int status, either iPN_Error_Success (0) or one of the negative
 * iPN_Error codes below. Callers such as ipn_xinge call iPN_Initialize before their operations and
 * read results back from arrays they pass in.
 */
package com.fenbevel.ipn;

public class iPN_API{
	/**
	 * Status codes from the native calls. The failures listed here are all negative, so callers
	 * test ret != iPN_Error_Success.
	 */
	public static final int iPN_Error_Success = 0;
	public static final int iPN_Error_Invalid_AuthCode = -1;
	public static final int iPN_Error_Invalid_Token = -2;
	public static final int iPN_Error_Max_Event = -3;
	
	public static final int iPN_Error_Event_Exist = -4;
	public static final int iPN_Error_Event_NotExist = -5;
	public static final int iPN_Error_SubscriberID_NotExist = -6;
	public static final int iPN_Error_Internal_Error = -7;
	
	public static final int iPN_Error_Table_NotExist = -8;
	public static final int iPN_Error_Already_Published = -9;
	public static final int iPN_Error_Already_Subscribed = -10;
	public static final int iPN_Error_Already_Posted = -11;
	public static final int iPN_Error_TimeOut = -12;
	public static final int iPN_Error_Connect_Error = -13;
	public static final int iPN_Error_QueryTokenPassword_Or_NotOpen = -14;
	/**
	 * Protocol field sizes in bytes. ipn_xinge allocates the iPN_QueryToken buffer with
	 * iPN_PROTO_TOKEN_SIZE.
	 */
	public static final int iPN_PROTO_TOKEN_SIZE        = 160;
	public static final int iPN_PROTO_EVENT_NAME_SIZE   = 32;
	public static final int iPN_PROTO_POST_ADDITIONALINFO_SIZE     = 128;
	static {
		try
		{
			System.loadLibrary("");
		}
		catch (UnsatisfiedLinkError ule) {
			System.out.println("loadLibrary(iPN_API)," + ule.getMessage());
		}
	}
	public static native int iPN_Initialize(String InitString,
			String AESKey);

	public static native int iPN_DeInitialize();

	public static native int iPN_SendtoNotifyServers(String AuthCode,
			String Token, String AppID);
	
	public static native int iPN_DirectPush_Wait(String AuthCode,
			String AppID, String DeviceID, int Timeout);

	public static native int iPN_Post(String AuthCode,
			String Token,
			long PostID, String AdditionalInfo);

	public static native int iPN_NetworkDetect();


	/**
	 * SubscriberID is a one-element in/out array. Callers seed element 0 and read the assigned ID
	 * from it after a successful call.
	 */
	public static native int iPN_Subscribe_Common(String DeviceID,
			String AESKey, String Address,
			String PushName, int SubscriberID[]);

	public static native int iPN_UnSubscribe_Common(String DeviceID,
			String AESKey, String PushName,
			int SubscriberID);

	public static native int iPN_Publish(String DeviceID,
			String AESKey, String Tag,
			String EventName, byte PublishKey[], byte Security[], int TTL,
			String PromptMessage);

	public static native int iPN_UnPublish(String DeviceID,
			String AESKey, String EventName,
			String QueryTokenPassword);

	/**
	 * The token is written as bytes into the caller's Token buffer, which callers decode up to its
	 * first zero byte. The int return is only the status.
	 */
	public static native int iPN_QueryToken(String DeviceID,
			String EventName,
			String QueryTokenPassword, byte Token[], String AESKey);

	public static native void iPN_Debug( int OpenLevel, String DebugPath);

	public static native int iPN_Subscribe_Email(String DeviceID,
			String AESKey, String Address,
			int SubscriberID[]);

	public static native int iPN_Subscribe_SMS(String DeviceID,
			String AESKey, String Address,
			int SubscriberID[]);

	public static native int iPN_Subscribe_Voip(String DeviceID,
			String AESKey, String Address,
			int SubscriberID[]);

	public static native int iPN_Subscribe_DirectPush(String DeviceID,
			String AESKey, String Address,
			String PushName);

	public static native int iPN_Subscribe_XinGe(String DeviceID,
			String AESKey, String Address, int SubscriberID[]);

	public static native int iPN_Subscribe_Uniqush(String DeviceID,
			String AESKey, String Address, int SubscriberID[]);

	public static native int iPN_Subscribe_MQTTMessage(String DeviceID,
			String AESKey, String PushName,
			int SubscriberID[]);
	
	public static native int iPN_UnSubscribe_Email(String DeviceID,
			String AESKey,
			int SubscriberID);

	public static native int iPN_UnSubscribe_SMS(String DeviceID,
			String AESKey,
			int SubscriberID);

	public static native int iPN_UnSubscribe_Voip(String DeviceID,
			String AESKey,
			int SubscriberID);

	public static native int iPN_UnSubscribe_DirectPush(String DeviceID,
			String AESKey,
			int SubscriberID);

	public static native int iPN_UnSubscribe_XinGe(String DeviceID,
			String AESKey,
			int SubscriberID);

	public static native int iPN_UnSubscribe_Uniqush(String DeviceID,
			String AESKey,
			int SubscriberID);

	public static native int iPN_UnSubscribe_MQTTMessage(String DeviceID,
			String AESKey,
			int SubscriberID);

	/**
	 * Smoke test of the binding: it enables debug logging, initializes with a 16-character key and
	 * subscribes an email address with SubscriberID seeded to 1188. It then prints element 0 to
	 * show whether the native side replaced the seed.
	 */
	public static void test_iPN_API_JNI() {
		String gAESKey;
		gAESKey = "0123456789ABCDEF";

		String InitString = "";

		iPN_Debug( -1, "./debug.log");
		iPN_Initialize(InitString, gAESKey);

		int[] SubscriberID = {1188};
		
		iPN_Subscribe_Email("", gAESKey,"", SubscriberID);
		System.out.println("" + SubscriberID[0]);
	}

	public static void main(String[] argv) {
		// Shows where System.loadLibrary searched, which helps when the static loader printed a
		// link failure.
		System.out.println(System.getProperty("java.library.path"));
		System.out.println("hello");

		test_iPN_API_JNI();
	}
}
