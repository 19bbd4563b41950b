/*
 * Opens each settings screen directly, with the cameraid and camera_name extras that the menu
 * passes, against the garden camera and the bell of the simulated network. Before each test both
 * cameras are added to the application's camera list and started, and the test waits until both
 * have status 2; after it, every connection is closed and P2P is deinitialised. Checks go through
 * the screen's widgets and then through the simulated device's fields or replies from its command
 * channel. AppStart.until waits for answers that arrive on other threads. Tests that change shared
 * state, such as a camera's online state or the default time zone, restore it in a finally block.
 */
package object.p2pwificam.clientActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fendavex.camera.CameraApplication;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import object.easyview.idoorphone.R;
import object.p2pipcam.utils.Pub;
import simulated.SimulatedDevice;
import simulated.SimulatedNetwork;

/** Each settings screen, opened as the settings menu opens it, against the simulated cameras. */
@RunWith(RobolectricTestRunner.class)
public class SettingScreensTest {
	private static final String GARDEN = "PPCS-000002-FGHJK", BELL = "PPCS-000001-ABCDE";
	private final CameraApplication app = (CameraApplication) RuntimeEnvironment.getApplication();
	/**
	 * Looked up once; later asserts read this device's fields after a screen saves to it.
	 */
	private final SimulatedDevice garden = SimulatedNetwork.find(GARDEN);

	@Before
	public void connect() throws Exception {
		app.getCameraList().Add("Garden", GARDEN, "admin", "888888");
		app.getCameraList().Add("FrontDoor", BELL, "admin", "admin");
		app.getCameraList().Start();
		// Status 2 on both cameras is required before any screen opens, so each screen's first
		// requests get answers.
		assertTrue(AppStart.until(() -> app.getCameraList().getCamera(GARDEN).getStatus() == 2 && app.getCameraList().getCamera(BELL).getStatus() == 2));
	}

	@After
	public void close() {
		app.getCameraList().CloseAll();
		// Closing the cameras and then deinitialising P2P leaves the next test a fresh connection
		// setup.
		app.DeinitP2P();
	}

	/** Opens the screen and waits until its loading dialog closes (on the device's reply or the screen's timeout). */
	private <T extends Activity> T open(Class<T> screen, String did) throws Exception {
		// did must name a device of the simulated network, since its name is read for the extras;
		// being in the camera list is not required.
		T activity = Robolectric.buildActivity(screen, new Intent().putExtra("cameraid", did).putExtra("camera_name", SimulatedNetwork.find(did).name)).setup().get();
		// Checks every dialog shown so far, not only this screen's: any ProgressDialog still
		// showing counts as still loading.
		assertTrue(AppStart.until(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing())));
		return activity;
	}

	private static void click(Activity a, int id) {
		// Clearing toasts first lets assertToast see only what this click produces.
		ShadowToast.reset();
		a.findViewById(id).performClick();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/** The position of the list's first row that starts with text, or -1. */
	static int row(ListView list, String text) {
		// Compares with the item's toString, so an adapter item must print its label first.
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i).toString().startsWith(text))
				return i;
		return -1;
	}

	private static boolean checked(Activity a, int id) {
		return ((CompoundButton) a.findViewById(id)).isChecked();
	}

	private void assertToast(int resId) throws Exception {
		assertSoon(app.getString(resId), ShadowToast::getTextOfLatestToast);
	}

	/** Runs the app until actual gives expected (the device answers on its own threads), then asserts it. */
	private static void assertSoon(String expected, Supplier<String> actual) throws Exception {
		// The wait's result is ignored so that assertEquals reports expected and actual on
		// failure.
		AppStart.until(() -> expected.equals(actual.get()));
		assertEquals(expected, actual.get());
	}

	/** A command of the device's command channel, as the device answers it: header, then payload. */
	private ByteBuffer device(SimulatedDevice d, int get) {
		// GET is ORed into the command code to read the device's current value; replies are
		// little-endian, and the offsets used below skip an 8-byte header.
		return ByteBuffer.wrap(d.command(SimulatedDevice.GET | get, new byte[0])).order(ByteOrder.LITTLE_ENDIAN);
	}

	/**
	 * Clicks each menu row in turn, checks that every started screen carries the camera ID, then
	 * checks the two share modes of the share row.
	 */
	@Test
	public void menuRowsOpenTheirScreensAndTheCameraBuildSharesTheId() throws Exception {
		SettingActivity menu = open(SettingActivity.class, GARDEN);
		ListView list = (ListView) menu.findViewById(R.id.settinglist);
		List<String> opened = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			shadowOf(list).performItemClick(i);
			Intent next = shadowOf(menu).getNextStartedActivity();
			assertEquals(GARDEN, next.getStringExtra("cameraid"));
			// The short class name is cut to the text after its last dot, so only the simple class
			// name is compared.
			opened.add(next.getComponent().getShortClassName().replaceAll(".*\\.", ""));
		}
		assertEquals(Arrays.asList("SettingWifiActivity", "SettingUserActivity", "SettingAlarmActivity", "SettingDateActivity",
				"SettingOpenLockActivity", "SettingSDCardActivity", "SettingImageActivity", "AudioCalibrationActivity",
				"DeviceInfoActivity"), opened);

		// With bell mode off, the reopened menu has a share row as its last item.
		app.getSharedPreferences("system", 0).edit().putBoolean("is_bell", false).commit();
		menu = open(SettingActivity.class, GARDEN);
		list = (ListView) menu.findViewById(R.id.settinglist);
		assertEquals(app.getString(R.string.setting_share), list.getAdapter().getItem(list.getAdapter().getCount() - 1));
		for (int mode = 0; mode < 2; mode++) {
			shadowOf(list).performItemClick(list.getAdapter().getCount() - 1);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(mode);
			// The started intent wraps the share intent in EXTRA_INTENT, as a chooser does, so the
			// real one is read out of it.
			Intent shared = shadowOf(menu).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
			// Mode 0 shares the camera ID as text; mode 1 shares a PNG file, which has to exist on
			// disk and be non-empty.
			if (mode == 0) {
				assertEquals(GARDEN, shared.getStringExtra(Intent.EXTRA_TEXT));
			} else {
				assertEquals("image/png", shared.getType());
				assertTrue(new File(((Uri) shared.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
			}
		}
	}

	@Test
	public void imageKeepsThePowerFrequencyAndAnOfflineCameraSavesNothing() throws Exception {
		SettingImageActivity image = open(SettingImageActivity.class, GARDEN);
		Spinner freq = (Spinner) image.findViewById(R.id.spinner_powerfreq);
		assertEquals(0, freq.getSelectedItemPosition());
		freq.setSelection(1);
		// Runs the app briefly so the spinner's selection is handled before the save.
		AppStart.run(100);
		click(image, R.id.alerm_ok);
		assertToast(R.string.image_set_success);
		assertTrue(image.isFinishing());
		// A fresh screen reads the value back from the device, which proves that the setting was
		// stored there.
		freq = (Spinner) open(SettingImageActivity.class, GARDEN).findViewById(R.id.spinner_powerfreq);
		assertEquals(1, freq.getSelectedItemPosition());

		SimulatedNetwork.setOnline(GARDEN, false);
		try {
			image = open(SettingImageActivity.class, GARDEN);
			click(image, R.id.alerm_ok);
			// Offline, the save fails with the failure toast and the screen stays open for another
			// try.
			assertToast(R.string.image_set_failed);
			assertFalse(image.isFinishing());
		} finally {
			SimulatedNetwork.setOnline(GARDEN, true);
		}
	}

	@Test
	public void alarmArmsMotionAndSoundDetection() throws Exception {
		SettingAlarmActivity alarm = open(SettingAlarmActivity.class, GARDEN);
		assertFalse(checked(alarm, R.id.cbx_motion_armed));
		((CheckBox) alarm.findViewById(R.id.cbx_motion_armed)).setChecked(true);
		((CheckBox) alarm.findViewById(R.id.cbx_voice_armed)).setChecked(true);
		((Spinner) alarm.findViewById(R.id.spinner_sensitivity)).setSelection(1);
		click(alarm, R.id.alerm_ok);
		assertToast(R.string.set_params_success);
		assertEquals(Arrays.asList(1, 2, 1), Arrays.asList(garden.alarm[0], garden.alarm[1], garden.alarm[33]));
	}

	@Test
	public void dateSetsThePhoneTimeZoneAndTimeServer() throws Exception {
		TimeZone phone = TimeZone.getDefault();
		// The default zone is process-wide, hence the restore in finally.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
		try {
			SettingDateActivity date = open(SettingDateActivity.class, GARDEN);
			// Before the save the device shows its own zone, GMT+00:00.
			assertTrue(text(date, R.id.date_device), text(date, R.id.date_device).endsWith("GMT+00:00"));
			((CheckBox) date.findViewById(R.id.cbx_ntp)).setChecked(true);
			type(date, R.id.edit_ntp_server, "pool.ntp.org");
			click(date, R.id.alerm_ok);
			assertToast(R.string.set_params_success);
			// The phone's offset goes to the device in seconds: 2 hours times 3600 gives 7200,
			// along with NTP on and the typed server.
			assertEquals(Arrays.asList(7200, 1, "pool.ntp.org"), Arrays.asList(garden.tz, garden.ntpEnable, garden.ntpServer));
			assertTrue(text(open(SettingDateActivity.class, GARDEN), R.id.date_device).endsWith("GMT+02:00"));
		} finally {
			TimeZone.setDefault(phone);
		}
	}

	@Test
	public void sdCardShowsItsSpaceFormatsAfterConfirmingAndKeepsTheRecordSettings() throws Exception {
		// The motion alarm is raised before the screen opens; the screen then shows 8191 against
		// 8192, and after formatting 8192 against 8192.
		SimulatedNetwork.raiseAlarm(GARDEN, SimulatedDevice.MOTION);
		SettingSDCardActivity sd = open(SettingSDCardActivity.class, GARDEN);
		assertEquals(app.getString(R.string.sdcard_space, 8191, 8192), text(sd, R.id.sd_space));
		click(sd, R.id.sd_format);
		// Formatting runs only after the confirm dialog's positive button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertToast(R.string.sdcard_format_done);
		// The new space arrives after the format finishes, so the text is polled rather than read
		// once.
		assertSoon(app.getString(R.string.sdcard_space, 8192, 8192), () -> text(sd, R.id.sd_space));
		((CheckBox) sd.findViewById(R.id.cbx_record_time)).setChecked(true);
		type(sd, R.id.edit_record_timer, "30");
		click(sd, R.id.alerm_ok);
		assertToast(R.string.set_params_success);
		assertEquals(Arrays.asList(1, 30), Arrays.asList(garden.recordTimeEnable, garden.recordTimer));
	}

	@Test
	public void deviceInfoShowsTheTypeAndFirmware() throws Exception {
		DeviceInfoActivity info = open(DeviceInfoActivity.class, BELL);
		// The info line combines ID, name, the bell type string and firmware 1.2.3.
		assertSoon(app.getString(R.string.device_info, BELL, "FrontDoor", app.getString(R.string.main_bell), "1.2.3"), () -> text(info, R.id.device_info));
	}

	@Test
	public void wifiJoinsAScannedNetworkAndFlagsTheCamera() throws Exception {
		SettingWifiActivity wifi = open(SettingWifiActivity.class, GARDEN);
		// wifi_none shows that the garden camera is on no network before the test.
		assertEquals(app.getString(R.string.wifi_none), text(wifi, R.id.wifi_current));
		ListView list = (ListView) wifi.findViewById(R.id.wifi_list);
		// The scanned list fills asynchronously; clicking a row fills the SSID field.
		assertTrue(AppStart.until(() -> row(list, "HomeWiFi") >= 0));
		shadowOf(list).performItemClick(row(list, "HomeWiFi"));
		assertEquals("HomeWiFi", text(wifi, R.id.wifi_ssid));
		type(wifi, R.id.wifi_pwd, "12345678");
		click(wifi, R.id.alerm_ok);
		assertToast(R.string.set_params_success);
		assertTrue(wifi.isFinishing());
		// After the join the device reports Wi-Fi status 2, and Pub records 1 for this camera.
		assertEquals(2, garden.wifiStatus());
		assertEquals(1, Pub.getWifi(GARDEN));
	}

	@Test
	public void doorLockKeepsItsOpenTimeAndRefusesAWrongOldPassword() throws Exception {
		SettingOpenLockActivity lock = open(SettingOpenLockActivity.class, BELL);
		assertTrue(checked(lock, R.id.setting_lock_time_one));
		((CompoundButton) lock.findViewById(R.id.setting_lock_time_five)).setChecked(true);
		// The open-time buttons act as a group: checking five clears one.
		assertFalse(checked(lock, R.id.setting_lock_time_one));
		type(lock, R.id.edt_old_pwd, "12345");
		type(lock, R.id.edt_new_pwd, "654321");
		click(lock, R.id.setting_lock_ok);
		// Old password 12345 is refused; 123456 is then accepted and the screen closes.
		assertToast(R.string.unlock_password_failed);
		type(lock, R.id.edt_old_pwd, "123456");
		click(lock, R.id.setting_lock_ok);
		assertToast(R.string.open_lock_success);
		assertTrue(lock.isFinishing());

		// Reopening shows that the five-unit open time was kept; a second change with 123456 as
		// the old password fails with a different toast and the screen stays open.
		lock = open(SettingOpenLockActivity.class, BELL);
		assertTrue(checked(lock, R.id.setting_lock_time_five));
		type(lock, R.id.edt_old_pwd, "123456");
		type(lock, R.id.edt_new_pwd, "111111");
		click(lock, R.id.setting_lock_ok);
		assertToast(R.string.open_lock_failed);
		assertFalse(lock.isFinishing());
	}

	@Test
	public void audioModeIsKept() throws Exception {
		AudioCalibrationActivity audio = open(AudioCalibrationActivity.class, GARDEN);
		assertTrue(checked(audio, R.id.button_half_duplex));
		((CompoundButton) audio.findViewById(R.id.button_full_duplex)).setChecked(true);
		click(audio, R.id.setting_audio_ok);
		// The mode is read back from the app's own storage through Pub, not from the device; full
		// duplex is stored as 2.
		assertEquals(2, Pub.get_duplex_mode(app));
		assertTrue(checked(open(AudioCalibrationActivity.class, GARDEN), R.id.button_full_duplex));
	}

	@Test
	public void thresholdsShowAndKeepTheDevicesLimits() throws Exception {
		ThresholdActivity thres = open(ThresholdActivity.class, GARDEN);
		assertEquals(Arrays.asList("30.0RH", "80.0RH"), Arrays.asList(text(thres, R.id.hum_minValue), text(thres, R.id.hum_maxValue)));
		// The slider is the first child of humidity_layout.
		View bar = ((ViewGroup) thres.findViewById(R.id.humidity_layout)).getChildAt(0);
		// r is half the bar height less 4, and x lies 80% along the track between the end radii,
		// where the 80.0 thumb sits; for a 300×44 bar, r = 20 and x = 20 + 0.8 × 260 = 228.
		float r = (bar.getHeight() - 4) / 2f, x = r + 0.8f * (bar.getWidth() - 2 * r);
		long t = SystemClock.uptimeMillis();
		// Down on the max thumb, move to the right edge and up there: the drag to the end of the
		// bar sets 100.0.
		for (int[] step : new int[][] { { MotionEvent.ACTION_DOWN, (int) x }, { MotionEvent.ACTION_MOVE, bar.getWidth() }, { MotionEvent.ACTION_UP, bar.getWidth() } })
			bar.dispatchTouchEvent(MotionEvent.obtain(t, t, step[0], step[1], r, 0));
		assertEquals("100.0RH", text(thres, R.id.hum_maxValue));
		click(thres, R.id.alerm_ok);
		assertTrue(AppStart.until(thres::isFinishing));
		// The saved maximum is read from the EXT_THRES reply at byte 16, past the header and two
		// ints; 100.0 is stored as 1000, a factor of ten.
		assertEquals(1000, device(garden, SimulatedDevice.EXT_THRES).getInt(8 + 4 + 4));
	}

	@Test
	public void ioSwitchesAndLcdTextAreSentToTheCamera() throws Exception {
		SettingIOSwitchActivity io = open(SettingIOSwitchActivity.class, GARDEN);
		((CheckBox) io.findViewById(R.id.cbx_switch_3)).setChecked(true);
		type(io, R.id.edit_switch_3, "Porch light");
		click(io, R.id.setting_switch_ok);
		assertToast(R.string.set_params_success);
		// Byte 80, the header plus two 36-byte steps, holds the flag of the third switch, the one
		// checked above.
		ByteBuffer sw = device(garden, 0x103);
		assertEquals(1, sw.getInt(8 + 2 * 36));
		assertTrue(new String(sw.array()).contains("Porch light"));

		SettingLCDCtrlActivity lcd = open(SettingLCDCtrlActivity.class, GARDEN);
		type(lcd, R.id.edit_title, "Welcome");
		type(lcd, R.id.edit_message, "Ring twice");
		click(lcd, R.id.setting_switch_ok);
		assertToast(R.string.set_params_success);
		// Title and message travel as one string joined by '#', and a reopened screen splits the
		// message back out.
		assertTrue(new String(device(garden, 0x104).array()).contains("Welcome#Ring twice"));
		lcd = open(SettingLCDCtrlActivity.class, GARDEN);
		assertEquals("Ring twice", text(lcd, R.id.edit_message));
	}

	@Test
	public void ioSwitchesAndLcdTextOfACameraNotInTheListSaveNothing() throws Exception {
		for (Class<? extends Activity> screen : Arrays.asList(SettingIOSwitchActivity.class, SettingLCDCtrlActivity.class)) {
			// This ID is on the simulated network but was never added to the camera list, so both
			// screens refuse to save and stay open.
			Activity a = open(screen, "PPCS-000000-MYGXJ");
			click(a, R.id.setting_switch_ok);
			assertToast(R.string.open_lock_failed);
			assertFalse(a.isFinishing());
		}
	}
}
