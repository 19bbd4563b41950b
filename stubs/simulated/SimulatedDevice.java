// Stand-in for one camera, doorbell or access point of the simulated network (see SimulatedNetwork):
// its credentials, the parameters it keeps, its live picture and sound, its events and records.
package simulated;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class SimulatedDevice {
	/** Event types. */
	public static final int MOTION = 1, BELL = 0x22, TAMPER = 0x28;
	/** The live picture is WIDTH x HEIGHT YUV420 (I420); an event records RECORD_SECONDS. */
	public static final int WIDTH = 320, HEIGHT = 240, RECORD_SECONDS = 10;
	/**
	 * The command channel: a packet is LE int command, then the payload; the reply is LE int
	 * command, LE int result (0 ok, 2 failed), then the payload. A set is the id, a get is GET|id.
	 * Ids without their own rule keep what is set and give it back when asked.
	 */
	public static final int GET = 0x10000000, LOCK = 806, CAPS = 0x101, EVENT_INFO = 0x110, EVENT_LIST = 0x111,
			EVENT_PICTURE = 0x112, DEL_EVENTS = 0x113, STORAGE = 0x120, RECORD = 0x121, FORMAT = 0x122, LIGHT = 0x106;

	/** Lists records: payload 0, first and last begin time, or 1, first and last index; result: the number of records. */
	public static final int RECORDS = 0x123;
	/** Device information: the result is the firmware version, 0xMMmmpp. The sensors' alarm thresholds: EVCommandDefs.ExtThresholds. */
	public static final int INFO = 0x10B, FIRMWARE = 0x010203, EXT_THRES = 0x105;

	public static class Event {
		public final int index, type, time, record;

		Event(int index, int type, int time, int record) {
			this.index = index;
			this.type = type;
			this.time = time;
			this.record = record;
		}
	}

	public final String did, name, kind;
	/** The admin's name and password. */
	public volatile String user, pwd;
	public volatile boolean online = true;

	/** Alarm settings in the P2P SDK's order: motion_armed, motion_sensitivity, input_armed, ..., voice_armed, voice_sensitivity. */
	public final int[] alarm = new int[35];
	/** Visitor name and password, operator name and password. */
	public final String[] users = { "", "", "", "" };
	public int timeOffset, tz, ntpEnable;
	public String ntpServer = "";
	public String wifiSsid = "", wifiKey = "";
	/** The access point of its own a device that is not set up yet opens (devices.txt's ap column), or "". */
	public String ap = "";
	public int wifiAuth;
	/** server, port, ssl, user, password, sender, receiver 1 to 3 */
	public final Object[] mail = { "", 25, 0, "", "", "", "", "", "" };
	public int recordCover = 1, recordTimer = 15, recordTimeEnable = 0;
	/** The camera controls set by the P2P SDK (0 resolution ... 5 flip, 6 frame rate, 13 bit rate). */
	public final Map<Integer, Integer> controls = new ConcurrentHashMap<Integer, Integer>();
	/** Bytes of talk audio the device has played. */
	public volatile long talkBytes = 0;
	/** The white and yellow lamp levels, 0 to 255. */
	public final int[] light = { 0, 0 };

	private final Map<Integer, byte[]> _blobs = new HashMap<Integer, byte[]>();
	private String _lockPwd = "123456";
	private int _openTime = 1;
	private final List<Event> _events = new ArrayList<Event>();
	/** Records as {index, begin time, seconds}. */
	private final List<int[]> _records = new ArrayList<int[]>();
	/** Events are numbered from 0 up; the event file id changes when the card is formatted. */
	private int _nextEvent = 0, _fileId = 1, _recordBegin = 0;

	SimulatedDevice(String did, String name, String user, String pwd, String kind) {
		this.did = did;
		this.name = name;
		this.user = user;
		this.pwd = pwd;
		this.kind = kind;
		alarm[1] = alarm[34] = 5;
		ByteBuffer t = le(100).putInt(3);	// humidity, temperature, body temperature: type, upper and lower limit in tenths
		for (int[] sensor : new int[][] { { 1001, 800, 300 }, { 1002, 350, 50 }, { 1003, 380, 355 } })
			t.putInt(sensor[0]).putInt(sensor[1]).putInt(sensor[2]);
		_blobs.put(EXT_THRES, t.array());
	}

	public boolean isP2P() {
		return kind.equals("bell") || kind.equals("camera");
	}

	/** The access point of its own: the ap column, or a direct-Wi-Fi camera's DID (its access point's SSID). */
	public String ownAp() {
		return kind.equals("evnet") ? did : ap;
	}

	/** Not set up yet: it opens its own access point, and only a phone on it reaches it, until it is given its home Wi-Fi. */
	public synchronized boolean settingUp() {
		return !ownAp().isEmpty() && wifiSsid.isEmpty();
	}

	/**
	 * Whether a phone on the network ssid reaches the device on the LAN: on its own access point while
	 * it is not set up, on the network it joined once it has joined one, and a P2P device set up without
	 * either on the phone's home network (any network that is no device's open access point).
	 */
	public boolean onLan(String ssid) {
		if (!online)
			return false;
		if (settingUp())
			return ssid.equals(ownAp());
		if (!wifiSsid.isEmpty())
			return wifiStatus() == 2 && ssid.equals(wifiSsid);
		return !SimulatedNetwork.isOpenAccessPoint(ssid);
	}

	/** A bell takes any user name (it names the phone) and checks the password; a camera checks both. */
	public boolean login(String u, String p) {
		return pwd.equals(p) && (kind.equals("bell") || user.equals(u));
	}

	/** The device's clock, epoch seconds. */
	public int now() {
		return (int) (System.currentTimeMillis() / 1000) + timeOffset;
	}

	public synchronized void setTime(int now, int tz, int ntpEnable, String ntpServer) {
		if (now != 0)
			timeOffset = now - (int) (System.currentTimeMillis() / 1000);
		this.tz = tz;
		this.ntpEnable = ntpEnable;
		this.ntpServer = ntpServer;
	}

	/**
	 * Sets visitor, operator and admin (names and passwords, %2B standing for +) when oldPwd is the
	 * admin's password, or the admin's password is already the new one.
	 */
	public synchronized boolean setUsers(String[] u, String oldPwd) {
		for (int i = 0; i < 6; i++)
			u[i] = u[i].replace("%2B", "+");
		if (!pwd.equals(oldPwd.replace("%2B", "+")) && !pwd.equals(u[5]))
			return false;
		System.arraycopy(u, 0, users, 0, 4);
		user = u[4];
		pwd = u[5];
		return true;
	}

	/** The access points the device sees: those of the table and those of the direct-Wi-Fi cameras. */
	public List<SimulatedDevice> scan() {
		List<SimulatedDevice> list = SimulatedNetwork.devices("ap");
		list.addAll(SimulatedNetwork.devices("evnet"));
		return list;
	}

	/** 0 no Wi-Fi set, 2 joined, 3 the network is not there or refused the key. */
	public synchronized int wifiStatus() {
		if (wifiSsid.isEmpty())
			return 0;
		SimulatedDevice ap = SimulatedNetwork.find(wifiSsid);
		return ap != null && ap.kind.equals("ap") && ap.pwd.equals(wifiKey) ? 2 : 3;
	}

	/** A live picture taken at time ms, as the device's encoder sends it: H.264 (see SimulatedRecord). */
	public byte[] h264(byte[] yuv, long ms) {
		return SimulatedRecord.h264(yuv, WIDTH, HEIGHT, (int) (ms / 20));
	}

	/** The live picture at time ms: a grey ramp tinted after the DID, with a bar that moves 20 pixels a second. */
	public byte[] frame(long ms) {
		byte[] f = new byte[WIDTH * HEIGHT * 3 / 2];
		int bar = (int) (ms / 50 % WIDTH), h = did.hashCode(), q = WIDTH * HEIGHT / 4;
		for (int y = 0; y < HEIGHT; y++)
			for (int x = 0; x < WIDTH; x++)
				f[y * WIDTH + x] = (byte) (x >= bar && x < bar + 16 ? 235 : 40 + y / 2);
		for (int i = 0; i < q; i++) {
			f[WIDTH * HEIGHT + i] = (byte) (96 + (h & 63));
			f[WIDTH * HEIGHT + q + i] = (byte) (96 + (h >> 6 & 63));
		}
		return f;
	}

	/** The picture at time ms as a JPEG. */
	public byte[] jpeg(long ms) {
		byte[] f = frame(ms);
		int q = WIDTH * HEIGHT / 4;
		BufferedImage img = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < HEIGHT; y++) {
			for (int x = 0; x < WIDTH; x++) {
				int c = WIDTH * HEIGHT + y / 2 * (WIDTH / 2) + x / 2;
				int Y = f[y * WIDTH + x] & 0xff, U = (f[c] & 0xff) - 128, V = (f[c + q] & 0xff) - 128;
				img.setRGB(x, y, clip(Y + 1.402 * V) << 16 | clip(Y - 0.344 * U - 0.714 * V) << 8 | clip(Y + 1.772 * U));
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "jpg", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	private static int clip(double v) {
		return v < 0 ? 0 : v > 255 ? 255 : (int) v;
	}

	/** 200 ms of sound from time ms: 8 kHz 16-bit mono PCM of a quiet 440 Hz tone. */
	public byte[] pcm(long ms) {
		ByteBuffer b = le(3200);
		for (int i = 0; i < 1600; i++)
			b.putShort((short) (3000 * Math.sin(2 * Math.PI * 440 * (ms * 8 + i) / 8000)));
		return b.array();
	}

	public void talk(byte[] data, int len) {
		talkBytes += len;
	}

	/** Keeps an event of this type, with a record of the RECORD_SECONDS before it. */
	public synchronized Event addEvent(int type) {
		int time = now();
		_records.add(new int[] { _records.size() + 1, time, RECORD_SECONDS });
		Event e = new Event(_nextEvent++, type, time, _records.size());
		_events.add(e);
		return e;
	}

	/** Keeps an event for what the device put on its card itself: a picture (record -1) or a record it made. */
	public synchronized Event addEvent(int type, int time, int record) {
		Event e = new Event(_nextEvent++, type, time, record);
		_events.add(e);
		return e;
	}

	public synchronized List<Event> events() {
		return new ArrayList<Event>(_events);
	}

	public synchronized List<int[]> records() {
		return new ArrayList<int[]>(_records);
	}

	/** The record with this index as {index, begin time, seconds}, or null. */
	public synchronized int[] record(int index) {
		for (int[] r : _records)
			if (r[0] == index)
				return r;
		return null;
	}

	/** Serves one packet of the command channel and returns the reply packet. */
	public synchronized byte[] command(int cmd, byte[] data) {
		ByteBuffer in = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		boolean get = (cmd & GET) != 0;
		int result = 0;
		ByteBuffer out = le(0);
		switch (cmd & ~GET) {
		case LOCK:			// payload: cmd, old password at 4, new password at 18, open time at 32
			if (get) {
				out = le(40).putInt(32, _openTime);
			} else {
				String old = text(data, 4), nw = text(data, 18);
				if (!nw.isEmpty() && !old.equals(_lockPwd))
					result = 2;
				else {
					if (!nw.isEmpty())
						_lockPwd = nw;
					_openTime = in.getInt(32);
				}
			}
			break;
		case LIGHT:			// payload: white, yellow, mode; a level outside 0 to 255 leaves the lamp as it is
			if (get)
				out = le(8).putInt(light[0]).putInt(light[1]);
			else
				for (int i = 0, v; i < 2; i++)
					if ((v = in.getInt()) >= 0 && v <= 255)
						light[i] = v;
			break;
		case CAPS:
			result = kind.equals("bell") ? 1 : 0;
			break;
		case INFO:
			result = FIRMWARE;
			break;
		case EVENT_INFO:	// result: the number of events made (the next index); payload: the event file id
			result = _nextEvent;
			out = le(4).putInt(_fileId);
			break;
		case EVENT_LIST:	// payload: first and last index; result as EVENT_INFO; reply: the events between, 20 bytes each
			result = _nextEvent;
			int begin = in.getInt(), end = in.getInt();
			List<Event> list = new ArrayList<Event>();
			for (Event e : _events)
				if (e.index >= begin && e.index <= end)
					list.add(e);
			out = le(20 * list.size());
			for (Event e : list)
				put(out, e);
			break;
		case EVENT_PICTURE:	// payload: the event's index; reply: the event (20 bytes), then its JPEG
			result = 2;
			int index = in.getInt();
			for (Event e : _events) {
				if (e.index == index) {
					byte[] jpeg = jpeg(e.time * 1000L);
					result = 0;
					out = put(le(20 + jpeg.length), e).put(jpeg);
				}
			}
			break;
		case DEL_EVENTS:	// payload: count, indexes
			for (int n = in.getInt(); n > 0; n--) {
				int i = in.getInt();
				for (Iterator<Event> it = _events.iterator(); it.hasNext(); )
					if (it.next().index == i)
						it.remove();
			}
			break;
		case STORAGE:		// card present, total and free MiB, recording, its seconds, battery percent
			boolean rec = _recordBegin > 0;
			out = le(24).putInt(1).putInt(8192).putInt(8192 - _records.size()).putInt(rec ? 1 : 0)
					.putInt(rec ? now() - _recordBegin : 0).putInt(100);
			break;
		case RECORD:		// payload: 1 start, 0 stop
			if (in.getInt() != 0) {
				_recordBegin = now();
			} else if (_recordBegin > 0) {
				_records.add(new int[] { _records.size() + 1, _recordBegin, now() - _recordBegin });
				_recordBegin = 0;
			}
			break;
		case RECORDS:		// reply: the records asked for, 20 bytes each as an event of type 0 with its record
			int by = in.getInt(), from = in.getInt(), to = in.getInt(), n = 0;
			out = le(20 * _records.size());
			for (int[] r : _records) {
				int key = by == 0 ? r[1] : r[0];
				if (key >= from && key <= to) {
					out.putInt(r[0]).putShort((short) 0).putShort((short) 1).putInt(r[1]).putInt(r[1] + r[2]).putInt(r[0]);
					n++;
				}
			}
			out = ByteBuffer.wrap(Arrays.copyOf(out.array(), 20 * n));
			result = _records.size();
			break;
		case FORMAT:
			_events.clear();
			_records.clear();
			_fileId++;
			break;
		default:
			if (!get)
				_blobs.put(cmd, data.clone());
			else if (_blobs.containsKey(cmd & ~GET))
				out = ByteBuffer.wrap(_blobs.get(cmd & ~GET));
			break;
		}
		byte[] payload = out.array();
		return le(8 + payload.length).putInt(cmd).putInt(result).put(payload).array();
	}

	private static ByteBuffer put(ByteBuffer b, Event e) {
		return b.putInt(e.index).putShort((short) e.type).putShort((short) 1).putInt(e.time).putInt(e.time + RECORD_SECONDS).putInt(e.record);
	}

	private static String text(byte[] data, int offset) {
		int n = 0;
		while (n < 14 && offset + n < data.length && data[offset + n] != 0)
			n++;
		return new String(data, offset, n);
	}

	private static ByteBuffer le(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}
}
