/*
 * Checks that a LAN search for TUTK cameras finds nothing before the SDK is initialised and
 * exactly one camera, with its ID, type 1 and the simulated host address, afterwards. Results are
 * read as soon as StartSearch returns.
 */
package com.fendavex.tutk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fendavex.basecamera.CameraSearchInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import simulated.SimulatedNetwork;

public class TUTKCameraTest {
	@Test
	public void lanSearchFindsTheTutkCamerasOnceTheSdkIsInitialised() {
		List<CameraSearchInfo> found = new ArrayList<CameraSearchInfo>();
		TUTKCamera.StartSearch(found::add);
		assertTrue("no answer before init", found.isEmpty());

		TUTKCamera.init();
		TUTKCamera.StartSearch(found::add);
		assertEquals(1, found.size());
		assertEquals("TUTK0000000000000001", found.get(0).ID);
		assertEquals(1, found.get(0).CameraType);
		assertEquals(SimulatedNetwork.host(), found.get(0).IP);
	}
}
