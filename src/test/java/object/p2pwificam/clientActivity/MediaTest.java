/*
 * Robolectric tests of the pictures and videos tabs and the media players, run on files written
 * the way the app writes them. The snapshot and recording helpers put a JPEG, or a 2 s AVI with
 * its cover, on disk and add a row to the videopic table. That table is emptied before each test,
 * so each tab starts empty. Video playback relies on avcDecoder registering a pass-through H.264
 * decoder with the codec shadows. Sound is measured by summing the bytes handed to any AudioTrack.
 */
package object.p2pwificam.clientActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioTrack;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.fendavex.camera.CameraApplication;
import com.fendavex.camera.EVBaseCamera;
import com.fendavex.camera.EVCamera;
import com.fendavex.struct.EVCommandDefs;
import com.fendavex.table.EventTable;
import com.fendavex.utils.CommonUtils;

import object.easyview.idoorphone.R;
import object.p2pipcam.utils.DataBaseHelper;
import simulated.SimulatedNetwork;

/** The pictures and videos tabs and the players, on files as the app writes them. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
	private static final String CAMERA = "PPCS-000000-MYGXJ";
	private final CameraApplication app = (CameraApplication) RuntimeEnvironment.getApplication();
	private final DataBaseHelper db = DataBaseHelper.getInstance(app);

	@Before
	public void noFiles() {
		// Deletes rows only; files from earlier tests stay on disk.
		db.getDatabase().delete("videopic", null, null);
	}

	@After
	public void closeConnections() {
		app.getCameraList().CloseAll();
	}

	@Test
	public void picturesTabListsSnapshotsShowsOneFullSizeAndDeletesOne() throws Exception {
		snapshot("2024-05-01_10_00");
		// Row 0 must show this later date, so the list is newest first.
		String newer = snapshot("2024-05-02_09_30");
		PictureActivity tab = Robolectric.buildActivity(PictureActivity.class).setup().get();
		ListView list = (ListView) tab.findViewById(R.id.picture_listview);
		assertEquals(2, list.getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(CAMERA, text(row, R.id.media_name));
		assertEquals("2024-05-02_09_30", text(row, R.id.media_date));

		// Position 1 is the older snapshot, titled as the second of two followed by its date.
		list.performItemClick(row, 1, 1);
		ShowEventPictureActivity shown = next(ShowEventPictureActivity.class);
		assertEquals(" 2 / 2  2024-05-01_10_00", text(shown.getWindow().getDecorView(), R.id.tv_title));

		// Deleting row 0, the newer snapshot, removes both its file and its table row.
		delete(list, row, 0);
		assertEquals(1, list.getCount());
		assertFalse(new File(newer).exists());
		assertEquals(1, db.queryVideoOrPicture("picture").getCount());
	}

	@Test
	public void videosTabListsRecordingsPlaysOneToItsEndAndDeletesIt() throws Exception {
		String avi = recording("20240501100000");
		VideoActivity tab = Robolectric.buildActivity(VideoActivity.class).setup().get();
		ListView list = (ListView) tab.findViewById(R.id.video_listview);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("20240501100000", text(row, R.id.media_date));

		// Registered before the player opens, so a video/avc decoder is there to be found.
		avcDecoder();
		list.performItemClick(row, 0, 0);
		AtomicInteger sound = new AtomicInteger();
		// Every buffer written to any AudioTrack adds its length, so the total counts all sound
		// played.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> sound.addAndGet(data.length));
		MediaViewerActivity player = next(MediaViewerActivity.class);
		SurfaceView surface = (SurfaceView) player.findViewById(R.id.myhsurfaceview);
		// Robolectric never lays out a real surface, so the surface is handed over by calling the
		// callback directly at 320 by 240.
		player.surfaceChanged(surface.getHolder(), 0, 320, 240);
		assertTrue(AppStart.until(player::isFinishing));
		// Ten video frames at 5 a second make 2 s, which shows as both the length and the end
		// position.
		assertEquals("00:02", text(player.getWindow().getDecorView(), R.id.totalTime));
		assertEquals("00:02", text(player.getWindow().getDecorView(), R.id.curTime));
		// Ten audio frames of 3200 bytes each, 32000 bytes in all, must all reach the speaker.
		assertEquals(10 * 3200, sound.get());

		delete(list, row, 0);
		assertEquals(0, list.getCount());
		assertFalse(new File(avi).exists());
		// Deleting a video also removes the cover JPEG beside it.
		assertFalse(new File(avi.replace(".avi", ".jpg")).exists());
	}

	@Test
	public void playersNothingOpensYetShowWhatTheyAreHanded() throws Exception {
		// The camera is added so that its event file id and event list can be read.
		app.getCameraList().Add("IPCamera", CAMERA, "admin", "admin");
		EVBaseCamera camera = app.getCameraList().getCamera(0);
		String picture = snapshot("2024-05-01_10_00");
		for (int i = 0; i < 2; i++) {
			EVCommandDefs.Event event = new EVCommandDefs.Event();
			event.index = i;
			// Two events one second apart, at indexes 0 and 1, that share one snapshot.
			event.event_time = 1714557600 + i;
			EventTable.getInstance(app).Save(CAMERA, camera.GetEventFileID(), event, picture);
		}
		camera.readEventDetailList(app);
		ShowPictureActivity1 pager = Robolectric.buildActivity(ShowPictureActivity1.class,
				new Intent().putExtra("did", CAMERA).putExtra("position", 1)).setup().get();
		// Position 1 of two gives the title " 2 / 2 ", counted from one.
		assertEquals(" 2 / 2 ", text(pager.getWindow().getDecorView(), R.id.tv_title));
		assertEquals(2, ((RecyclerView) pager.findViewById(R.id.my_recycler_view)).getAdapter().getItemCount());

		String avi = recording("20240501100000");
		MediaPlayerActivity mp4 = Robolectric.buildActivity(MediaPlayerActivity.class, new Intent().putExtra("filepath", avi)).setup().get();
		assertEquals(avi, text(mp4.getWindow().getDecorView(), R.id.FileName));
		AtomicInteger sound = new AtomicInteger();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> sound.addAndGet(data.length));
		Activity record = Robolectric.buildActivity(MediaPlayActivity.class,
				new Intent().putExtra("did", CAMERA).putExtra("recordIndex", 1).putExtra("filepath", avi)).setup().get();
		// The record player plays the file's whole sound, 10 times 3200 bytes, without being
		// handed a surface.
		assertTrue(AppStart.until(() -> sound.get() == 10 * 3200));
		record.finish();
	}

	@Test
	public void videoPlayerPausedEndsWhenItsSurfaceGoesAndLeavesTheSensorWhenClosed() throws Exception {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// One accelerometer for the player to register with; the count below expects exactly one
		// listener.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		avcDecoder();
		ActivityController<MediaViewerActivity> controller = Robolectric.buildActivity(MediaViewerActivity.class,
				new Intent().putExtra("filepath", recording("20240501100000"))).setup();
		MediaViewerActivity player = controller.get();
		assertEquals(1, shadowOf(sensors).getListeners().size());
		// Pressing play before the surface is handed over puts the player in the paused state this
		// test covers.
		player.findViewById(R.id.play).performClick();
		SurfaceHolder surface = startSurface(player);
		assertTrue(AppStart.until(() -> "00:02".equals(text(player.getWindow().getDecorView(), R.id.totalTime))));
		AppStart.run(300);
		// Losing the surface while paused must still end playback and close the player.
		player.surfaceDestroyed(surface);
		assertTrue(AppStart.until(player::isFinishing));
		controller.pause().stop().destroy();
		// A full teardown must unregister the accelerometer listener.
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
	}

	@Test
	public void mp4PlayerPlaysATrackWithoutCodecDataToItsEnd() throws Exception {
		avcDecoder();
		// A track with no csd-0 buffer, so the player must start decoding without codec data.
		MediaPlayerActivity player = mp4(MediaFormat.createVideoFormat("video/avc", 320, 240));
		startSurface(player);
		assertTrue(AppStart.until(player::isFinishing));
		assertEquals("00:02", text(player.getWindow().getDecorView(), R.id.totalTime));
	}

	@Test
	public void mp4PlayerPausedEndsWhenItsSurfaceGoes() throws Exception {
		avcDecoder();
		MediaFormat video = MediaFormat.createVideoFormat("video/avc", 320, 240);
		// The same track, but with a csd-0 buffer that begins with a start code and an SPS header.
		video.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[] { 0, 0, 0, 1, 0x67 }));
		MediaPlayerActivity player = mp4(video);
		player.findViewById(R.id.play).performClick();
		SurfaceHolder surface = startSurface(player);
		assertTrue(AppStart.until(() -> "00:02".equals(text(player.getWindow().getDecorView(), R.id.totalTime))));
		AppStart.run(300);
		player.surfaceDestroyed(surface);
		assertTrue(AppStart.until(player::isFinishing));
	}

	@Test
	public void mp4PlayerWithNoVideoTrackLeavesOnBack() throws Exception {
		// Audio only, with no video track; the test checks only that Back still closes the player.
		MediaPlayerActivity player = mp4(MediaFormat.createAudioFormat("audio/g711-alaw", 8000, 1));
		startSurface(player);
		AppStart.run(100);
		player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(player.isFinishing());
	}

	@Test
	public void recordPlayerStopsItsSoundWhenClosed() throws Exception {
		app.getCameraList().Add("IPCamera", CAMERA, "admin", "admin");
		CountDownLatch heard = new CountDownLatch(1), closed = new CountDownLatch(1);
		AtomicInteger sound = new AtomicInteger();
		AtomicReference<AudioTrack> played = new AtomicReference<>();
		// The listener runs on the player's audio thread, because the test thread is waiting on
		// heard. It blocks on the first buffer until closed is released, so only one 3200-byte
		// buffer can be heard before teardown.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			played.set(track);
			sound.addAndGet(data.length);
			heard.countDown();
			try {
				closed.await(20, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
		});
		ActivityController<MediaPlayActivity> controller = Robolectric.buildActivity(MediaPlayActivity.class, new Intent()
				.putExtra("did", CAMERA).putExtra("recordIndex", 1).putExtra("filepath", recording("20240501100000"))).setup();
		assertTrue(heard.await(20, TimeUnit.SECONDS));
		controller.pause().stop().destroy();
		// The blocked write is released only after destroy, so the player is torn down mid-write.
		closed.countDown();
		// The track must end released, which AudioTrack reports as STATE_UNINITIALIZED.
		assertTrue(AppStart.until(() -> played.get().getState() == AudioTrack.STATE_UNINITIALIZED));
		// No second buffer is written once the player is closed.
		assertEquals(3200, sound.get());
	}

	@Test
	public void closedRecordPlayersNoLongerTakeTheCamerasFrames() throws Exception {
		app.getCameraList().Add("IPCamera", CAMERA, "admin", "admin");
		EVBaseCamera camera = app.getCameraList().getCamera(0);
		// The camera is online before either player attaches to it.
		camera.Start();
		assertTrue(AppStart.until(camera::isOnline));
		ActivityController<PlayBackActivity> remote = Robolectric.buildActivity(PlayBackActivity.class,
				new Intent().putExtra("did", CAMERA).putExtra("recordIndex", 999).putExtra("filepath", "999")).setup();
		ActivityController<MediaPlayActivity> local = Robolectric.buildActivity(MediaPlayActivity.class, new Intent()
				.putExtra("did", CAMERA).putExtra("recordIndex", 1).putExtra("filepath", recording("20240501100000"))).setup();
		remote.pause().stop().destroy();
		local.pause().stop().destroy();
		AtomicInteger frames = new AtomicInteger();
		// Once both screens are destroyed, a fresh YUV callback must still get more than two
		// frames, so neither closed screen keeps taking the camera's frames.
		camera.StartVideoYUV((c, yuv, len, width, height) -> frames.incrementAndGet());
		assertTrue(AppStart.until(() -> frames.get() > 2));
		camera.StopVideo();
		assertEquals(View.VISIBLE, remote.get().findViewById(R.id.layout_connect_prompt).getVisibility());
		assertEquals(View.VISIBLE, local.get().findViewById(R.id.layout_connect_prompt).getVisibility());
	}

	@Test
	public void remotePlaybackShowsEachPicturesTimeAndKeepsTheLastOverABadOne() throws Exception {
		app.getCameraList().Add("IPCamera", CAMERA, "admin", "admin");
		ActivityController<PlayBackActivity> controller = Robolectric.buildActivity(PlayBackActivity.class,
				new Intent().putExtra("did", CAMERA).putExtra("recordIndex", 1).putExtra("filepath", "1")).setup();
		View screen = controller.get().getWindow().getDecorView();
		byte[] jpeg = SimulatedNetwork.find(CAMERA).jpeg(0);
		// Feeds one picture straight into the playback path, stamped with a time in epoch seconds.
		BridgeService.PlaybackVideoData(CAMERA, jpeg, 0, jpeg.length, 640, 480, 1714557600);
		AppStart.run(10);
		// Formatted in the JVM's default time zone from those seconds times 1000 as milliseconds.
		String shown = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(1714557600 * 1000L));
		assertEquals(shown, text(screen, R.id.playbackTimestamp));

		ShadowBitmapFactory.setAllowInvalidImageData(false);
		// 100 zero bytes one second later cannot be decoded, so the shown time and the image stay
		// as they were.
		BridgeService.PlaybackVideoData(CAMERA, new byte[100], 0, 100, 640, 480, 1714557601);
		AppStart.run(10);
		assertEquals(shown, text(screen, R.id.playbackTimestamp));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.playback_img).getVisibility());
		controller.pause().stop().destroy();
	}

	/** The phone's H.264 decoder. */
	private static void avcDecoder() {
		// Lists a video/avc decoder at 320 by 240 in flexible YUV 4:2:0 for codec lookups.
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.decoder").setCapabilities(
				MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
						.setMediaFormat(MediaFormat.createVideoFormat("video/avc", 320, 240))
						.setColorFormats(new int[] { MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible }).build()).build());
		// Input and output buffers of 1 << 18, that is 262144 bytes; each output is a copy of its
		// input.
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 18, 1 << 18, (in, out) -> out.put(in)));
	}

	/** The MP4 player on a file of one 2 s track in the given format. */
	private MediaPlayerActivity mp4(MediaFormat track) {
		String path = new File(app.getExternalFilesDir(null), "clip.mp4").getAbsolutePath();
		// 2000000 microseconds is the 2 s that the players show as 00:02.
		track.setLong(MediaFormat.KEY_DURATION, 2000000);
		// One 1600-byte zero sample is registered for the path, so no file needs to exist there.
		ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), track, new byte[1600]);
		return Robolectric.buildActivity(MediaPlayerActivity.class, new Intent().putExtra("filepath", path)).setup().get();
	}

	/** The player's surface, as the phone hands it over once laid out. */
	private static SurfaceHolder startSurface(Activity player) {
		SurfaceHolder holder = ((SurfaceView) player.findViewById(R.id.myhsurfaceview)).getHolder();
		((SurfaceHolder.Callback) player).surfaceChanged(holder, 0, 320, 240);
		return holder;
	}

	/** A snapshot as the call screen saves it: the device's picture, recorded under its date. */
	private String snapshot(String date) throws Exception {
		// Named by the date, then "_=", the device id and "!0_.jpg", in a pic folder under the
		// app's external files dir.
		File file = new File(app.getExternalFilesDir(null), "pic/" + date + "_=" + CAMERA + "!0_.jpg");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), SimulatedNetwork.find(CAMERA).jpeg(0));
		db.createVideoOrPic(CAMERA, file.getAbsolutePath(), "picture", date);
		return file.getAbsolutePath();
	}

	/** A local recording as TakeVideoUtil writes it: 2 s of 5 frames and their sound a second, and a cover. */
	private String recording(String name) throws Exception {
		// The path comes from the app's own naming for this camera's recordings.
		String path = CommonUtils.recordPathName(app, CAMERA, name);
		EVCamera.OpenAvi(path, "h264", 240, 320, 5);
		for (int i = 0; i < 10; i++) {
			// A zeroed 320 by 240 YUV 4:2:0 frame is 115200 bytes; the first is written with flag
			// 0 and the rest with 2, each followed by 3200 bytes of sound.
			EVCamera.WriteData(new byte[320 * 240 * 3 / 2], 320 * 240 * 3 / 2, i == 0 ? 0 : 2);
			EVCamera.WriteData(new byte[3200], 3200, EVCamera.AUDIO_FRAME);
		}
		EVCamera.CloseAvi();
		// The cover sits beside the AVI, with .avi swapped for .jpg.
		Files.write(new File(path.replace(".avi", ".jpg")).toPath(), SimulatedNetwork.find(CAMERA).jpeg(0));
		db.createVideoOrPic(CAMERA, path, "video", name);
		return path;
	}

	/** A long press on the row, and yes to the question. */
	private static void delete(ListView list, View row, int position) throws Exception {
		// Calls the long-press listener directly, then accepts the dialog it raises.
		AdapterView.OnItemLongClickListener press = list.getOnItemLongClickListener();
		press.onItemLongClick(list, row, position, position);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppStart.run(10);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private <T extends Activity> T next(Class<T> screen) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}
}
