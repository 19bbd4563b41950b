/*
 * Robolectric shadow standing in for the native WebRTC audio processing library (libwebrtc_apm)
 * behind the first commit's com.quavito.audio.Apm: no echo cancellation, Process passes the near
 * samples through unchanged.
 */
package shadows;

import com.quavito.audio.Apm;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Apm.class)
public class ShadowApm {
	private static int nextHandle = 1;

	/** Replaces the static initialiser, which would load the native library. */
	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	public static synchronized int Create(int sampleRate) {
		return nextHandle++;
	}

	@Implementation
	public static int Free(int handle) {
		return 0;
	}

	@Implementation
	public static int Farend(int handle, byte[] samples, int len) {
		return 0;
	}

	/** Copies samplesOfNear 16-bit samples of near into out. */
	@Implementation
	public static int Process(int handle, byte[] near, byte[] out, int samplesOfNear, int delayMs) {
		System.arraycopy(near, 0, out, 0, Math.min(2 * samplesOfNear, Math.min(near.length, out.length)));
		return 0;
	}
}
