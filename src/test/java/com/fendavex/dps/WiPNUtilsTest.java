/*
 * Tests the DPS subscribe path of the WiPN utilities against the shadowed NDT API: a subscribe run
 * must end when the listed query servers are down, and a device of another family is subscribed
 * under that family's app name. After each test the down list and the recorded subscriptions are
 * cleared.
 */
package com.fendavex.dps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;

import object.p2pwificam.clientActivity.AppStart;
import shadows.ShadowNDT_API;

/** DPS subscriptions through the WiPN servers (the NDT stand-in), as the device list asks for them. */
@RunWith(RobolectricTestRunner.class)
public class WiPNUtilsTest {
	private static final String BELL = "PPCS-000001-ABCDE";
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void serversUp() {
		ShadowNDT_API.down.clear();
		ShadowNDT_API.subscriptions.clear();
	}

	@Test
	public void aSubscribeRunEndsWhenEveryQueryServerTimesOut() throws Exception {
		WiPNUtils.Init();
		// Both listed servers are marked down before subscribing, so every query of the run goes
		// unanswered.
		ShadowNDT_API.down.addAll(Arrays.asList("PPCS-014143-SBKHR", "PPCS-014144-RVDKK"));
		WiPNUtils.Subscribe(app, BELL, "DPS", "token1");
		// Passes once no thread of the subscribe-run class is alive anywhere in the JVM.
		assertTrue(AppStart.until(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof WiPNUtils.ThreadSubRun)));
	}

	@Test
	public void aDeviceIsSubscribedUnderTheAppNameOfItsFamily() throws Exception {
		String led = "BWLED-000001-ABCDE";
		WiPNUtils.Init();
		WiPNUtils.Subscribe(app, BELL, "DPS", "token1");
		// The LED device is subscribed only after the bell's state has reached 1.
		AppStart.until(() -> WiPNUtils.getSubState(app, BELL, "DPS") == 1);
		WiPNUtils.Subscribe(app, led, "DPS", "token1");
		assertTrue(AppStart.until(() -> WiPNUtils.getSubState(app, led, "DPS") == 1));
		// Every recorded subscription for the LED ID must carry that app name; the bell's entries
		// are skipped.
		for (Map<String, String> s : ShadowNDT_API.subscriptions)
			if (s.get("DID").equals(led))
				assertEquals("BW_Pix", s.get("APP"));
	}
}
