/*
 * Drives the incoming-call screen for a doorbell press under Robolectric, against the simulated
 * network. Each test stores the bell first, then ring() builds CallVideoActivity with bell-event
 * extras and fires its preview surface callbacks. slide() then answers or ends the call by
 * dragging the slider's bell icon onto a target icon with raw touch events. close() brings the
 * bell back online and shuts P2P down, because two tests take the bell offline. The ring's
 * DoorBellMusicService is checked both through the services the app started and stopped, and by
 * driving it directly with a ServiceController.
 */
package object.p2pwificam.clientActivity;

import static object.p2pwificam.clientActivity.PlayActivityTest.BELL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.fendavex.camera.CameraApplication;

import object.easyview.idoorphone.R;
import object.p2pipcam.utils.DataBaseHelper;
import object.p2pipcam.utils.Pub;
import simulated.SimulatedNetwork;

@RunWith(RobolectricTestRunner.class)
public class CallVideoActivityTest {
	/**
	 * Cast to CameraApplication so the tests can call DeinitP2P and isInitP2P.
	 */
	private final CameraApplication app = (CameraApplication) RuntimeEnvironment.getApplication();
	/**
	 * Set by ring(), so theFarEndHangsUp can pause, stop and destroy the same call screen.
	 */
	private ActivityController<CallVideoActivity> controller;

	@Before
	public void store() {
		// PlayActivityTest's shared setup runs before the bell is stored under BELL with
		// admin/admin.
		PlayActivityTest.phone();
		DataBaseHelper.getInstance(app).createCamera("FrontDoor", BELL, "admin", "admin");
	}

	@After
	public void close() {
		// theFarEndHangsUp and anOfflineBellRingsOutAsAMissedCall take the bell offline, so it is
		// put back online before P2P is shut down.
		SimulatedNetwork.setOnline(BELL, true);
		app.DeinitP2P();
	}

	/** The call as Pub.onEvent starts it for a bell press, once its preview surface is there; waits for the door to show (2 s for an offline bell). */
	private Activity ring() throws Exception {
		// The play_mode EVENT_BELL given here is the value ringsShowsTheDoorAndAnswersWithVideo
		// later expects as the ring service's playMode extra.
		Intent in = new Intent(app, CallVideoActivity.class).putExtra("cameraid", BELL).putExtra("stream_type", 3)
				.putExtra("camera_type", 1).putExtra("play_type", 1).putExtra("play_mode", Pub.EVENT_BELL);
		controller = Robolectric.buildActivity(CallVideoActivity.class, in).setup();
		Activity call = controller.get();
		SurfaceView surface = (SurfaceView) call.findViewById(R.id.playSurface);
		// Robolectric's fake holder never reports a surface on its own, so every registered
		// callback is told the surface changed to 320x240.
		for (SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
			cb.surfaceChanged(surface.getHolder(), 0, 320, 240);
		// An online bell is waited on until the progress layout stops being visible, for at most
		// 20 s. An offline bell keeps that layout visible, so it only gets a fixed 2 s.
		if (SimulatedNetwork.find(BELL).online)
			assertTrue(AppStart.until(() -> call.findViewById(R.id.progressLayout).getVisibility() != View.VISIBLE));
		else
			AppStart.run(2000);
		return call;
	}

	/** A finger drags the bell onto an icon of the slider. */
	private static void slide(Activity call, int icon) {
		// The finger moves in a straight horizontal line. For example, with a target spanning left
		// 200 to right 260, x = 230, and y stays one pixel below the bell's top for every event.
		View slider = call.findViewById(R.id.slider_layout), bell = call.findViewById(R.id.slider_icon);
		View target = call.findViewById(icon);
		int x = (target.getLeft() + target.getRight()) / 2, y = bell.getTop() + 1;
		// The down event lands one pixel inside the bell's top-left corner, so it hits the bell
		// and not the slider's background.
		slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bell.getLeft() + 1, y, 0));
		slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0));
		// The slider is drawn once into an offscreen bitmap between the move and the release. This
		// makes its drawing code run at the dragged position before the finger lifts.
		slider.draw(new Canvas(Bitmap.createBitmap(slider.getWidth(), slider.getHeight(), Bitmap.Config.ARGB_8888)));
		slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		// Runs what the release posted to the main thread, such as finishing or starting screens,
		// before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The intent must be explicit; a null component throws here.
	 */
	private static String name(Intent in) {
		return in.getComponent().getClassName();
	}

	@Test
	public void ringsShowsTheDoorAndAnswersWithVideo() throws Exception {
		Activity call = ring();
		Intent ringing = null;
		// Keeps the last DoorBellMusicService start among all started services. If there is none,
		// ringing stays null and the next line fails.
		for (Intent in : shadowOf(app).getAllStartedServices())
			ringing = name(in).equals(DoorBellMusicService.class.getName()) ? in : ringing;
		assertEquals(Pub.EVENT_BELL, ringing.getIntExtra("playMode", 0));
		assertEquals(View.INVISIBLE, call.findViewById(R.id.progressLayout).getVisibility());

		// Dropping the bell on the record icon answers with video. The call screen finishes, the
		// ring service stops, and a PlayActivity intent carrying free_ppcs 1 is started.
		slide(call, R.id.call_record_ico);
		assertTrue(call.isFinishing());
		assertEquals(DoorBellMusicService.class.getName(), name(shadowOf(app).getNextStoppedService()));
		Intent answer = shadowOf(call).getNextStartedActivity();
		assertEquals(1, answer.getIntExtra("free_ppcs", 0));
		ActivityController<PlayActivity> play = Robolectric.buildActivity(PlayActivity.class, answer).setup();
		// The result of until is not checked here; the assertEquals below reports a timeout.
		AppStart.until(() -> play.get().findViewById(R.id.progressLayout).getVisibility() == View.GONE);
		assertEquals(View.GONE, play.get().findViewById(R.id.progressLayout).getVisibility());
		// Tearing the video screen down must also end P2P.
		play.pause().stop().destroy();
		assertFalse(app.isInitP2P());
	}

	@Test
	public void answersWithTwoWayTalk() throws Exception {
		// Counts the bytes the phone plays through AudioTrack. The test loop reads the counter
		// while the listener adds to it.
		final AtomicInteger played = new AtomicInteger();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
		slide(ring(), R.id.call_start_ico);
		// The talk screen is started through the application, so it is read from the app's shadow
		// and not from the call screen's.
		Intent talk = shadowOf(app).getNextStartedActivity();
		assertEquals(AudioTalkActivity.class.getName(), name(talk));

		ActivityController<AudioTalkActivity> screen = Robolectric.buildActivity(AudioTalkActivity.class, talk).setup();
		// Waits until audio has flowed both ways: bytes played on the phone and talk bytes
		// received by the bell.
		AppStart.until(() -> played.get() > 0 && SimulatedNetwork.find(BELL).talkBytes > 0);
		screen.get().findViewById(R.id.stop_audio).performClick();
		assertTrue(screen.get().isFinishing());
		screen.pause().stop().destroy();
		assertTrue(played.get() > 0);
		assertTrue(SimulatedNetwork.find(BELL).talkBytes > 0);
	}

	@Test
	public void hangsUp() throws Exception {
		Activity call = ring();
		slide(call, R.id.call_stop_ico);
		assertTrue(call.isFinishing());
		assertEquals(DoorBellMusicService.class.getName(), name(shadowOf(app).getNextStoppedService()));
		// Ending the call leaves no notification behind, unlike the missed call in
		// anOfflineBellRingsOutAsAMissedCall.
		assertTrue(shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
		assertFalse(app.isInitP2P());
	}

	@Test
	public void theFarEndHangsUp() throws Exception {
		Activity call = ring();
		// The bell goes offline mid-call; the call screen must finish by itself and toast the
		// disconnect status.
		SimulatedNetwork.setOnline(BELL, false);
		assertTrue(AppStart.until(call::isFinishing));
		assertEquals(app.getString(R.string.pppp_status_disconnect), ShadowToast.getTextOfLatestToast());
		controller.pause().stop().destroy();
		// Thirty seconds of main-looper time pass after teardown, so any delayed work runs. None
		// of it may post a missed-call notification.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertTrue(shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
	}

	@Test
	public void aLockResultDuringTheCallLeavesItRinging() throws Exception {
		Activity call = ring();
		// An 8-byte reply of two little-endian ints is fed in as if the bell had answered a
		// command. The call must stay open afterwards.
		byte[] reply = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(806).putInt(20).array();
		BridgeService.DoorBellCmdResult(BELL, reply, reply.length);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(call.isFinishing());
	}

	@Test
	public void theRingStopsWithItsService() {
		// Every media source reports a 1000 ms duration, so ShadowMediaPlayer can prepare it. Each
		// created player is collected for the checks below.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		final List<MediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		Vibrator vibrator = app.getSystemService(Vibrator.class);
		Intent bell = new Intent(app, DoorBellMusicService.class).putExtra("playMode", Pub.EVENT_BELL);
		// The bell is pressed twice, then the call ends.
		ServiceController<DoorBellMusicService> ring = Robolectric.buildService(DoorBellMusicService.class, bell).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ring.startCommand(0, 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(shadowOf(vibrator).isVibrating());
		// Destroying the service must release both players (END state) and stop the vibration.
		ring.destroy();
		assertEquals(2, players.size());
		for (MediaPlayer player : players)
			assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		assertFalse(shadowOf(vibrator).isVibrating());
		// A call that ends at once never rings.
		Robolectric.buildService(DoorBellMusicService.class, bell).create().startCommand(0, 3).destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(2, players.size());
		assertFalse(shadowOf(vibrator).isVibrating());
	}

	@Test
	public void anOfflineBellRingsOutAsAMissedCall() throws Exception {
		SimulatedNetwork.setOnline(BELL, false);
		Activity call = ring();
		assertEquals(View.VISIBLE, call.findViewById(R.id.progressLayout).getVisibility());

		// Thirty seconds of looper time let the unanswered call time out. It finishes and leaves a
		// missed-call notification whose text is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertTrue(call.isFinishing());
		Notification missed = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
		assertEquals(app.getString(R.string.pub_missed_call), missed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}
}
