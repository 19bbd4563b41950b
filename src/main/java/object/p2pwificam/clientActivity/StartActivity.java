/*
 * Launch screen that prepares the application and then hands over to MainActivity, passing on the
 * mode and did extras it was started with. Mode 10 with P2P already initialised skips the setup
 * and opens MainActivity at once. Otherwise it shows the app version, clears the download task
 * list and saves a random user name on first run. A background thread then loads settings,
 * configures logging, may start the DPS service, initialises P2P and runs a network check before
 * messaging mHandler. mHandler opens MainActivity on the main thread, and this screen finishes.
 * Back and Menu are swallowed meanwhile.
 */
package object.p2pwificam.clientActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.fendavex.camera.CameraApplication;
import com.fendavex.dps.DPSService;
import com.fendavex.utils.LogUtil;

import java.io.IOException;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import object.easyview.idoorphone.R;
import object.p2pipcam.nativecaller.NativeCaller;
import object.p2pipcam.utils.Pub;
import object.p2pipcam.utils.RecordDownTask;

public class StartActivity extends Activity implements
		View.OnClickListener {
	private static final String LOG_TAG = "StartActivity";
	public static String mAppid;

	private int accept_license = 0;

	private ImageButton QQbutton;
	private Button btBack;
	private SharedPreferences preference;

	public static String userName = "\ufffd\u05f0\ufffd\ufffd\ufffd\ufffd\u00fb\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u0228\ufffd\ufffd\u00bc!";
	
	private int start_mode = 0;
	private String event_did;
	private int event_index = 0;
	private int event_type = 0;
	private int event_time = 0;

	/**
	 * Created on the main thread, so handleMessage runs there. Any message, whatever its contents,
	 * launches MainActivity, which lets the setup thread hand the UI work back to the main thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			startMainActivity();
		}
	};

	/**
	 * Forwards start_mode and event_did to MainActivity and finishes, so Back from MainActivity
	 * does not return to this screen.
	 */
	private void startMainActivity(){
		
		Intent in = new Intent(this, MainActivity.class);
		in.putExtra("mode", start_mode);
		in.putExtra("did", event_did);
		Log.i(LOG_TAG, "StartActivity " + start_mode + " did:" + event_did);
		startActivity(in);
		finish();
	}
	/**
	 * Builds 'a' to 'z' from code 97 and picks each of the length letters uniformly with
	 * java.util.Random. Example: length 5 gives five lowercase letters such as "qkdaz". A negative
	 * length throws NegativeArraySizeException.
	 */
	public String randomName(int length){
		 char[] chars = new char[26];
		 for(int i = 0; i < 26; i++){
		  chars[i] = (char) (i + 97);
		 }
		 String alphabet = new String(chars);
		 Log.v("radom","chars  =====   ======="+alphabet);
		 Random random = new Random();
		 char[] letters = new char[length];
		 for(int i = 0; i < length; i++){
		  int index = random.nextInt(chars.length);
		  letters[i] = chars[index];
		 }
		 String name =  new String(letters);
		 Log.v("radom","s  =====   ======="+name);
		 return name;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(LOG_TAG, "StartActivity onCreate");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.start);
		
		String appVersion = "";
		start_mode = 0;
		Intent in = getIntent();
		// Without an intent, start_mode stays 0 and event_did stays null, and both are still
		// passed on to MainActivity.
		if( in != null ){
			start_mode = in.getIntExtra("mode", 0);
			String did = in.getStringExtra("did");
			event_did = did;
			Log.i(LOG_TAG, "StartActivity onCreate " + start_mode + " did:" + did);
		}
		
		CameraApplication app = (CameraApplication) getApplication();
		// Mode 10 with P2P already initialised goes straight to MainActivity; the return keeps the
		// version lookup, first-run setup and setup thread from running.
		if (start_mode == 10 && app.isInitP2P()) {
			startMainActivity();
			finish();
			return;
		}
		accept_license = Pub.getAcceptLicense(this);
		// If the package lookup fails, the exception is ignored and the version label stays empty.
		try {  
		  PackageManager packageManager = getPackageManager();  
		  // getPackageName()是当前应用的包名
		  PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(),0);  
		   appVersion = packInfo.versionName;  
		   
		} catch (PackageManager.NameNotFoundException e) { }
		TextView txtVersion = (TextView) findViewById(R.id.txtVersion);
		txtVersion.setText(appVersion);
		
		RecordDownTask.getInstance().Clear();
		
		preference = getSharedPreferences("camera_info", Context.MODE_PRIVATE);
		// A missing key reads as 1, so only the first launch stores the random name under
		// camera_user and sets the activity flag to false; writing 0 stops this from repeating.
		int isFirst = preference.getInt("isFirst",1);
		if(1 == isFirst ){
			String userName = randomName(5);
			SharedPreferences.Editor editor = preference.edit();
			editor.putInt("isFirst", 0);		
			editor.putString("camera_user", userName);
			editor.putBoolean("activity", false);
			editor.commit();
		}
		if (Pub.get_event_notification(this))
			;

		// Setup runs off the main thread and ends by messaging mHandler rather than touching views
		// itself.
		new Thread(new Runnable() {
			public void run() {
				Pub.load(getApplicationContext());
				LogUtil.setLogFileName(getPackageName());
				LogUtil.writeLogToFile(Pub.getSaveLogFile());

				CameraApplication app = (CameraApplication) getApplication();
				if (start_mode == 10 && app.isInitP2P()) {
					startMainActivity();
				}else {
				
					// The DPS service is started only when event notification is enabled, and it
					// receives whether logs are saved to file.
					if (Pub.get_event_notification(StartActivity.this)) {
						Intent service = new Intent(getApplicationContext(), DPSService.class);
						service.putExtra("WriteLog", Pub.getSaveLogFile());
						StartActivity.this.startService(service);
					}
					// Waits 200 ms, initialises P2P, runs network detection, then waits another
					// 200 ms if detection took at most one second. Example: a 300 ms detection
					// gives about 700 ms plus the P2P init time before the hand-over; a 1500 ms
					// detection gives about 1700 ms plus init.
					int time = 200;
					try {
						if (time > 0)
							Thread.sleep(time);
						Log.i("tagx", "PPPPInitial.....");
						app = (CameraApplication) getApplication();
						app.InitP2P();
						if (time > 0) {

							long lStartTime = new Date().getTime();
							Log.i("tagx", "PPPPNetworkDetect..");
							NativeCaller.PPPPNetworkDetect();
							long lEndTime = new Date().getTime();
							if (lEndTime - lStartTime <= 1000)
								Thread.sleep(time);
							Log.i("tagx", "PPPPNetworkDetect");
						}

						// The message is sent only if every step above returned normally; an
						// exception skips it, so MainActivity is not started from this thread.
						Message msg = new Message();
						mHandler.sendMessage(msg);
					} catch (Exception e) {
					}
				}
			}
		}).start();
	}

	@Override
	protected void onDestroy() {
		Log.d(LOG_TAG, "StartActivity onDestroy");
		super.onDestroy();
	}

	/**
	 * Opens MainActivity only when an id is stored under openid in user_info, after showing that
	 * id in a toast; with none stored, the activity stays on this screen.
	 */
	public void StartandMain(){
		SharedPreferences sharedPreferences = getSharedPreferences("user_info", Context.MODE_PRIVATE);
    	String open_id = sharedPreferences.getString("openid", "");
    	Toast.makeText(this, "\ufffd\ufffdopen_id:"+open_id, Toast.LENGTH_SHORT).show();
    	Intent in = null;
    	if (!open_id.equals("")) {
    		
			in = new Intent(this, MainActivity.class);
    		StartActivity.this.startActivity(in);
    		StartActivity.this.finish();
    		}
    	
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Returning true consumes Back and Menu, so this screen cannot be left before the
		// hand-over.
		if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BACK)
			return true;
		return super.onKeyDown(keyCode, event);
	}

	private void showSureDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.app);
		builder.setTitle(getResources().getString(R.string.exit)
				+ getResources().getString(com.tutk.IOTC.R.string.app_name));
		builder.setPositiveButton(R.string.str_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						StartActivity.this.finish();
						
					}
				});
		builder.setNegativeButton(R.string.str_cancel, null);
		builder.show();
	}

	@Override
	public void onClick(View v) {
		v.getId();
	}

	private void load_license() {
		WebView wView = (WebView) findViewById(R.id.webview);		
		WebSettings mWebSettings = wView.getSettings();
		mWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		Configuration cf=getResources().getConfiguration();
		 Locale locale=cf.locale;
		 String lang=locale.getLanguage();
		 Log.i("tag", "lang:"+lang);
		 String path = String.format("CLUF_BW_PIX_%s.html", lang.toUpperCase());
		 if(!assertIsExists(path))
		 {
			 Log.i("tag", path +" not exists!");
			 path = "CLUF_BW_PIX_EN.html";
		 }
		 String url = "file:///android_asset/"+ path;
		 Log.i("tag", "url:"+url);
		wView.loadUrl(url);
	}
	
	private boolean assertIsExists(String fileName)
	{
		AssetManager assets = getAssets();
		try {
			String[] names = assets.list("");
			for(String s : names)
			{
				if(s.equals(fileName))
					return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	private void getEventData(Intent in){
		event_did  = in.getStringExtra("did");
		event_type = in.getIntExtra("event_type", 0);
		event_index = in.getIntExtra("event_index", 0);
		event_time = in.getIntExtra("event_time", 0);
	}
}
