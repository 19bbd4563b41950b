/*
 * Runs a drone camera of the simulated network through two paths: a record download that resumes
 * from a partly written file and reports its end, and a time sync that sends the device the
 * current offset of the default zone. Each test starts the camera itself and waits on state the
 * simulated device exposes.
 */
package com.fendavex.evnet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fendavex.basecamera.ICamera;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import object.p2pipcam.utils.Pub;
import object.p2pwificam.clientActivity.AppStart;
import simulated.SimulatedDevice;
import simulated.SimulatedNetwork;
import simulated.SimulatedRecord;

@RunWith(RobolectricTestRunner.class)
public class DCameraTest {
	@Test
	public void aRecordDownloadGoesOnFromWhatIsAlreadyThereAndTellsItsEnd() throws Exception {
		SimulatedDevice drone = SimulatedNetwork.find("DRONEVIEW-1A2B3C");
		SimulatedDevice.Event event = SimulatedNetwork.raiseAlarm(drone.did, SimulatedDevice.MOTION);
		DCamera camera = new DCamera("Camera", "Camera", null, null);
		camera.Start();
		final int[] stored = { -1 };
		// The callback stores the index the query reports; the loop below polls up to 50 times at
		// 100 ms, about five seconds, for the raised event.
		camera.queryEvent(event.index, null, (c, cmd, index) -> stored[0] = index);
		for (int i = 0; i < 50 && stored[0] != event.index; i++)
			Thread.sleep(100);

		int[] record = drone.record(event.record);
		byte[] avi = SimulatedRecord.avi(drone, record[1], record[2]);
		// Named from the event time formatted as yyyyMMddHHmmss; the finish assert below requires
		// the download to write this same path, so the partial file is the one it continues.
		File file = new File(Pub.videoSavePathFile(), new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(event.time * 1000L)) + ".avi");
		try (FileOutputStream part = new FileOutputStream(file)) {
			// Only the first 100000 bytes go to disk, as left by an interrupted earlier download.
			part.write(avi, 0, 100000);
		}
		final int[] first = { 0 };
		final String[] finished = { null };
		camera.downRecord(event.record, -1, new ICamera.IDownloadListener() {
			public void OnProgress(ICamera cam, int cur, int total) {
				// Keeps only the first progress value; resuming means it already exceeds the
				// 100000 bytes on disk.
				if (first[0] == 0)
					first[0] = cur;
			}

			public void OnFinish(ICamera cam, int result, String filename) {
				finished[0] = result + " " + filename;
			}
		});
		assertTrue("went on from 100000: " + first[0], first[0] > 100000);
		assertEquals("0 " + file.getAbsolutePath(), finished[0]);
		// The finished file must equal the whole recording byte for byte, so the resumed part
		// joined the existing bytes without gap or overlap.
		assertArrayEquals(avi, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void timeSyncGivesTheZoneOffsetInForceNow() throws Exception {
		TimeZone zone = TimeZone.getTimeZone("Europe/Berlin"), before = TimeZone.getDefault();
		// Berlin is used while it is in daylight saving time, else Sydney, so the offset sent is
		// usually one that includes a daylight shift.
		if (!zone.inDaylightTime(new Date()))
			zone = TimeZone.getTimeZone("Australia/Sydney");
		// getOffset at this instant includes any daylight shift; divided by 1000 it is seconds,
		// e.g. 7200 for Berlin in summer.
		int offset = zone.getOffset(System.currentTimeMillis()) / 1000;
		SimulatedDevice drone = SimulatedNetwork.find("DRONEVIEW-1A2B3C");
		// Resetting the device's zone to 0 lets the wait below notice the sync, since both zones
		// have nonzero offsets.
		drone.tz = 0;
		TimeZone.setDefault(zone);
		try {
			DCamera camera = new DCamera("Camera", "Camera", null, null);
			camera.Start();
			camera.timing();
			AppStart.until(() -> drone.tz != 0);
			assertEquals(offset, drone.tz);
		} finally {
			// The JVM default zone is restored even when the assert fails.
			TimeZone.setDefault(before);
		}
	}
}
