package object.p2pipcam.utils;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import com.fendavex.basecamera.ICamera;
import com.fendavex.camera.CameraApplication;
import com.fendavex.camera.EVBaseCamera;

import object.p2pipcam.nativecaller.NativeCaller;
import object.p2pwificam.clientActivity.AppStart;
import simulated.SimulatedDevice;
import simulated.SimulatedNetwork;

/** Record downloads from the simulated camera, queued as the event screens queue them. */
@RunWith(RobolectricTestRunner.class)
public class RecordDownTaskTest {
	private static final String CAMERA = "PPCS-000000-MYGXJ";
	private final CameraApplication app = (CameraApplication) RuntimeEnvironment.getApplication();
	private final RecordDownTask task = RecordDownTask.getInstance();

	@After
	public void closeConnections() throws Exception {
		task.Clear();
		AppStart.until(() -> !task.isDownloading());
		app.getCameraList().CloseAll();
		NativeCaller.Free();
	}

	/** Clearing the queue (an event menu item) and at once downloading again still downloads. */
	@Test
	public void aDownloadStartedRightAfterClearRuns() throws Exception {
		int record = record();
		task.Add(CAMERA, record);
		task.Start(app);
		RecordDownTask.TaskItem first = task.getItem(CAMERA, record);
		assertTrue(AppStart.until(() -> first.down_size > 0));
		task.Clear();
		task.Add(CAMERA, record);
		task.Start(app);
		RecordDownTask.TaskItem again = task.getItem(CAMERA, record);
		assertTrue(AppStart.until(() -> again.total_size > 100 && again.down_size >= again.total_size));
	}

	/** The camera reports a finish only after the worker has found the queue empty and ended. */
	@Test
	public void aFinishReportedAfterTheQueueRanOutIsIgnored() throws Exception {
		int record = record();
		task.Add(CAMERA, record);
		task.Start(app);
		assertTrue(AppStart.until(() -> !task.isDownloading()));
		EVBaseCamera camera = (EVBaseCamera) app.getCameraList().getCamera(CAMERA);
		ICamera.IDownloadListener worker = ReflectionHelpers.getField(camera, "downRecordListener");
		worker.OnFinish(camera, 0, "late.avi");
	}

	/** Connects the camera, which records a motion alarm, and returns the record's index. */
	private int record() throws Exception {
		int record = SimulatedNetwork.raiseAlarm(CAMERA, SimulatedDevice.MOTION).record;
		app.getCameraList().Add("IPCamera", CAMERA, "admin", "admin");
		EVBaseCamera camera = (EVBaseCamera) app.getCameraList().getCamera(CAMERA);
		camera.Start();
		assertTrue(AppStart.until(camera::isOnline));
		return record;
	}
}
