/*
 * Robolectric tests drive DroneGalleryActivity against a simulated drone on a simulated network.
 * Each test starts with an emptied card and a camera list that holds one started DCamera, and ends
 * by tearing down any gallery still open and then stopping that camera. A test opens the gallery
 * through open(), which keeps the controller in a field so the after-step can destroy it. A test
 * that destroys the gallery itself sets that field to null. Events reach the tests through the
 * camera's event list, and record downloads go through the shared RecordDownTask, whose idle state
 * several tests wait on.
 */
package object.p2pwificam.clientActivity;

import static object.p2pwificam.clientActivity.DPlayActivityTest.click;
import static object.p2pwificam.clientActivity.DPlayActivityTest.shown;
import static object.p2pwificam.clientActivity.DPlayActivityTest.text;
import static object.p2pwificam.clientActivity.DPlayActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.fendavex.camera.CameraApplication;
import com.fendavex.camera.CameraList;
import com.fendavex.evnet.DCamera;
import com.fendavex.evnet.EVNet;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import object.easyview.idoorphone.R;
import object.p2pipcam.adapter.DroneGalleryAdapter;
import object.p2pipcam.bean.EventDetailBean;
import object.p2pipcam.nativecaller.Avi;
import object.p2pipcam.utils.RecordDownTask;
import simulated.SimulatedDevice;
import simulated.SimulatedNetwork;

@RunWith(RobolectricTestRunner.class)
public class DroneGalleryActivityTest {
	/**
	 * Found by its id on the simulated network; the before-step formats its card, so any events a
	 * test sees are the ones that test adds or raises.
	 */
	private final SimulatedDevice drone = SimulatedNetwork.find("DRONEVIEW-1A2B3C");
	private DCamera camera;
	/**
	 * Set by open(); close() tears the gallery down only while this is non-null, so tests that
	 * destroy it themselves null it to avoid a second destroy.
	 */
	private ActivityController<DroneGalleryActivity> gallery;

	/** The camera DPlayActivity hands on: the one in the list, started. */
	@Before
	public void directCamera() {
		// Formatting with an empty payload clears the card, which anEmptyCardShowsNothingAvailable
		// relies on.
		drone.command(SimulatedDevice.FORMAT, new byte[0]);
		CameraList list = ((CameraApplication) RuntimeEnvironment.getApplication()).getCameraList();
		camera = new DCamera("Camera", "Camera", null, null);
		// The gallery is built without an intent, so clearing the list first leaves this camera as
		// the only one it can find.
		list.Clear();
		list.Add(camera);
		camera.Start();
	}

	@After
	public void close() {
		// Null when the test never opened the gallery or already destroyed it.
		if (gallery != null)
			gallery.pause().stop().destroy();
		// Runs after the gallery teardown, so the screen is gone before its camera stops.
		camera.Stop();
	}

	@Test
	public void galleryFetchesViewsDownloadsPlaysAndDeletesTheCardsFiles() throws Exception {
		// The raised alarm and the added event give the card two events; the test treats the
		// second item as the one with a record to download.
		SimulatedNetwork.raiseAlarm(drone.did, SimulatedDevice.MOTION);
		drone.addEvent(0, drone.now(), -1);
		final DroneGalleryActivity a = open();
		final List<EventDetailBean> items = camera.getEventDetailList();
		// Waits until both events are listed and both have a bitmap, not just until the list has
		// two entries.
		waitFor("pictures fetched", () -> items.size() == 2 && items.get(0).getBitmap(8) != null && items.get(1).getBitmap(8) != null);
		assertEquals(" 2 ", text(a, R.id.tv_downinfo));
		final GridView grid = (GridView) a.findViewById(R.id.gridview);
		// Cells exist only after layout, so the child count is polled rather than read once.
		waitFor("grid shown", () -> grid.getChildCount() == 2);

		grid.getChildAt(0).findViewById(R.id.ItemImage).performClick();
		// Consumes the intent the tap started, so later peeks see only newer starts.
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(ShowPictureActivity.class.getName(), view.getComponent().getClassName());
		ShowPictureActivity picture = Robolectric.buildActivity(ShowPictureActivity.class, view).setup().get();
		// The title reads position over total, so the first picture of two gives " 1 / 2 "; the
		// left swipe below moves it to " 2 / 2 ".
		assertEquals(" 1 / 2 ", text(picture, R.id.tv_title));
		assertNotNull(((ImageView) picture.findViewById(R.id.image)).getDrawable());
		fling(picture.findViewById(R.id.image));
		assertEquals(" 2 / 2 ", text(picture, R.id.tv_title));

		click(a, R.id.button_edit);
		waitFor("selection mode", () -> shown(grid.getChildAt(1), R.id.select));
		click(grid.getChildAt(1), R.id.select);
		click(a, R.id.button_export);
		// Both conditions are needed: the task going idle alone does not show that this event was
		// marked as having a local video.
		waitFor("record downloaded", () -> !RecordDownTask.getInstance().isDownloading() && items.get(1).getHaveLocalVideo() == 1);
		Avi avi = new Avi();
		// An Open result of 0 means the downloaded file read as an AVI, whose length must match
		// the simulated record.
		assertEquals(0, avi.Open(items.get(1).getVideoPath()));
		assertEquals(SimulatedDevice.RECORD_SECONDS, avi.TotalDuration());

		// The tap is repeated until an activity start is seen; peek leaves the intent in place for
		// getNextStartedActivity below.
		waitFor("record playable", () -> {
			grid.getChildAt(1).findViewById(R.id.ItemImage).performClick();
			return shadowOf(a).peekNextStartedActivity() != null;
		});
		Intent play = shadowOf(a).getNextStartedActivity();
		// Accepts the path either as the intent's data or as its filepath extra.
		assertEquals(items.get(1).getVideoPath(), play.getData() != null ? play.getData().getPath() : play.getStringExtra("filepath"));

		click(a, R.id.button_edit);
		waitFor("selection mode", () -> shown(grid.getChildAt(0), R.id.select));
		click(grid.getChildAt(0), R.id.select);
		click(grid.getChildAt(1), R.id.select);	// still ticked from the export
		// Delete asks first; the positive button confirms, and idling the main looper runs the
		// work it posts before the list is checked.
		click(a, R.id.button_delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// With the second cell's tick toggled off, only the first event is deleted, leaving one
		// item.
		assertEquals(1, items.size());
		// On the card, the one event left must be the one with a record number above zero.
		waitFor("deleted on the card", () -> drone.events().size() == 1 && drone.events().get(0).record > 0);
	}

	@Test
	public void anEmptyCardShowsNothingAvailable() throws Exception {
		final DroneGalleryActivity a = open();
		// Both parts matter: the empty-card layout is shown and the progress layout is gone.
		waitFor("nothing available", () -> shown(a, R.id.noavailableLayout) && !shown(a, R.id.progressLayout));
	}

	/** A cell scrolled from one row to another opens and marks only what its new row holds. */
	@Test
	public void aRecycledCellActsForItsNewRow() throws Exception {
		SimulatedNetwork.raiseAlarm(drone.did, SimulatedDevice.MOTION);
		drone.addEvent(0, drone.now(), -1);
		final DroneGalleryActivity a = open();
		final List<EventDetailBean> items = camera.getEventDetailList();
		waitFor("pictures fetched", () -> items.size() == 2 && items.get(0).getBitmap(8) != null && items.get(1).getBitmap(8) != null);
		final GridView grid = (GridView) a.findViewById(R.id.gridview);
		final DroneGalleryAdapter adapter = (DroneGalleryAdapter) grid.getAdapter();
		// A cell built for row 0 with no view to reuse; the same view is rebound to row 1 below.
		final View cell = adapter.getView(0, null, grid);
		waitFor("picture opens", () -> {
			cell.findViewById(R.id.ItemImage).performClick();
			return shadowOf(a).getNextStartedActivity() != null;
		});
		// Rebinding the picture's cell to the record's row; a tap on it must now start nothing,
		// since the record is not on the phone.
		adapter.getView(1, cell, grid);	// the record, not on the phone
		cell.findViewById(R.id.ItemImage).performClick();
		assertNull(shadowOf(a).getNextStartedActivity());

		// The downloading row's cell shows the picture by the time the download ends; a second
		// adapter over the rows stands for a grid scrolled so that the record is out of sight.
		EventDetailBean record = items.get(1), picture = items.get(0);
		// Queued before Start so the download begins only after the second adapter has rebound its
		// cell.
		RecordDownTask.getInstance().Add(record.getDid(), record.getRecordIndex());
		DroneGalleryAdapter scrolled = new DroneGalleryAdapter(a, items);
		// The cell first built for row 1, the record, is reused for row 0, so a download that
		// still marked the cell's first row would mark the picture.
		scrolled.getView(0, scrolled.getView(1, null, grid), grid);
		RecordDownTask.getInstance().Start(a);
		waitFor("record downloaded", () -> !RecordDownTask.getInstance().isDownloading() && record.getHaveLocalVideo() == 1);
		// The picture's bean stays unmarked; only the record's bean gains a local video.
		assertEquals(0, picture.getHaveLocalVideo());
	}

	/** An event the card keeps with record 0 has no record: export hands its picture to the media scanner. */
	@Test
	public void exportingAnEventWithoutARecordScansItsPicture() throws Exception {
		drone.addEvent(SimulatedDevice.MOTION, drone.now(), 0);
		final DroneGalleryActivity a = open();
		final List<EventDetailBean> items = camera.getEventDetailList();
		waitFor("picture fetched", () -> items.size() == 1 && items.get(0).getBitmap(8) != null);
		final GridView grid = (GridView) a.findViewById(R.id.gridview);
		waitFor("grid shown", () -> grid.getChildCount() == 1);
		click(a, R.id.button_edit);
		waitFor("selection mode", () -> shown(grid.getChildAt(0), R.id.select));
		click(grid.getChildAt(0), R.id.select);
		click(a, R.id.button_export);
		// Exporting an event without a record queues no download for record 0.
		assertNull(RecordDownTask.getInstance().getItem(camera.getID(), 0));
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The last broadcast sent is the one export produced.
		Intent scan = sent.get(sent.size() - 1);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(items.get(0).getPicturePath(), scan.getData().getPath());
	}

	/** A window over the gallery pauses it without stopping it; back in front, the grid shows its cells. */
	@Test
	public void theGridComesBackAfterAPauseWithoutAStop() throws Exception {
		drone.addEvent(SimulatedDevice.MOTION, drone.now(), -1);
		final DroneGalleryActivity a = open();
		final GridView grid = (GridView) a.findViewById(R.id.gridview);
		waitFor("grid shown", () -> grid.getChildCount() == 1);
		// Pause then resume without stop, as when a window covers the gallery.
		gallery.pause().resume();
		waitFor("grid shown again", () -> grid.getAdapter() != null && grid.getChildCount() == 1);
	}

	/** Leaving the gallery ends its idle-count thread and lets go of the orientation sensor. */
	@Test
	public void leavingTheGalleryEndsItsThreadAndSensorListener() throws Exception {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// Adds an accelerometer so the gallery has a sensor to register a listener with.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// Threads alive before opening are excluded, so only a StatusThread this gallery starts is
		// counted.
		final Set<Thread> before = Thread.getAllStackTraces().keySet();
		open();
		final List<Thread> mine = new ArrayList<Thread>();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof DroneGalleryActivity.StatusThread && !before.contains(t))
				mine.add(t);
		assertEquals(1, mine.size());
		assertEquals(1, shadowOf(sensors).getListeners().size());
		gallery.pause().stop().destroy();
		gallery = null;
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		// The thread ends on its own after destroy, so its end is waited for rather than asserted
		// at once.
		waitFor("thread ended", () -> !mine.get(0).isAlive());
	}

	/** A download after leaving the gallery, such as one from the events screen, no longer reaches it. */
	@Test
	public void aDownloadAfterLeavingTheGalleryLeavesItAlone() throws Exception {
		// The first alarm is raised 60 seconds in the past and the second at the present, giving
		// two events a minute apart.
		drone.timeOffset = -60;
		SimulatedNetwork.raiseAlarm(drone.did, SimulatedDevice.MOTION);
		drone.timeOffset = 0;
		SimulatedNetwork.raiseAlarm(drone.did, SimulatedDevice.MOTION);
		final DroneGalleryActivity a = open();
		final List<EventDetailBean> items = camera.getEventDetailList();
		waitFor("pictures fetched", () -> items.size() == 2 && items.get(0).getBitmap(8) != null && items.get(1).getBitmap(8) != null);
		final GridView grid = (GridView) a.findViewById(R.id.gridview);
		waitFor("grid shown", () -> grid.getChildCount() == 2);
		// Read while the gallery is open; this record is downloaded again after the gallery is
		// gone.
		int record = items.get(1).getRecordIndex();
		click(a, R.id.button_edit);
		waitFor("selection mode", () -> shown(grid.getChildAt(0), R.id.select));
		click(grid.getChildAt(0), R.id.select);
		click(a, R.id.button_export);
		gallery.pause().stop().destroy();
		gallery = null;
		// Destroying the gallery mid-export is expected to leave the download task idle before the
		// second download is queued.
		waitFor("download stopped", () -> !RecordDownTask.getInstance().isDownloading());
		RecordDownTask.getInstance().Add(camera.getID(), record);
		// Started with the application, not the destroyed gallery, as another screen would start
		// it.
		RecordDownTask.getInstance().Start(RuntimeEnvironment.getApplication());
		waitFor("downloaded again", () -> !RecordDownTask.getInstance().isDownloading());
		// No assertion follows: the test fails only if work run after the second download breaks
		// on the destroyed gallery.
		AppStart.run(100);
	}

	/** Leaving before the card answers: the screen asks no more, so no late answer reaches it. */
	@Test
	public void leavingBeforeTheCardAnswersAsksNoMore() throws Exception {
		// Offline, the drone leaves the gallery's query unanswered until after the screen is
		// destroyed.
		drone.online = false;
		open();
		gallery.pause().stop().destroy();
		gallery = null;
		drone.online = true;
		AppStart.run(5000);
		// Robolectric's paused looper reports Duration.ZERO when nothing is scheduled, so this
		// checks that no retry remains queued on the main thread.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	/** An answer of the card to the gallery's query that comes after the gallery closed is left alone. */
	@Test
	public void aLateAnswerOfTheCardLeavesTheClosedGalleryAlone() throws Exception {
		final DroneGalleryActivity a = open();
		waitFor("nothing available", () -> shown(a, R.id.noavailableLayout));
		gallery.pause().stop().destroy();
		gallery = null;
		EVNet.Command(264, null, 0);	// the event info the gallery asked for, come late
		AppStart.run(1000);
	}

	private DroneGalleryActivity open() {
		// setup() takes the activity through create, start and resume; the controller is kept for
		// teardown.
		gallery = Robolectric.buildActivity(DroneGalleryActivity.class).setup();
		return gallery.get();
	}

	/** A quick swipe to the left. */
	private static void fling(android.view.View v) {
		// Down, move and up share one down time and are 10 ms apart, covering 400 px leftward at a
		// fixed height within 20 ms.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 600, 300, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 400, 300, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 200, 300, 0));
	}
}
