/*
 * Tests local recording of the live view: whether storage is mounted is taken when the recorder is
 * built, and quick repeated starts must not leave two writer threads.
 */
package com.fendavex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import android.app.Activity;
import android.os.Environment;

import com.fendavex.dbutils.DBHelper;

/** A local recording of the live view, as PlayActivity starts and stops it. */
@RunWith(RobolectricTestRunner.class)
public class TakeVideoUtilTest {
	private static final String CAMERA = "PPCS-000001-ABCDE";
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void recordingIsRefusedWhenStorageWasMissingAtOpen() {
		// Storage is unmounted while the recorder is built and mounted again before start, yet
		// start still returns false.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		TakeVideoUtil video = new TakeVideoUtil(activity, CAMERA, new DBHelper(activity), 0);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertFalse(video.start());
	}

	@Test
	public void aQuickRestartLeavesOneWriter() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers free space for external storage so a space check at start can pass.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		TakeVideoUtil video = new TakeVideoUtil(activity, CAMERA, new DBHelper(activity), 0);
		assertTrue(video.start());
		Thread.sleep(200);
		// A second start 200 ms after the first returns false and the third returns true; after
		// that exactly one writer thread may be alive.
		assertFalse(video.start());
		assertTrue(video.start());
		Thread.sleep(200);
		try {
			assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof TakeVideoUtil.TakeVideoThread).count());
		} finally {
			// Stops the recorder even when the count fails, so no writer thread is left to the
			// next test.
			video.stop();
		}
	}
}
