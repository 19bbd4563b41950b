/*
 * Edits the upper and lower alarm limits for humidity, temperature and body temperature on one
 * camera. Three range seek bars are built, and the current limits are requested from the camera
 * while a spinner is shown. The camera's reply and its save acknowledgement both reach the UI
 * through the handler: message 1 fills the bars from the camera's threshold list, and message 2
 * closes the screen. OK writes the bar positions back into that list, scaled to tenths, and sends
 * it, but only after a bar has been moved.
 */
package object.p2pwificam.clientActivity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fendavex.basecamera.BaseCamera;
import com.fendavex.basecamera.ICamera;
import com.fendavex.camera.CameraApplication;
import com.fendavex.control.RangeSeekBar;
import com.fendavex.struct.EVCommandDefs;

import object.easyview.idoorphone.R;

public class ThresholdActivity extends BaseActivity implements View.OnClickListener 
{

	/**
	 * Each bar pairs with two labels that show its selected minimum and maximum to one decimal.
	 */
	private RangeSeekBar<Double> seekBarHum;
	private TextView tvHumMax;
	private TextView tvHumMin;
	
	private RangeSeekBar<Double> seekBarTemp;
	private TextView tvTempMax;
	private TextView tvTempMin;
	
	private RangeSeekBar<Double> seekBarBodyTemp;
	private TextView tvBodyTempMax;
	private TextView tvBodyTempMin;
	
	private ImageButton btnCancel;
	private Button btnOK;
	
	/**
	 * Looked up from the application's camera list in getDataFromOther; every threshold read and
	 * write goes through it.
	 */
	private BaseCamera _camera;
	private boolean successFlag = false;
	private ProgressDialog progressDialog = null;
	/**
	 * Set by any bar's change listener, even when the bar is dragged back to its old value.
	 * onClick reads it to decide whether OK sends anything.
	 */
	private boolean bThresholdModify = false;
	
    @SuppressLint("HandlerLeak")
	private Handler handler = new Handler()
    {
        @Override
        @SuppressLint("HandlerLeak")
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            // Reply to getExtThres: the bars are filled before the spinner is dismissed.
            case 1:
            	showThres();
            	successFlag = true;
            	progressDialog.cancel();
            	break;
            // Reply to setExtThres: the screen closes only after the camera has answered.
            case 2:
            	finish();
            	overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
            	break;
            	
                default:
                    break;
            }
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Must run before the camera calls below, which use _camera.
		getDataFromOther();
		setContentView(R.layout.setting_threshold);
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(this.getString(R.string.thres_getparams));
		progressDialog.show();
		
		btnOK = (Button)findViewById(R.id.alerm_ok);
		btnCancel = (ImageButton)findViewById(R.id.alerm_cancel);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		createSeekBar();
		createTempSeekBar();
		createBodyTempSeekBar();
		
		btnOK.setOnClickListener(this);
		btnCancel.setOnClickListener(this);		
		
		// The result code is ignored, so message 1 follows any reply and showThres then reads
		// whatever the camera object holds.
		_camera.getExtThres(new ICamera.IRespondListener() {
			
			@Override
			public void OnRespondResult(ICamera camera, int cmd, int result) {
				
				handler.sendEmptyMessage(1);
			}
		});
		
	}

	private void getDataFromOther()
	{
		String strDID = getIntent().getStringExtra("cameraid");
		CameraApplication app = (CameraApplication) getApplication();
		_camera = app.getCameraList().getCamera(strDID);
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void createSeekBar()
	{
	    // 湿度滑动条
		seekBarHum = new RangeSeekBar<Double>(0.0, 100.0, this);
		tvHumMin = (TextView)findViewById(R.id.hum_minValue);
		tvHumMax = (TextView)findViewById(R.id.hum_maxValue);
		seekBarHum.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Double>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Double minValue, Double maxValue) {
                Log.i("", "User selected new range values: MIN=" + minValue + ", MAX=" + maxValue);
                bThresholdModify = true;
                tvHumMin.setText(String.format("%1$.1fRH", minValue));
                tvHumMax.setText(String.format("%1$.1fRH", maxValue));
            }
        });
          
        // add RangeSeekBar to pre-defined layout
        ViewGroup layout = (ViewGroup) findViewById(R.id.humidity_layout);
        layout.addView(seekBarHum);
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void createTempSeekBar()
	{
	    // 温度滑动条
		seekBarTemp = new RangeSeekBar<Double>(0.0, 50.0, this);
		tvTempMin = (TextView)findViewById(R.id.temp_minValue);
		tvTempMax = (TextView)findViewById(R.id.temp_maxValue);
		seekBarTemp.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Double>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Double minValue, Double maxValue) {
            	 Log.i("", "User selected new range values: MIN=" + minValue + ", MAX=" + maxValue);
            	 bThresholdModify = true;
            	 tvTempMin.setText(String.format("%1$.1f\ufffd\ufffd", minValue));
                 tvTempMax.setText(String.format("%1$.1f\ufffd\ufffd", maxValue));
            }
        });
          
        // add RangeSeekBar to pre-defined layout
        ViewGroup layout = (ViewGroup) findViewById(R.id.temp_layout);
        layout.addView(seekBarTemp);
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void createBodyTempSeekBar()
	{
	    // 体温滑动条
		seekBarBodyTemp = new RangeSeekBar<Double>(34.0, 45.0, this);
		tvBodyTempMin = (TextView)findViewById(R.id.bodytemp_minValue);
		tvBodyTempMax = (TextView)findViewById(R.id.bodytemp_maxValue);
		seekBarBodyTemp.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Double>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Double minValue, Double maxValue) {
                Log.i("", "User selected new range values: MIN=" + minValue + ", MAX=" + maxValue);
                bThresholdModify = true;
                tvBodyTempMin.setText(String.format("%1$.1f\ufffd\ufffd", minValue));
                tvBodyTempMax.setText(String.format("%1$.1f\ufffd\ufffd", maxValue));
            }
        });
          
        // add RangeSeekBar to pre-defined layout
        ViewGroup layout = (ViewGroup) findViewById(R.id.bodytemp_layout);
        layout.addView(seekBarBodyTemp);
	}
	
	/**
	 * Reads the camera's cached list and divides each limit by 10. For example, alarm_upper 655
	 * shows as 65.5. Entries with an item type other than 1001, 1002 or 1003 are skipped.
	 */
	private void showThres()
	{
		EVCommandDefs.ExtThresholds thres;
		thres=_camera.getExtThres();
		Double dMax, dMin;
		
		for(int i=0;i<thres.count;i++)
		{
			dMax = thres.values[i].alarm_upper/10.0;
			dMin = thres.values[i].alarm_lower/10.0;
			
			switch(thres.values[i].item_type)
			{
			case 1001:	// 湿度
            {
            	seekBarHum.setSelectedMaxValue(dMax);
            	seekBarHum.setSelectedMinValue(dMin);
				tvHumMin.setText(String.format("%1$.1fRH", dMin));
				tvHumMax.setText(String.format("%1$.1fRH", dMax));
            }
            	break;
            	
            case 1002: // 温度
            {
            	seekBarTemp.setSelectedMaxValue(dMax);
            	seekBarTemp.setSelectedMinValue(dMin);
            	
            	tvTempMin.setText(String.format("%1$.1f\ufffd\ufffd", dMin));
				tvTempMax.setText(String.format("%1$.1f\ufffd\ufffd", dMax));
            }
            	break;
            	
            case 1003: // 体温
            {
            	seekBarBodyTemp.setSelectedMaxValue(dMax);
            	seekBarBodyTemp.setSelectedMinValue(dMin);
            	
            	tvBodyTempMin.setText(String.format("%1$.1f\ufffd\ufffd", dMin));
            	tvBodyTempMax.setText(String.format("%1$.1f\ufffd\ufffd", dMax));
            }
            	break;
            	
            	default:
            		break;
            
			}	
		}
	}
	
	/**
	 * Edits the list returned by getExtThres in place before sending it. iMax and iMin start from
	 * each entry's current limits, so entries of unknown type are written back unchanged.
	 */
	private void saveThres()
	{
		EVCommandDefs.ExtThresholds thres;
		thres=_camera.getExtThres();
		int iMax, iMin;
		
		for(int i=0;i<thres.count;i++)
		{
			iMax = thres.values[i].alarm_upper;
			iMin = thres.values[i].alarm_lower;
			
			switch(thres.values[i].item_type)
			{
			case 1001:	// 湿度
            {
            	// Multiplying by 10 and casting truncates, so 65.47 becomes 654.
            	iMax = (int)(seekBarHum.getSelectedMaxValue()*10);
            	iMin = (int)(seekBarHum.getSelectedMinValue()*10);
            	
            }
            	break;
            	
            case 1002: // 温度
            {
            	iMax = (int)(seekBarTemp.getSelectedMaxValue()*10);
            	iMin = (int)(seekBarTemp.getSelectedMinValue()*10);
            	
            }
            	break;
            	
            case 1003:	// 体温
            {
            	iMax = (int)(seekBarBodyTemp.getSelectedMaxValue()*10);
            	iMin = (int)(seekBarBodyTemp.getSelectedMinValue()*10);
            	
            }
            	
            	break;
            	
            	default:
            		break;
            	
			}
			
			thres.values[i].alarm_upper = iMax;
			thres.values[i].alarm_lower = iMin;
		}
		
		// Whatever the result, the reply posts message 2, which closes the screen.
		_camera.setExtThres(new ICamera.IRespondListener() {
			
			@Override
			public void OnRespondResult(ICamera camera, int cmd, int result) {
				
				handler.sendEmptyMessage(2);
			}
		});
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.alerm_cancel:
			finish();
			overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
			break;
			
		case R.id.alerm_ok:
			// An untouched screen closes without contacting the camera.
			if(bThresholdModify)
			{
				saveThres();
			}
			else
			{
				finish();
    			overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
			}
		
			break;
		}
	}	
	
}
