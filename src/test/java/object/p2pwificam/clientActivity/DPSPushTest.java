/*
 * Follows the DPS push path end to end. A boot broadcast makes the app start DPSService, and the
 * test creates that service itself from the intent it finds. Once the main screen is up, the
 * stored bell's DPS subscription state goes to 1, and a simulated ring starts CallVideoActivity
 * for it. Deleting the bell from the device list brings the state back to 0, and after that a ring
 * starts no call. stop() destroys the service and frees the native caller after the test.
 */
package object.p2pwificam.clientActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;

import com.fendavex.dps.DPSService;
import com.fendavex.dps.WiPNUtils;

import object.easyview.idoorphone.R;
import object.p2pipcam.nativecaller.NativeCaller;
import object.p2pipcam.utils.DataBaseHelper;
import simulated.SimulatedNetwork;

/** The DPS path: boot starts the push service, an online bell is subscribed, its ring calls the phone. */
@RunWith(RobolectricTestRunner.class)
public class DPSPushTest {
	/**
	 * The stored bell's DID, also the key for WiPNUtils' subscription state and
	 * SimulatedNetwork.ringBell.
	 */
	private static final String BELL = "PPCS-000001-ABCDE";
	/**
	 * Stays null if the test fails before the service is built, hence the check in stop().
	 */
	private ServiceController<DPSService> service;

	@After
	public void stop() {
		if (service != null)
			service.destroy();
		NativeCaller.Free();
	}

	@Test
	public void onlineBellIsSubscribedItsRingStartsTheCallAndDeletingItUnsubscribes() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		DataBaseHelper.getInstance(app).createCamera("Front door", BELL, "admin", "admin");
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		AppStart.run(100);
		Intent start;
		// Drains started services until DPSService comes up. If the boot broadcast never started
		// it, getNextStartedService returns null and this line throws.
		while (!(start = shadowOf(app).getNextStartedService()).getComponent().getClassName().equals(DPSService.class.getName()))
			;
		// Robolectric does not run a started service by itself, so it is built here from the
		// intent the app used.
		service = Robolectric.buildService(DPSService.class, start).create().startCommand(0, 1);
		// The token's arrival is only waited for; the subscription check below is what the test
		// asserts.
		AppStart.until(() -> !WiPNUtils.getToken(app, false).isEmpty());

		AppStart.launch();
		AppStart.until(() -> WiPNUtils.getSubState(app, BELL, "DPS") == 1);
		assertEquals(1, WiPNUtils.getSubState(app, BELL, "DPS"));

		SimulatedNetwork.ringBell(BELL);
		Intent[] call = new Intent[1];
		// A one-element array lets the lambda keep the first call screen it finds. Without it,
		// later polls could drain that intent and lose it.
		assertTrue(AppStart.until(() -> call[0] != null || (call[0] = nextCall(app)) != null));
		assertEquals(BELL, call[0].getStringExtra("cameraid"));
		assertEquals(0x22, call[0].getIntExtra("play_mode", 0));
		// Masked, so other flags on the intent do not matter; only NEW_TASK must be set.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, call[0].getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

		IpcamClientActivity list = IpcamClientActivity.instance;
		list.findViewById(R.id.main_edit).performClick();
		list.findViewById(R.id.main_selectall).performClick();
		// Selecting all and deleting, then confirming, removes the bell. The DPS state must then
		// drop to 0.
		list.findViewById(R.id.main_delete_camera).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppStart.until(() -> WiPNUtils.getSubState(app, BELL, "DPS") == 0);
		assertEquals(0, WiPNUtils.getSubState(app, BELL, "DPS"));
		// After unsubscribing, a ring given 3 s must start no call screen.
		SimulatedNetwork.ringBell(BELL);
		AppStart.run(3000);
		assertNull(nextCall(app));
	}

	/** The incoming-call screen started since the last look, or null. */
	private static Intent nextCall(Application app) {
		// Drains every started activity and returns the first CallVideoActivity. Activities
		// started before it are consumed and dropped.
		for (Intent in; (in = shadowOf(app).getNextStartedActivity()) != null; )
			if (in.getComponent().getClassName().equals(CallVideoActivity.class.getName()))
				return in;
		return null;
	}
}
