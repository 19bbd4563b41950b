// Stand-in for the javastruct library (struct.*): a fixed-length, NUL-terminated C string field.
package struct;

import java.nio.charset.Charset;
import java.util.Arrays;

public class CString {
	final byte[] buffer;

	public CString(int length) {
		buffer = new byte[length];
	}

	public void setString(String value) {
		setString(value, "UTF-8");
	}

	/** Copies the encoded text, cut to leave room for the terminating NUL, and zeroes the rest. */
	public void setString(String value, String charsetName) {
		Arrays.fill(buffer, (byte) 0);
		if (value == null) return;
		byte[] b = value.getBytes(Charset.forName(charsetName));
		System.arraycopy(b, 0, buffer, 0, Math.min(b.length, buffer.length - 1));
	}

	public String asCString() {
		return asCString("UTF-8");
	}

	/** The text up to the first NUL. */
	public String asCString(String charsetName) {
		int n = 0;
		while (n < buffer.length && buffer[n] != 0) n++;
		return new String(buffer, 0, n, Charset.forName(charsetName));
	}

	@Override
	public String toString() {
		return asCString();
	}
}
