/*
 * Tests the device tab, IpcamClientActivity, through the app's own screens against the simulated
 * devices. Each test starts with an empty cameras table and in-memory list, with the phone on
 * HomeWiFi. After each test all cameras are closed, the native caller is freed, and any device
 * left offline is brought back. open() picks the doorbell or camera build through the is_bell
 * preference, stores (name, DID) pairs, and launches the app. row() finds a list row's text by
 * splitting AppStart.screenText on its "- row " markers. next() builds the screen the app last
 * started after checking its class.
 */
package object.p2pwificam.clientActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.fendavex.bean.AlermBean;
import com.fendavex.camera.CameraApplication;
import com.fendavex.camera.CameraList;

import object.easyview.idoorphone.R;
import object.p2pipcam.nativecaller.NativeCaller;
import object.p2pipcam.system.SystemValue;
import object.p2pipcam.utils.DataBaseHelper;
import object.p2pipcam.utils.Pub;
import simulated.SimulatedDevice;
import simulated.SimulatedNetwork;

/** The device tab's jobs, each from the app's own screens, against the simulated devices. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
	/**
	 * DIDs of the simulated devices. UNKNOWN is one the tests treat as absent from the network,
	 * and NEW_BELL_AP is the access point of the bell not yet set up.
	 */
	private static final String BELL = "PPCS-000001-ABCDE", CAMERA = "PPCS-000000-MYGXJ", UNKNOWN = "PPCS-999999-ZZZZZ",
			NEW_BELL = "PPCS-000004-RSTUV", NEW_BELL_AP = "EVCAM-RSTUV";
	private final Application app = RuntimeEnvironment.getApplication();
	private final DataBaseHelper db = DataBaseHelper.getInstance(app);
	/**
	 * Set by open() to the running list screen.
	 */
	private IpcamClientActivity list;

	@Before
	public void noCamerasAndThePhoneAtHome() {
		db.getDatabase().delete("cameras", null, null);
		SystemValue.arrayList.clear();
		Radio.join("HomeWiFi");
	}

	@After
	public void closeConnections() {
		cameras().CloseAll();
		NativeCaller.Free();
		// Tests take devices offline; every one still offline is put back so the next test starts
		// from online devices.
		for (SimulatedDevice d : SimulatedNetwork.devices())
			if (!d.online)
				SimulatedNetwork.setOnline(d.did, true);
	}

	@Test
	public void cameraBuildAddsFromTheFormAndItsLanSearchUpToSixCameras() throws Exception {
		open(false);
		addHeader().performClick();
		AddCameraActivity form = next(AddCameraActivity.class);
		form.findViewById(R.id.add_ok).performClick();
		// OK with an empty DID only toasts; the form stays open.
		assertEquals(form.getString(R.string.add_camera_did_empty), ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());

		form.findViewById(R.id.add_search).performClick();
		ListView found = (ListView) form.findViewById(R.id.add_search_list);
		// The LAN search fills the list with maps keyed by "did"; clicking CAMERA's entry puts it
		// in the DID field.
		assertTrue(AppStart.until(() -> found.getCount() > 0));
		for (int i = 0; i < found.getCount(); i++)
			if (CAMERA.equals(((Map<?, ?>) found.getItemAtPosition(i)).get("did")))
				found.performItemClick(null, i, i);
		assertEquals(CAMERA, text(form, R.id.add_edit_did));
		form.findViewById(R.id.add_device_init).performClick();
		assertEquals(DeviceInitActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// Stands in for the broadcast a finished DeviceInitActivity sends. It carries the name
		// Hall and the credentials, and the form's fields are filled from it.
		app.sendBroadcast(new Intent("setting_ap_wifi").putExtra("P2P_ID", CAMERA).putExtra("P2P_NAME", "Hall")
				.putExtra("USE_NAME", "admin").putExtra("USE_PWD", "admin"));
		AppStart.run(100);
		// All-null values leave every field as the broadcast filled it.
		submit(form, null, null, null, null);
		assertTrue(AppStart.until(() -> row("Hall").contains("Online") && inDb(CAMERA)));
		assertNotNull(cameras().getCamera(CAMERA));
		assertTrue(inDb(CAMERA));

		// CAMERA plus Cam1 to Cam5 make six; the sixth attempt, Cam6, is refused with a toast and
		// never stored.
		for (int i = 1; i <= 6; i++) {
			addHeader().performClick();
			submit(next(AddCameraActivity.class), "Cam" + i, "PPCS-99999" + i + "-ZZZZZ", "admin", "admin");
		}
		assertEquals(list.getString(R.string.add_camer_no_add), ShadowToast.getTextOfLatestToast());
		assertEquals(6, SystemValue.arrayList.size());
		assertFalse(inDb("PPCS-999996-ZZZZZ"));
		// Cam1 is at list index 1, after CAMERA, so showPlayView(1) opens it and toasts its
		// invalid-ID status.
		assertTrue(AppStart.until(() -> row("Cam1").contains("Invalid device ID")));
		list.showPlayView(1);
		assertEquals(list.getString(R.string.pppp_status_invalid_id), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bellBuildHeaderFindsTheBellOnTheLanAndAddsIt() throws Exception {
		open(true);
		addHeader().performClick();
		// In the doorbell build, a click on the add row finds the bell on the LAN and stores it
		// with Pub.getCameraUser as its user.
		assertTrue(AppStart.until(() -> row(BELL).contains("Online") && inDb(BELL)));
		assertEquals(Pub.getCameraUser(app), cameras().getCamera(BELL).getUser());
		assertTrue(inDb(BELL));
	}

	@Test
	public void bellBuildHeaderJoinsTheAccessPointOfABellNotSetUpAndOpensItsWifiSetup() throws Exception {
		open(true);
		// Every other P2P device is taken offline, so the only bell left to find is the new one
		// behind its access point.
		for (SimulatedDevice d : SimulatedNetwork.devices())
			if (d.isP2P() && !d.did.equals(NEW_BELL))
				SimulatedNetwork.setOnline(d.did, false);
		Radio.inRange("HomeWiFi", NEW_BELL_AP);
		addHeader().performClick();
		assertTrue(AppStart.until(() -> row(NEW_BELL).contains("Online") && inDb(NEW_BELL)));
		// The phone moves to the bell's access point, and its Wi-Fi setup screen opens with the
		// bell's DID.
		assertEquals(NEW_BELL_AP, Radio.ssid());
		assertEquals(NEW_BELL, next(SettingWifiActivity.class).getIntent().getStringExtra("cameraid"));
	}

	@Test
	public void editModeRowChangesNameAndDid() throws Exception {
		open(true, "Typo", UNKNOWN);
		list.findViewById(R.id.main_edit).performClick();
		// With one camera stored, that camera sits at position 1 in the list.
		rows().performItemClick(null, 1, 1);
		AddCameraActivity form = next(AddCameraActivity.class);
		assertEquals(UNKNOWN, text(form, R.id.add_edit_did));
		submit(form, "Front", BELL, null, null);
		list.findViewById(R.id.main_edit).performClick();
		assertTrue(AppStart.until(() -> row("Front").contains("Online") && inDb(BELL)));
		// Editing replaces the old DID everywhere: the live list and the database.
		assertNull(cameras().getCamera(UNKNOWN));
		assertFalse(inDb(UNKNOWN));
		assertTrue(inDb(BELL));
	}

	@Test
	public void deleteRemovesTheSelectedCamerasAfterConfirmation() throws Exception {
		open(true, "Keep", BELL, "Gone", UNKNOWN, "Gone too", CAMERA);
		list.findViewById(R.id.main_edit).performClick();
		// Select all followed by reverse selects nothing, so delete shows no dialog.
		list.findViewById(R.id.main_selectall).performClick();
		list.findViewById(R.id.main_selectreverse).performClick();
		list.findViewById(R.id.main_delete_camera).performClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Checking Keep's row and reversing selects only the other two, which are then deleted
		// after confirmation.
		rows().getAdapter().getView(1, null, rows()).findViewById(R.id.camera_edit_select).performClick();
		list.findViewById(R.id.main_selectreverse).performClick();
		list.findViewById(R.id.main_delete_camera).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppStart.run(200);
		assertEquals(1, SystemValue.arrayList.size());
		assertEquals(1, cameras().count());
		assertNotNull(cameras().getCamera(BELL));
		assertTrue(inDb(BELL));
		assertFalse(inDb(UNKNOWN) || inDb(CAMERA));
		// A push for a deleted camera may still arrive.
		app.sendBroadcast(new Intent("object.ipcam.client.pushinforeceiver").putExtra("cameraid", CAMERA));
		AppStart.run(200);
	}

	@Test
	public void refreshReconnectsEveryCamera() throws Exception {
		open(false, "IPCamera", CAMERA);
		assertTrue(AppStart.until(() -> row("IPCamera").contains("Online")));
		SimulatedNetwork.setOnline(CAMERA, false);
		// After the device goes offline, the row must show a failed status before refresh is
		// tried.
		assertTrue(AppStart.until(() -> row("IPCamera").contains("failed")));
		SimulatedNetwork.setOnline(CAMERA, true);
		list.findViewById(R.id.refresh).performClick();
		AppStart.run(100);
		// Refresh shows the progress bar and then hides it once reconnecting is done.
		assertEquals(View.VISIBLE, list.findViewById(R.id.progressBar1).getVisibility());
		assertTrue(AppStart.until(() -> list.findViewById(R.id.progressBar1).getVisibility() == View.GONE));
		assertTrue(AppStart.until(() -> row("IPCamera").contains("Online")));
	}

	@Test
	public void rowArmsAndDisarmsTheCamera() throws Exception {
		open(true, "Front", BELL);
		assertTrue(AppStart.until(() -> row("Front").contains("Disarmed")));
		SimulatedDevice bell = SimulatedNetwork.find(BELL);
		rows().getAdapter().getView(1, null, rows()).findViewById(R.id.camera_item_alarm).performClick();
		// Arming is checked on the device itself: both alarm array entries asserted here must
		// become 1, and the row must show Armed.
		assertTrue(AppStart.until(() -> bell.alarm[0] == 1 && bell.alarm[33] == 1));
		assertTrue(row("Front").contains("Armed"));
		AlermBean[] kept = new AlermBean[1];
		((com.fendavex.camera.EVBaseCamera) cameras().getCamera(BELL)).getAlarmParam((camera, bean) -> kept[0] = bean);
		assertTrue(AppStart.until(() -> kept[0] != null));
		assertEquals(1, kept[0].getMotion_armed());
		rows().getAdapter().getView(1, null, rows()).findViewById(R.id.camera_item_alarm).performClick();
		assertTrue(AppStart.until(() -> bell.alarm[0] == 0 && bell.alarm[33] == 0));
	}

	@Test
	public void cameraAlarmNotifiesLogsAndOpensTheAlarmLog() throws Exception {
		open(true, "Front", BELL);
		assertTrue(AppStart.until(() -> row("Front").contains("Online")));
		SimulatedNetwork.raiseAlarm(BELL, SimulatedDevice.MOTION);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(AppStart.until(() -> !shadowOf(nm).getAllNotifications().isEmpty()));
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		// The notification's content intent must open the alarm log, and the log must show the
		// camera's name and the motion-alarm text.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(AlarmLogActivity.class.getName(), open.getComponent().getClassName());
		String log = AppStart.screenText(Robolectric.buildActivity(AlarmLogActivity.class, open).setup().get());
		assertTrue(log, log.contains("Front") && log.contains(app.getString(R.string.alerm_motion_alarm)));
	}

	/** Opens the app on its device list, in the doorbell or the camera build, with these cameras (name, DID) stored. */
	private void open(boolean bell, String... cameras) throws Exception {
		// commit writes the preference synchronously, before launch reads it.
		app.getSharedPreferences("system", 0).edit().putBoolean("is_bell", bell).commit();
		// The names and DIDs come in pairs; an odd count throws at cameras[i + 1].
		for (int i = 0; i < cameras.length; i += 2)
			db.createCamera(cameras[i], cameras[i + 1], "admin", "admin");
		AppStart.launch();
		list = IpcamClientActivity.instance;
	}

	private CameraList cameras() {
		return ((CameraApplication) app).getCameraList();
	}

	private View addHeader() {
		return (View) list.findViewById(R.id.list_add_device).getParent();
	}

	private ListView rows() {
		return (ListView) list.findViewById(R.id.listviewCamera);
	}

	/** The screen's text of the list row that holds this text. */
	private String row(String text) {
		// The first piece is the text before any row. A text found in no row gives "", which any
		// contains check fails.
		for (String row : AppStart.screenText(list).split("- row "))
			if (row.contains(text))
				return row;
		return "";
	}

	private <T extends Activity> T next(Class<T> screen) {
		// Takes the next started activity from the app's queue, so each call consumes one.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}

	/** Fills the form's fields that are given and presses OK. */
	private static void submit(AddCameraActivity form, String name, String did, String user, String pwd) throws Exception {
		int[] ids = { R.id.add_edit_name, R.id.add_edit_did, R.id.add_edit_user, R.id.add_edit_pwd };
		String[] values = { name, did, user, pwd };
		// A null value leaves that field as the form already holds it.
		for (int i = 0; i < 4; i++)
			if (values[i] != null)
				((EditText) form.findViewById(ids[i])).setText(values[i]);
		form.findViewById(R.id.add_ok).performClick();
		// Only a valid submission finishes the form; the added camera then gets 100 ms to connect.
		assertTrue(form.isFinishing());
		AppStart.run(100);
	}

	private boolean inDb(String did) {
		// The cursor is closed before returning, whether or not a row was found.
		Cursor c = db.fetchCamera(did);
		boolean found = c.moveToFirst();
		c.close();
		return found;
	}
}
