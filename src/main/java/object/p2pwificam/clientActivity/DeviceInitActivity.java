/*
 * Walks the phone through putting a camera onto the phone's Wi-Fi. The OK button starts a worker
 * thread that runs a fixed sequence of steps: find the camera's own access point, join it, locate
 * the camera and its P2P ID, send it the Wi-Fi settings, rejoin the network and find the camera
 * again. Each step's text reaches a spinner dialog through the UI thread, and a step that reports
 * failure ends the sequence. The P2P ID and name are written both by search callbacks and by
 * BridgeService results while this screen is registered. On success the ID is broadcast with the
 * "setting_ap_wifi" action and the screen closes.
 */
package object.p2pwificam.clientActivity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fendavex.basecamera.CameraSearchInfo;
import com.fendavex.basecamera.ICameraSearchListener;
import com.fendavex.common.CamUtils;
import com.fendavex.common.CgiUtils;
import com.fendavex.common.EV_NetInfo;
import com.fendavex.common.WifiUtils;
import com.fendavex.ppcs.PPCSCamera;
import com.fendavex.tutk.TUTKCamera;

import object.easyview.idoorphone.R;
import object.p2pipcam.utils.DataBaseHelper;

public class DeviceInitActivity extends Activity implements BridgeService.AddCameraInterface
{	
    public static final String DEV_AP_PREFIX = "EVCAM-";
    private EditText _text_password;
    private TextView _tvSSID;
    private CgiUtils _cgiUtils;  
    private Button btnOK;
    private Button btnCancel;
    private WifiUtils _wifiUtils;
    private ProgressDialog progressdlg = null;
    /**
     * The worker that runs doConfig; it is handed itself so the loop can poll its interrupt flag.
     */
    private ThreadConfig _thread;
    private String _wifiPassword;   
    private DataBaseHelper helper = null;
    private String _p2p_id;
    private String _p2p_name;
    /**
     * Set only by the TUTK search callback; it is reset before each search and decides whether the
     * PPCS search runs.
     */
    private boolean _find_p2p = false;
    /**
     * SSID prefixes from resources that mark a device's setup access point in scan results.
     */
    private String[] wifi_ap_prefixs;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle(getText(R.string.dialog_DeviceInitSetting));
        setContentView(R.layout.device_init_settings);
        
        _text_password = (EditText) findViewById(R.id.edit_password);
        _tvSSID = (TextView) findViewById(R.id.tvSSID);
        
        _wifiUtils = new WifiUtils(this);
        _cgiUtils = new CgiUtils();
        _tvSSID.setText(_wifiUtils.getSSID());
        
        btnOK = (Button)findViewById(R.id.btnOK);    
        btnOK.setOnClickListener(btnConfigListener);
        btnCancel = (Button)findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(btnCancelOnClickListener);
        
        // While this screen exists, search results from BridgeService arrive at
        // callBackSearchResultData; onDestroy hands them back.
        BridgeService.setAddCameraInterface(this);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        progressdlg = new ProgressDialog(this);
        progressdlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressdlg.setMessage(getString(R.string.setting_tip));
        
        helper = DataBaseHelper.getInstance(this);
        wifi_ap_prefixs = getResources().getStringArray(R.array.WIFI_AP_PREFIX);
    }
      
    private View.OnClickListener btnConfigListener = new View.OnClickListener()
    {	
        @SuppressWarnings("deprecation")
        @Override
        public void onClick(View v)
        {
            // A disabled OK button also marks a run in progress: onBackPressed checks it, and only
            // the end of doConfig enables it again.
            btnOK.setEnabled(false);
            btnCancel.setEnabled(false);
            
            View decorView = getWindow().peekDecorView();
            if (null != decorView)
            {        	
        		InputMethodManager inputManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        		inputManager.hideSoftInputFromWindow(decorView.getWindowToken(),0);
            }
            
        	progressdlg.show();
            // The password is read here on the UI thread, so the worker never touches the view.
            _wifiPassword = _text_password.getText().toString();
            _thread = new ThreadConfig();
            _thread.start();
        }
    }; 
    
    private View.OnClickListener btnCancelOnClickListener = new View.OnClickListener()
    {	
        @Override
        public void onClick(View v)
        {
        	finish();
        }
    };    
    
    /**
     * Toasts are posted to the UI thread because the callers run on the config worker.
     */
    private void showToastText(final String text)
    {
    	runOnUiThread(new Runnable()
    	{
    		public void run()
    		{
    			Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG);
    			toast.show();
    		}
    	});
    }    
    private void showToastText(final int id)
    {
    	runOnUiThread(new Runnable()
    	{
    		public void run()
    		{
    			Toast toast = Toast.makeText(getApplicationContext(), getString(id), Toast.LENGTH_LONG);
    			toast.show();
    		}
    	});
    }     
    /**
     * The dialog text is changed on the UI thread because doConfig calls this from the worker.
     */
    private void showMessage(final String msg)
    {
    	runOnUiThread(new Runnable()
    	{
    		public void run()
    		{
    			progressdlg.setMessage(msg);
    		}
    	});    	
    }
    
    /**
     * Scans up to 20 times, one second apart, for the strongest network whose SSID starts with any
     * configured prefix and whose level is above -60 dBm, and stores its SSID in _dev_ssid.
     * Example: matches at -55 and -70 pick the -55 one and return true at once. A lone match at
     * -70 leaves maxLevel at -60, so the scan repeats, and after 20 misses (about 20 seconds) the
     * method returns false.
     */
    private boolean searchDeviceWifiAP()
    {
    	for(int i = 0; i < 20; i++)
    	{
	        int maxLevel = -60;  
	    	for (ScanResult result : _wifiUtils.Scan()) 
	    	{  
	    		for(String prefix : wifi_ap_prefixs)
	    		{
		    		if(result.SSID.startsWith(prefix))
		    		{
		    			if (result.level > maxLevel) 
		    			{
		    				maxLevel = result.level;  
		    				_dev_ssid = result.SSID;
		    			}
		    			// Only the first matching prefix counts for each result.
		    			break;
		    		}
	    		}
	    	}
	        if (maxLevel > -60)
	        {
	        	return true;
	        }
	        else
	        {
	        	try
				{
					Thread.sleep(1000);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
	        }
    	}
		return false;
    }
    
    /**
     * doConfig moves to the next constant by ordinal, so the constants must stay in the order the
     * steps run.
     */
    enum Config_Step
    {
    	SEARCH_AP,
    	CONNECT_DEV,
    	SEARCH_DEV,
    	CONFIG_WIFI,
    	CONNECT_NET,
    	FIND_DEV,
    	COINFIG_FAIL,
    	CONFIG_FINISH
    }  
    
    private boolean _config_success;
	private String _dev_ssid;
	private EV_NetInfo _camInfo;  
	
	/**
	 * The last two steps have no text and yield an empty string.
	 */
	private String getStepMessage(Config_Step step)
	{
		String message = "";
		switch(step)
		{
			case SEARCH_AP:
				message = String.format(getString(R.string.search_device_ap));
				break;
			case CONNECT_DEV:
				message = String.format(getString(R.string.connect_device_ap), _dev_ssid);
				break;
			case SEARCH_DEV:
				message = String.format(getString(R.string.seach_device));
				break;
			case CONFIG_WIFI:
				message = String.format(getString(R.string.config_wifi_param));
				break;
			case CONNECT_NET:
				message = String.format(getString(R.string.connect_wifi_again));
				break;
			case FIND_DEV:
				message = String.format(getString(R.string.seach_device_again));
				break;
		}	
		return message;
	}
	
    private void doConfig(Thread thread) throws InterruptedException
    {
    	// Reset so that a failed rerun after an earlier success does not broadcast.
    	_config_success = false;
        boolean run = true; 
        Config_Step step = Config_Step.SEARCH_AP;
        // Each pass shows the step's text, runs the step, then advances one step. run becomes
        // false when a step fails or after FIND_DEV, and an interrupt also stops the loop.
        while(!thread.isInterrupted() && run)
        {
            String msg = String.format("%s \ufffd\ufffd", getStepMessage(step));
            showMessage(msg);
          	switch(step)
        	{
	            case SEARCH_AP:            
	           		run = searchDeviceWifiAP();
	            	break;
	            case CONNECT_DEV:
	            	// Joins the access point chosen by searchDeviceWifiAP.
	            	run = _wifiUtils.Connect(_dev_ssid);
	            	break;
	            case SEARCH_DEV: 
	            	// The camera address found here is needed by CONFIG_WIFI and FIND_DEV; if none
	            	// is found, the sequence stops.
	            	_camInfo = CamUtils.SearchOneInfo(10);
	            	run = (_camInfo != null);
	            	
	            	// Reset so that a flag left from an earlier run cannot skip the PPCS search.
	            	_find_p2p = false;
   				 	if(getString(R.string.supportTUTK).compareTo("1") == 0)
					{
	                	TUTKCamera.StartSearch(new ICameraSearchListener()
	        			{
						@Override
						public void OnSearch(CameraSearchInfo info)
						{
							_p2p_id = info.ID;
							_p2p_name = "IPCamera";
							_find_p2p = true;
						}
	        			});					
					}
            	
	            	
					// The PPCS search runs only if no TUTK result has set the flag by the time
					// StartSearch returns.
					if(!_find_p2p)
					{			
						SharedPreferences settings = getSharedPreferences("camera_info", 0);
						// Defaults to "admin" when no user is saved under camera_info.
						String user = settings.getString("camera_user", "admin");
						String search_port = getString(R.string.search_port);
						int port = Integer.parseInt(search_port);
						
						PPCSCamera.CameraUser = user;
						PPCSCamera.StartSearch(new ICameraSearchListener()
	        			{
							@Override
							public void OnSearch(CameraSearchInfo info)
							{
								_p2p_id = info.ID;
								_p2p_name = "IPCamera";
							}
	        			}, port);
						// The PPCS search gets these two seconds before it is stopped.
						Thread.sleep(2000);
						// The search ends here, so no device heard later (once the phone is back on
						// its own network) replaces the ID found on the device's access point.
						PPCSCamera.StopSearch();
					}            	
	            	break;
	            case CONFIG_WIFI: 
	                // Sends the typed password, with the SSID and key type that WifiUtils reports,
	                // to the camera IP found in SEARCH_DEV. No result is checked, so the sequence
	                // always goes on.
	                _cgiUtils.ConfigWifi(_camInfo.IP, _wifiUtils.getSSID(), _wifiPassword, _wifiUtils.getKeyType());
	                break;
	            case CONNECT_NET: 
	            	_wifiUtils.Connect();
	            	break;
	            case FIND_DEV: 
	            	// Looks for the same camera again after the reconnect. run is then forced
	            	// false because this is the last working step.
	            	run = CamUtils.findInfo(_camInfo, 50);
	            	if(run)
	            	{
	            		_config_success = true;
	            		showToastText(R.string.config_success);
	                    showMessage(getString(R.string.config_success));
	            	}
	            	else
	            	{
	            		showToastText(R.string.config_failure);
	            		showMessage(getString(R.string.config_failure));
	            	}
	            	run = false;
	            	break;
	            default:
	            	run = false;
	            	break;
	        }
            // Any pass that clears run exits the loop before the next step runs. The furthest
            // index reached is COINFIG_FAIL, after FIND_DEV, so values() is never read past its
            // end.
            step = Config_Step.values()[step.ordinal()+1];
        }
        
    	// Called after the loop on every outcome, including a step failing while the phone is on
    	// the camera's access point.
    	_wifiUtils.Connect();   
    	showMessage("");
        // The dialog and buttons are restored only when a step ended the loop; an interrupted loop
        // leaves them as they are.
        if(!run)
        {
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    progressdlg.dismiss();
                    btnOK.setEnabled(true);
                    btnCancel.setEnabled(true);
                    
                    if(_config_success)
                    {
	                    Bundle bundle = new Bundle();
	                    // Receivers get the P2P ID last written by any search callback or by
	                    // callBackSearchResultData, together with fixed admin credentials.
	                    bundle.putString("P2P_ID", _p2p_id);
	                    bundle.putString("P2P_NAME", _p2p_name);
	                    bundle.putString("USE_NAME", "admin");
	                    bundle.putString("USE_PWD", "admin");
	                    
	                    Intent intent = new Intent();
	                    intent.putExtras(bundle);
	                    intent.setAction("setting_ap_wifi");
	                    DeviceInitActivity.this.sendBroadcast(intent);
	                    
	                    finish();
                    }
                }
            });
        }   
    }

    class ThreadConfig extends Thread
    {
        public void run()
        {
            super.run();
            try
            {
                doConfig(this);
            } catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }

        public void stopThread()
        {
        	
        }
    }	
    
    @Override
    protected void onDestroy()
    {
        // Search results go back to the device list, as when the add screen closes.
        BridgeService.setAddCameraInterface(IpcamClientActivity.instance);
        super.onDestroy();
    }

    @Override
    public void onBackPressed ()
    {
        // OK stays disabled while doConfig runs, so back is refused with a message until the run
        // finishes.
        if(!btnOK.isEnabled())
        {
            showToastText(R.string.device_init_config_doing);
        }
        else
        {
            super.onBackPressed();
        }   	
    }

	@Override
	public void callBackSearchResultData(int cameraType, String strMac, String strName, String strDeviceID, String IPAddress, int port)
	{
		// Each result overwrites the previous one, so the last result before the broadcast wins.
		_p2p_id = strDeviceID;
		_p2p_name = strName;
	}   
}
