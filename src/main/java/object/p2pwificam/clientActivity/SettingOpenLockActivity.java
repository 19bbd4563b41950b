/*
 * Edits a door lock's unlock time, chosen with eight radio buttons for 1 to 8, and its six-digit
 * password, and can start pairing. onCreate registers the activity with BridgeService, shows a
 * spinner with a timeout and sends a 48-byte query through NativeCaller.DoorBellCmd. Every packet
 * is a little-endian command word, a little-endian length of 40 and a 40-byte payload. Replies
 * arrive in callBackOpenLockParams and become mhandler messages. A parameter reply sets openTime
 * and checks its button; other replies post their return code, and the handler acts only on 0, 2
 * and 3. OK packs LockBean's passwords, command and time into the payload.
 */
package object.p2pwificam.clientActivity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.fendavex.basecamera.BaseCamera;
import com.fendavex.camera.CameraApplication;

import object.easyview.idoorphone.R;
import object.p2pipcam.bean.LockBean;
import object.p2pipcam.nativecaller.NativeCaller;
import object.p2pipcam.utils.myRadioGroup;
import object.p2pwificam.clientActivity.BridgeService.OpenLockInterface;

public class SettingOpenLockActivity extends BaseActivity implements OnClickListener,OpenLockInterface{

	private PopupWindow popupWindow;
	private View popv;
	private myRadioGroup myradiogroup;
	private String cameraName;
	private RadioGroup radioGroup1;
	private RadioButton  radioButton1,radioButton2,radioButton3,radioButton4,radioButton5,radioButton6,radioButton7,radioButton8;
	/**
	 * Unlock time from 1 to 8; written by button clicks, by a parameter reply and by getOpenTime
	 * on OK, but kept in range only in the PARAMS handler.
	 */
	private int openTime;
	private ImageButton btnBack;
	private Button btnOK,btnSettingButton;
	private EditText edtOldPWD,edtNewPWD;
	private String strDID;
	/**
	 * Holds the payload fields and also does the little-endian int/byte conversions, so it must
	 * exist before any packet is built or any reply is parsed.
	 */
	private LockBean lockbean;
	private Button enable_pairing;
	private BaseCamera _camera = null;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getDataFromOther();
		// Registered before getLockPara sends its query, so the reply reaches
		// callBackOpenLockParams.
		BridgeService.setOpenLockInterface(SettingOpenLockActivity.this);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.setting_open_lock);
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(R.string.open_lock_getparams));
		progressDialog.show();
		// Closes the spinner after TIMEOUT even if no parameter reply comes back.
		mhandler.postDelayed(runnable, TIMEOUT);
		this.findView();
		// Created before getLockPara, which needs it to encode the header.
		lockbean = new LockBean();
		getLockPara();
	}
	private void getLockPara(){	
		// 8-byte header plus 40 payload bytes; the query leaves the payload all zero.
		byte[] packet = new byte[48];
		byte[] cmdBytes = lockbean.intToByteArray_Little(268436262);
		System.arraycopy(cmdBytes, 0, packet, 0, 4);
		byte[] lenBytes = lockbean.intToByteArray_Little(40);
		System.arraycopy(lenBytes, 0, packet, 4, 4);

		// The answer comes back through BridgeService to callBackOpenLockParams.
		NativeCaller.DoorBellCmd(strDID, packet, 48);
	}
	private void findView() {
		btnBack = (ImageButton) this.findViewById(R.id.setting_lock_back);
		btnOK = (Button)  this.findViewById(R.id.setting_lock_ok);
		enable_pairing =(Button)  this.findViewById(R.id.enable_pairing);
	
		edtOldPWD = (EditText) this.findViewById(R.id.edt_old_pwd);
		edtNewPWD = (EditText) this.findViewById(R.id.edt_new_pwd);
		
		radioButton1=(RadioButton)findViewById(R.id.setting_lock_time_one);
		radioButton2=(RadioButton)findViewById(R.id.setting_lock_time_two);
		radioButton3=(RadioButton)findViewById(R.id.setting_lock_time_three);
		radioButton4=(RadioButton)findViewById(R.id.setting_lock_time_four);
		radioButton5=(RadioButton)findViewById(R.id.setting_lock_time_five);
		radioButton6=(RadioButton)findViewById(R.id.setting_lock_time_six);
		radioButton7=(RadioButton)findViewById(R.id.setting_lock_time_seven);
		radioButton8=(RadioButton)findViewById(R.id.setting_lock_time_eight);
		
		btnBack.setOnClickListener(SettingOpenLockActivity.this);
		btnOK.setOnClickListener(SettingOpenLockActivity.this);
		edtOldPWD.setOnClickListener(SettingOpenLockActivity.this);
		edtNewPWD.setOnClickListener(SettingOpenLockActivity.this);
		enable_pairing.setOnClickListener(SettingOpenLockActivity.this);
		edtNewPWD.setFocusable(true);
		edtOldPWD.setFocusable(true);	
		
		radioButton1.setOnClickListener(SettingOpenLockActivity.this);
		radioButton2.setOnClickListener(SettingOpenLockActivity.this);
		radioButton3.setOnClickListener(SettingOpenLockActivity.this);
		radioButton4.setOnClickListener(SettingOpenLockActivity.this);
		radioButton5.setOnClickListener(SettingOpenLockActivity.this);
		radioButton6.setOnClickListener(SettingOpenLockActivity.this);
		radioButton7.setOnClickListener(SettingOpenLockActivity.this);
		radioButton8.setOnClickListener(SettingOpenLockActivity.this);
		
	}

	private void getDataFromOther() {
		Intent intent = getIntent();
		strDID = intent.getStringExtra("cameraid");
		cameraName=intent.getStringExtra("camera_name");
		CameraApplication app = (CameraApplication) getApplication();
        _camera = app.getCameraList().getCamera(strDID);
	}

	private ProgressDialog progressDialog = null;
	private int TIMEOUT = 3000;

	private final int FAIL = 2;

	private final int SUCCESS = 0;

	private final int PARAMS = 3;
			
	@Override
	protected void onDestroy() {
		super.onDestroy();	
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.enable_pairing:
				// With a null listener no reply to pairing is handled here.
				_camera.enablePairing(null);
				break;
		case R.id.setting_lock_back:
			this.finish();
			overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
			break;
		
		
		case R.id.setting_lock_ok:	
			// Reread from the checked button, so the values set by the time-button cases are
			// replaced before sending.
			openTime = getOpenTime();
			String oldPwd = edtOldPWD.getText().toString();
			String newPwd = edtNewPWD.getText().toString();
			Log.v("settingOpenLock", "oldPwd length= "+oldPwd.length());
			Log.v("settingOpenLock", "newPwd length= "+newPwd.length());
			boolean bSetPwd = true;
			// With both fields empty only the time is changed; the empty strings are still copied
			// into lockbean.
			if(oldPwd.length()==0 && newPwd.length()==0){
				bSetPwd = false;
			}
			// A partial entry is rejected: old "123456" with new "12345", or only one field
			// filled, shows a toast and sends nothing.
			if(bSetPwd && (oldPwd.length() != 6 || newPwd.length() != 6)){
				showToast(R.string.unlock_password_failed);
				break;
			}
			
			Log.v("settingOpenLock", "oldPwd length= "+oldPwd.length());
			Log.v("settingOpenLock", "newPwd length= "+newPwd.length());
			lockbean.setOldLockPwd(oldPwd);
			lockbean.setNewLockPwd(newPwd);
			lockbean.setCmd(1);
			lockbean.setOpenLockTime(openTime);
			Log.v("ViewRecord", "lockbean.toString() 11111111111111= "+lockbean.toString());
			byte[] packet = new byte[48];
			// callBackOpenLockParams treats a reply whose command is 806 as the result of this set
			// command.
			byte[] cmdBytes = lockbean.intToByteArray_Little(806);
			System.arraycopy(cmdBytes, 0, packet, 0, 4);
			byte[] lenBytes = lockbean.intToByteArray_Little(40);
			System.arraycopy(lenBytes, 0, packet, 4, 4);
			// Requires lockbean.array() to return at least 40 bytes, or arraycopy throws.
			System.arraycopy(lockbean.array(), 0, packet, 8, 40);
			NativeCaller.DoorBellCmd(strDID, packet, 48);
			break;
		
		case R.id.setting_lock_time_one:
			openTime=1;
			break;
		case R.id.setting_lock_time_two:
			
			openTime=2;
			break;
		case R.id.setting_lock_time_three:
			
			openTime=3;
			break;
		case R.id.setting_lock_time_four:
			
			openTime=4;
			break;
		case R.id.setting_lock_time_five:
			
			openTime=5;
			break;
		case R.id.setting_lock_time_six:
			
			openTime=6;
			break;
		case R.id.setting_lock_time_seven:
			
			openTime=7;
			break;
		case R.id.setting_lock_time_eight:
			
			openTime=8;
			
		}
	}
	/**
	 * Returns the position of the first checked button plus one, or 1 if none is checked; for
	 * example, with the third button checked, i is 2 and the result is 3.
	 */
	private int getOpenTime(){
		int time = 1;
		RadioButton[] timeButtons={radioButton1,radioButton2,radioButton3,radioButton4,radioButton5,radioButton6,radioButton7,radioButton8};
		for(int i=0; i<8; i++){
			if(timeButtons[i].isChecked()){
				time = i + 1;
				break;
			}
		}
		return time;
	}
	
	
	// 延时执行，超过TIMEOUT后关闭进度框
	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	};
	
	
	@Override
	public void callBackOpenLockParams(String did, byte[] dataArray, int dataLen) {
		int cmd = 0;
		int retcode = 0;
		byte[] data = new byte[4];
		// Reads the header, which requires dataArray to hold at least 8 bytes; the 4-byte buffer
		// is reused for each field.
		System.arraycopy(dataArray, 0, data, 0, 4);
		cmd = lockbean.byteArrayToInt_Little(data); //first four bytes
		Log.v("settingOpenLock", "cmd  === "+cmd);
		System.arraycopy(dataArray, 4, data, 0, 4);
		retcode = lockbean.byteArrayToInt_Little(data);//second four bytes
		Log.v("settingOpenLock", "retcode  === "+retcode);
		
		// a parameter reply (not the set-params echo) carries the open time at offset 40
		if(cmd != 806 && dataLen >= 44){
			System.arraycopy(dataArray, 40, data, 0, 4);
			openTime = lockbean.byteArrayToInt_Little(data);
			// Replaces the return code so the handler fills the radio buttons instead of reporting
			// success or failure.
			retcode = PARAMS;
			Log.v("settingOpenLock", "openTime111111  === "+openTime);
		}
		
		
		
		// For the set reply, 0 shows success and closes and 2 shows failure; a non-806 reply
		// shorter than 44 bytes posts its own return code as well.
		mhandler.sendEmptyMessage(retcode);
		
	}
	
	/**
	 * Created on the main thread with the activity, so the callback's messages update the views
	 * there.
	 */
	Handler mhandler = new Handler() {

		@SuppressLint("NewApi")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SUCCESS:
				showToast(R.string.open_lock_success);
				finish();
				break;
			case FAIL:	
				showToast(R.string.open_lock_failed);	
				break;
			case PARAMS:
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				RadioButton[] timeButtons={radioButton1,radioButton2,radioButton3,radioButton4,radioButton5,radioButton6,radioButton7,radioButton8};
				Log.v("ViewRecord", "openTime11111111111111= "+openTime);
				// Clamps a reply value before indexing: 12 becomes 8 and checks the last button, 0
				// becomes 1 and checks the first.
				if(openTime>8){
					openTime=8;
					}
				if(openTime < 1)
					openTime = 1;
					
				timeButtons[0].setChecked(false);
				// For example, openTime 5 checks radioButton5 at index 4.
				timeButtons[openTime-1].setChecked(true);
				
				
				break;
			}
		}
 
	};
}
