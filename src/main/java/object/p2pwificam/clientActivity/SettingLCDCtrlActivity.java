/*
 * Lets the user read and edit the two lines of text shown on the device's LCD, which are stored as
 * one string joined by '#'. onCreate looks up the camera from the "cameraid" extra and shows a
 * spinner that closes after a timeout. It then asks the camera for its current text, and the reply
 * posts PARAMS to mhandler, which splits that text into the two fields. OK joins the fields with
 * '#', writes them into the camera's lcdCtrlParam and sends them. The send reply becomes SUCCESS
 * (toast and close) or FAIL (toast), and lcdCtrlParam is the state shared by the query, the
 * handler and the save.
 */
package object.p2pwificam.clientActivity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.fendavex.basecamera.ICamera;
import com.fendavex.basecamera.ICamera.IRespondListener;
import com.fendavex.camera.CameraApplication;
import com.fendavex.ppcs.PPCSCamera;

import object.easyview.idoorphone.R;

public class SettingLCDCtrlActivity extends BaseActivity implements OnClickListener {

	private ImageButton btnBack;

	private Button btnOK;

	private EditText editTitle = null;

	private EditText editMessage = null;

	private ProgressDialog progressDialog = null;
	/**
	 * Milliseconds before runnable hides the spinner, so a camera that never replies does not
	 * leave it up.
	 */
	private int TIMEOUT = 3000;

	/**
	 * Message codes handled by mhandler; the set reply is mapped onto SUCCESS or FAIL in onClick.
	 */
	private final int FAIL = 2;

	private final int SUCCESS = 0;

	private final int PARAMS = 3;
	
	private PPCSCamera _camera = null;

	private String strDID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before the query below, because it fills _camera; if the id is not in the
		// camera list no query is sent and only the timeout closes the spinner.
		getDataFromOther();
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.setting_lcd_ctrl);
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(R.string.get_params));
		progressDialog.show();
		this.findView();
		mhandler.postDelayed(runnable, TIMEOUT);
		if(_camera!=null) {
			_camera.queryLCDText(new IRespondListener() {
				
				@Override
				public void OnRespondResult(ICamera camera, int cmdId, int result) {
					// The result code is ignored, so the handler shows whatever lcdCtrlParam holds
					// after any reply; posting to mhandler moves the field updates onto the main
					// thread.
					mhandler.sendEmptyMessage(PARAMS);
				}
			});
		}
	}

	private void findView() {
		btnBack = (ImageButton) this.findViewById(R.id.setting_switch_back);
		btnOK = (Button) this.findViewById(R.id.setting_switch_ok);
		editTitle = (EditText) this.findViewById(R.id.edit_title);
		editMessage = (EditText) this.findViewById(R.id.edit_message);

		btnBack.setOnClickListener(this);
		btnOK.setOnClickListener(this);
	}

	private void getDataFromOther() {
		Intent intent = getIntent();
		strDID = intent.getStringExtra("cameraid");
		CameraApplication app = (CameraApplication) getApplication();
        // The cast requires the stored camera to be a PPCSCamera, otherwise it throws
        // ClassCastException.
        _camera = (PPCSCamera) app.getCameraList().getCamera(strDID);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/*
		 * Handler 运行在UI线程中的，它与子线程可以通过Message对象来传递数据，这个时候，Handler就承担着接受子线程传过来的（子线程用sendMessage（）方法传递）Message对象，（里面包含数据）
		 * 把这些消息放入主线程队列中，配合主线程进行更新UI。
		 */
	Handler mhandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SUCCESS:
				showToast(R.string.set_params_success);
				finish();
				break;
			case FAIL:
				showToast(R.string.open_lock_failed);
				break;
			case PARAMS:
				// The reply can arrive before the timeout, so the spinner is closed here too;
				// isShowing makes a second dismissal harmless.
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// Decoded as ISO-8859-1, the same charset onClick uses with setString, so saved
				// text reads back unchanged.
				String title = _camera.lcdCtrlParam.text.asCString("iso-8859-1");
				if(TextUtils.isEmpty(title)) {
					editTitle.setText("");
					editMessage.setText("");
				} else  {
					// String.split drops trailing empty parts: "Front#Welcome" fills both fields,
					// "Front#" yields one part and fills only the title, and "a#b#c" yields three
					// parts and clears both.
					String[] titles = title.split("#");
					if(titles.length==1) {
						editTitle.setText(titles[0]);
						editMessage.setText("");
					} else if(titles.length==2){
						editTitle.setText(titles[0]);
						editMessage.setText(titles[1]);
					} else {
						editTitle.setText("");
						editMessage.setText("");
					}
				}
				break;
			}
		}

	};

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
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setting_switch_back:
			this.finish();
			overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
			break;
		case R.id.setting_switch_ok:
			Log.i("PPCS", "onClick setting_switch_ok");
			if (_camera == null) {
				showToast(R.string.open_lock_failed);
				break;
			}
			// A '#' typed into either field gives more than two parts on the next read, and that
			// read shows both fields empty.
			String title = editTitle.getText().toString() + "#" + editMessage.getText().toString();
			_camera.lcdCtrlParam.text.setString(title, "iso-8859-1");
			_camera.setLCDText(new IRespondListener() {
				@Override
				public void OnRespondResult(ICamera camera, int cmdId, int result) {
					// Result 1 (done) closes the screen; any other shows the failure.
					mhandler.sendEmptyMessage(result == 1 ? SUCCESS : FAIL);
				}
			});
			break;
		}
	}
}
