/*
 * Exercises the FCM subscription helper against the shadowed NDT API: subscribe and unsubscribe
 * through separately built instances, refusal when every query server is down, a query that must
 * end when nothing can be sent, and saved device IDs in shared preferences. The After method
 * brings servers back and empties the recorded subscriptions, so each test starts with none.
 */
package com.fendavex.dps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.content.Context;

import com.jaldario.ppcs_api.NDT_API;

import shadows.ShadowNDT_API;

/** FCM subscriptions through the WiPN query and subscribe servers (the NDT stand-in). */
@RunWith(RobolectricTestRunner.class)
public class FCMUtilTest {
	private static final String BELL = "PPCS-000001-ABCDE", GARDEN = "PPCS-000002-FGHJK";
	private static final String[] QUERY_SERVERS = { "EXMPL-000100-AAAAA", "EXMPL-000101-BBBBB", "EXMPL-000102-CCCCC", "EXMPL-000103-DDDDD", "EXMPL-000104-EEEEE" };
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void serversUp() {
		ShadowNDT_API.down.clear();
		ShadowNDT_API.subscriptions.clear();
	}

	/** An FCMUtil as a new process has it: nothing queried or subscribed yet. */
	private FCMUtil fresh() throws Exception {
		// The constructor taking a Context is not public, so it is opened by reflection; each call
		// gives a new instance that carries nothing from earlier calls.
		Constructor<FCMUtil> c = FCMUtil.class.getDeclaredConstructor(Context.class);
		c.setAccessible(true);
		return c.newInstance(app);
	}

	private static int subscriptions(String did) {
		// Counts only FCM entries for the given ID; entries of other agents or IDs are ignored.
		int n = 0;
		for (Map<String, String> s : ShadowNDT_API.subscriptions)
			if (did.equals(s.get("DID")) && "FCM".equals(s.get("AG")))
				n++;
		return n;
	}

	@Test
	public void unsubscribingInANewProcessQueriesTheServersFirst() throws Exception {
		fresh().WiPN_Subscribe(BELL, "token1");
		assertEquals(1, subscriptions(BELL));
		// A second, fresh instance unsubscribes, so it cannot use anything the subscribing
		// instance learned.
		fresh().WiPN_UnSubscribe(BELL, "token1");
		assertEquals(0, subscriptions(BELL));
	}

	@Test
	public void subscribingWhileNoQueryServerAnswersSendsNothing() throws Exception {
		// All five query servers are marked down, so none can answer.
		ShadowNDT_API.down.addAll(Arrays.asList(QUERY_SERVERS));
		assertEquals(0, fresh().WiPN_Subscribe(BELL, "token1"));
		assertEquals(0, subscriptions(BELL));
	}

	@Test
	public void aQueryEndsWhenNoServerCanBeSentTo() throws Exception {
		FCMUtil fcm = fresh();
		// With the NDT API de-initialized no send can succeed; the finally block initializes it
		// again so later tests can send.
		NDT_API.NDT_PPCS_DeInitialize();
		Thread query = new Thread(() -> fcm.WiPN_Query(BELL, QUERY_SERVERS));
		try {
			query.start();
			// Waits at most five seconds; a thread still alive after that fails the test.
			query.join(5000);
			assertFalse(query.isAlive());
		} finally {
			NDT_API.NDT_PPCS_Initialize("", 0, null, "");
		}
	}

	@Test
	public void aSecondSavedDidIsWritten() throws Exception {
		FCMUtil fcm = fresh();
		fcm.saveDID(BELL);
		fcm.saveDID(GARDEN);
		// Reads the preferences XML file directly to check that the second saved ID did not
		// replace the first.
		String stored = new String(Files.readAllBytes(new File(app.getApplicationInfo().dataDir, "shared_prefs/fcm_did.xml").toPath()));
		assertTrue(stored, stored.contains(BELL) && stored.contains(GARDEN));
	}
}
