package com.fendavex.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.fendavex.utils.LogUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import object.easyview.idoorphone.R;
import object.p2pipcam.utils.Pub;

/**
 * LAN search for direct-Wi-Fi cameras: a UDP datagram "EV_SEARCH" goes to the search address and
 * port (settings "lan_search_host"/"lan_search_port" in prefs "system", by default the
 * lan_search_* resources); a camera answers with its ID, from its own address.
 */
public class CamUtils {
	private static final String SEARCH = "EV_SEARCH";

	/** The first camera that answers within tries rounds of one second, or null. */
	public static EV_NetInfo SearchOneInfo(int tries) {
		return search(null, tries);
	}

	/** Looks for the camera of info again (on another network); on success info.IP is its new address. */
	public static boolean findInfo(EV_NetInfo info, int tries) {
		EV_NetInfo found = search(info.ID, tries);
		if (found != null)
			info.IP = found.IP;
		return found != null;
	}

	private static EV_NetInfo search(String id, int tries) {
		DatagramSocket socket = null;
		try {
			Context ctx = Pub.getContext();
			SharedPreferences sp = ctx.getSharedPreferences("system", Context.MODE_PRIVATE);
			InetAddress address = InetAddress.getByName(sp.getString("lan_search_host", ctx.getString(R.string.lan_search_host)));
			int port = sp.getInt("lan_search_port", Integer.parseInt(ctx.getString(R.string.lan_search_port)));
			socket = new DatagramSocket();
			socket.setBroadcast(true);
			socket.setSoTimeout(1000);
			byte[] request = SEARCH.getBytes();
			byte[] buf = new byte[256];
			for (int i = 0; i < tries; i++) {
				socket.send(new DatagramPacket(request, request.length, address, port));
				try {
					DatagramPacket reply = new DatagramPacket(buf, buf.length);
					socket.receive(reply);
					EV_NetInfo info = new EV_NetInfo();
					info.ID = new String(buf, 0, reply.getLength()).trim();
					info.IP = reply.getAddress().getHostAddress();
					if (id == null || id.equals(info.ID))
						return info;
				} catch (SocketTimeoutException e) {
					// no answer this round
				}
			}
		} catch (IOException e) {
			LogUtil.i("CamUtils", "search: " + e);
		} finally {
			if (socket != null)
				socket.close();
		}
		return null;
	}
}
