package object.p2pwificam.clientActivity;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;

/**
 * The start, not a test (README: mvn test -Dtest=AppStart): runs the app under Robolectric from its
 * launcher the way the phone would (CameraApplication first, then StartActivity), until the main
 * screen shows and its cameras have had time to connect, and prints what the screen holds.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Activity screen = launch();
		System.out.println("=== " + screen.getClass().getSimpleName() + " ===");
		System.out.print(screenText(screen));
	}

	/** Starts the launcher and follows it to the main screen; gives the cameras 3 s to connect. */
	static Activity launch() throws Exception {
		allowTabs();
		Activity splash = Robolectric.buildActivity(StartActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		Intent main = null;
		for (int i = 0; i < 100 && main == null; i++) {
			run(100);
			main = shadowOf(splash).getNextStartedActivity();
		}
		if (main == null)
			throw new IllegalStateException("StartActivity never opened the main screen");
		Activity screen = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		for (int i = 0; i < 30; i++)
			run(100);
		return screen;
	}

	/**
	 * The SDK 35 ActivityThread asks the SDK sandbox, through a system context Robolectric lacks,
	 * whether each activity LocalActivityManager (MainActivity's tabs) launches is a sandbox one;
	 * a phone has that context. The sandbox flags are turned off so the question is not asked.
	 */
	static void allowTabs() {
		ReflectionHelpers.setStaticField(com.android.sdksandbox.flags.Flags.class, "FEATURE_FLAGS",
				new com.android.sdksandbox.flags.CustomFeatureFlags((name, flag) -> false));
	}

	/** Lets the app's own threads work for a while, then runs what they posted to the main thread. */
	static void run(long ms) throws InterruptedException {
		Thread.sleep(ms);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Runs the app (as run does) until the condition holds, for at most 20 s, so that a slow machine
	 * only waits longer; returns whether it held.
	 */
	public static boolean until(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++)
			run(50);
		return condition.getAsBoolean();
	}

	/** The visible texts of a screen, and each row of a list through its adapter. */
	static String screenText(Activity activity) {
		StringBuilder out = new StringBuilder();
		print(activity.getWindow().getDecorView(), "", out);
		return out.toString();
	}

	private static void print(View view, String indent, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append(indent).append(view instanceof CompoundButton
					? (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") : "").append(((TextView) view).getText()).append('\n');
		if (view instanceof AdapterView) {
			Adapter adapter = ((AdapterView<?>) view).getAdapter();
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				out.append(indent).append("- row ").append(i).append('\n');
				print(adapter.getView(i, null, (ViewGroup) view), indent + "    ", out);
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ", out);
		}
	}
}
