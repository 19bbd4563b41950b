package object.p2pipcam.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.os.Looper;

import object.p2pipcam.nativecaller.NativeCaller;
import object.p2pwificam.clientActivity.AppStart;

/** The add-bell search, which finds the simulated bell on the home network. */
@RunWith(RobolectricTestRunner.class)
public class SearchBellUtilTest {

	@After
	public void closeConnections() {
		NativeCaller.Free();
	}

	/** A search cancelled from its dialog does not stop the next search with the same helper. */
	@Test
	public void aSearchAfterACancelledOneFindsTheBell() throws Exception {
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		List<String> added = new CopyOnWriteArrayList<String>();
		SearchBellUtil search = new SearchBellUtil(screen);
		search.StartSearch((did, name, user, pwd) -> added.add(did));
		ShadowDialog.getLatestDialog().cancel();
		Thread.sleep(3000);
		shadowOf(Looper.getMainLooper()).idle();
		added.clear();
		search.StartSearch((did, name, user, pwd) -> added.add(did));
		AppStart.until(() -> !added.isEmpty());
		assertEquals("[PPCS-000001-ABCDE]", added.toString());
	}
}
