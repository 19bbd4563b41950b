/*
 * Empty settings screen that only runs the base activity's setup.
 */
package object.p2pwificam.clientActivity;

import android.os.Bundle;

public class SettingNetworkActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
