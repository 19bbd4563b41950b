/*
 * Robolectric shadow standing in for the native library (libNDT_API_PPCS) behind the first
 * commit's com.jaldario.ppcs_api.NDT_API, and for the WiPN query, subscribe and push servers it
 * reaches, which live in this process: whatever DID a command is sent to answers as a WiPN server.
 * Commands and replies are encrypted with the app's WiPN_StringEncDec under the key the servers of
 * a DID family share with the app (KEYS, by the prefix of the server's DID). A query ("DID=<did>&") names the server itself as the one
 * subscribe server and gives the server time; Subscribe, UnSubscribe(All) and ChkSubscribe keep
 * the subscriptions (DID, CH, AG, APP, INFO). When a simulated device raises an event, the push
 * server sends it to each DPS subscriber of the device (INFO = the DPS token) through the DPS
 * server (com.dps.ppcs_api.DPS_API), as DPSService reads it; other gateways (FCM) are Google's
 * and not reached from here. A server named in down does not answer: RecvFrom on what was sent to
 * it times out.
 */
package shadows;

import com.dps.ppcs_api.DPS_API;
import com.fendavex.dps.WiPN_StringEncDec;
import com.jaldario.ppcs_api.NDT_API;
import com.jaldario.ppcs_api.st_NDT_NetInfo;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import simulated.SimulatedDevice;
import simulated.SimulatedNetwork;

@Implements(NDT_API.class)
public class ShadowNDT_API {
	private static final String[][] KEYS = { { "JASCH-", "YOUR_ENCDEC_KEY2" }, { "LONG-", "YOUR_ENCDEC_KEY2" }, { "BWLED-", "YOUR_ENCDEC_KEY3" },
			{ "EXMPL-", "YOUR_ENC_DEC_KEY" }, { "", "YOUR_ENCDEC_KEY1" } };
	/** The text a notification starts with, per event type, as DPSReceiver reads it. */
	private static final Map<Integer, String> NAMES = new HashMap<Integer, String>();
	private static volatile boolean initialized = false;
	private static int nextHandle = 0;
	private static final Map<Integer, byte[]> replies = new ConcurrentHashMap<Integer, byte[]>();
	/** The subscriptions the servers keep, each the command's fields (DID, CH, AG, APP, INFO). */
	public static final List<Map<String, String>> subscriptions = new CopyOnWriteArrayList<Map<String, String>>();
	/** The server DIDs that are down. */
	public static final Set<String> down = ConcurrentHashMap.newKeySet();
	private static final Set<Integer> unanswered = ConcurrentHashMap.newKeySet();

	static {
		NAMES.put(0x103, " Open door failed ");
		NAMES.put(0x101, " Open door success ");
		NAMES.put(0x22, " Bell ");
		NAMES.put(0x28, " Tamper ");
		NAMES.put(0x1, " Motion Detection ");
		SimulatedNetwork.addListener(new SimulatedNetwork.Listener() {
			public void onEvent(SimulatedDevice device, SimulatedDevice.Event event) {
				for (Map<String, String> s : subscriptions)
					if (device.did.equals(s.get("DID")) && "DPS".equals(s.get("AG")))
						DPS_API.post(s.get("INFO"), notification(device.did, event));
			}

			public void onOnline(SimulatedDevice device, boolean online) {
			}
		});
	}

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
		if (initialized)
			return NDT_API.NDT_ERROR_AlreadyInitialized;
		initialized = true;
		return NDT_API.NDT_ERROR_NoError;
	}

	@Implementation
	public static int NDT_PPCS_DeInitialize() {
		initialized = false;
		return NDT_API.NDT_ERROR_NoError;
	}

	/** The servers are in this process: they answer whenever the library is initialized. */
	@Implementation
	public static int NDT_PPCS_NetworkDetect(st_NDT_NetInfo netInfo, int ndtCount) {
		netInfo.bServerHelloAck = (byte) (initialized ? 1 : 0);
		return initialized ? NDT_API.NDT_ERROR_NoError : NDT_API.NDT_ERROR_NotInitialized;
	}

	/** The server did serves the command at once; its reply waits under the handle returned. */
	@Implementation
	public static synchronized int NDT_PPCS_SendTo(String did, byte[] data, int size, int resendCount) {
		if (!initialized)
			return NDT_API.NDT_ERROR_NotInitialized;
		int handle = nextHandle++;
		if (down.contains(did)) {
			unanswered.add(handle);
			return handle;
		}
		WiPN_StringEncDec codec = new WiPN_StringEncDec();
		byte[] src = new byte[size + 1], plain = new byte[size / 2 + 1];
		System.arraycopy(data, 0, src, 0, size);
		for (String[] key : KEYS) {
			if (did.startsWith(key[0])) {
				if (codec.iPN_StringDnc(key[1].getBytes(), src, plain, plain.length) == 0) {
					byte[] reply = serve(did, new String(plain).trim()).getBytes();
					byte[] enc = new byte[reply.length * 2 + 3];
					codec.iPN_StringEnc(key[1].getBytes(), reply, enc, enc.length);
					replies.put(handle, enc);
				}
				break;
			}
		}
		return handle;
	}

	@Implementation
	public static int NDT_PPCS_SendToByServer(String wid, byte[] buffer, int size, int resendCount, String wanDID, String did) {
		return NDT_PPCS_SendTo(wid, buffer, size, resendCount);
	}

	@Implementation
	public static int NDT_PPCS_RecvFrom(int clientHandle, byte[] data, int[] size, int timeOut) {
		byte[] reply = replies.remove(clientHandle);
		if (reply == null)
			return unanswered.contains(clientHandle) ? NDT_API.NDT_ERROR_TimeOut : NDT_API.NDT_ERROR_NoAckFromPushServer;
		int n = Math.min(reply.length, size[0]);
		System.arraycopy(reply, 0, data, 0, n);
		size[0] = n;
		return NDT_API.NDT_ERROR_NoError;
	}

	@Implementation
	public static int NDT_PPCS_CloseHandle(int clientHandle) {
		replies.remove(clientHandle);
		unanswered.remove(clientHandle);
		return NDT_API.NDT_ERROR_NoError;
	}

	/** The WiPN server named server answers one command ("K=V&...&"). */
	private static String serve(String server, String command) {
		Map<String, String> c = new HashMap<String, String>();
		for (String kv : command.split("&")) {
			int eq = kv.indexOf('=');
			if (eq > 0)
				c.put(kv.substring(0, eq), kv.substring(eq + 1));
		}
		String utct = "UTCT=0x" + Long.toHexString(System.currentTimeMillis() / 1000) + "&";
		String act = c.containsKey("ACT") ? c.get("ACT") : "";
		if (act.isEmpty())
			return "DID=" + c.get("DID") + "&Subs=1," + server + "," + utct;
		if (act.equals("ChkSubscribe")) {
			StringBuilder list = new StringBuilder();
			for (Map<String, String> s : subscriptions)
				if (s.get("AG").equals(c.get("AG")) && s.get("INFO").equals(c.get("INFO")))
					list.append(list.length() > 0 ? "," : "").append(s.get("DID")).append(':').append(s.get("CH"));
			return "List=" + list + "&" + utct;
		}
		if (!act.startsWith("Subscribe") && !act.startsWith("UnSubscribe") || c.get("DID") == null || c.get("AG") == null || c.get("INFO") == null)
			return "RET=InvalidCommand&" + utct;
		for (Map<String, String> s : subscriptions)
			if (s.get("DID").equals(c.get("DID")) && s.get("AG").equals(c.get("AG")) && s.get("INFO").equals(c.get("INFO")))
				subscriptions.remove(s);
		if (act.equals("Subscribe"))
			subscriptions.add(c);
		return "RET=OK&" + utct;
	}

	/** The DPS notification of an event: its text, and a Base64 payload with its details. */
	private static String notification(String did, SimulatedDevice.Event event) {
		String name = NAMES.containsKey(event.type) ? NAMES.get(event.type) : " Alarm ";
		String payload = "UTCT:" + System.currentTimeMillis() / 1000 + ",Time:" + event.time + ",Type:" + event.type + ",DID:" + did;
		try {
			return new JSONObject()
					.put("content", name + did + " " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(event.time * 1000L)))
					.put("custom_content", new JSONObject().put("payload", Base64.getEncoder().encodeToString(payload.getBytes())).toString())
					.toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
