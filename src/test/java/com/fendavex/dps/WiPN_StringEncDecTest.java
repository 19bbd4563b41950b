/*
 * Checks the WiPN string codec: text encoded with a 16-byte key decodes back to the same bytes,
 * while output buffers that are too small, or malformed encoded input, give -1.
 */
package com.fendavex.dps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Application;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WiPN_StringEncDecTest {
	private final byte[] key = "0123456789ABCDEF".getBytes();
	private final WiPN_StringEncDec codec = new WiPN_StringEncDec();

	@Test
	public void encodedTextDecodesToTheOriginal() {
		byte[] plain = "DID=PPCS-000001-ABCDE&ACT=Subscribe".getBytes();
		// The output buffer is 3 plus twice the plain length; for this 35-byte string that is 73
		// bytes.
		byte[] enc = new byte[3 + plain.length * 2];
		assertEquals(0, codec.iPN_StringEnc(key, plain, enc, enc.length));
		// One byte more than the plain text; only the first plain.length bytes are compared.
		byte[] dec = new byte[plain.length + 1];
		assertEquals(0, codec.iPN_StringDnc(key, enc, dec, dec.length));
		assertArrayEquals(plain, Arrays.copyOf(dec, plain.length));
	}

	@Test
	public void bufferTooSmallOrBadInputIsRefused() {
		byte[] plain = "abc".getBytes();
		// For "abc" the encoded buffer needs 3 + 3 × 2 = 9 bytes, so 8 is refused.
		assertEquals(-1, codec.iPN_StringEnc(key, plain, new byte[8], 8));
		byte[] enc = new byte[3 + plain.length * 2];
		codec.iPN_StringEnc(key, plain, enc, enc.length);
		// A one-byte output buffer cannot hold the three decoded characters.
		assertEquals(-1, codec.iPN_StringDnc(key, enc, new byte[1], 1));
		assertEquals(-1, codec.iPN_StringDnc(key, "Aba".getBytes(), new byte[8], 8));
		assertEquals(-1, codec.iPN_StringDnc(key, "AaDa".getBytes(), new byte[8], 8));
	}
}
