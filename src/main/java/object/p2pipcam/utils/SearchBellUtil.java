/*
 * Finds a doorbell device and hands its ID to an IAddBellListener. StartSearch shows a cancellable
 * spinner and runs SearchThread on a new thread. That thread first runs PPCSCamera's search on the
 * configured port. If nothing answers, it waits for Wi-Fi, scans for access points whose SSID
 * starts with a configured prefix, joins at most the two strongest, and searches again on each.
 * Cancelling the dialog sets _stopSearch, which every loop checks. The result goes to the listener
 * on the UI thread after the dialog closes.
 */
package object.p2pipcam.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.wifi.ScanResult;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.fendavex.basecamera.CameraSearchInfo;
import com.fendavex.basecamera.ICameraSearchListener;
import com.fendavex.common.WifiUtils;
import com.fendavex.ppcs.PPCSCamera;

import java.util.ArrayList;
import java.util.List;

import object.easyview.idoorphone.R;

public class SearchBellUtil
{
	private ProgressDialog progressdlg = null;
	/**
	 * Set by the search callback; non-empty means a device was found.
	 */
	private String _UID = "";
	private String _deviceName = "";
	private IAddBellListener _addListener = null;
	private Activity _context = null;
	private int _port;
	private WifiUtils _wifiUtils = null;	
	private enum _Step
	{
		CONNECT_DEV,
		SEARCH_WIFI_DEV,
		SEARCH_AP,
		SEARCH_AP_DEV,
	};
	/**
	 * Set on the UI thread by the cancel listener and read by the search thread.
	 */
	private boolean _stopSearch = false;	
	private String _dev_ssid;
	/**
	 * SSID prefixes that mark a device's own access point, taken from resources.
	 */
	private String[] wifi_ap_prefixs;
	private String _searchCancel;
	
	public SearchBellUtil( Activity context )
	{
		_context = context;
		progressdlg = new ProgressDialog( context );
		progressdlg.setProgressStyle( ProgressDialog.STYLE_SPINNER );
		progressdlg.setMessage( context.getString( R.string.searching_tip ) );
		progressdlg.setOnCancelListener( cancelListener );
		_stopSearch = false;
		
		_wifiUtils = new WifiUtils( context );
		
		String cameraUser = Pub.getCameraUser(context);

		String searchPort = context.getString(R.string.search_port);
		// The port comes from a string resource; a non-numeric value throws NumberFormatException
		// here.
		_port = Integer.parseInt(searchPort);
		// Sets the user on PPCSCamera's static field before any search starts.
		PPCSCamera.CameraUser = cameraUser;
		
		Resources res = context.getResources();
		wifi_ap_prefixs = res.getStringArray( R.array.WIFI_AP_PREFIX );
		_searchCancel = res.getString( R.string.search_cancel );
	}
	
	private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
	{			
		@Override
		public void onCancel(DialogInterface dialog)
		{
			Log.i( "Search", "Cancel" );
			Toast.makeText( _context, _searchCancel, Toast.LENGTH_LONG ).show();
			_stopSearch = true;
		}
	};
	
	private boolean search()
	{
		PPCSCamera.StartSearch( new ICameraSearchListener()
		{			
			@Override
			public void OnSearch(CameraSearchInfo info)
			{
				_UID = info.ID;
				_deviceName = info.deviceName;
			}
		}, _port );
		// The post-increment allows four passes (count 0 to 3) of 500 ms each, about two seconds.
		// It ends early on the first reported ID; a cancel stops the library search and returns
		// false.
		int count = 0;
		while( count++ < 4 )
		{
			if( _stopSearch )
			{
				PPCSCamera.StopSearch();
				return false;
			}
			try
			{
				Thread.sleep( 500 );
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			if( TextUtils.isEmpty( _UID ) == false )
			{
				break;
			}
		}
		return TextUtils.isEmpty( _UID ) == false;
	}
	
	private boolean isWifiAPSSID( String ssid )
	{
		boolean ret = false;
		// Prefix match; the first matching prefix ends the loop.
		for( String str : wifi_ap_prefixs )
		{
			if( ssid.startsWith( str ) )
			{
				ret = true;
				break;
			}
		}
		return ret;
	}
	
	private boolean searchDeviceWifiAP()
	{
		int count = 0;
		// Waits up to ten one-second polls for Wi-Fi to come on, then scans whether or not it did.
		while( count ++ < 10 && !_stopSearch && !_wifiUtils.WifiEnabled() )
		{
			try
			{
				Thread.sleep( 1000 );
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		showMessage( _context.getString( R.string.search_device_ap ) );
		//先扫描WiFiAP
		List<ScanResult> result = _wifiUtils.Scan();
		List<ScanResult> wifiList = new ArrayList<ScanResult>();
		//筛选前两个信号最高的，且ssid前缀匹配的ap。				
		for( ScanResult info : result )
		{
			//暂停了，就不继续了
			if( _stopSearch ) break;
			{
				if( isWifiAPSSID( info.SSID ) == true )
				{
					Log.i( "Search", "SSID:" + info.SSID + " level:" + info.level );
					//寻找显示最大的两个热点,放到列表的前两个
					int level = info.level;
					// Example: with levels [-40, -60] and a new -50, only i=1 qualifies, so pos is
					// 1, giving [-40, -50]. A new -70 leaves pos at 2 and is skipped.
					int pos = wifiList.size();
					for( int i = 0; i < wifiList.size(); i++ )
					{
						if( level > wifiList.get( i ).level )
						{
							pos = i;
						}
					}
					if( pos < 2 )
					{
						wifiList.add( pos, info );
						if( wifiList.size() > 2 )
						{
							wifiList.remove( 2 );
						}
					}
				}
			}
		}
		// Tries the kept access points in list order and stops at the first one that yields a
		// device.
		for( ScanResult info : wifiList )
		{
			//暂停了，就不继续了
			if( _stopSearch ) break;
			Log.i( "Search", "SSID:" + info.SSID + " level:" + info.level );
			showMessage( String.format( _context.getString( R.string.connect_device_ap ), info.SSID ) );
			//此时wifiList包含前两个信号最强的wifiap
			if( _wifiUtils.Connect( info.SSID ) )
			{
				showMessage( String.format( _context.getString( R.string.seach_device ), info.SSID ) );
				//连接成功，尝试搜索wifi.
				int sCount = 0;
				// Up to twelve rounds of search(), about 24 seconds, before moving to the next
				// access point.
				while( sCount ++ < 12 && !_stopSearch )
				{
					if( search() )
					{
						return true;
					}
				}
			}
		}
		return false;
	}
	
	private boolean isDeviceWifiAp()
	{
		String ssid = _wifiUtils.getCurrentSSID();
		boolean ret = false;
		for( String ap_prefix : wifi_ap_prefixs )
		{
			if( ssid.startsWith( ap_prefix ) == true )
			{
				ret = true;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Posted to the UI thread because the search thread calls it.
	 */
	private void showMessage( final String msg )
	{
		_context.runOnUiThread( new Runnable()
		{			
			@Override
			public void run()
			{
				progressdlg.setMessage( msg );				
			}
		} 
		);
	}
	private class SearchThread implements Runnable
	{			
		@Override
		public void run()
		{							
			// The Wi-Fi access-point path runs only after the direct search fails.
			if( !search() )
			{
				searchDeviceWifiAP();
			}
			_context.runOnUiThread( 
				new Runnable()
				{
					public void run() 
					{
						progressdlg.dismiss();
						if( TextUtils.isEmpty( _UID ) == false )
						{
							// The name is the main_bell string plus Pub.getDIDNum(_UID); the
							// password passed on is the fixed "admin".
							String name = _context.getString( R.string.main_bell ) + Pub.getDIDNum( _UID );
							if( _addListener != null )
							{
								_addListener.OnAdd( _UID, name, _deviceName, "admin" );
							}
							Intent intent = new Intent();
							intent.setAction( "object.ipcam.client.camerainforeceiver" );
							intent.putExtra("camera_option", 1);
							intent.putExtra("camera_name", name);
							intent.putExtra("cameraid", _UID);
							intent.putExtra("camera_user", _deviceName);
							intent.putExtra("camera_pwd", "admin");
							intent.putExtra( "IS_DEV_AP", isDeviceWifiAp() );
						}
					}
				}
			);	
		}
	}
	
	public String StartSearch( IAddBellListener listener )
	{
		_addListener = listener;
		// Called on the UI thread, since it shows a dialog.
		progressdlg.show();		
		// Cleared so a UID or a cancel from an earlier search cannot end this one. The method
		// returns before the thread runs, so results arrive only through the listener.
		_UID = "";//清空搜索到的内容
		_stopSearch = false;
		new Thread( new SearchThread() ).start();
		return _UID;
	}
	
	public interface IAddBellListener
	{
		void OnAdd( String strID, String name, String user, String pwd );
	}
}
