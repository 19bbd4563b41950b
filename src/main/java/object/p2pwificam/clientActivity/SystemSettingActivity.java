/*
 * Lets the user edit two integer audio thresholds and a save-log switch, all stored through Pub.
 * findView loads the stored values into two edit fields and a checkbox. OK parses both fields and
 * writes them back, applies the log setting at once, then closes the screen. Cancel closes the
 * screen without saving anything.
 */
package object.p2pwificam.clientActivity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;

import com.fendavex.utils.LogUtil;

import object.easyview.idoorphone.R;
import object.p2pipcam.utils.Pub;

public class SystemSettingActivity extends BaseActivity implements View.OnClickListener 
{
	private String TAG = "SystemSettingActivity";
	
	private Button btnOk = null;
	private ImageButton btnCancel = null;
		
	private EditText editLimit = null;
	private EditText editOutLimit = null;
	private CheckBox cbSaveLog = null;
	
	/**
	 * Hold the values loaded from Pub, then the newly parsed ones. If the second field fails to
	 * parse, the first may already be overwritten, but nothing reaches Pub.
	 */
	private int _ao_start_thred;
	private int _ao_continue_thred;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.system_setting);
	
		findView();
	
	}
	
	@Override
	protected void onPause() 
	{
		// This transition runs on every pause, including after the OK or Cancel paths have already
		// requested it.
		overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);   
		super.onPause();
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
		{
			String strTmp = editLimit.getText().toString();
			
			// Both thresholds are parsed before either is saved through Pub; a field that holds
			// no integer saves nothing and keeps the screen open.
			try {
				_ao_start_thred = Integer.parseInt(strTmp);
				strTmp = editOutLimit.getText().toString();
				_ao_continue_thred = Integer.parseInt(strTmp);
			} catch (NumberFormatException e) {
				showToast(R.string.alerm_set_failed);
				break;
			}
			Pub.set_ao_start_thred(this, _ao_start_thred);	
			Pub.set_ao_continue_thred(this, _ao_continue_thred);
			
			// The checkbox state is both persisted through Pub and passed to LogUtil, so logging
			// changes without a restart.
			Pub.setSaveLogFile(cbSaveLog.isChecked());
			LogUtil.writeLogToFile(cbSaveLog.isChecked());
			
			finish();
			overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left); 
		}	
			break;
		}
	}
	
	/**
	 * 初始化
	 */
	private void findView()
	{
		btnOk = (Button)this.findViewById(R.id.alerm_ok);
		btnCancel = (ImageButton)this.findViewById(R.id.alerm_cancel);		
		
		editLimit = (EditText)this.findViewById(R.id.edit_volume_limit);
		editOutLimit = (EditText)this.findViewById(R.id.edit_output_limit);
		
		cbSaveLog = (CheckBox)this.findViewById(R.id.cb_save_log);
		
		btnOk.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		
		// The fields are filled from Pub as soon as the views are bound; "%d" renders the integer
		// with no grouping or padding.
		_ao_start_thred = Pub.get_ao_start_thred(this);
		_ao_continue_thred = Pub.get_ao_continue_thred(this);
		
		editLimit.setText(String.format("%d", _ao_start_thred));
		editOutLimit.setText(String.format("%d", _ao_continue_thred));
		
		cbSaveLog.setChecked(Pub.getSaveLogFile());
	}

	@Override
    protected void onDestroy()
	{
        super.onDestroy();
    }
	
}
