package object.p2pwificam.clientActivity;

import static object.p2pwificam.clientActivity.DPlayActivityTest.click;
import static object.p2pwificam.clientActivity.DPlayActivityTest.text;
import static object.p2pwificam.clientActivity.DPlayActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.widget.EditText;

import com.fendavex.common.CamUtils;
import com.fendavex.common.CgiUtils;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import object.easyview.idoorphone.R;
import object.p2pipcam.nativecaller.NativeCaller;
import simulated.SimulatedDevice;
import simulated.SimulatedLan;
import simulated.SimulatedNetwork;

@RunWith(RobolectricTestRunner.class)
public class DeviceInitActivityTest {
	private static final String DRONE = "DRONEVIEW-1A2B3C";
	private final SimulatedDevice drone = SimulatedNetwork.find(DRONE);

	/** The phone is at home; the camera, not set up yet, answers on this machine at the ports the settings give. */
	@Before
	public void phoneAtHome() throws Exception {
		int[] ports = SimulatedLan.start();
		RuntimeEnvironment.getApplication().getSharedPreferences("system", Context.MODE_PRIVATE).edit()
				.putInt("lan_search_port", ports[0]).putInt("cgi_port", ports[1]).commit();
		drone.wifiSsid = "";
		Radio.join("HomeWiFi");
	}

	@After
	public void close() {
		NativeCaller.Free();
		SimulatedNetwork.setOnline(DRONE, true);
	}

	@Test
	public void cameraIsGivenTheHomeNetworkAndAnnounced() throws Exception {
		Radio.inRange("HomeWiFi", DRONE);
		DeviceInitActivity a = configure();
		waitFor("configured", a::isFinishing);
		assertEquals(2, drone.wifiStatus());
		assertEquals("HomeWiFi", Radio.ssid());
		Intent found = announced();
		assertTrue(found.getStringExtra("P2P_ID"), SimulatedNetwork.find(found.getStringExtra("P2P_ID")).isP2P());
	}

	@Test
	public void withoutTheCameraAccessPointNothingIsDone() throws Exception {
		Radio.inRange("HomeWiFi");
		assertStopped(configure());
		assertFalse(joined(DRONE));
	}

	@Test
	public void aCameraThatDoesNotAnswerIsNotSetUp() throws Exception {
		Radio.inRange("HomeWiFi", DRONE);
		SimulatedNetwork.setOnline(DRONE, false);
		assertStopped(configure());
		assertTrue(joined(DRONE));
		assertEquals("", drone.wifiSsid);
	}

	@Test
	public void aCameraRefusesTheNetworkForAWrongAdminPassword() throws Exception {
		drone.pwd = "other";
		try {
			assertFalse(new CgiUtils().ConfigWifi(CamUtils.SearchOneInfo(3).IP, "HomeWiFi", "12345678", 2));
			assertEquals("", drone.wifiSsid);
		} finally {
			drone.pwd = "admin";
		}
	}

	private DeviceInitActivity configure() {
		DeviceInitActivity a = Robolectric.buildActivity(DeviceInitActivity.class).setup().get();
		assertEquals("HomeWiFi", text(a, R.id.tvSSID));
		((EditText) a.findViewById(R.id.edit_password)).setText("12345678");
		click(a, R.id.btnOK);
		return a;
	}

	/** The setup ends on the home network with the buttons back and nothing announced. */
	private void assertStopped(final DeviceInitActivity a) throws InterruptedException {
		waitFor("stopped", () -> a.findViewById(R.id.btnOK).isEnabled());
		assertFalse(a.isFinishing());
		assertEquals("HomeWiFi", Radio.ssid());
		assertEquals(null, announced());
	}

	private static Intent announced() {
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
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
