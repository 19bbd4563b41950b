/*
 * Drives the settings screens reached from the device list against the simulated cameras, with the
 * app launched over a database seeded by each test. Before each test the cameras table and the
 * shared device list are emptied. After it, every camera connection is closed, the native layer is
 * freed and the bell's simulated password goes back to "admin", so a password change cannot leak
 * into the next test. Screens are followed by taking the next started intent from the application,
 * checking its target class and building that activity with it. Waits go through AppStart.until,
 * whose boolean result tells whether the condition came true.
 */
package object.p2pwificam.clientActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.ListView;
import android.widget.TextView;

import com.fendavex.camera.CameraApplication;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import object.easyview.idoorphone.R;
import object.p2pipcam.nativecaller.NativeCaller;
import object.p2pipcam.system.SystemValue;
import object.p2pipcam.utils.DataBaseHelper;
import object.p2pipcam.utils.Pub;
import simulated.SimulatedNetwork;

/** The settings that go back to the device list: the admin password, and the set-up of a camera on its access point. */
@RunWith(RobolectricTestRunner.class)
public class SettingFromDeviceListTest {
	/**
	 * BELL and GARDEN are device IDs of the simulated network, and AP is the SSID of a camera's
	 * own access point; the second test stores AP as a camera ID too.
	 */
	private static final String GARDEN = "PPCS-000002-FGHJK", BELL = "PPCS-000001-ABCDE", AP = "IPCAM-AP1";
	private final Application app = RuntimeEnvironment.getApplication();
	private final DataBaseHelper db = DataBaseHelper.getInstance(app);

	@Before
	public void noCameras() {
		// Emptying both the stored rows and the in-memory list means each launch shows only the
		// cameras the test itself creates.
		db.getDatabase().delete("cameras", null, null);
		SystemValue.arrayList.clear();
	}

	@After
	public void closeConnections() {
		((CameraApplication) app).getCameraList().CloseAll();
		NativeCaller.Free();
		// The first test changes the bell's password on the simulated device; resetting it here
		// keeps other tests, which log in with "admin", working even if that test stops midway.
		SimulatedNetwork.find(BELL).pwd = "admin";
	}

	private <T extends Activity> T next(Class<T> screen) {
		return open(screen).get();
	}

	private <T extends Activity> ActivityController<T> open(Class<T> screen) {
		// getNextStartedActivity consumes the intent, so successive calls see successive screens;
		// the class check fails at once if the app opened something else.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup();
	}

	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/** Whether the device list holds this camera alone, online. */
	private static boolean listed(String did) {
		// A second entry makes this false even when the first one matches.
		return SystemValue.arrayList.size() == 1 && SystemValue.arrayList.get(0).getDid().equals(did) && SystemValue.arrayList.get(0).getStatus() == 2;
	}

	/** The row of this camera in the device list, or -1. */
	private static int row(String did) {
		// Linear scan returning the first entry with this ID.
		for (int i = 0; i < SystemValue.arrayList.size(); i++)
			if (SystemValue.arrayList.get(i).getDid().equals(did))
				return i;
		return -1;
	}

	private static boolean online(String did) {
		return row(did) >= 0 && SystemValue.arrayList.get(row(did)).getStatus() == 2;
	}

	private String pwdInDb(String did) {
		android.database.Cursor c = db.fetchCamera(did);
		// Column 4 of the camera row is read as the stored password, as the asserts below rely on;
		// no row gives null.
		String pwd = c.moveToFirst() ? c.getString(4) : null;
		c.close();
		return pwd;
	}

	/**
	 * The bell's admin password is changed through its menu, and saving another camera's settings
	 * afterwards shows that the closed screens react no more.
	 */
	@Test
	public void adminPasswordChangesOnTheBellInTheDatabaseAndInTheListAndTheClosedScreenHearsNoMore() throws Exception {
		// Turns the bell mode off before launch; SettingScreensTest shows that this same
		// preference adds a share row to the end of the menu.
		app.getSharedPreferences("system", 0).edit().putBoolean("is_bell", false).commit();
		db.createCamera("FrontDoor", BELL, "admin", "admin");
		db.createCamera("Garden", GARDEN, "admin", "888888");
		AppStart.launch();
		// Both cameras must be online before their menus are opened so the settings requests reach
		// the devices.
		assertTrue(AppStart.until(() -> online(BELL) && online(GARDEN)));
		IpcamClientActivity.instance.showSetting(row(BELL));
		ActivityController<SettingActivity> menu = open(SettingActivity.class);
		// Row 1 of the menu is the user screen, following the menu order that SettingScreensTest
		// checks.
		shadowOf((ListView) menu.get().findViewById(R.id.settinglist)).performItemClick(1);
		ActivityController<SettingUserActivity> controller = open(SettingUserActivity.class);
		SettingUserActivity user = controller.get();
		// The admin name fills only once the user settings are loaded; waiting for it makes sure
		// the typed values are the ones that get saved.
		assertTrue(AppStart.until(() -> ((TextView) user.findViewById(R.id.edit_admin_name)).length() > 0));
		type(user, R.id.edit_admin_pwd, "000000");
		user.findViewById(R.id.user_ok).performClick();
		// A wrong old password is refused with the old-password toast and nothing is sent as a
		// change.
		assertEquals(app.getString(R.string.old_pwd_error), ShadowToast.getTextOfLatestToast());

		type(user, R.id.edit_admin_pwd, "admin");
		type(user, R.id.edit_admin_newpwd, "123456");
		type(user, R.id.edit_admin_newpwd2, "123456");
		user.findViewById(R.id.user_ok).performClick();
		// A successful save closes the user screen and the menu too; the wait's result is not
		// asserted, because the line after it checks both screens.
		AppStart.until(menu.get()::isFinishing);
		assertEquals(app.getString(R.string.user_set_success), ShadowToast.getTextOfLatestToast());
		assertTrue(user.isFinishing() && menu.get().isFinishing());
		// Both screens are destroyed here so the following steps can show that the closed screens
		// no longer react to the bell.
		controller.pause().stop().destroy();
		menu.pause().stop().destroy();
		// The new password lands in three places: on the device, in the database row and in the
		// list entry, which has to come back online with it.
		assertEquals("123456", SimulatedNetwork.find(BELL).pwd);
		assertEquals("123456", pwdInDb(BELL));
		assertTrue(AppStart.until(() -> "123456".equals(SystemValue.arrayList.get(row(BELL)).getPwd()) && online(BELL)));

		AtomicInteger changes = new AtomicInteger();
		((CameraApplication) app).getCameraList().getCamera(BELL).AddParamListener((camera, status) -> changes.incrementAndGet());
		// until returning false means no parameter callback reached the bell's camera during the
		// whole wait.
		assertFalse(AppStart.until(() -> changes.get() > 0));
		assertTrue(online(BELL));

		IpcamClientActivity.instance.showSetting(row(GARDEN));
		SettingActivity gardenMenu = next(SettingActivity.class);
		shadowOf((ListView) gardenMenu.findViewById(R.id.settinglist)).performItemClick(2);
		SettingAlarmActivity alarm = next(SettingAlarmActivity.class);
		assertTrue(AppStart.until(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing())));
		ShadowToast.reset();
		alarm.findViewById(R.id.alerm_ok).performClick();
		assertTrue(AppStart.until(alarm::isFinishing));
		// Extra run time lets late replies arrive, so a stray second toast from the closed bell
		// screens would show in the count below.
		AppStart.run(1000);
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(app.getString(R.string.set_params_success), ShadowToast.getTextOfLatestToast());
		// Unlike the user screen's save, which closed the bell's menu, saving alarms leaves the
		// garden's menu open.
		assertFalse(gardenMenu.isFinishing());
	}

	@Test
	public void cameraOnItsAccessPointJoinsTheHomeNetworkAndReplacesItsEntry() throws Exception {
		// The phone's connection info reports the AP SSID, the network the stored AP camera is
		// reached on.
		WifiInfo phone = ShadowWifiInfo.newInstance();
		shadowOf(phone).setSSID(AP);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(phone);
		db.createCamera("APMODEIPCAM", AP, "admin", "admin");
		AppStart.launch();
		// Row 0 is the AP camera, the only stored entry.
		IpcamClientActivity.instance.showSetting(0);
		SettingAPWifiActivity setup = next(SettingAPWifiActivity.class);
		ListView networks = (ListView) setup.findViewById(R.id.wifi_list);
		// The network list fills asynchronously, so the test waits for HomeWiFi to appear before
		// clicking it.
		assertTrue(AppStart.until(() -> SettingScreensTest.row(networks, "HomeWiFi") >= 0));
		shadowOf(networks).performItemClick(SettingScreensTest.row(networks, "HomeWiFi"));
		type(setup, R.id.wifi_pwd, "12345678");
		setup.findViewById(R.id.alerm_ok).performClick();
		// The wait's result is not asserted; the separate asserts below report which part is
		// missing.
		AppStart.until(() -> setup.isFinishing() && listed(BELL));

		assertEquals(app.getString(R.string.set_params_success), ShadowToast.getTextOfLatestToast());
		// The same Wi-Fi status 2 and Pub flag 1 that the plain Wi-Fi test expects after a camera
		// joins a network.
		assertEquals(2, SimulatedNetwork.find(BELL).wifiStatus());
		assertEquals(1, Pub.getWifi(BELL));
		// The AP entry is gone from the database, the device list and the camera list, and BELL
		// replaces it online with the default password.
		assertEquals(null, pwdInDb(AP));
		assertEquals("admin", pwdInDb(BELL));
		assertEquals(1, SystemValue.arrayList.size());
		assertEquals(BELL, SystemValue.arrayList.get(0).getDid());
		assertEquals(2, SystemValue.arrayList.get(0).getStatus());
		assertFalse(((CameraApplication) app).getCameraList().getCamera(AP) != null);
	}
}
