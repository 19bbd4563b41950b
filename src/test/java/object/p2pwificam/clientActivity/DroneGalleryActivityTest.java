package object.p2pwificam.clientActivity;

import static object.p2pwificam.clientActivity.DPlayActivityTest.click;
import static object.p2pwificam.clientActivity.DPlayActivityTest.shown;
import static object.p2pwificam.clientActivity.DPlayActivityTest.text;
import static object.p2pwificam.clientActivity.DPlayActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ImageView;

import com.fendavex.camera.CameraApplication;
import com.fendavex.camera.CameraList;
import com.fendavex.evnet.DCamera;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import object.easyview.idoorphone.R;
import object.p2pipcam.bean.EventDetailBean;
import object.p2pipcam.nativecaller.Avi;
import object.p2pipcam.utils.RecordDownTask;
import simulated.SimulatedDevice;
import simulated.SimulatedNetwork;

@RunWith(RobolectricTestRunner.class)
public class DroneGalleryActivityTest {
	private final SimulatedDevice drone = SimulatedNetwork.find("DRONEVIEW-1A2B3C");
	private DCamera camera;
	private ActivityController<DroneGalleryActivity> gallery;

	/** The camera DPlayActivity hands on: the one in the list, started. */
	@Before
	public void directCamera() {
		drone.command(SimulatedDevice.FORMAT, new byte[0]);
		CameraList list = ((CameraApplication) RuntimeEnvironment.getApplication()).getCameraList();
		camera = new DCamera("Camera", "Camera", null, null);
		list.Clear();
		list.Add(camera);
		camera.Start();
	}

	@After
	public void close() {
		if (gallery != null)
			gallery.pause().stop().destroy();
		camera.Stop();
	}

	@Test
	public void galleryFetchesViewsDownloadsPlaysAndDeletesTheCardsFiles() throws Exception {
		SimulatedNetwork.raiseAlarm(drone.did, SimulatedDevice.MOTION);
		drone.addEvent(0, drone.now(), -1);
		final DroneGalleryActivity a = open();
		final List<EventDetailBean> items = camera.getEventDetailList();
		waitFor("pictures fetched", () -> items.size() == 2 && items.get(0).getBitmap(8) != null && items.get(1).getBitmap(8) != null);
		assertEquals(" 2 ", text(a, R.id.tv_downinfo));
		final GridView grid = (GridView) a.findViewById(R.id.gridview);
		waitFor("grid shown", () -> grid.getChildCount() == 2);

		grid.getChildAt(0).findViewById(R.id.ItemImage).performClick();
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(ShowPictureActivity.class.getName(), view.getComponent().getClassName());
		ShowPictureActivity picture = Robolectric.buildActivity(ShowPictureActivity.class, view).setup().get();
		assertEquals(" 1 / 2 ", text(picture, R.id.tv_title));
		assertNotNull(((ImageView) picture.findViewById(R.id.image)).getDrawable());
		fling(picture.findViewById(R.id.image));
		assertEquals(" 2 / 2 ", text(picture, R.id.tv_title));

		click(a, R.id.button_edit);
		waitFor("selection mode", () -> shown(grid.getChildAt(1), R.id.select));
		click(grid.getChildAt(1), R.id.select);
		click(a, R.id.button_export);
		waitFor("record downloaded", () -> !RecordDownTask.getInstance().isDownloading() && items.get(1).getHaveLocalVideo() == 1);
		Avi avi = new Avi();
		assertEquals(0, avi.Open(items.get(1).getVideoPath()));
		assertEquals(SimulatedDevice.RECORD_SECONDS, avi.TotalDuration());

		waitFor("record playable", () -> {
			grid.getChildAt(1).findViewById(R.id.ItemImage).performClick();
			return shadowOf(a).peekNextStartedActivity() != null;
		});
		Intent play = shadowOf(a).getNextStartedActivity();
		assertEquals(items.get(1).getVideoPath(), play.getData() != null ? play.getData().getPath() : play.getStringExtra("filepath"));

		click(a, R.id.button_edit);
		waitFor("selection mode", () -> shown(grid.getChildAt(0), R.id.select));
		click(grid.getChildAt(0), R.id.select);
		click(grid.getChildAt(1), R.id.select);	// still ticked from the export
		click(a, R.id.button_delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, items.size());
		waitFor("deleted on the card", () -> drone.events().size() == 1 && drone.events().get(0).record > 0);
	}

	@Test
	public void anEmptyCardShowsNothingAvailable() throws Exception {
		final DroneGalleryActivity a = open();
		waitFor("nothing available", () -> shown(a, R.id.noavailableLayout) && !shown(a, R.id.progressLayout));
	}

	private DroneGalleryActivity open() {
		gallery = Robolectric.buildActivity(DroneGalleryActivity.class).setup();
		return gallery.get();
	}

	/** A quick swipe to the left. */
	private static void fling(android.view.View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 600, 300, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 400, 300, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 200, 300, 0));
	}
}
