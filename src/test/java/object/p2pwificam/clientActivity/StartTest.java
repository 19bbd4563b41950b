package object.p2pwificam.clientActivity;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import object.p2pipcam.nativecaller.NativeCaller;
import object.p2pipcam.utils.DataBaseHelper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@After
	public void closeConnections() {
		NativeCaller.Free();
	}

	@Test
	public void launcherOpensTheDeviceListAndStoredCamerasConnect() throws Exception {
		DataBaseHelper db = DataBaseHelper.getInstance(RuntimeEnvironment.getApplication());
		db.createCamera("Front door", "PPCS-000001-ABCDE", "admin", "admin");
		db.createCamera("Nowhere", "PPCS-999999-ZZZZZ", "admin", "admin");

		Activity main = AppStart.launch();
		AppStart.until(() -> row(AppStart.screenText(main), "Front door").contains("Online") && row(AppStart.screenText(main), "Nowhere").contains("Invalid device ID"));
		String screen = AppStart.screenText(main);

		assertTrue(screen, screen.contains("Devices"));
		assertTrue(screen, row(screen, "Front door").contains("Online"));
		assertTrue(screen, row(screen, "Nowhere").contains("Invalid device ID"));
	}

	private static String row(String screen, String name) {
		for (String row : screen.split("- row "))
			if (row.contains(name))
				return row;
		return "";
	}
}
