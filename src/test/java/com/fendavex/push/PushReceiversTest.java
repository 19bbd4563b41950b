/*
 * Drives push messages through the app's receivers: an FCM data message, an NDT broadcast and a
 * DPS broadcast each reach the event handling that counts alarms and posts a notification. Each
 * test registers cameras in the database, sets the subscription state its path checks, delivers
 * the message, idles the main looper so posted work runs, and then checks the single
 * notification's title, text and tap intent. The received-events table is emptied before each
 * test.
 */
package com.fendavex.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.util.Base64;

import com.fendavex.dbutils.DBHelper;
import com.fendavex.dbutils.EventReceiveTable;
import com.fendavex.dps.WiPNUtils;
import com.google.firebase.messaging.RemoteMessage;

import object.easyview.idoorphone.MyFirebaseMessagingService;
import object.easyview.idoorphone.R;
import object.p2pipcam.utils.DataBaseHelper;
import object.p2pipcam.utils.Pub;
import object.p2pwificam.clientActivity.StartActivity;

/** The FCM and NDT paths, through the app's receivers to Pub.onEvent and its notification. */
@RunWith(RobolectricTestRunner.class)
public class PushReceiversTest {
	private static final String GARDEN = "PPCS-000002-FGHJK", OTHER = "PPCS-000000-MYGXJ";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Seconds since the epoch, the unit the payloads and extras carry.
	 */
	private final int now = (int) (System.currentTimeMillis() / 1000);

	/** The received-events table outlives a test: an event of the same second would count as a repeat. */
	@Before
	public void noEventsReceived() {
		DBHelper.getWritableDB(app).delete(EventReceiveTable.DATABASE_TABLE, null, null);
	}

	@Test
	public void fcmMessageOfASubscribedCameraIsCountedAndNotifiedOnceUnlessOld() {
		// Both cameras are in the database, but only Garden gets a saved DPS subscription state
		// below, and the other camera's count is expected to stay at 0.
		DataBaseHelper.getInstance(app).createCamera("Garden", GARDEN, "admin", "888888");
		DataBaseHelper.getInstance(app).createCamera("IPCamera", OTHER, "admin", "admin");
		Pub.setFCMState(app, 1);
		WiPNUtils.saveSubState(app, GARDEN, "DPS", 1);
		MyFirebaseMessagingService fcm = Robolectric.setupService(MyFirebaseMessagingService.class);

		// The same message twice in one second must count once; the one seven hours older (now
		// minus 25200 s) must not count.
		fcm.onMessageReceived(message(GARDEN, now));
		fcm.onMessageReceived(message(GARDEN, now));
		fcm.onMessageReceived(message(GARDEN, now - 7 * 3600));
		fcm.onMessageReceived(message(OTHER, now));
		// Runs the work the receivers posted to the main thread before counts and notifications
		// are checked.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, motionCount(GARDEN));
		assertEquals(0, motionCount(OTHER));
		// One notification in total is expected from the four messages.
		assertTapOpensAlarms(app.getString(R.string.alerm_motion_alarm));
	}

	@Test
	public void ndtEventIsNotified() {
		DataBaseHelper.getInstance(app).createCamera("Garden", GARDEN, "admin", "888888");
		// The explicit Intent targets NDTReceiver directly, with event type and time as extras;
		// the test expects the tamper text for this type.
		app.sendBroadcast(new Intent(app, NDTReceiver.class).putExtra("DID", GARDEN).putExtra("EventType", 0x28).putExtra("EventTime", now));
		shadowOf(Looper.getMainLooper()).idle();
		assertTapOpensAlarms(app.getString(R.string.adapters_event_tamper));
	}

	@Test
	public void dpsMessageWithoutItsTimeIsNotified() {
		DataBaseHelper.getInstance(app).createCamera("Garden", GARDEN, "admin", "888888");
		WiPNUtils.saveSubState(app, GARDEN, "DPS", 1);
		// The DPS content carries the event name and the ID but no time; setPackage keeps the
		// broadcast inside the app.
		app.sendBroadcast(new Intent("com.fendavex.dps.action.MESSAGE").setPackage(app.getPackageName()).putExtra("content", " Tamper " + GARDEN));
		shadowOf(Looper.getMainLooper()).idle();
		assertTapOpensAlarms(app.getString(R.string.adapters_event_tamper));
	}

	/** A data message as the WiPN server sends it through FCM for a motion event sent at time. */
	private static RemoteMessage message(String did, int time) {
		// Comma-separated fields, Base64-encoded without line breaks, with the readable body sent
		// alongside.
		String payload = "UTCT:" + time + ",Time:" + time + ",Type:1,DID:" + did;
		return new RemoteMessage.Builder("0@fcm").addData("payload", Base64.encodeToString(payload.getBytes(), Base64.NO_WRAP))
				.addData("body", " Motion Detection " + did).build();
	}

	private int motionCount(String did) {
		Cursor c = DataBaseHelper.getInstance(app).fetchAllAlarmCameras();
		// Stays -1 when no alarm row has the ID, so an expected 0 also requires the row to exist;
		// with several matching rows the last one wins.
		int count = -1;
		while (c.moveToNext())
			if (c.getString(1).equals(did))
				count = c.getInt(2);
		c.close();
		return count;
	}

	/** One notification, of Garden, with this text; its tap opens the app on the camera's alarms. */
	private void assertTapOpensAlarms(String text) {
		// Reads every notification posted during the test, so one extra from any message fails the
		// size check.
		List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals("Garden", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
		assertEquals(text, shown.get(0).extras.getString(Notification.EXTRA_TEXT));
		// The Intent saved in the pending intent is the one a tap would start.
		Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
		assertEquals(StartActivity.class.getName(), tap.getComponent().getClassName());
		// The test expects mode 10 and the camera's ID in the tap intent.
		assertEquals(10, tap.getIntExtra("mode", 0));
		assertEquals(GARDEN, tap.getStringExtra("did"));
	}
}
