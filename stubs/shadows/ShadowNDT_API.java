/*
 * Robolectric shadow standing in for the native library (libNDT_API_PPCS) behind the first
 * commit's com.jaldario.ppcs_api.NDT_API. For now no subscribe server answers: initializing
 * succeeds, network detection gets no server hello, a send returns a handle and the receive on it
 * reports that no push server answered.
 */
package shadows;

import com.jaldario.ppcs_api.NDT_API;
import com.jaldario.ppcs_api.st_NDT_NetInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NDT_API.class)
public class ShadowNDT_API {
	private static int nextHandle = 0;

	/** Replaces the static initialiser, which would load the native library. */
	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	public static String NDT_PPCS_GetAPIVersion(int[] apiVer) {
		apiVer[0] = 0x01000000;
		return "1.0.0.0";
	}

	@Implementation
	public static int NDT_PPCS_Initialize(String initString, int maxDevice, String dsid, String key) {
		return NDT_API.NDT_ERROR_NoError;
	}

	@Implementation
	public static int NDT_PPCS_DeInitialize() {
		return NDT_API.NDT_ERROR_NoError;
	}

	@Implementation
	public static int NDT_PPCS_NetworkDetect(st_NDT_NetInfo netInfo, int ndtCount) {
		netInfo.bServerHelloAck = 0;
		return NDT_API.NDT_ERROR_NoError;
	}

	@Implementation
	public static synchronized int NDT_PPCS_SendTo(String did, byte[] data, int size, int resendCount) {
		return nextHandle++;
	}

	@Implementation
	public static int NDT_PPCS_SendToByServer(String wid, byte[] buffer, int size, int resendCount, String wanDID, String did) {
		return NDT_PPCS_SendTo(wid, buffer, size, resendCount);
	}

	@Implementation
	public static int NDT_PPCS_RecvFrom(int clientHandle, byte[] data, int[] size, int timeOut) {
		size[0] = 0;
		return NDT_API.NDT_ERROR_NoAckFromPushServer;
	}

	@Implementation
	public static int NDT_PPCS_CloseHandle(int clientHandle) {
		return NDT_API.NDT_ERROR_NoError;
	}
}
