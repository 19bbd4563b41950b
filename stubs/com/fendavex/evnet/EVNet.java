// Stand-in for the direct-Wi-Fi camera SDK (EVNet), as DCamera, DPlayActivity and RecordDownTask call
// it. The camera that answers is a reachable direct-Wi-Fi camera (kind evnet) of the simulated network
// (simulated.SimulatedLan.reachable()). Requests and replies are DCamera's commands with little-endian
// payloads; replies come back on the SDK's thread through DCamera.OnCommand, the live picture as
// YUV420 frames through EVBaseCamera.OnYUVData, and a record download writes the record's AVI file.
package com.fendavex.evnet;

import com.fendavex.struct.EVCommandDefs;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import simulated.SimulatedDevice;
import simulated.SimulatedLan;
import simulated.SimulatedRecord;
import struct.StructException;
import struct.StructPacker;
import struct.StructUnpacker;

public class EVNet {
	public interface IProgressListener {
		void OnProgress(Object owner, int cur, int total);
	}

	/** The SDK version a camera reports; live frames a second; the device's key of its parameters. */
	private static final int VERSION = 1, FPS = 5, PARAMS = DCamera.EV_COMMAND_SET_PARAMS, EVENT_SIZE = 20;

	private static DCamera camera;
	private static SimulatedDevice device = null;
	private static ScheduledFuture<?> video = null;
	private static Object progressOwner;
	private static IProgressListener progressListener;
	private static volatile boolean stopDown = false;
	private static final ScheduledExecutorService sdk = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "EVNet");
		t.setDaemon(true);
		return t;
	});

	/** The camera that receives OnCommand and the live picture. */
	public static void SetCamera(DCamera c) {
		camera = c;
	}

	private static SimulatedDevice reachable() {
		List<SimulatedDevice> list = SimulatedLan.reachable();
		return list.isEmpty() ? null : list.get(0);
	}

	/** Opens the session with the camera that answers. */
	public static synchronized void Initial() {
		device = reachable();
	}

	public static synchronized void Deinitial() {
		StopVideo();
		device = null;
	}

	/** The version of the camera that answers, or 0 when none answers within 200 ms. */
	public static int GetVersion() {
		if (reachable() != null)
			return VERSION;
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return 0;
	}

	public static synchronized void StartVideo() {
		final SimulatedDevice d = device;
		final DCamera c = camera;
		if (d == null || video != null)
			return;
		video = sdk.scheduleAtFixedRate(() -> {
			if (d.online) {
				byte[] yuv = d.frame(System.currentTimeMillis());
				c.OnYUVData(yuv, yuv.length, SimulatedDevice.WIDTH, SimulatedDevice.HEIGHT);
			}
		}, 0, 1000 / FPS, TimeUnit.MILLISECONDS);
	}

	public static synchronized void StopVideo() {
		if (video != null)
			video.cancel(false);
		video = null;
	}

	public static void Command(int cmd, byte[] data, int len) {
		RequestCustomData(cmd, data, len);
	}

	/** Returns 0 when the request was sent, -1 when no camera answers; the reply comes through OnCommand. */
	public static synchronized int RequestCustomData(final int cmd, byte[] data, int len) {
		final SimulatedDevice d = device;
		final DCamera c = camera;
		if (d == null || !d.online)
			return -1;
		final ByteBuffer in = ByteBuffer.wrap(data == null ? new byte[0] : Arrays.copyOf(data, len)).order(ByteOrder.LITTLE_ENDIAN);
		sdk.execute(() -> {
			try {
				byte[] reply = serve(d, cmd, in);
				c.OnCommand(cmd, reply, reply.length);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		});
		return 0;
	}

	/** The camera's side of a command: what it does and the payload of its reply. */
	private static byte[] serve(SimulatedDevice d, int cmd, ByteBuffer in) throws StructException {
		switch (cmd) {
		case DCamera.EV_COMMAND_REQ_PARAMS:
			return new StructPacker(ByteOrder.LITTLE_ENDIAN).pack(params(d));
		case DCamera.EV_COMMAND_SET_PARAMS:		// flag names the one field to take
			EVCommandDefs.EVDeviceParams p = params(d), set = new EVCommandDefs.EVDeviceParams();
			new StructUnpacker(in.array(), ByteOrder.LITTLE_ENDIAN).readObject(set);
			if ((set.flag & 1) != 0) p.WiFiName = set.WiFiName;
			if ((set.flag & 2) != 0) p.date_code = set.date_code;
			if ((set.flag & 4) != 0) p.rotate = set.rotate;
			if ((set.flag & 8) != 0) p.brightness = set.brightness;
			if ((set.flag & 16) != 0) p.contrast = set.contrast;
			d.command(PARAMS, new StructPacker(ByteOrder.LITTLE_ENDIAN).pack(p));
			break;
		case DCamera.EV_COMMAND_GET_STORAGE:
			return payload(d, SimulatedDevice.STORAGE, 0);
		case DCamera.EV_COMMAND_TIMING:			// utc, then the zone's offset in seconds
			d.setTime(in.getInt(), in.getInt(), d.ntpEnable, d.ntpServer);
			break;
		case DCamera.EV_COMMAND_START_RECORD:
			d.command(SimulatedDevice.RECORD, le(4).putInt(1).array());
			break;
		case DCamera.EV_COMMAND_STOP_RECORD:	// the record is kept on the card with an event
			synchronized (d) {
				int before = d.records().size();
				d.command(SimulatedDevice.RECORD, le(4).putInt(0).array());
				List<int[]> records = d.records();
				if (records.size() > before) {
					int[] r = records.get(records.size() - 1);
					d.addEvent(0, r[1], r[0]);
				}
			}
			break;
		case DCamera.EV_COMMAND_SNAP:			// a picture on the card
			d.addEvent(0, d.now(), -1);
			break;
		case DCamera.EV_COMMAND_GET_EVENTS:		// payload, if any: first and last index; reply: count, events
			boolean all = in.remaining() < 8;
			int begin = all ? 0 : in.getInt(), end = all ? 0 : in.getInt();
			List<SimulatedDevice.Event> list = new ArrayList<SimulatedDevice.Event>();
			for (SimulatedDevice.Event e : d.events())
				if (all || e.index >= begin && e.index <= end)
					list.add(e);
			ByteBuffer out = le(4 + EVENT_SIZE * list.size()).putInt(list.size());
			for (SimulatedDevice.Event e : list)
				put(d, out, e);
			return out.array();
		case 264:								// event info: command, the number of events, the event file id
			int fileId = ByteBuffer.wrap(payload(d, SimulatedDevice.EVENT_INFO, 0)).order(ByteOrder.LITTLE_ENDIAN).getInt();
			return le(12).putInt(264).putInt(d.events().size()).putInt(fileId).array();
		case 266:								// an event's picture: 1, the event, its JPEG; 0 when there is none
			int index = in.getInt();
			for (SimulatedDevice.Event e : d.events()) {
				if (e.index == index) {
					byte[] jpeg = d.jpeg(e.time * 1000L);
					return put(d, le(4 + EVENT_SIZE + jpeg.length).putInt(1), e).put(jpeg).array();
				}
			}
			return le(4).putInt(0).array();
		case DCamera.EV_COMMAND_DEL_EVENTS:		// count, indexes
			d.command(SimulatedDevice.DEL_EVENTS, in.array());
			break;
		}
		return new byte[0];
	}

	/** The parameters the camera keeps; at first its access point's name and middle values. */
	private static EVCommandDefs.EVDeviceParams params(SimulatedDevice d) throws StructException {
		EVCommandDefs.EVDeviceParams p = new EVCommandDefs.EVDeviceParams();
		byte[] kept = payload(d, SimulatedDevice.GET | PARAMS, 0);
		if (kept.length > 0) {
			new StructUnpacker(kept, ByteOrder.LITTLE_ENDIAN).readObject(p);
		} else {
			p.brightness = p.contrast = 50;
			p.WiFiName.setString(d.did);
		}
		p.flag = 0;
		p.DefaultName.setString(d.did);
		return p;
	}

	/** An event as the camera lists it; value is the end of its record, or its time. */
	private static ByteBuffer put(SimulatedDevice d, ByteBuffer out, SimulatedDevice.Event e) {
		int[] r = e.record > 0 ? d.record(e.record) : null;
		return out.putInt(e.index).putShort((short) e.type).putShort((short) 1).putInt(e.time)
				.putInt(r != null ? r[1] + r[2] : e.time).putInt(e.record);
	}

	/** The payload of the device's reply to a request with the one int given. */
	private static byte[] payload(SimulatedDevice d, int cmd, int param) {
		byte[] reply = d.command(cmd, le(4).putInt(param).array());
		return Arrays.copyOfRange(reply, 8, reply.length);
	}

	private static ByteBuffer le(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	public static void SetRssi(int rssi) {
	}

	public static void SetDownProgressListener(Object owner, IProgressListener listener) {
		progressOwner = owner;
		progressListener = listener;
	}

	/**
	 * Downloads a record into savePath, going on from startOffset when the file holds that much;
	 * 0 done, -1 no such record or no camera, -2 cut off by StopDownRecord (retry).
	 */
	public static int DownRecord(String user, String pwd, String ip, int port, String savePath, int recordIndex, int startOffset) {
		SimulatedDevice d = device;
		int[] r = d == null ? null : d.record(recordIndex);
		if (r == null || !d.login(user, pwd))
			return -1;
		byte[] avi = SimulatedRecord.avi(d, r[1], r[2]);
		stopDown = false;
		try (RandomAccessFile f = new RandomAccessFile(savePath, "rw")) {
			int at = startOffset > 0 && startOffset <= Math.min(f.length(), avi.length) ? startOffset : 0;
			f.setLength(at);
			f.seek(at);
			while (at < avi.length) {
				if (stopDown)
					return -2;
				int n = Math.min(64 * 1024, avi.length - at);
				f.write(avi, at, n);
				at += n;
				if (progressListener != null)
					progressListener.OnProgress(progressOwner, at, avi.length);
			}
		} catch (IOException e) {
			return -2;
		}
		return 0;
	}

	public static void StopDownRecord() {
		stopDown = true;
	}
}
