/*
 * Shows the about screen with the installed version name, and opens the license or system settings
 * screen on a tap, sliding in from the right.
 */
package object.p2pwificam.clientActivity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import object.easyview.idoorphone.R;

/**
 * The about tab: the app name and version, and the way into the system settings and the license.
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about);
		String version = "";
		try {
			// If the package lookup fails, version stays "" and the text is formatted with it.
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) { }
		((TextView) findViewById(R.id.about_version)).setText(getString(R.string.about_version, version));
		findViewById(R.id.about_system_setting).setOnClickListener(this);
		findViewById(R.id.about_license).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Any clicked view other than the license row opens SystemSettingActivity.
		Class<?> screen = v.getId() == R.id.about_license ? BWLicenseActivity.class : SystemSettingActivity.class;
		startActivity(new Intent(this, screen));
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}
}
