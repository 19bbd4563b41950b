// Stand-in for a record file on a simulated device's card: a RIFF AVI of FPS H.264 frames of the
// device's picture and its sound as 8 kHz 16-bit mono PCM, one 200 ms piece a frame. The frames
// are real H.264 (Annex B, baseline) that needs no encoder: each is an IDR picture, after its SPS
// and PPS, whose macroblocks are all I_PCM, that is the picture's samples as they are.
package simulated;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SimulatedRecord {
	public static final int FPS = 5;

	/** The record of seconds from begin (epoch s) of device d as an AVI file. */
	public static byte[] avi(SimulatedDevice d, int begin, int seconds) {
		int w = SimulatedDevice.WIDTH, h = SimulatedDevice.HEIGHT, frames = seconds * FPS, max = 0;
		ByteArrayOutputStream movi = new ByteArrayOutputStream();
		ByteBuffer idx = le(32 * frames);
		for (int i = 0; i < frames; i++) {
			long ms = begin * 1000L + i * 1000L / FPS;
			byte[] video = h264(d.frame(ms), w, h, i);
			max = Math.max(max, video.length);
			chunk(movi, idx, "00dc", video);
			chunk(movi, idx, "01wb", d.pcm(ms));
		}
		int moviSize = 4 + movi.size();
		ByteBuffer b = le(12 + 300 + 12 + movi.size() + 8 + idx.capacity());
		b.put(cc("RIFF")).putInt(b.capacity() - 8).put(cc("AVI ")).put(cc("LIST")).putInt(292).put(cc("hdrl"));
		b.put(cc("avih")).putInt(56).putInt(1000000 / FPS).putInt(moviSize * FPS / frames).putInt(0).putInt(0x10).putInt(frames)
			.putInt(0).putInt(2).putInt(max).putInt(w).putInt(h).putLong(0).putLong(0);
		b.put(cc("LIST")).putInt(116).put(cc("strl")).put(cc("strh")).putInt(56).put(cc("vids")).put(cc("H264")).putLong(0)
			.putInt(0).putInt(1).putInt(FPS).putInt(0).putInt(frames).putInt(max).putInt(-1).putInt(0).putShort((short) 0)
			.putShort((short) 0).putShort((short) w).putShort((short) h);
		b.put(cc("strf")).putInt(40).putInt(40).putInt(w).putInt(h).putShort((short) 1).putShort((short) 24).put(cc("H264"))
			.putInt(w * h * 3).putLong(0).putLong(0);
		b.put(cc("LIST")).putInt(92).put(cc("strl")).put(cc("strh")).putInt(56).put(cc("auds")).putInt(0).putLong(0).putInt(0)
			.putInt(2).putInt(16000).putInt(0).putInt(frames * 1600).putInt(3200).putInt(-1).putInt(2).putLong(0);
		b.put(cc("strf")).putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2)
			.putShort((short) 16);
		b.put(cc("LIST")).putInt(moviSize).put(cc("movi")).put(movi.toByteArray());
		b.put(cc("idx1")).putInt(idx.capacity()).put(idx.array());
		return b.array();
	}

	private static void chunk(ByteArrayOutputStream movi, ByteBuffer idx, String id, byte[] data) {
		idx.put(cc(id)).putInt(0x10).putInt(4 + movi.size()).putInt(data.length);
		movi.write(cc(id), 0, 4);
		movi.write(le(4).putInt(data.length).array(), 0, 4);
		movi.write(data, 0, data.length);
		if ((data.length & 1) != 0)
			movi.write(0);
	}

	/** The I420 picture as SPS, PPS and one IDR slice of I_PCM macroblocks. */
	static byte[] h264(byte[] yuv, int w, int h, int id) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] sps = new Bits().u(8, 66).u(8, 0xc0).u(8, 30).ue(0).ue(0).ue(2).ue(1).u(1, 0).ue(w / 16 - 1).ue(h / 16 - 1)
				.u(4, 12).trailing().nal(0x67);
		byte[] pps = new Bits().ue(0).ue(0).u(2, 0).ue(0).ue(0).ue(0).u(3, 0).se(0).se(0).se(0).u(3, 4).trailing().nal(0x68);
		Bits slice = new Bits().ue(0).ue(7).ue(0).u(4, 0).ue(id & 0xffff).u(2, 0).se(0).ue(1);
		int q = w * h / 4;
		for (int my = 0; my < h / 16; my++) {
			for (int mx = 0; mx < w / 16; mx++) {
				slice.ue(25).align();
				for (int y = 0; y < 16; y++)
					for (int x = 0; x < 16; x++)
						slice.u(8, Math.max(1, yuv[(my * 16 + y) * w + mx * 16 + x] & 0xff));
				for (int plane = w * h; plane < w * h + 2 * q; plane += q)
					for (int y = 0; y < 8; y++)
						for (int x = 0; x < 8; x++)
							slice.u(8, Math.max(1, yuv[plane + (my * 8 + y) * (w / 2) + mx * 8 + x] & 0xff));
			}
		}
		out.write(sps, 0, sps.length);
		out.write(pps, 0, pps.length);
		byte[] idr = slice.trailing().nal(0x65);
		out.write(idr, 0, idr.length);
		return out.toByteArray();
	}

	/** An RBSP written bit by bit, made a NAL unit with its start code and emulation prevention. */
	private static class Bits {
		private final ByteArrayOutputStream out = new ByteArrayOutputStream();
		private int cur = 0, n = 0;

		Bits u(int bits, int v) {
			if (n == 0 && bits == 8) {
				out.write(v);
				return this;
			}
			for (int i = bits - 1; i >= 0; i--) {
				cur = cur << 1 | (v >> i & 1);
				if (++n == 8) {
					out.write(cur);
					cur = n = 0;
				}
			}
			return this;
		}

		Bits ue(int v) {
			int len = 32 - Integer.numberOfLeadingZeros(v + 1);
			return u(len - 1, 0).u(len, v + 1);
		}

		Bits se(int v) {
			return ue(v <= 0 ? -2 * v : 2 * v - 1);
		}

		Bits align() {
			while (n != 0)
				u(1, 0);
			return this;
		}

		Bits trailing() {
			return u(1, 1).align();
		}

		byte[] nal(int header) {
			ByteArrayOutputStream nal = new ByteArrayOutputStream();
			nal.write(new byte[] { 0, 0, 0, 1, (byte) header }, 0, 5);
			int zeros = 0;
			for (byte b : out.toByteArray()) {
				if (zeros == 2 && (b & 0xff) <= 3) {
					nal.write(3);
					zeros = 0;
				}
				nal.write(b);
				zeros = b == 0 ? zeros + 1 : 0;
			}
			return nal.toByteArray();
		}
	}

	private static byte[] cc(String s) {
		return s.getBytes();
	}

	private static ByteBuffer le(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}
}
