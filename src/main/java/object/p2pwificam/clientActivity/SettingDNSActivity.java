/*
 * Activity whose onCreate only calls the base class and sets no layout.
 */
package object.p2pwificam.clientActivity;

import android.os.Bundle;

public class SettingDNSActivity extends BaseActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


	}

}
