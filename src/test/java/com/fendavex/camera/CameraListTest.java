/*
 * Checks that the app's camera list reports a status type for each of three cameras (a reachable
 * one, one with a wrong password, one with an unknown ID) through its parameter listener, and that
 * deleting a camera removes it from the list.
 */
package com.fendavex.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import object.p2pwificam.clientActivity.AppStart;

@RunWith(RobolectricTestRunner.class)
public class CameraListTest {
	private final CameraApplication app = (CameraApplication) RuntimeEnvironment.getApplication();

	@After
	public void closeConnections() {
		app.DeinitP2P();
	}

	@Test
	public void camerasConnectOrReportWhyNot() throws Exception {
		final Map<String, Integer> status = new ConcurrentHashMap<String, Integer>();
		CameraList list = app.getCameraList();
		// The listener keeps only the latest status type per camera ID, so a later report for the
		// same camera replaces an earlier one.
		list.AddParamListener((camera, type) -> status.put(camera.getID(), type));
		app.InitP2P();
		list.Add("Garden", "PPCS-000002-FGHJK", "admin", "888888");
		list.Add("Wrong password", "PPCS-000000-MYGXJ", "admin", "nope");
		list.Add("Unknown", "PPCS-999999-ZZZZZ", "admin", "admin");
		list.Start();
		// Waits for all three expected codes together; the asserts after it then show which camera
		// missed its code.
		AppStart.until(() -> Integer.valueOf(2).equals(status.get("PPCS-000002-FGHJK")) && Integer.valueOf(8).equals(status.get("PPCS-000000-MYGXJ"))
				&& Integer.valueOf(5).equals(status.get("PPCS-999999-ZZZZZ")));

		assertEquals(Integer.valueOf(2), status.get("PPCS-000002-FGHJK"));
		assertEquals(Integer.valueOf(8), status.get("PPCS-000000-MYGXJ"));
		assertEquals(Integer.valueOf(5), status.get("PPCS-999999-ZZZZZ"));

		// Of the three added cameras, two remain after this delete.
		list.Del("PPCS-000002-FGHJK");
		assertNull(list.getCamera("PPCS-000002-FGHJK"));
		assertEquals(2, list.count());
	}
}
