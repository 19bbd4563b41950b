/*
 * Tests DeviceInitActivity, which gives the home network to a device not yet set up. Before each
 * test, SimulatedLan answers on two local ports written into the "system" preferences. Both
 * devices also get an empty Wi-Fi SSID, and the phone joins HomeWiFi. configure() enters the
 * password and presses OK. Success shows as the screen finishing and a "setting_ap_wifi"
 * broadcast. assertStopped() checks the failed outcome: buttons enabled again, the phone back on
 * HomeWiFi, and no broadcast.
 */
package object.p2pwificam.clientActivity;

import static object.p2pwificam.clientActivity.DPlayActivityTest.click;
import static object.p2pwificam.clientActivity.DPlayActivityTest.text;
import static object.p2pwificam.clientActivity.DPlayActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.view.View;
import android.widget.EditText;

import com.fendavex.camera.CameraApplication;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import object.easyview.idoorphone.R;
import object.p2pipcam.nativecaller.NativeCaller;
import object.p2pipcam.system.SystemValue;
import object.p2pipcam.utils.DataBaseHelper;
import simulated.SimulatedDevice;
import simulated.SimulatedLan;
import simulated.SimulatedNetwork;

@RunWith(RobolectricTestRunner.class)
public class DeviceInitActivityTest {
	private static final String DRONE = "DRONEVIEW-1A2B3C", NEW_BELL = "PPCS-000004-RSTUV";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Handles on the simulated devices, used to read and change their state directly.
	 */
	private final SimulatedDevice drone = SimulatedNetwork.find(DRONE), bell = SimulatedNetwork.find(NEW_BELL);

	/** The phone is at home; the devices, not set up, answer on this machine at the ports the settings give. */
	@Before
	public void phoneAtHome() throws Exception {
		// The two ports are stored with commit, which writes synchronously, so the app reads them
		// when the screens start.
		int[] ports = SimulatedLan.start();
		app.getSharedPreferences("system", Context.MODE_PRIVATE).edit()
				.putInt("lan_search_port", ports[0]).putInt("cgi_port", ports[1]).commit();
		// An empty SSID is the "not set up" state the failure tests expect to find unchanged.
		drone.wifiSsid = "";
		bell.wifiSsid = "";
		Radio.join("HomeWiFi");
	}

	@After
	public void close() {
		((CameraApplication) app).getCameraList().CloseAll();
		NativeCaller.Free();
		SimulatedNetwork.setOnline(DRONE, true);
	}

	@Test
	public void aBellOnItsAccessPointIsGivenTheHomeNetworkAnnouncedAndAdded() throws Exception {
		// The camera build (is_bell false), with the cameras table and the in-memory list emptied
		// before launch.
		app.getSharedPreferences("system", 0).edit().putBoolean("is_bell", false).commit();
		DataBaseHelper.getInstance(app).getDatabase().delete("cameras", null, null);
		SystemValue.arrayList.clear();
		AppStart.launch();
		((View) IpcamClientActivity.instance.findViewById(R.id.list_add_device).getParent()).performClick();
		AddCameraActivity form = Robolectric.buildActivity(AddCameraActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		click(form, R.id.add_device_init);
		// The bell's access point is put in range only now, before the setup screen is built and
		// searches.
		Radio.inRange("HomeWiFi", bell.ap);
		DeviceInitActivity a = configure(Robolectric.buildActivity(DeviceInitActivity.class, shadowOf(app).getNextStartedActivity()));
		waitFor("configured", a::isFinishing);
		// The bell reports Wi-Fi status 2, and the phone is back on HomeWiFi.
		assertEquals(2, bell.wifiStatus());
		assertEquals("HomeWiFi", Radio.ssid());
		assertEquals(NEW_BELL, announced().getStringExtra("P2P_ID"));

		// The form takes the DID from the broadcast once the looper has run, so adding it needs no
		// typing.
		AppStart.run(100);
		assertEquals(NEW_BELL, text(form, R.id.add_edit_did));
		click(form, R.id.add_ok);
		waitFor("added online", () -> SystemValue.arrayList.size() == 1 && SystemValue.arrayList.get(0).getDid().equals(NEW_BELL)
				&& SystemValue.arrayList.get(0).getStatus() == 2);
	}

	@Test
	public void withoutTheCameraAccessPointNothingIsDone() throws Exception {
		// Only HomeWiFi is in range, so no access point can be joined at all.
		Radio.inRange("HomeWiFi");
		assertStopped(configure());
		assertFalse(joined(DRONE));
	}

	@Test
	public void aCameraThatDoesNotAnswerIsNotSetUp() throws Exception {
		Radio.inRange("HomeWiFi", DRONE);
		// The phone still joins the access point, but the silent drone is never given a network.
		SimulatedNetwork.setOnline(DRONE, false);
		assertStopped(configure());
		assertTrue(joined(DRONE));
		assertEquals("", drone.wifiSsid);
	}

	@Test
	public void aCameraThatRefusesTheNetworkIsNotAnnounced() throws Exception {
		Radio.inRange("HomeWiFi", DRONE);
		// The drone's password no longer matches admin. It is restored in finally so that later
		// tests see admin.
		drone.pwd = "other";
		try {
			assertStopped(configure());
			assertEquals(app.getString(R.string.config_failure), ShadowToast.getTextOfLatestToast());
			assertEquals("", drone.wifiSsid);
		} finally {
			drone.pwd = "admin";
		}
	}

	private DeviceInitActivity configure() {
		return configure(Robolectric.buildActivity(DeviceInitActivity.class));
	}

	private DeviceInitActivity configure(ActivityController<DeviceInitActivity> screen) {
		DeviceInitActivity a = screen.setup().get();
		// The screen shows the network the phone is on as the one to hand over.
		assertEquals("HomeWiFi", text(a, R.id.tvSSID));
		((EditText) a.findViewById(R.id.edit_password)).setText("12345678");
		click(a, R.id.btnOK);
		return a;
	}

	/** The setup ends on the home network with the buttons back and nothing announced. */
	private void assertStopped(final DeviceInitActivity a) throws InterruptedException {
		// Up to three waits of 20 s each, about 60 s, which covers the 50 s search.
		for (int i = 0; i < 3 && !a.findViewById(R.id.btnOK).isEnabled(); i++)	// finding the device again takes 50 s
			AppStart.until(() -> a.findViewById(R.id.btnOK).isEnabled());
		assertTrue(a.findViewById(R.id.btnOK).isEnabled());
		assertFalse(a.isFinishing());
		assertEquals("HomeWiFi", Radio.ssid());
		assertEquals(null, announced());
	}

	/**
	 * The first "setting_ap_wifi" broadcast the app sent, or null.
	 */
	private Intent announced() {
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if ("setting_ap_wifi".equals(i.getAction()))
				return i;
		return null;
	}

	/** Whether the phone tried to join that network. */
	private static boolean joined(String ssid) {
		List<WifiConfiguration> configs = Radio.wifi().getConfiguredNetworks();
		for (WifiConfiguration c : configs)
			if (c.SSID.equals("\"" + ssid + "\""))
				return true;
		return false;
	}
}
