/*
 * Checks camera rows in the app database: two are created, one is changed through its old ID with
 * name, ID, user and password all replaced, and the other is deleted.
 */
package object.p2pipcam.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.database.Cursor;

@RunWith(RobolectricTestRunner.class)
public class DataBaseHelperTest {

	@Test
	public void cameraRowsAreStoredChangedAndDeleted() {
		DataBaseHelper db = DataBaseHelper.getInstance(RuntimeEnvironment.getApplication());
		db.createCamera("Garden", "PPCS-000002-FGHJK", "admin", "888888");
		db.createCamera("Door", "PPCS-000001-ABCDE", "admin", "admin");
		db.updateCamera("PPCS-000001-ABCDE", "Front door", "PPCS-000003-KLMNP", "admin", "secret");
		db.deleteCamera("PPCS-000002-FGHJK");

		Cursor c = db.fetchAllCameras();
		// Only the updated row is left; its columns 1 to 4 hold name, ID, user and password.
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("Front door", c.getString(1));
		assertEquals("PPCS-000003-KLMNP", c.getString(2));
		assertEquals("admin", c.getString(3));
		assertEquals("secret", c.getString(4));
		c.close();
		// The deleted ID yields an empty cursor rather than null.
		Cursor gone = db.fetchCamera("PPCS-000002-FGHJK");
		assertFalse(gone.moveToFirst());
		gone.close();
	}
}
