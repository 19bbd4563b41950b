/*
 * Shows a camera's settings menu as a list and opens the chosen settings screen. initData fills
 * two index-aligned lists: labels for the adapter, and the activity classes to start. onItemClick
 * uses the tapped position to pick a class and passes on the camera id and name as the same extras
 * this screen received. On non-bell devices a final label with no class opens a dialog that shares
 * the camera id as plain text or as a QR-code PNG. A receiver registered in onStart and removed in
 * onDestroy closes the screen when a "myback" broadcast arrives.
 */
package object.p2pwificam.clientActivity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.WriterException;

import java.util.ArrayList;
import java.util.List;

import object.easyview.idoorphone.R;
import object.p2pipcam.adapter.SettingListAdapter;
import object.p2pipcam.utils.Pub;
import object.p2pipcam.zxingtwodimensioncode.QRCodeEncoder;

public class SettingActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener {
	private ListView mListView = null;
	/**
	 * Labels shown by the list adapter. Entry i matches listClass entry i, with at most one extra
	 * trailing label for sharing.
	 */
	private List<String> listItems;
	private List<Class<?>> listClass;
	private final int WIFI = 0;
	private final int USER = 1;
	private final int ALERM = 2;
	private final int DATETIME = 3;
	private final int MAIL = 4;
	private final int OPEN_LOCK = 5;
	private final int SDCard = 6;
	private final int ShareVideo = 7;
	private ImageButton btnBack;
	private TextView tvCameraName;
	private String strDID;
	private String cameraName;
	/**
	 * Created and registered once in onStart. The null check stops a second registration when the
	 * activity restarts, and onDestroy unregisters it.
	 */
	private BackReceiver backReceiver = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getDataFromOther();
		// Must run before setContentView, because Android rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting);
		// initData has to run before the adapter is built, since the adapter is given listItems.
		initData();
		findView();
		SettingListAdapter adapter = new SettingListAdapter(this, listItems);
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(this);

	}

	@Override
	protected void onStart() {
		super.onStart();

		if (backReceiver == null) {
			backReceiver = new BackReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("myback");
			registerReceiver(backReceiver, intentFilter);
		}

	}

	private void getDataFromOther() {
		Intent intent = getIntent();
		strDID = intent.getStringExtra("cameraid");
		cameraName = intent.getStringExtra("camera_name");

	}

	private void initData() {
		listItems = new ArrayList<String>();
		listClass = new ArrayList<Class<?>>();
		Resources res = getResources();
		listItems.add(res.getString(R.string.setting_wifi));
		listClass.add(SettingWifiActivity.class);

		listItems.add(res.getString(R.string.setting_user));
		listClass.add(SettingUserActivity.class);
		{
			listItems.add(res.getString(R.string.setting_alerm));
			listClass.add(SettingAlarmActivity.class);
		}
			
		listItems.add(res.getString(R.string.setting_time));
		listClass.add(SettingDateActivity.class);
		// Bell devices get an extra open-lock entry, which shifts every following position by one.
		if (Pub.isBell(this)) 
		{
			listItems.add(res.getString(R.string.setting_open_lock));
			listClass.add(SettingOpenLockActivity.class);
		}
		listItems.add(res.getString(R.string.setting_sdcard));
		listClass.add(SettingSDCardActivity.class);
		{
			listItems.add(res.getString(R.string.setting_image));
			listClass.add(SettingImageActivity.class);
		}
		
		listItems.add(res.getString(R.string.audio_calibration));
		listClass.add(AudioCalibrationActivity.class);
		
		listItems.add(res.getString(R.string.setting_device_info));
		listClass.add(DeviceInfoActivity.class);
		// the share entry has no activity; it is handled in onItemClick
		if(!Pub.isBell(this)) listItems.add(res.getString(R.string.setting_share));
	}

	private void findView() {
		mListView = (ListView) findViewById(R.id.settinglist);
		btnBack = (ImageButton) findViewById(R.id.back);
		btnBack.setOnClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Positions below listClass.size() map to an activity, and only the trailing share label
		// falls through. Without a bell there are eight classes, so position 8 is the share entry.
		// With a bell there are nine classes and no share label, so the else branch is not
		// reached.
		if (position < listClass.size()) {
			Intent intent = new Intent(this, listClass.get(position));
			intent.putExtra("cameraid", strDID);
			intent.putExtra("camera_name", cameraName);
			startActivity(intent);
			// Slides the new screen in from the right; onClick and BackReceiver use the reverse
			// pair when leaving.
			overridePendingTransition(R.anim.in_from_right,
					R.anim.out_to_left);
		} else 
		{
			shareMemo(SettingActivity.this,strDID);
		}
	}
	
	/**
	 * Offers two share modes from the sharemode string array. Index 0 sends the uid as plain text
	 * through a chooser. Any other index encodes the uid as a QR code, writes it to an image and
	 * sends its Uri as a PNG stream. If encoding throws WriterException, uri stays null and the
	 * chooser still opens.
	 */
	@SuppressLint("NewApi")
	public void shareMemo(final Context context,final String uid) {
		
		new AlertDialog.Builder(context)
		.setTitle(context.getString(R.string.selectsharemode))
		.setItems(context.getResources().getStringArray(R.array.sharemode), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(which==0)
				{
					Intent it =new Intent(Intent.ACTION_SEND);  
					it.putExtra(Intent.EXTRA_TEXT, uid);
					it.setType("text/plain");  
					context.startActivity(Intent.createChooser(it, context.getString(R.string.selectsharemode)));   
				}
				else
				{
					Uri uri=null;
					QRCodeEncoder encoder= new QRCodeEncoder();						
					try {
						uri=encoder.WriteBitmap(encoder.Create2DCode(uid));
					} catch (WriterException e) {
						e.printStackTrace();
					}
					Intent it =new Intent(Intent.ACTION_SEND);
					it.putExtra(Intent.EXTRA_STREAM, uri);
					it.setType("image/png");  
					context.startActivity(Intent.createChooser(it,context.getString(R.string.selectsharemode)));
				}				
			}
		}).show();
	}
	
	/**
	 * Gives the same two share actions as shareMemo, but from the share_dialog layout: text_share
	 * sends the uid as text and photo_share sends the QR-code image.
	 */
	private void BWshareMemo(final Context context,final String uid) {
		
		AlertDialog dlg= new AlertDialog.Builder(context).create();
		// The dialog is shown before its window content is replaced, because AlertDialog installs
		// its own content when first shown and would overwrite an earlier setContentView.
		dlg.show();
		LayoutInflater factory = LayoutInflater.from(this);
		Window window = dlg.getWindow();
		window.setContentView(R.layout.share_dialog);
		View text= window.findViewById(R.id.text_share);
		text.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				Intent it =new Intent(Intent.ACTION_SEND);  
				it.putExtra(Intent.EXTRA_TEXT, uid);
				it.setType("text/plain");  
				context.startActivity(Intent.createChooser(it, context.getString(R.string.selectsharemode)));   				
			}
		});
		text= window.findViewById(R.id.photo_share);
		
		text.setOnClickListener(new View.OnClickListener() 
		{

			@Override
			public void onClick(View v) {			
				Uri uri=null;
				QRCodeEncoder encoder= new QRCodeEncoder();						
				try {
					uri=encoder.WriteBitmap(encoder.Create2DCode(uid));
				} catch (WriterException e) {
					e.printStackTrace();
				}
				Intent it =new Intent(Intent.ACTION_SEND);
				it.putExtra(Intent.EXTRA_STREAM, uri);
				it.setType("image/png");  
				context.startActivity(Intent.createChooser(it,context.getString(R.string.selectsharemode)));
			}		
		});

	}
	/**
	 * Only the back button registers this listener, so any click closes the screen with the
	 * slide-back animation.
	 */
	@Override
	public void onClick(View v) {
		finish();
		overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		listItems.clear();
		listItems = null;
		// backReceiver is non-null only if onStart ran, so this guard avoids unregistering a
		// receiver that was never registered.
		if (backReceiver != null)
			unregisterReceiver(backReceiver);
	}

	// 接收忘记关闭的activity
	class BackReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only the "myback" action, the one registered in onStart, closes the screen.
			if ("myback".equals(action)) {
				finish();
				overridePendingTransition(R.anim.out_to_right,R.anim.in_from_left);
			}
		}
	}

}
