/*
 * Controls the white and yellow lights of the camera named by the "cameraid" extra. On creation it
 * sends an initial setLightValue. It then wires max and min buttons and two seek bars that each
 * send the white and yellow pair to the camera, and asks the camera for its current values. The
 * query reply arrives on a listener that stores both values and posts MESSAGE_LIGHT to mHandler,
 * which moves the seek bars on the UI thread. If the camera is not found, every camera call is
 * skipped and only the local bars change.
 */
package object.p2pwificam.clientActivity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.fendavex.basecamera.BaseCamera;
import com.fendavex.basecamera.ICamera;
import com.fendavex.camera.CameraApplication;

import object.easyview.idoorphone.R;

public class LightActivity extends BaseActivity implements View.OnClickListener
{
	private static final String LOG_TAG = "LightActivity";
	private ImageButton btnBack;
	
	/**
	 * Null when the extra names no known camera; every use below checks for that.
	 */
	private BaseCamera _camera;
	
	private static final int MESSAGE_LIGHT = 11;
	
	/**
	 * The last values sent or received. Both are always sent together, so moving one bar also
	 * resends the other's stored value.
	 */
	private int light_white_value = 0;
	private int light_yellow_value = 0;
	
	private SeekBar _light_white = null;
	private SeekBar _light_yellow = null;
	

	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Runs before setContentView, since it reads only the intent and not any views.
		getDataFromOther();
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.light_control);
		
		if(_camera != null){
			// Sent before any view exists, with no reply listener passed.
			_camera.setLightValue(0x2710, 0x2710, 2, null);
		}
		
		findView();
	}
	
	@Override
	protected void onStart() {
		
		super.onStart();
		
		
	}
	
	private void getDataFromOther() {
		Intent it = this.getIntent();
		if(it != null){
			 
			String strDID = it.getStringExtra("cameraid");
			CameraApplication app = (CameraApplication)this.getApplication();
			_camera = app.getCameraList().getCamera(strDID);
		}
	}

	private void findView()
	{
		btnBack = (ImageButton)findViewById(R.id.back);
		btnBack.setOnClickListener(this);
		
		ImageButton btn = (ImageButton)findViewById(R.id.led_max);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The same pair goes to the camera and, through setLightValue, to both bars.
				light_white_value = 0xFF;
				light_yellow_value = 0xFF;
				
				if(_camera != null){
					_camera.setLightValue(light_white_value, light_yellow_value, 1, null);
				}
				
				setLightValue(0xFF,0xFF);				
			}
		});
		
		btn = (ImageButton)findViewById(R.id.led_min);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				light_white_value = 0;
				light_yellow_value = 0;
				
				if(_camera != null){
					_camera.setLightValue(light_white_value, light_yellow_value, 1, null);
				}
				
				setLightValue(0,0);			
			}
		});
		
		setLightListener();
	}

	private void setLightListener() {
		_light_white = (SeekBar)findViewById(R.id.sb_white_light);
		_light_yellow = (SeekBar)findViewById(R.id.sb_yellow_light);
		_light_white.setOnSeekBarChangeListener(lightSeekBarChangeListener);
		_light_yellow.setOnSeekBarChangeListener(lightSeekBarChangeListener);
		
		if(_camera != null){
			_camera.queryLightValue(new ICamera.IRespondListener() {
				
				@Override
				public void OnRespondResult(ICamera camera, int cmd, int result) {

					// the reply carries the white value in cmd and the yellow value in result
					light_white_value = cmd;
					light_yellow_value = result;
					// Posted through the handler because the reply may arrive off the UI thread,
					// and the seek bars must be changed on it.
					mHandler.sendEmptyMessage(MESSAGE_LIGHT);
					
				}
			});
		}
	}
	
	private SeekBar.OnSeekBarChangeListener lightSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			if(seekBar.getId() == R.id.sb_white_light){
				// Only the released bar is reread; the other value is kept from the last button,
				// reply or drag.
				light_white_value = seekBar.getProgress();
			}
			
			if(seekBar.getId() == R.id.sb_yellow_light){
				light_yellow_value = seekBar.getProgress();
			}
			
			Log.i(LOG_TAG, "LightSeekBar onStopTrackingTouch "+light_white_value+" "+light_yellow_value);
		
			if(_camera != null)
				_camera.setLightValue(light_white_value, light_yellow_value, 1, null);
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			
		}
	};
	
	private Handler mHandler = new Handler()
	{
			
		@Override
		public void handleMessage(Message msg)
		{
			if(msg.what == MESSAGE_LIGHT)
			{
				// The handler was created with the activity, so this runs on the main thread.
				_light_white.setProgress(light_white_value);
				_light_yellow.setProgress(light_yellow_value);
			}
		}
	};
	
	@Override
	public void onClick(View v) 
	{
		if(v.getId() == R.id.back)
		{
			finish();
			overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
		}
		
		
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}

	/**
	 * setProgress does not fire onStopTrackingTouch, so moving the bars here sends nothing back to
	 * the camera.
	 */
	private void setLightValue(int white_val, int yellow_val){
		
		SeekBar sb_white = (SeekBar)findViewById(R.id.sb_white_light);
		SeekBar sb_yellow = (SeekBar)findViewById(R.id.sb_yellow_light);
		
		sb_white.setProgress(white_val);
		sb_yellow.setProgress(yellow_val);
		
		
	}

}
