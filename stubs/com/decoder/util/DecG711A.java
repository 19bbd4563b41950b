/*
 * Stand-in for the decoder library's G.711 A-law decoder (com.decoder.util.DecG711A): each A-law
 * byte becomes one 16-bit little-endian PCM sample, as ITU-T G.711 defines.
 */
package com.decoder.util;

public class DecG711A {
	/** Decodes len A-law bytes into 2 * len bytes of pcm; returns the byte count written. */
	public static int Decode(byte[] alaw, int len, byte[] pcm) {
		for (int i = 0; i < len; i++) {
			int a = (alaw[i] ^ 0x55) & 0xff, seg = (a & 0x70) >> 4;
			int t = ((a & 0x0f) << 4) + (seg == 0 ? 8 : 0x108);
			if (seg > 1)
				t <<= seg - 1;
			if ((a & 0x80) == 0)
				t = -t;
			pcm[2 * i] = (byte) t;
			pcm[2 * i + 1] = (byte) (t >> 8);
		}
		return 2 * len;
	}
}
