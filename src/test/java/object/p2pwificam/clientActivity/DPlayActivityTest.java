/*
 * Tests DPlayActivity, the direct-view screen, against the simulated device DRONE. Before each
 * test the phone is on HomeWiFi with the drone's access point in range; close() tears the screen
 * down and brings the drone back online. The tests act through the screen's buttons and check the
 * results on the device itself. params() reads the parameters the drone keeps, and cardHas() reads
 * its card events. The static helpers click, shown, text and waitFor are also used by
 * DeviceInitActivityTest.
 */
package object.p2pwificam.clientActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fendavex.basecamera.ICamera;
import com.fendavex.basecamera.ICameraDataListener;
import com.fendavex.camera.CameraApplication;
import com.fendavex.camera.EVBaseCamera;
import com.fendavex.evnet.DCamera;
import com.fendavex.ppcs.PPCSCamera;
import com.fendavex.struct.EVCommandDefs;

import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import object.easyview.idoorphone.R;
import simulated.SimulatedDevice;
import simulated.SimulatedNetwork;
import struct.StructException;
import struct.StructUnpacker;

@RunWith(RobolectricTestRunner.class)
public class DPlayActivityTest {
	private static final String DRONE = "DRONEVIEW-1A2B3C";
	/**
	 * Handle on the simulated device, used to read and change its state directly.
	 */
	private final SimulatedDevice drone = SimulatedNetwork.find(DRONE);
	/**
	 * Null until start() runs, hence the check in close().
	 */
	private ActivityController<DPlayActivity> play;

	@Before
	public void phoneAtHome() {
		Radio.join("HomeWiFi");
		Radio.inRange("HomeWiFi", DRONE);
	}

	@After
	public void close() {
		if (play != null)
			play.pause().stop().destroy();
		SimulatedNetwork.setOnline(DRONE, true);
	}

	@Test
	public void directViewShowsTheCameraSetsItsClockAndUsesItsCard() throws Exception {
		// The drone's clock is put an hour ahead; the app must bring it to within 3 s of the
		// phone's clock.
		drone.setTime(drone.now() + 3600, 0, 0, "");
		DPlayActivity a = start();
		// Starting the screen moves the phone onto the drone's own access point.
		assertEquals(DRONE, Radio.ssid());
		EVBaseCamera camera = camera(a);
		assertTrue(camera instanceof DCamera);
		waitFor("clock set", () -> Math.abs(drone.now() - Calendar.getInstance().getTimeInMillis() / 1000) < 3);

		// The bar's state before the tap is read first, so the test holds whichever state the
		// screen starts in.
		boolean bar = shown(a, R.id.left_control_layout);
		a.findViewById(R.id.playSurface).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		assertEquals("a tap on the picture shows or hides the bar", !bar, shown(a, R.id.left_control_layout));

		click(a, R.id.drone_snap);
		// A picture appears on the card as an event whose record is -1.
		waitFor("a picture on the card", () -> cardHas(-1));

		click(a, R.id.drone_gallery);
		assertEquals(DroneGalleryActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		click(a, R.id.drone_record);
		// The timer must read between 00:04 and 00:09, so the recording has run at least four
		// seconds.
		waitFor("recording", () -> shown(a, R.id.record_show_layout) && text(a, R.id.drone_record_text).matches("00:0[4-9]"));
		click(a, R.id.drone_record_show);
		// Stopping brings the controls back and leaves a record of at least one second on the
		// card.
		waitFor("recording stopped", () -> !shown(a, R.id.record_show_layout) && shown(a, R.id.control_layout) && cardHas(1));

		// An array, so the anonymous listener can count the decoded frames.
		final int[] frames = { 0 };
		camera.AddDataListener(new ICameraDataListener() {
			public void OnH264Data(ICamera c, byte[] data, int len, int type) {
			}

			public void OnVideoData(ICamera c, byte[] yuv, int len, int width, int height) {
				frames[0]++;
			}
		});
		click(a, R.id.drone_wifi);
		// Half a second lets video stop before the count is taken. In the next second no frame may
		// arrive, and after re-enabling more than two must.
		AppStart.run(500);
		int off = frames[0];
		AppStart.run(1000);
		assertEquals("no picture while video is off", off, frames[0]);
		click(a, R.id.drone_wifi);
		waitFor("picture again", () -> frames[0] > off + 2);
	}

	@Test
	public void aCameraWithoutEVNetIsReachedOverP2P() throws Exception {
		// With the drone offline, the screen falls back to a P2P camera with the DID asserted
		// below.
		SimulatedNetwork.setOnline(DRONE, false);
		EVBaseCamera camera = camera(start());
		assertTrue(camera instanceof PPCSCamera);
		assertEquals("PPCS-000000-MYGXJ", camera.getID());
	}

	@Test
	public void setupPanelChangesTheCameraAndTheRenamedAccessPointIsJoined() throws Exception {
		DPlayActivity a = start();
		click(a, R.id.drone_setup);
		assertTrue(shown(a, R.id.setup_show_layout));
		// The field shows the access point name without its prefix. DRONEVIEW-1A2B3C shows as
		// 1A2B3C, and saving MYDRONE gives DRONEVIEW-MYDRONE below.
		assertEquals("1A2B3C", text(a, R.id.edit_wifi_name));
		assertEquals(50, ((SeekBar) a.findViewById(R.id.brightseekBar)).getProgress());

		click(a, R.id.drone_view_rotate_off);
		click(a, R.id.drone_date_code_off);
		AppStart.run(1100);	// the bar sends at most one value a second
		((SeekBar) a.findViewById(R.id.brightseekBar)).setProgress(70);
		((TextView) a.findViewById(R.id.edit_wifi_name)).setText("MYDRONE");
		click(a, R.id.drone_save);
		waitFor("settings kept", () -> params().rotate == 1 && params().date_code == 1 && params().brightness == 70
				&& params().WiFiName.toString().equals("DRONEVIEW-MYDRONE"));

		// The renamed access point is put in range, and the phone must move onto it.
		Radio.inRange("HomeWiFi", "DRONEVIEW-MYDRONE");
		waitFor("renamed access point joined", () -> Radio.ssid().equals("DRONEVIEW-MYDRONE"));

		// Reset only refills the form. Returning with confirmation closes the panel, and the
		// defaults are sent: rotate 0, date_code 0, brightness 50, the original name.
		click(a, R.id.drone_reset);
		assertEquals("1A2B3C", text(a, R.id.edit_wifi_name));
		click(a, R.id.drone_return);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(!shown(a, R.id.setup_show_layout) && shown(a, R.id.control_layout));
		waitFor("defaults kept", () -> params().rotate == 0 && params().date_code == 0 && params().brightness == 50
				&& params().WiFiName.toString().equals(DRONE));
	}

	@Test
	public void setupSavedWithTheNameClearedKeepsTheAccessPointName() throws Exception {
		DPlayActivity a = start();
		click(a, R.id.drone_setup);
		((SeekBar) a.findViewById(R.id.brightseekBar)).setProgress(70);
		((TextView) a.findViewById(R.id.edit_wifi_name)).setText("");
		click(a, R.id.drone_return);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		try {
			waitFor("brightness kept", () -> params().brightness == 70);
			// A further second passes after the brightness lands, so that a late name change would
			// show.
			AppStart.run(1000);
			assertEquals(DRONE, params().WiFiName.toString());
		} finally {
			// Runs in finally so that later tests start from the drone's defaults whether or not
			// the asserts passed.
			drone.command(DCamera.EV_COMMAND_SET_PARAMS, new byte[0]);	// the camera's defaults again
		}
	}

	private static EVBaseCamera camera(Activity a) {
		// The first camera in the application's list, which is the one the screen opened.
		return ((CameraApplication) a.getApplication()).getCameraList().getCamera(0);
	}

	/** The parameters the camera keeps. */
	private EVCommandDefs.EVDeviceParams params() {
		// The drone's reply to a GET of the parameters. Its first 8 bytes are skipped and the rest
		// is unpacked little-endian into EVDeviceParams.
		byte[] kept = drone.command(SimulatedDevice.GET | DCamera.EV_COMMAND_SET_PARAMS, new byte[0]);
		EVCommandDefs.EVDeviceParams p = new EVCommandDefs.EVDeviceParams();
		try {
			new StructUnpacker(Arrays.copyOfRange(kept, 8, kept.length), ByteOrder.LITTLE_ENDIAN).readObject(p);
		} catch (StructException e) {
			// none kept yet
		}
		// If unpacking fails, p is returned with its field defaults.
		return p;
	}

	/** Whether the card holds a picture (-1) or a record of at least that many seconds. */
	private boolean cardHas(int recordSeconds) {
		// A negative argument looks for a picture event (record -1). Otherwise it looks for a
		// record whose third element from drone.record is at least recordSeconds.
		for (SimulatedDevice.Event e : drone.events())
			if (recordSeconds < 0 ? e.record == -1 : e.record > 0 && drone.record(e.record)[2] >= recordSeconds)
				return true;
		return false;
	}

	static void click(Activity a, int id) {
		click(a.getWindow().getDecorView(), id);
	}

	static void click(View v, int id) {
		v.findViewById(id).performClick();
		// Runs what the click posted to the main thread before the caller looks at the screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static boolean shown(Activity a, int id) {
		return shown(a.getWindow().getDecorView(), id);
	}

	static boolean shown(View v, int id) {
		return v.findViewById(id).getVisibility() == View.VISIBLE;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private DPlayActivity start() throws InterruptedException {
		// Built without an intent; the screen finds its camera by itself.
		play = Robolectric.buildActivity(DPlayActivity.class).setup();
		final DPlayActivity a = play.get();
		waitFor("live picture", () -> a.findViewById(R.id.progressLayout).getVisibility() != View.VISIBLE);
		return a;
	}

	static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		// Up to 300 rounds of 100 ms, about 30 s; the assert names what was awaited if it never
		// held.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++)
			AppStart.run(100);
		assertTrue(what, done.getAsBoolean());
	}
}
