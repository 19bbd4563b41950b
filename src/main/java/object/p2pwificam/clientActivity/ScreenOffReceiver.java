package object.p2pwificam.clientActivity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import com.fendavex.utils.LogUtil;

/**
 * Ten seconds after the screen turns off, it finishes the registered activity and returns to
 * MainActivity, unless the screen comes back on first or the activity unregisters.
 */
public class ScreenOffReceiver extends BroadcastReceiver {

	private static Activity _activity = null;
	private static ScreenOffReceiver _receiver = null;
	private Handler _handler = new Handler();

	private Runnable _runnable = new Runnable() {
		@Override
		public void run() {

			LogUtil.i("SCR", "Screen Off KillProcess" + String.valueOf(_activity));
			if (_activity != null) {
				Intent in = new Intent(_activity, MainActivity.class);
				// CLEAR_TOP brings an existing MainActivity forward and closes the activities
				// above it.
				in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				_activity.startActivity(in);
				LogUtil.i("NDT", "Start " + in);
				_activity.finish();
				// Cleared so any further queued runs do nothing.
				_activity = null;
			}
		}
	};

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.i("SCR", "ScreenOffReceiver " + action);

		if (action.equals(Intent.ACTION_SCREEN_OFF)) {
			_handler.postDelayed(_runnable, 10 * 1000);
		}

		if (action.equals(Intent.ACTION_SCREEN_ON)) {
			_handler.removeCallbacks(_runnable);
		}
	}

	public static void register(Activity context) {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		// Only one activity is tracked, and each registration replaces the previous one.
		_activity = context;
		_receiver = new ScreenOffReceiver();
		context.registerReceiver(_receiver, filter);
	}

	public static void unregister(Activity context) {
		if (_receiver != null) {
			context.unregisterReceiver(_receiver);
			// A screen-off countdown still pending must not finish the screen that has left.
			_receiver._handler.removeCallbacks(_receiver._runnable);
			_receiver = null;
			_activity = null;
		}
	}
}
