/*
 * Checks app start-up: launching shows the device list and connects stored cameras, with one known
 * and one unknown ID, and a connectivity broadcast on a device with Wi-Fi but no mobile network
 * starts the push service. The native layer is freed after each test.
 */
package object.p2pwificam.clientActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.fendavex.dps.DPSService;

import object.p2pipcam.nativecaller.NativeCaller;
import object.p2pipcam.utils.DataBaseHelper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@After
	public void closeConnections() {
		NativeCaller.Free();
	}

	@Test
	public void launcherOpensTheDeviceListAndStoredCamerasConnect() throws Exception {
		DataBaseHelper db = DataBaseHelper.getInstance(RuntimeEnvironment.getApplication());
		// One ID is on the simulated network and one is not, giving one Online row and one Invalid
		// device ID row.
		db.createCamera("Front door", "PPCS-000001-ABCDE", "admin", "admin");
		db.createCamera("Nowhere", "PPCS-999999-ZZZZZ", "admin", "admin");

		Activity main = AppStart.launch();
		// The wait's result is not asserted; the asserts below print the whole screen text on
		// failure.
		AppStart.until(() -> row(AppStart.screenText(main), "Front door").contains("Online") && row(AppStart.screenText(main), "Nowhere").contains("Invalid device ID"));
		String screen = AppStart.screenText(main);

		assertTrue(screen, screen.contains("Devices"));
		assertTrue(screen, row(screen, "Front door").contains("Online"));
		assertTrue(screen, row(screen, "Nowhere").contains("Invalid device ID"));
	}

	@Test
	public void aNetworkChangeOnATabletWithoutMobileDataStartsThePushService() {
		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Wi-Fi is connected and no mobile network info is set, as on the tablet the test name
		// describes.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		app.sendBroadcast(new Intent(BootupReceiver.CONNECT_ACTION));
		// Idling the main looper delivers the broadcast before started services are read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent push = null;
		// Keeps the last started intent aimed at DPSService; if none started, push stays null and
		// the assert throws.
		for (Intent in : shadowOf(app).getAllStartedServices())
			push = in.getComponent().getClassName().equals(DPSService.class.getName()) ? in : push;
		assertEquals(BootupReceiver.CONNECT_ACTION, push.getStringExtra("Action"));
	}

	private static String row(String screen, String name) {
		// The screen text separates rows with "- row "; the first part that contains the name is
		// returned, or an empty string when none does.
		for (String row : screen.split("- row "))
			if (row.contains(name))
				return row;
		return "";
	}
}
