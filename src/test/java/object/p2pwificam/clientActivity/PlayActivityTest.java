/*
 * Robolectric tests, on native graphics, of the live view of the simulated doorbell. Before each
 * test, phone fakes mounted storage and a microphone. Then online starts P2P, adds the bell and
 * waits until its status reads 2; the light test reuses online. open builds the play screen with
 * the extras the device list sends and keeps its controller in play for teardown. Stored snapshots
 * and recordings are found through the videopic table and decoded to check their width.
 */
package object.p2pwificam.clientActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.View;

import com.fendavex.basecamera.BaseCamera;
import com.fendavex.camera.CameraApplication;

import object.easyview.idoorphone.R;
import object.p2pipcam.nativecaller.Avi;
import object.p2pipcam.utils.DataBaseHelper;
import simulated.SimulatedDevice;
import simulated.SimulatedNetwork;

/** Native graphics: snapshots and recording covers are RGB 565 bitmaps. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class PlayActivityTest {
	static final String BELL = "PPCS-000001-ABCDE";
	private final CameraApplication app = (CameraApplication) RuntimeEnvironment.getApplication();
	/**
	 * Set by open and torn down after each test, so every test must call open.
	 */
	private ActivityController<PlayActivity> play;

	/** The phone: storage mounted with room, a microphone that gives 20 ms of sound at a time. */
	static void phone() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers 100000 blocks as total, free and available on external storage.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		// Each read sleeps 20 ms and reports the full requested size as read.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
				}
				return size;
			}
		});
	}

	/** The camera, as the device list holds it once it is online. */
	static void online(CameraApplication app, String did, String pwd) throws Exception {
		app.InitP2P();
		app.getCameraList().Add("Camera", did, "admin", pwd);
		BaseCamera camera = app.getCameraList().getCamera(did);
		camera.Start();
		// Fails the test if the status never reaches 2 within AppStart.until's wait.
		assertTrue(AppStart.until(() -> camera.getStatus() == 2));
	}

	@Before
	public void connect() throws Exception {
		phone();
		online(app, BELL, "admin");
	}

	@After
	public void close() {
		play.pause().stop().destroy();
		// Brings the bell back online after the offline test, then closes P2P, which connect
		// reopens.
		SimulatedNetwork.setOnline(BELL, true);
		app.DeinitP2P();
	}

	/** Opened as the device list opens it; waits until the video shows or the screen closes. */
	private Activity open() throws Exception {
		Intent in = new Intent(app, PlayActivity.class).putExtra("camera_type", 1).putExtra("stream_type", 3)
				.putExtra("camera_name", "FrontDoor").putExtra("cameraid", BELL).putExtra("camera_user", "admin")
				.putExtra("camera_pwd", "admin");
		// play is assigned before the wait, so teardown can reach the controller even if the
		// screen closes at once.
		Activity screen = (play = Robolectric.buildActivity(PlayActivity.class, in).setup()).get();
		// The result of until is not checked here; callers assert which way it ended.
		AppStart.until(() -> screen.isFinishing() || screen.findViewById(R.id.progressLayout).getVisibility() == View.GONE);
		return screen;
	}

	@Test
	public void showsTheVideoAndHandsBackTheLastFrame() throws Exception {
		Activity screen = open();
		assertEquals(View.GONE, screen.findViewById(R.id.progressLayout).getVisibility());

		screen.findViewById(R.id.play_back).performClick();
		assertTrue(screen.isFinishing());
		// Leaving the view returns result code 2 with the bell's id.
		assertEquals(2, shadowOf(screen).getResultCode());
		assertEquals(BELL, shadowOf(screen).getResultIntent().getStringExtra("did"));
		// The last frame is saved under ipcam/pic, named by the id, at the device's full width.
		File thumb = new File(Environment.getExternalStorageDirectory(), "ipcam/pic/" + BELL + ".jpg");
		assertEquals(SimulatedDevice.WIDTH, width(thumb.getPath()));
	}

	@Test
	public void playsTheSoundAndSendsTheMicrophone() throws Exception {
		final AtomicInteger played = new AtomicInteger();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
		Activity screen = open();
		// Audio and talk are toggles: the first clicks start both, the later clicks stop them in
		// reverse order.
		screen.findViewById(R.id.play_audio).performClick();
		screen.findViewById(R.id.play_talk).performClick();
		// Waits for both directions: sound reaching an AudioTrack and microphone bytes arriving at
		// the simulated device.
		AppStart.until(() -> played.get() > 0 && SimulatedNetwork.find(BELL).talkBytes > 0);
		screen.findViewById(R.id.play_talk).performClick();
		screen.findViewById(R.id.play_audio).performClick();

		assertTrue(played.get() > 0);
		assertTrue(SimulatedNetwork.find(BELL).talkBytes > 0);
	}

	@Test
	public void snapshotIsAPictureOfTheList() throws Exception {
		Activity screen = open();
		screen.findViewById(R.id.play_snap).performClick();
		assertTrue(AppStart.until(() -> stored("picture") != null));

		assertEquals(SimulatedDevice.WIDTH, width(stored("picture")));
	}

	@Test
	public void recordsAVideoWithItsCover() throws Exception {
		Activity screen = open();
		screen.findViewById(R.id.play_record).performClick();
		// Until the first frame (over the 5 KB under which a recording is dropped) and the cover are written.
		assertTrue(AppStart.until(() -> stored("video") != null && new File(stored("video")).length() > 8192
				&& new File(stored("video").replace(".avi", ".jpg")).length() > 0));
		screen.findViewById(R.id.play_record).performClick();

		String avi = stored("video");
		Avi reader = new Avi();
		assertEquals(0, reader.Open(avi));
		assertEquals(SimulatedDevice.WIDTH, reader.getWidth());
		assertEquals(0x67, reader.Frame()[4]);	// H.264 from its SPS on
		assertEquals(SimulatedDevice.WIDTH, width(avi.replace(".avi", ".jpg")));
	}

	/** The file of the first picture or video row of the bell, or null. */
	private String stored(String type) {
		try (Cursor c = DataBaseHelper.getInstance(app).getDatabase().rawQuery("select filepath from videopic where did=? and type=?",
				new String[] { BELL, type })) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	/** The width of the JPEG at path (decodeFile needs java.io opened to Robolectric). */
	private static int width(String path) throws Exception {
		byte[] jpeg = Files.readAllBytes(Paths.get(path));
		return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth();
	}

	@Test
	public void anOfflineCameraClosesTheView() throws Exception {
		// The bell goes offline and AppStart.run(300) runs before the screen opens, so the view
		// must close with the not-online toast.
		SimulatedNetwork.setOnline(BELL, false);
		AppStart.run(300);
		Activity screen = open();
		assertTrue(screen.isFinishing());
		assertEquals(app.getString(R.string.device_not_on_line), ShadowToast.getTextOfLatestToast());
	}
}
