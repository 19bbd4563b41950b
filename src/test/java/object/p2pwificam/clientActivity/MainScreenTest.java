/*
 * Robolectric tests that drive the tab screens of the main activity and its menu variant. Tabs
 * react to a touch-down, and shown checks that the tab host created the child screen and placed
 * its decor view in the container. Screens started from the about tab are taken off the shadow
 * application's started-intent queue and built by next. Key presses go straight to onKeyDown,
 * followed by a short AppStart.run.
 */
package object.p2pwificam.clientActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.fendavex.camera.CameraApplication;

import object.easyview.idoorphone.R;
import object.p2pipcam.nativecaller.NativeCaller;
import object.p2pipcam.utils.Pub;

/** The main screen (tabs, Back, Menu), its menu variant, and the about tab with what it opens. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Runs after each test, even a failed one, so connections and native state do not carry into
	 * the next test.
	 */
	@After
	public void closeConnections() {
		((CameraApplication) app).getCameraList().CloseAll();
		NativeCaller.Free();
	}

	@Test
	public void tabsSwitchScreensAndTheAboutTabOpensSettingsAndLicense() throws Exception {
		MainActivity main = (MainActivity) AppStart.launch();
		// A bare ACTION_DOWN at 0,0 is enough to switch tabs; no ACTION_UP or click follows.
		main.findViewById(R.id.main_layout_about).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertTrue(main.findViewById(R.id.main_layout_about).isSelected());
		assertFalse(main.findViewById(R.id.main_layout_vidicon).isSelected());
		Activity about = shown(main, "AboutActivity");
		String text = AppStart.screenText(about);
		assertTrue(text, text.contains(app.getString(R.string.app_name)) && text.contains("Version 1.0"));

		about.findViewById(R.id.about_system_setting).performClick();
		SystemSettingActivity settings = next(SystemSettingActivity.class);
		((EditText) settings.findViewById(R.id.edit_volume_limit)).setText("5000");
		((EditText) settings.findViewById(R.id.edit_output_limit)).setText("");
		settings.findViewById(R.id.alerm_ok).performClick();
		assertFalse(settings.isFinishing());
		assertEquals(6000, Pub.get_ao_start_thred(app));
		((EditText) settings.findViewById(R.id.edit_output_limit)).setText("1500");
		// Once both limits are filled and save-log is ticked, OK stores 5000, 1500 and the log
		// flag, and closes the screen.
		settings.findViewById(R.id.cb_save_log).performClick();
		settings.findViewById(R.id.alerm_ok).performClick();
		assertTrue(settings.isFinishing());
		assertEquals(5000, Pub.get_ao_start_thred(app));
		assertEquals(1500, Pub.get_ao_continue_thred(app));
		assertTrue(Pub.getSaveLogFile(app));

		about.findViewById(R.id.about_license).performClick();
		WebView license = (WebView) next(BWLicenseActivity.class).findViewById(R.id.webview);
		assertEquals("file:///android_asset/CLUF_BW_PIX_EN.html", shadowOf(license).getLastLoadedUrl());

		main.findViewById(R.id.main_layout_vidicon).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		shown(main, "IpcamClientActivity");
	}

	@Test
	public void backAndMenuKeysInTheDoorbellAndTheCameraBuild() throws Exception {
		AppStart.allowTabs();
		MainActivity bell = Robolectric.buildActivity(MainActivity.class).setup().get();
		// In the doorbell build Back only moves the task to the background; the activity keeps
		// running.
		key(bell, KeyEvent.KEYCODE_BACK);
		assertTrue(shadowOf(bell).isTaskMovedToBack());
		assertFalse(bell.isFinishing());
		key(bell, KeyEvent.KEYCODE_MENU);
		// Menu raises a confirm dialog; accepting it finishes the screen and leaves auto-run at 0.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppStart.run(100);
		assertTrue(bell.isFinishing());
		assertEquals(0, Pub.getAutoRun(app));

		// Clearing the bell flag and reloading Pub's settings makes the next MainActivity the
		// camera build, where Back finishes it.
		app.getSharedPreferences("system", 0).edit().putBoolean("is_bell", false).commit();
		Pub.load(app);
		MainActivity camera = Robolectric.buildActivity(MainActivity.class).setup().get();
		key(camera, KeyEvent.KEYCODE_BACK);
		assertTrue(camera.isFinishing());
	}

	@Test
	public void menuVariantSwitchesScreensEditsAndAddsTheBell() throws Exception {
		AppStart.allowTabs();
		MainMUActivity mu = Robolectric.buildActivity(MainMUActivity.class).setup().get();
		// Popup positions as the asserts show them: 5 opens the about screen and 4 the list's
		// delete mode.
		menu(mu, 5);
		shown(mu, "AboutActivity");
		// Here the add button's first press only brings back the device list; the second adds the
		// device, which the list then shows online.
		mu.findViewById(R.id.button_add).performClick();
		IpcamClientActivity list = (IpcamClientActivity) shown(mu, "IpcamClientActivity");

		mu.findViewById(R.id.button_add).performClick();
		AppStart.until(() -> AppStart.screenText(list).contains("Online"));
		assertTrue(AppStart.screenText(list), AppStart.screenText(list).contains("PPCS-000001-ABCDE"));
		assertTrue(AppStart.screenText(list).contains("Online"));

		menu(mu, 4);
		// Delete mode shows the bottom bar, and the add button closes it again.
		assertTrue(list.findViewById(R.id.del_bottom_layout).isShown());
		mu.findViewById(R.id.button_add).performClick();
		assertFalse(list.findViewById(R.id.del_bottom_layout).isShown());

		key(mu, KeyEvent.KEYCODE_BACK);
		assertTrue(shadowOf(mu).isTaskMovedToBack());
	}

	/** The tab host's child screen with this id, checked to be the one its container shows. */
	private static Activity shown(ActivityGroup host, String id) {
		// If no child was started under this id, child is null and the next line fails the test.
		Activity child = host.getLocalActivityManager().getActivity(id);
		assertSame(child.getWindow().getDecorView(), ((ViewGroup) host.findViewById(R.id.container)).getChildAt(0));
		return child;
	}

	private void menu(MainMUActivity mu, int item) {
		mu.findViewById(R.id.button_menu).performClick();
		// Clicks the item on the newest popup the menu button opened, passing no row view and the
		// position as both position and id.
		ListView menu = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
		menu.performItemClick(null, item, item);
	}

	private static void key(Activity screen, int code) throws Exception {
		screen.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
		AppStart.run(100);
	}

	private <T extends Activity> T next(Class<T> screen) {
		// Pops the oldest started intent not yet read, checks that it targets the expected class
		// and builds that screen through its full setup, because Robolectric does not start it.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}
}
