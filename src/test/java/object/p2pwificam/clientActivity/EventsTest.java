/*
 * Robolectric tests cover the alarm tab, the alarm kinds screen, the event list, event pictures,
 * record downloads, deletion, event settings and card playback, all against simulated PPCS
 * cameras. Before each test, the camera, alarm, event and event-index tables and
 * SystemValue.arrayList are emptied. After each test, the main camera is put back online, every
 * camera connection is closed and native state is freed. Helpers put two motion events on the main
 * camera's card, connect cameras as the device list does and open the events screen once its fetch
 * ends. Other helpers start a download and check which screen was launched next. Waits on
 * asynchronous camera work go through AppStart.until and AppStart.run.
 */
package object.p2pwificam.clientActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fendavex.camera.CameraApplication;
import com.fendavex.camera.CameraList;
import com.fendavex.camera.EVBaseCamera;
import com.fendavex.ppcs.PPCSCamera;
import com.fendavex.table.EventTable;

import object.easyview.idoorphone.R;
import object.p2pipcam.bean.EventDetailBean;
import object.p2pipcam.nativecaller.Avi;
import object.p2pipcam.nativecaller.NativeCaller;
import object.p2pipcam.system.SystemValue;
import object.p2pipcam.utils.DataBaseHelper;
import object.p2pipcam.utils.Pub;
import object.p2pipcam.utils.RecordDownTask;
import simulated.SimulatedDevice;
import simulated.SimulatedNetwork;

/** The alarm tab and the event screens behind it, against the simulated cameras. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {
	/**
	 * Simulated camera ids; connect is given password admin for CAMERA and BELL and 888888 for
	 * GARDEN, and GARDEN's card has no events.
	 */
	private static final String CAMERA = "PPCS-000000-MYGXJ", GARDEN = "PPCS-000002-FGHJK", BELL = "PPCS-000001-ABCDE";
	private final CameraApplication app = (CameraApplication) RuntimeEnvironment.getApplication();
	private final DataBaseHelper db = DataBaseHelper.getInstance(app);

	@Before
	public void noCameras() {
		// Emptied so every test's counts, lists and stored indexes start from nothing.
		db.getDatabase().delete("cameras", null, null);
		db.getDatabase().delete("alarm", null, null);
		db.getDatabase().delete("event", null, null);
		db.getDatabase().delete("eventindex", null, null);
		SystemValue.arrayList.clear();
	}

	@After
	public void closeConnections() {
		// aDownloadThatStopsStartsAgain takes CAMERA offline; restoring it here keeps a failed
		// test from leaving it offline for the next.
		SimulatedNetwork.setOnline(CAMERA, true);
		app.getCameraList().CloseAll();
		// Freed only after every connection is closed.
		NativeCaller.Free();
	}

	@Test
	public void alarmTabListsCamerasWithPendingAlarmsAndOpensTheirEventsAndAlarmKinds() throws Exception {
		app.getSharedPreferences("system", 0).edit().putBoolean("is_bell", false).commit();
		db.createCamera("IPCamera", CAMERA, "admin", "admin");
		db.addCameraAlarm(CAMERA, 2);
		// Two alarm rows are added for the camera; the row below and the kinds screen both show a
		// count of 2.
		db.addCameraAlarm(CAMERA, 2);
		ActivityGroup main = (ActivityGroup) AppStart.launch();
		// A single touch-down on the alarm tab switches the main screen to it.
		main.findViewById(R.id.main_layout_alarm).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		Activity tab = main.getLocalActivityManager().getActivity("AlarmActivity");
		ListView list = (ListView) tab.findViewById(R.id.alarm_listview);
		// Built with no view to reuse, so the row shows the adapter's current data.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("IPCamera (" + CAMERA + ")", text(row, R.id.alarm_name));
		assertEquals("Alarms: 2", text(row, R.id.alarm_count));

		// A tap on the row opens the camera's events; a tap on its count opens the alarm kinds.
		list.performItemClick(row, 0, 0);
		assertEquals(CAMERA, started(EventDetailActivity.class).getStringExtra("cameraid"));
		row.findViewById(R.id.alarm_count).performClick();
		Intent kinds = started(AlarmTypeActivity.class);
		// positionID is the row's position in the alarm list, 0 here.
		assertEquals(0, kinds.getIntExtra("positionID", -1));
		AlarmTypeActivity types = Robolectric.buildActivity(AlarmTypeActivity.class, kinds).setup().get();
		assertEquals(View.VISIBLE, types.findViewById(R.id.txtMotion).getVisibility());
		assertEquals("2", ((TextView) types.findViewById(R.id.mdTextNum)).getText().toString());
		assertEquals(View.GONE, types.findViewById(R.id.txtVisitor).getVisibility());
		// A kind clears its count and opens the camera's card records.
		types.findViewById(R.id.md_relativelayout).performClick();
		assertEquals(CAMERA, started(PlayBackTFActivity.class).getStringExtra("cameraid"));
		Cursor c = db.fetchAllAlarmCameras();
		c.moveToFirst();
		// Column 2 of the camera's alarm row is its count, now cleared to 0 by the tap.
		assertEquals(0, c.getInt(2));
		c.close();

		// The main screen's mode 10 (an event notification) opens the camera's events at once.
		Robolectric.buildActivity(AlarmActivity.class, new Intent().putExtra("mode", 10).putExtra("did", CAMERA)).setup();
		assertEquals(CAMERA, started(EventDetailActivity.class).getStringExtra("cameraid"));
	}

	@Test
	public void alarmKindsOfACameraWithoutAlarmRowShowNoOtherCamerasCounts() throws Exception {
		db.createCamera("IPCamera", CAMERA, "admin", "admin");
		db.addCameraAlarm(CAMERA, 2);
		// GARDEN has no alarm row, so its motion count stays hidden instead of showing CAMERA's 2.
		AlarmTypeActivity types = Robolectric.buildActivity(AlarmTypeActivity.class, new Intent().putExtra("cameraid", GARDEN)).setup().get();
		assertEquals(View.GONE, types.findViewById(R.id.mdTextNum).getVisibility());
	}

	@Test
	public void eventsArriveWithTheirPicturesAndAPictureShowsFullSize() throws Exception {
		EVBaseCamera camera = cameraWithEvents();
		EventDetailActivity screen = events(CAMERA);
		assertEquals(2, list(screen).getCount());
		assertEquals(2, camera.getEventDetailList().size());
		for (EventDetailBean bean : camera.getEventDetailList())
			assertTrue(new File(bean.getPicturePath()).isFile());
		assertEquals(app.getString(R.string.alerm_motion_alarm), text(row(screen, 1), R.id.event_detail_type));

		// Row 1 is the second event, so the gallery opens on it: " 2 / 2  " followed by its time.
		row(screen, 1).findViewById(R.id.event_detail_pic).performClick();
		ShowEventPictureActivity pictures = next(ShowEventPictureActivity.class);
		assertEquals(2, ((Gallery) pictures.findViewById(R.id.gallery)).getCount());
		assertEquals(" 2 / 2  " + camera.getEventDetailList().get(1).getTimeText(), text(pictures.getWindow().getDecorView(), R.id.tv_title));
	}

	@Test
	public void aPictureMissingOnDiskIsFetchedAgainWhenTapped() throws Exception {
		EVBaseCamera camera = cameraWithEvents();
		EventDetailActivity screen = events(CAMERA);
		EventDetailBean bean = camera.getEventDetailList().get(0);
		// With its file deleted, the rebuilt row falls back to the default picture.
		new File(bean.getPicturePath()).delete();
		View pic = row(screen, 0).findViewById(R.id.event_detail_pic);
		assertEquals(R.drawable.picture_default, shadowOf(((ImageView) pic).getDrawable()).getCreatedFromResId());

		pic.performClick();
		// The tap first fetches the picture again, so the viewer starts only later.
		assertTrue(AppStart.until(() -> shadowOf(app).peekNextStartedActivity() != null));
		ShowEventPictureActivity shown = next(ShowEventPictureActivity.class);
		assertTrue(new File(bean.getPicturePath()).isFile());
		// The viewer then holds just this picture, hence " 1 / 1 ".
		assertEquals(" 1 / 1  " + bean.getTimeText(), text(shown.getWindow().getDecorView(), R.id.tv_title));
	}

	@Test
	public void aRecordDownloadsWithItsProgressAndPlays() throws Exception {
		EVBaseCamera camera = cameraWithEvents();
		EventDetailActivity screen = events(CAMERA);
		EventDetailBean bean = camera.getEventDetailList().get(0);
		// Without a local copy, play is hidden; it would play the record from the camera.
		row(screen, 0).findViewById(R.id.event_detail_play).performClick();
		// With no local copy, the play tap opens remote playback with the record's index and index
		// file text.
		Intent remote = started(PlayBackActivity.class);
		assertEquals(bean.getRecordIndex(), remote.getIntExtra("recordIndex", -1));
		assertEquals(bean.getIndexFileText(), remote.getStringExtra("filepath"));

		// download() returns once the first piece is in, so the progress row is already visible.
		download(screen, bean);
		View row = row(screen, 0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.down_info).getVisibility());
		assertTrue(text(row, R.id.down_info_percent).endsWith("%"));

		assertTrue(AppStart.until(() -> shadowOf(app).peekNextStartedActivity() != null));
		Intent play = shadowOf(app).getNextStartedActivity();
		// When the download ends, an activity is started with the local video path as its data.
		assertEquals(bean.getVideoPath(), play.getData().toString());
		assertEquals(1, bean.getHaveLocalVideo());
		assertEquals(10, duration(bean.getVideoPath()));
		// The task may still be busy after that start; the play button is checked only once it is
		// idle.
		assertTrue(AppStart.until(() -> !RecordDownTask.getInstance().isDownloading()));
		assertEquals(View.VISIBLE, row(screen, 0).findViewById(R.id.event_detail_play).getVisibility());
	}

	/** The camera drops during a download: after 5 s without progress the download starts again and completes. */
	@Test
	public void aDownloadThatStopsStartsAgain() throws Exception {
		EVBaseCamera camera = cameraWithEvents();
		((PPCSCamera) camera).reconnect = 500;
		EventDetailActivity screen = events(CAMERA);
		EventDetailBean bean = camera.getEventDetailList().get(0);
		RecordDownTask.TaskItem item = download(screen, bean);
		// Offline for 2 s, so the record is still partial.
		SimulatedNetwork.setOnline(CAMERA, false);
		AppStart.run(2000);
		assertTrue(item.down_size < item.total_size);
		SimulatedNetwork.setOnline(CAMERA, true);
		// Back online, the download must still complete, and the file must be a full 10-second
		// record.
		assertTrue(AppStart.until(() -> bean.getHaveLocalVideo() == 1));
		assertEquals(10, duration(bean.getVideoPath()));
	}

	@Test
	public void deletedEventsGoWithTheirFilesAndStayGoneAfterTheNextSync() throws Exception {
		SimulatedDevice device = SimulatedNetwork.find(BELL);
		// Four alarms at 240, 180, 120 and 60 seconds in the past, so the newest is raised last.
		for (int i = 4; i > 0; i--) {
			device.timeOffset = -60 * i;
			SimulatedNetwork.raiseAlarm(BELL, SimulatedDevice.MOTION);
		}
		device.timeOffset = 0;
		EVBaseCamera bell = connect("FrontDoor", BELL, "admin");
		// The first opening fetches BELL's events; the screen used below is a second opening.
		events(BELL).finish();
		EventDetailActivity screen = events(BELL);
		List<Integer> stored = indexes(bell);
		assertEquals(4, stored.size());
		String picture = bell.getEventDetailList().get(0).getPicturePath();
		// Menu item 0, then a tap on the first row's picture and the delete button, remove the
		// newest event along with its picture file.
		menu(screen, 0);
		row(screen, 0).findViewById(R.id.event_detail_pic).performClick();
		screen.findViewById(R.id.main_delete_camera).performClick();
		assertEquals(3, list(screen).getCount());
		assertEquals(View.GONE, screen.findViewById(R.id.bottom_layout).getVisibility());
		assertTrue(!new File(picture).exists());

		EVBaseCamera camera = cameraWithEvents();
		events(CAMERA).finish();
		EventDetailActivity all = events(CAMERA);
		// Menu item 2 asks for confirmation; confirming clears all of CAMERA's events and finishes
		// the screen.
		menu(all, 2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppStart.run(10);
		assertTrue(all.isFinishing());
		assertTrue(indexes(camera).isEmpty());

		// Each reopening syncs with the card again, yet deleted events do not return: BELL keeps
		// its three older indexes and CAMERA none.
		assertEquals(3, list(events(BELL)).getCount());
		assertEquals(stored.subList(1, 4), indexes(bell));
		assertEquals(0, list(events(CAMERA)).getCount());
		assertTrue(indexes(camera).isEmpty());
		// A new alarm replaces the deleted index at the head of the expected list, so BELL again
		// shows four events, newest first.
		stored.set(0, SimulatedNetwork.raiseAlarm(BELL, SimulatedDevice.MOTION).index);
		assertEquals(4, list(events(BELL)).getCount());
		assertEquals(stored, indexes(bell));
	}

	@Test
	public void aCameraWithoutEventsSaysSo() throws Exception {
		connect("Garden", GARDEN, "888888");
		EventDetailActivity screen = events(GARDEN);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.no_log).getVisibility());
		assertEquals(View.GONE, list(screen).getVisibility());
	}

	@Test
	public void eventSettingsKeepDaysAndCountAndOlderEventsGo() throws Exception {
		EVBaseCamera camera = connect("IPCamera", CAMERA, "admin");
		EventSettingActivity settings = Robolectric.buildActivity(EventSettingActivity.class).setup().get();
		((Spinner) settings.findViewById(R.id.spinner_reserve_days)).setSelection(0);
		((Spinner) settings.findViewById(R.id.spinner_max_count)).setSelection(2);
		settings.findViewById(R.id.alerm_ok).performClick();
		assertEquals(7, Pub.get_event_reserve_days(app));
		assertEquals(400, Pub.get_event_max_count(app));
		assertTrue(settings.isFinishing());

		int now = (int) (System.currentTimeMillis() / 1000);
		// Stored eight days old, beyond the 7 kept days.
		EventTable.getInstance(app).Save(CAMERA, camera.GetEventFileID(), 900, 1, now - 8 * 86400, now - 8 * 86400 + 10);
		// Stored six days old, within the kept days.
		EventTable.getInstance(app).Save(CAMERA, camera.GetEventFileID(), 901, 1, now - 6 * 86400, now - 6 * 86400 + 10);
		Robolectric.buildActivity(EventDetailActivity.class, new Intent().putExtra("cameraid", CAMERA)).setup();
		// Opening the events screen removes the single expired event and reports it in a toast.
		assertEquals("1 old events were removed automatically", ShadowToast.getTextOfLatestToast());
		assertNull(EventTable.getInstance(app).getPicturePath(camera.GetEventFileID(), CAMERA, 900));
		assertEquals(1, EventTable.getInstance(app).allEvent(CAMERA, camera.GetEventFileID(), now).size());
	}

	@Test
	public void cardRecordsAreListedAndPlayFromTheCamera() throws Exception {
		cameraWithEvents();
		int records = SimulatedNetwork.find(CAMERA).records().size();
		PlayBackTFActivity tf = Robolectric.buildActivity(PlayBackTFActivity.class,
				new Intent().putExtra("cameraid", CAMERA).putExtra("camera_name", "IPCamera")).setup().get();
		ListView list = (ListView) tf.findViewById(R.id.listView1);
		// The card's record list arrives asynchronously, so the adapter is waited for.
		assertTrue(AppStart.until(() -> list.getAdapter() != null));
		assertEquals(records, list.getCount());
		assertTrue(((String) list.getItemAtPosition(0)).endsWith("00:10"));

		list.performItemClick(null, 0, 0);
		Intent intent = shadowOf(app).getNextStartedActivity();
		// The first listed item carries a recordIndex equal to the number of records on the card.
		assertEquals(records, intent.getIntExtra("recordIndex", -1));
		ActivityController<PlayBackActivity> playback = Robolectric.buildActivity(PlayBackActivity.class, intent).setup();
		// Playback counts as connected once its connect prompt is gone; the controller is then
		// torn down.
		assertTrue(AppStart.until(() -> playback.get().findViewById(R.id.layout_connect_prompt).getVisibility() == View.GONE));
		playback.pause().stop().destroy();
	}

	/** The open events screen handed another camera's events shows that camera's events. */
	@Test
	public void aNewIntentShowsTheNamedCamerasEvents() throws Exception {
		EVBaseCamera camera = cameraWithEvents();
		connect("Garden", GARDEN, "888888");
		ActivityController<EventDetailActivity> screen = Robolectric.buildActivity(EventDetailActivity.class,
				new Intent().putExtra("cameraid", GARDEN).putExtra("camera_name", "Garden")).setup();
		// GARDEN has no events, so the screen starts empty.
		assertEquals(0, list(screen.get()).getCount());
		screen.newIntent(new Intent().putExtra("cameraid", CAMERA).putExtra("camera_name", "IPCamera"));
		// Polled because the new intent triggers a fresh fetch for CAMERA.
		assertTrue(AppStart.until(() -> list(screen.get()).getCount() == 2 && list(screen.get()).getVisibility() == View.VISIBLE));
		assertEquals(camera.getEventDetailList().get(0).getTimeText(), text(row(screen.get(), 0), R.id.event_detail_time));
	}

	/** Events that reach the screen just as it closes are left alone. */
	@Test
	public void eventsArrivingAsTheScreenClosesAreLeftAlone() throws Exception {
		EVBaseCamera camera = cameraWithEvents();
		ActivityController<EventDetailActivity> screen = Robolectric.buildActivity(EventDetailActivity.class,
				new Intent().putExtra("cameraid", CAMERA).putExtra("camera_name", "IPCamera")).setup();
		AppStart.run(3000);
		// The main thread is held while the camera's answers are posted to it.
		for (int i = 0; i < 100 && indexes(camera).size() < 2; i++)
			Thread.sleep(50);
		Thread.sleep(1000);
		// The screen is destroyed while answers may still be posted to it; the run after it must
		// not fail.
		screen.pause().stop().destroy();
		AppStart.run(100);
	}

	/** A row's cell scrolled onto another row before its download ends: the downloaded event is the one marked. */
	@Test
	public void aDownloadMarksItsOwnEventWhenItsRowWasScrolledAway() throws Exception {
		EVBaseCamera camera = cameraWithEvents();
		EventDetailActivity screen = events(CAMERA);
		EventDetailBean record = camera.getEventDetailList().get(0), other = camera.getEventDetailList().get(1);
		RecordDownTask.getInstance().Add(CAMERA, record.getRecordIndex());
		// A second adapter over the rows stands for a list scrolled so that the record is out of sight.
		object.p2pipcam.adapter.EventDetailAdapter scrolled = new object.p2pipcam.adapter.EventDetailAdapter(screen);
		scrolled.setList(camera.getEventDetailList());
		// The cell built for row 0, the record, is reused for row 1, so a download that still
		// marked the cell's first row would mark the other event.
		scrolled.getView(1, scrolled.getView(0, null, list(screen)), list(screen));
		RecordDownTask.getInstance().Start(app);
		assertTrue(AppStart.until(() -> !RecordDownTask.getInstance().isDownloading() && record.getHaveLocalVideo() == 1));
		assertEquals(0, other.getHaveLocalVideo());
	}

	/** The camera with two motion alarms a minute apart on its card (each with its record), connected. */
	private EVBaseCamera cameraWithEvents() throws Exception {
		SimulatedDevice device = SimulatedNetwork.find(CAMERA);
		// Alarms are raised only on an empty card, so calling this twice in one test does not add
		// events.
		if (device.events().isEmpty()) {
			// The first alarm is 120 seconds in the past and the second 60, then the offset goes
			// back to zero.
			device.timeOffset = -120;
			SimulatedNetwork.raiseAlarm(CAMERA, SimulatedDevice.MOTION);
			device.timeOffset = -60;
			SimulatedNetwork.raiseAlarm(CAMERA, SimulatedDevice.MOTION);
			device.timeOffset = 0;
		}
		return connect("IPCamera", CAMERA, "admin");
	}

	/** Connects the camera as the device list does. */
	private EVBaseCamera connect(String name, String did, String pwd) throws Exception {
		CameraList cameras = app.getCameraList();
		// The user name is always admin; only the password varies.
		cameras.Add(name, did, "admin", pwd);
		EVBaseCamera camera = (EVBaseCamera) cameras.getCamera(did);
		camera.Start();
		// Returns only once the camera reports itself online.
		assertTrue(AppStart.until(camera::isOnline));
		return camera;
	}

	/** Opens the camera's events and waits until they are fetched. */
	private EventDetailActivity events(String did) throws Exception {
		EventDetailActivity screen = Robolectric.buildActivity(EventDetailActivity.class,
				new Intent().putExtra("cameraid", did).putExtra("camera_name", "x")).setup().get();
		// The progress layout leaving view marks the end of the fetch.
		assertTrue(AppStart.until(() -> screen.findViewById(R.id.progressLayout).getVisibility() != View.VISIBLE));
		return screen;
	}

	/** Taps the row's download (off Wi-Fi it asks first) and returns its task once the first piece is in. */
	private RecordDownTask.TaskItem download(EventDetailActivity screen, EventDetailBean bean) throws Exception {
		row(screen, 0).findViewById(R.id.event_detail_down).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog appears only when the download asks first; otherwise the tap starts the
		// download directly.
		if (ask != null && ask.isShowing())
			ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppStart.run(10);
		RecordDownTask.TaskItem item = RecordDownTask.getInstance().getItem(CAMERA, bean.getRecordIndex());
		// Polls up to 10,000 times at 1 ms each for the first bytes; the item is returned even if
		// none arrived.
		for (int i = 0; i < 10000 && item.down_size == 0; i++)
			Thread.sleep(1);
		return item;
	}

	/** The indexes of the camera's stored events, newest first. */
	private List<Integer> indexes(EVBaseCamera camera) {
		List<Integer> list = new ArrayList<Integer>();
		// Integer.MAX_VALUE is passed so no stored event is left out by that argument.
		for (EventDetailBean bean : EventTable.getInstance(app).allEvent(camera.getID(), camera.GetEventFileID(), Integer.MAX_VALUE))
			list.add(bean.getEventIndex());
		return list;
	}

	/** Opens the events menu and picks its item. */
	private void menu(EventDetailActivity screen, int item) {
		screen.findViewById(R.id.button_menu).performClick();
		((ListView) shadowOf(app).getLatestPopupWindow().getContentView()).performItemClick(null, item, 0);
	}

	private static ListView list(Activity screen) {
		return (ListView) screen.findViewById(R.id.listView1);
	}

	private static View row(Activity screen, int i) {
		// Builds a fresh row with no view to reuse, so it reflects the adapter's current data.
		return list(screen).getAdapter().getView(i, null, list(screen));
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static int duration(String avi) {
		Avi file = new Avi();
		// The Open result is not checked; an unreadable file shows up in the returned length.
		file.Open(avi);
		int total = file.TotalDuration();
		file.Close();
		return total;
	}

	private Intent started(Class<?> screen) {
		// Consumes the next started intent; with none started, the null intent makes the check
		// below fail.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private <T extends Activity> T next(Class<T> screen) {
		// Builds the started screen from the intent checked by started().
		return Robolectric.buildActivity(screen, started(screen)).setup().get();
	}
}
