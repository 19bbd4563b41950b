package object.p2pwificam.clientActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import object.easyview.idoorphone.R;
import object.p2pipcam.utils.Pub;

/**
 * The screens' common base: short toasts and the exit dialog. It sets no content view.
 */
public class BaseActivity extends Activity {

	public void showToast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	public void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The exit dialog of the main screen: with the box checked the app goes to the background,
	 * otherwise auto run is turned off and the screen finishes. Inside a tab host the dialog needs
	 * the host's window, so the parent is used when there is one.
	 */
	public void showSureDialog(Context context) {
		final View view = LayoutInflater.from(this).inflate(R.layout.exit_tip_view, null);

		AlertDialog.Builder iDialogBuilder = new AlertDialog.Builder(getParent() != null ? getParent() : context);
		iDialogBuilder.setIcon(R.drawable.app);
		iDialogBuilder.setTitle(getResources().getString(R.string.exit)
				+ getResources().getString(com.tutk.IOTC.R.string.app_name));
		iDialogBuilder.setView(view);
		iDialogBuilder.setPositiveButton(R.string.str_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						CheckBox cb = (CheckBox) view.findViewById(R.id.cb);
						if (cb.isChecked()) {
							sendBroadcast(new Intent("back"));
						} else {
							Pub.setAutoRun(BaseActivity.this, 0);
							finish();
						}
					}
				});
		iDialogBuilder.setNegativeButton(R.string.str_cancel, null);
		iDialogBuilder.show();
	}
}
