/*
 * Tests the audio helper in three modes, talk with playback and microphone together, playback
 * alone and recording alone, on Robolectric's shadow AudioRecord and AudioTrack. Before each test
 * the shadow microphone is set to return loud bytes and a listener collects every chunk written to
 * a track; both are removed afterwards. Far-end frames come from an AudioBuffer filled with copies
 * of one 160-byte frame, and sent lengths are gathered from the listener passed at start.
 */
package object.p2pipcam.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import android.media.AudioRecord;
import android.os.Environment;

import object.p2pwificam.clientActivity.AppStart;

/** Talk (full duplex), playback alone and recording alone, with a loud microphone. */
@RunWith(RobolectricTestRunner.class)
public class AudioUtilTest {
	/**
	 * One 160-byte frame, every byte 0x40; played data is compared against it.
	 */
	private static final byte[] LOUD = new byte[160];
	static {
		Arrays.fill(LOUD, (byte) 0x40);
	}
	private final List<byte[]> played = new CopyOnWriteArrayList<byte[]>();
	private final List<Integer> sent = new CopyOnWriteArrayList<Integer>();
	private final AtomicInteger reads = new AtomicInteger();
	/**
	 * Each write to any shadow AudioTrack adds its byte array to played.
	 */
	private final ShadowAudioTrack.OnAudioDataWrittenListener track = (t, data, format) -> played.add(data);

	/** The microphone gives 10 ms of loud sound a read; the first reads return what firstReads says. */
	private int[] firstReads = {};

	@Before
	public void loudMicrophone() {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				try {
					// Pauses 10 ms per read, the span of sound each read is meant to hold.
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
				Arrays.fill(data, offset, offset + size, (byte) 0x40);
				int n = reads.getAndIncrement();
				// Read n returns firstReads[n] while entries remain: with {80, error}, read 0
				// returns 80, read 1 the error and read 2 the full size.
				return n < firstReads.length ? firstReads[n] : size;
			}
		});
		ShadowAudioTrack.addAudioDataListener(track);
	}

	@After
	public void quiet() {
		ShadowAudioTrack.removeAudioDataListener(track);
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void talkKeepsItsAudioDumpInTheAppsOwnStorage() throws Exception {
		AudioUtil audio = new AudioUtil();
		audio.Start(farEnd(25), (data, len) -> sent.add(len));
		assertTrue(AppStart.until(() -> played.size() >= 23 && sent.size() >= 3));
		audio.Stop();
		// The talk dump must be in the app's files directory, and nothing may appear under
		// external storage.
		assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "data/audio0.raw").length() >= 160);
		assertFalse(new File(Environment.getExternalStorageDirectory(), "data").exists());
	}

	/** A short read and an error code are dropped; the frames after them are sent whole. */
	@Test
	public void talkGoesOnWithWholeFramesAfterAShortAndAFailedRead() throws Exception {
		// Read 0 is half a frame short and read 1 fails; neither may reach the listener.
		firstReads = new int[] { 80, AudioRecord.ERROR_INVALID_OPERATION };
		AudioUtil audio = new AudioUtil();
		// An empty far-end buffer, so only the microphone side matters here.
		audio.Start(farEnd(0), (data, len) -> sent.add(len));
		assertTrue(AppStart.until(() -> sent.size() >= 5));
		audio.Stop();
		// Every length handed to the listener must be a whole frame of 160 bytes.
		for (int len : sent)
			assertEquals(160, len);
	}

	@Test
	public void playbackAlonePlaysTheFarEndFrames() throws Exception {
		AudioUtil audio = new AudioUtil();
		audio.StartTrack(farEnd(25));
		assertTrue(AppStart.until(() -> played.size() >= 23));
		audio.StopTrack();
		// The first chunk played must equal the frame handed in.
		assertTrue(Arrays.equals(LOUD, played.get(0)));
	}

	@Test
	public void recordingAloneHandsTheMicrophoneToTheListener() throws Exception {
		AudioUtil audio = new AudioUtil();
		audio.StartRecord((data, len) -> sent.add(len));
		assertTrue(AppStart.until(() -> sent.size() >= 3));
		audio.StopRecord();
		assertEquals(160, (int) sent.get(0));
	}

	/** A far-end buffer holding count loud frames. */
	private static AudioBuffer farEnd(int count) {
		AudioBuffer buffer = new AudioBuffer();
		for (int i = 0; i < count; i++)
			buffer.add(LOUD.clone());
		return buffer;
	}
}
