/*
 * Hosts a bottom tab bar of touchable layouts and embeds the chosen child activity's window inside
 * the container view, using the ActivityGroup's LocalActivityManager. onCreate looks up the views,
 * shows IpcamClientActivity first and registers a receiver for the "back" broadcast, which moves
 * the task to the background. It then checks the launch intent, where mode 10 switches to
 * AlarmActivity and passes a device id along. Touching a tab moves the selected highlight and
 * swaps the embedded screen. The Back and Menu keys and the exit dialog either finish the activity
 * or send "back", depending on Pub flags.
 */
package object.p2pwificam.clientActivity;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendavex.camera.CameraApplication;
import com.google.firebase.iid.FirebaseInstanceId;

import object.easyview.idoorphone.R;
import object.p2pipcam.system.SystemValue;
import object.p2pipcam.utils.DataBaseHelper;
import object.p2pipcam.utils.Pub;

public class MainActivity extends ActivityGroup implements View.OnTouchListener {
	private LinearLayout layoutSelect;
	private LinearLayout layoutVidicon;
	private LinearLayout layoutAlarm;
	private LinearLayout layoutPic;
	private LinearLayout layoutVid;
	private LinearLayout layoutMore;
	private LinearLayout layoutAbout;
	private LinearLayout container;
	private ImageView imageView_vidicon;
	private ImageView imageView_alarm;
	private ImageView imageView_pic;
	private ImageView imageView_vido;
	private ImageView imageView_about;
	private TextView textView_vidicon;
	private TextView textView_alarm;
	private TextView textView_pic;
	private TextView textView_vido;
	private TextView textView_about;
	private ImageView selectImage = null;
	private TextView selectText = null;
	private int selectColor = 0xff0079ff;
	private int normalColor = 0xffffffff;
	/**
	 * 0x111111 has a zero alpha byte, so painting a tab with it through setBackgroundColor makes
	 * that tab's background fully transparent.
	 */
	private int norColor = 0x111111;
	private MyBroadCast receiver;
	private DataBaseHelper baseHelper = null;
	/**
	 * A nonzero value makes ShowScreen attach "mode" and "did" extras; it is reset to 0 right
	 * after the alarm screen opens, so later screens get no extras.
	 */
	private int start_mode = 0;
	private String start_id = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("MainActivity", "OnCreate " + getIntent());
		// Window features must be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		// findView must run before setListener and ShowScreen, because both use the layout and
		// container fields it fills.
		findView();
		baseHelper = DataBaseHelper.getInstance(this);
		setListener();
		ShowScreen(IpcamClientActivity.class);
		receiver = new MyBroadCast();
		IntentFilter filter = new IntentFilter();
		filter.addAction("back");
		// Back and the exit dialog broadcast "back", and this receiver answers it by moving the
		// task to the background.
		registerReceiver(receiver, filter);
		// When auto-run is 1, the app goes to the background right after launch instead of staying
		// in front.
		if (Pub.get_auto_run() == 1) {
			moveTaskToBack(true);
		}
		// This runs after the default screen is shown, so a mode-10 launch replaces
		// IpcamClientActivity with the alarm screen.
		getDataFromOther();
		ScreenOffReceiver.register(this);
		String fcmToken = FirebaseInstanceId.getInstance().getToken();
		Log.i("MainActivity","fcm token:" + (fcmToken != null ? "available" : "null"));
	}

	private void getDataFromOther() {
		Intent in = getIntent();
		if (in != null) {
			start_mode = in.getIntExtra("mode", 0);
			Log.i("MainActivity", "mode " + start_mode);
			// mode 10 opens the alarm screen for the given device
			if (start_mode == 10) {
				// Clears the highlight that findView put on the first tab before the alarm tab
				// takes it.
				if (layoutSelect != null) {
					layoutSelect.setSelected(false);
				}
				start_id = in.getStringExtra("did");
				layoutSelect = layoutAlarm;
				selectImage = imageView_alarm;
				selectText = textView_alarm;
				ShowScreen(AlarmActivity.class);
				layoutSelect.setSelected(true);
				start_mode = 0;
			}
		}
	}

	private void setListener() {
		layoutVidicon.setOnTouchListener(this);
		layoutAlarm.setOnTouchListener(this);
		layoutPic.setOnTouchListener(this);
		layoutVid.setOnTouchListener(this);
		layoutMore.setOnTouchListener(this);
		layoutAbout.setOnTouchListener(this);
	}

	private void findView() {
		layoutVidicon = (LinearLayout) findViewById(R.id.main_layout_vidicon);
		layoutAlarm = (LinearLayout) findViewById(R.id.main_layout_alarm);
		layoutPic = (LinearLayout) findViewById(R.id.main_layout_pic);
		layoutVid = (LinearLayout) findViewById(R.id.main_layout_vid);
		layoutMore = (LinearLayout) findViewById(R.id.main_layout_more);
		layoutAbout = (LinearLayout) findViewById(R.id.main_layout_about);
		container = (LinearLayout) findViewById(R.id.container);
		imageView_vidicon = (ImageView) findViewById(R.id.main_img_vidicon);
		imageView_alarm = (ImageView) findViewById(R.id.main_img_alarm);
		imageView_pic = (ImageView) findViewById(R.id.main_img_picture);
		imageView_vido = (ImageView) findViewById(R.id.main_img_vid);
		imageView_about = (ImageView) findViewById(R.id.main_img_about);
		textView_vidicon = (TextView) findViewById(R.id.main_tv_vidicon);
		textView_alarm = (TextView) findViewById(R.id.main_tv_alarm);
		textView_pic = (TextView) findViewById(R.id.main_tv_picture);
		textView_vido = (TextView) findViewById(R.id.main_tv_vid);
		textView_about = (TextView) findViewById(R.id.main_tv_about);
		// The first tab starts selected to match the IpcamClientActivity screen that onCreate
		// shows.
		layoutSelect = layoutVidicon;
		layoutSelect.setSelected(true);
		if (Pub.isBell(this)) {
			String text = getString(R.string.main_bell);
			textView_vidicon.setText(text);
		}
	}

	/**
	 * Every event first clears the current highlight and then restores it at the end. Only
	 * ACTION_DOWN changes layoutSelect and the screen, so move or up events leave the same tab
	 * highlighted.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (layoutSelect != null) {
			layoutSelect.setSelected(false);
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			switch (v.getId()) {
			case R.id.main_layout_vidicon:
				layoutSelect = layoutVidicon;
				selectImage = imageView_vidicon;
				selectText = textView_vidicon;
				ShowScreen(IpcamClientActivity.class);
				break;
			case R.id.main_layout_alarm:
				layoutSelect = layoutAlarm;
				selectImage = imageView_alarm;
				selectText = textView_alarm;
				ShowScreen(AlarmActivity.class);
				break;
			case R.id.main_layout_pic:
				layoutSelect = layoutPic;
				selectImage = imageView_pic;
				selectText = textView_pic;
				ShowScreen(PictureActivity.class);
				break;
			case R.id.main_layout_vid:
				layoutSelect = layoutVid;
				selectImage = imageView_vido;
				selectText = textView_vido;
				ShowScreen(VideoActivity.class);
				break;
			// The "more" tab only repaints backgrounds. It leaves layoutSelect and the embedded
			// screen unchanged, so the previous tab is highlighted again below.
			case R.id.main_layout_more:
				layoutMore.setBackgroundResource(R.color.main_select_color);
				layoutVid.setBackgroundColor(norColor);
				layoutVidicon.setBackgroundColor(norColor);
				layoutAlarm.setBackgroundColor(norColor);
				layoutPic.setBackgroundColor(norColor);
				layoutAbout.setBackgroundColor(norColor);
				break;
			case R.id.main_layout_about:
				layoutSelect = layoutAbout;
				selectImage = imageView_about;
				selectText = textView_about;
				ShowScreen(AboutActivity.class);
				break;
			}
			break;
		case MotionEvent.ACTION_UP:
			break;
		}
		if (layoutSelect != null) {
			layoutSelect.setSelected(true);
		}
		return false;
	}

	/**
	 * The simple class name is the embedded activity's id, so each screen class has one entry in
	 * the LocalActivityManager. Removing all views first keeps just one screen's decor view in the
	 * container.
	 */
	private void ShowScreen(Class<?> screenClass) {
		LocalActivityManager localActivityManager = getLocalActivityManager();
		String id = screenClass.getSimpleName();
		Intent intent = new Intent(this, screenClass);
		if (start_mode != 0) {
			intent.putExtra("mode", start_mode);
			intent.putExtra("did", start_id);
		}
		Window window = localActivityManager.startActivity(id, intent);
		View view = window.getDecorView();
		container.removeAllViews();
		container.setVisibility(View.VISIBLE);
		container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i("NDT", "MainActivity onDestroy");
		// Matches the registerReceiver call in onCreate. Skipping it would leak the receiver once
		// the activity is gone.
		unregisterReceiver(receiver);
		CameraApplication app = (CameraApplication) getApplication();
		// Shuts down the application's P2P layer when the host activity ends.
		app.DeinitP2P();
		baseHelper.close();
		// Resets the shared SD check status to 0 so the next start begins from that value.
		SystemValue.checkSDStatu = 0;
		ScreenOffReceiver.unregister(this);
	}

	private class MyBroadCast extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			moveTaskToBack(true);
		}
	}

	/**
	 * If the checkbox is checked, OK sends the "back" broadcast and the app keeps running in the
	 * background. If it is unchecked, OK sets auto-run to 0 and finishes the activity. Cancel does
	 * nothing.
	 */
	public void showSureDialog(Context context) {
		final LayoutInflater inflater = LayoutInflater.from(this);
		final View view = inflater.inflate(R.layout.exit_tip_view, null);

		AlertDialog.Builder iDialogBuilder = new AlertDialog.Builder(context);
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
							Intent intent = new Intent("back");
							sendBroadcast(intent);
						} else {
							Pub.setAutoRun(MainActivity.this, 0);
							finish();
						}
					}
				});
		iDialogBuilder.setNegativeButton(R.string.str_cancel, null);
		iDialogBuilder.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Menu opens the exit dialog only when Pub.isNeedAppBackground is true and otherwise falls
		// through to super. Back is always consumed.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (Pub.isNeedAppBackground())
				showSureDialog(this);
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!Pub.isNeedAppBackground())
				finish();
			else {
				// This broadcast reaches this activity's own MyBroadCast, which moves the task
				// back instead of finishing it.
				Intent intent = new Intent("back");
				sendBroadcast(intent);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
