/*
 * Seeds the simulated device's two lamp levels, brings it online through PlayActivityTest.online
 * and opens the light screen for that camera id. It then waits for the white and yellow seek bars
 * to show the seeded 40 and 200. Clicking the maximum button must push 255 to both lamps on the
 * device. The P2P layer that online starts is shut down after each test.
 */
package object.p2pwificam.clientActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.widget.SeekBar;

import com.fendavex.camera.CameraApplication;

import object.easyview.idoorphone.R;
import simulated.SimulatedDevice;
import simulated.SimulatedNetwork;

@RunWith(RobolectricTestRunner.class)
public class LightActivityTest {
	private final CameraApplication app = (CameraApplication) RuntimeEnvironment.getApplication();

	@After
	public void close() {
		app.DeinitP2P();
	}

	@Test
	public void showsAndSetsTheLampLevels() throws Exception {
		String did = "PPCS-000002-FGHJK";
		SimulatedDevice camera = SimulatedNetwork.find(did);
		// The asserts below pair slot 0 with the white bar and slot 1 with the yellow one, so
		// distinct values catch a swap.
		camera.light[0] = 40;
		camera.light[1] = 200;
		PlayActivityTest.online(app, did, "888888");
		Activity light = Robolectric.buildActivity(LightActivity.class, new Intent(app, LightActivity.class).putExtra("cameraid", did))
				.setup().get();
		SeekBar white = (SeekBar) light.findViewById(R.id.sb_white_light), yellow = (SeekBar) light.findViewById(R.id.sb_yellow_light);
		AppStart.until(() -> white.getProgress() == 40 && yellow.getProgress() == 200);
		assertEquals(40, white.getProgress());
		assertEquals(200, yellow.getProgress());

		light.findViewById(R.id.led_max).performClick();
		AppStart.until(() -> camera.light[0] == 255 && camera.light[1] == 255);
		assertArrayEquals(new int[] { 255, 255 }, camera.light);
	}
}
