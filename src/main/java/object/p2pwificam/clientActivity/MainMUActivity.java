/*
 * Hosts child activities inside a container view, like MainActivity, but navigation goes through a
 * popup ListView menu built from R.array.main_menu plus one add/back image button. menu_item
 * records the active menu position, and the screen-switching code and the button handler both read
 * and write it. On position 0 the button starts a SearchBellUtil search, and any device it adds is
 * passed to IpcamClientActivity.instance. On other positions it returns to the device screen.
 * Registering the receiver, handling mode 10 and tearing down P2P on destroy work as in
 * MainActivity.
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
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.fendavex.camera.CameraApplication;

import object.easyview.idoorphone.R;
import object.p2pipcam.system.SystemValue;
import object.p2pipcam.utils.DataBaseHelper;
import object.p2pipcam.utils.Pub;
import object.p2pipcam.utils.SearchBellUtil;

public class MainMUActivity extends ActivityGroup implements View.OnClickListener {
	private static final String TAG = "MainMUActivity";
	private ImageButton button_add = null;
	private ImageButton button_menu = null;
	private LinearLayout container;
	private PopupWindow menu = null;
	/**
	 * Position in the main_menu array whose screen is shown. 0 is IpcamClientActivity, and 4 is
	 * edit mode on that same screen.
	 */
	private int menu_item = 0;
	private int timeTag = 0;
	private int timeOne = 0;
	private int timeTwo = 0;
	private DataBaseHelper baseHelper = null;
	private String start_id = null;
	private int start_mode = 0;
	private MyBroadCast receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_mu);
		findView();
		baseHelper = DataBaseHelper.getInstance(this);
		ShowScreen(IpcamClientActivity.class);
		// Keeps the menu position in step with the default screen shown just above.
		menu_item = 0;
		receiver = new MyBroadCast();
		IntentFilter filter = new IntentFilter();
		filter.addAction("back");
		registerReceiver(receiver, filter);
		if (Pub.get_auto_run() == 1) {
			moveTaskToBack(true);
		}
		initMenu();
		getDataFromOther();
		ScreenOffReceiver.register(this);
	}

	private void getDataFromOther() {
		Intent in = getIntent();
		if (in != null) {
			start_mode = in.getIntExtra("mode", 0);
			// mode 10 opens the alarm screen for the given device
			if (start_mode == 10) {
				// For example, with mode=10 the alarm screen opens with the mode and did extras,
				// start_mode returns to 0, and menu_item becomes 1 (the alarm position). The
				// button switches to the back icon, so a tap returns to the device list.
				start_id = in.getStringExtra("did");
				ShowScreen(AlarmActivity.class);
				start_mode = 0;
				menu_item = 1;
				button_add.setImageResource(R.drawable.back_32);
			}
		}
	}

	private void setListener() {

	}

	private void findView() {
		button_add = (ImageButton) findViewById(R.id.button_add);
		button_menu = (ImageButton) findViewById(R.id.button_menu);
		container = (LinearLayout) findViewById(R.id.container);
		button_add.setOnClickListener(this);
		button_menu.setOnClickListener(this);
	}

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
		unregisterReceiver(receiver);
		Log.i(TAG, " onDestroy");
		CameraApplication app = (CameraApplication) getApplication();
		app.DeinitP2P();
		baseHelper.close();
		SystemValue.checkSDStatu = 0;
		ScreenOffReceiver.unregister(this);
	}

	private class MyBroadCast extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			moveTaskToBack(true);
		}
	}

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
							Pub.setAutoRun(MainMUActivity.this, 0);
							finish();
						}
					}
				});
		iDialogBuilder.setNegativeButton(R.string.str_cancel, null);
		iDialogBuilder.show();
	}

	/**
	 * Menu always opens the exit dialog here. Back always sends "back", so the task moves to the
	 * background rather than finishing.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			showSureDialog(this);
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent("back");
			sendBroadcast(intent);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Choosing the current position only closes the popup. Choosing another one first returns to
	 * IpcamClientActivity and ends edit mode, then shows the chosen screen. For example, going
	 * from 4 to 2 shows the device screen, calls EditFinish and then shows PictureActivity with
	 * the back icon. Position 4 stays on the device screen and calls EditDevice.
	 */
	public void initMenu() {
		String[] array = getResources().getStringArray(R.array.main_menu);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.menu_item, array);
		ListView view = new ListView(this);
		// 000000 is an octal literal equal to 0, so the list's cache color hint is transparent.
		view.setCacheColorHint(000000);
		view.setAdapter(adapter);
		view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (menu_item != position) {
					ShowScreen(IpcamClientActivity.class);
					menu_item = 0;
					button_add.setImageResource(R.drawable.add_32);
					if (IpcamClientActivity.instance != null) {
						IpcamClientActivity.instance.EditFinish();
					}
					menu_item = position;
					switch (menu_item) {
					case 0:
						ShowScreen(IpcamClientActivity.class);
						if (IpcamClientActivity.instance != null) {
							IpcamClientActivity.instance.EditFinish();
						}
						break;
					case 1:
						ShowScreen(AlarmActivity.class);
						break;
					case 2:
						ShowScreen(PictureActivity.class);
						break;
					case 3:
						ShowScreen(VideoActivity.class);
						break;
					case 4:
						if (IpcamClientActivity.instance != null) {
							IpcamClientActivity.instance.EditDevice();
						}
						break;
					case 5:
						ShowScreen(AboutActivity.class);
						break;
					}
					if (menu_item == 0) {
						button_add.setImageResource(R.drawable.add_32);
					} else {
						button_add.setImageResource(R.drawable.back_32);
					}
				}
				menu.dismiss();
			}

		});
		// The popup is 200 pixels wide and as tall as its content.
		menu = new PopupWindow(view, 200, ViewGroup.LayoutParams.WRAP_CONTENT);
		menu.setFocusable(true);
		// Together with focus and the background drawable set below, this lets a touch outside the
		// popup close it.
		menu.setOutsideTouchable(true);
		menu.setBackgroundDrawable(new ColorDrawable(
				0xffffffff));
		menu.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
		menu.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				menu.dismiss();
			}
		});

		menu.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false lets the event continue to the popup after an outside touch
				// dismisses it.
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					menu.dismiss();
				}
				return false;
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_add:

			// The button's meaning follows menu_item. On 0 it adds a device by search. On 4 it
			// leaves edit mode without reloading, because the device screen is already shown. On
			// any other position it returns to the device screen.
			if (menu_item == 0) {
				SearchBellUtil util = new SearchBellUtil(MainMUActivity.this);
				util.StartSearch(addBellListener);
			} else if (menu_item == 4) {
				if (IpcamClientActivity.instance != null) {
					IpcamClientActivity.instance.EditFinish();
				}
				menu_item = 0;
				button_add.setImageResource(R.drawable.add_32);
			} else {
				ShowScreen(IpcamClientActivity.class);
				menu_item = 0;
				button_add.setImageResource(R.drawable.add_32);
			}
			break;
		case R.id.button_menu:
			if (menu != null) {
				menu.setIgnoreCheekPress();
				// The menu drops down under the main_title view.
				menu.showAsDropDown(findViewById(R.id.main_title));
			}
			break;
		}
	}

	private SearchBellUtil.IAddBellListener addBellListener = new SearchBellUtil.IAddBellListener() {
		@Override
		public void OnAdd(String did, String name, String user,
				String pwd) {
			// A found device is added only while IpcamClientActivity.instance exists. Otherwise
			// the result is dropped.
			if (IpcamClientActivity.instance != null) {
				IpcamClientActivity.instance.addDevice(did, name, user,
						pwd);
			}
		}
	};
}
