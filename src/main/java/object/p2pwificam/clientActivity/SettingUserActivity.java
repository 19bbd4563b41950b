/*
 * Lets the user change a camera's admin password. MyTextWatch copies the four text fields into
 * fields of the activity. setUser checks the old password against the one cached on the camera
 * object and the new password against its confirmation, then sends the same name and password for
 * all three accounts through NativeCaller.PPPPUserSetting and through the camera's setPassword.
 * Results reach mHandler from the setPassword listener or from BridgeService callbacks, which are
 * registered in onCreate and cleared in onDestroy. A SUCCESS message stores the user in the
 * database, broadcasts the change and closes the screen.
 */
package object.p2pwificam.clientActivity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;

import com.fendavex.basecamera.BaseCamera;
import com.fendavex.basecamera.ICamera;
import com.fendavex.camera.CameraApplication;

import object.easyview.idoorphone.R;
import object.p2pipcam.nativecaller.NativeCaller;
import object.p2pipcam.utils.DataBaseHelper;

public class SettingUserActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, BridgeService.UserInterface {

    /**
     * Looked up from the application's camera list by the DID in the starting intent.
     */
    private BaseCamera _camera = null;
    private String TAG = "SettingUserActivity";
    /**
     * Gates setUser: it starts true, settingTimeOut clears it, and a PARAMS message sets it back.
     */
    private boolean successFlag = true;
    private int cameraStatus = -1;
    private final int TIMEOUT = 3000;
    /**
     * Result codes from the camera are used directly as message codes, so 0 reaches FAILED and 1
     * reaches SUCCESS; PARAMS comes only from callBackUserParams. Any other value matches no case
     * in mHandler and is dropped.
     */
    private final int FAILED = 0, SUCCESS = 1, PARAMS = 3;
    private String strDID = null, cameraName = null, operatorName = "", operatorPwd = "", visitorName = "", visitorPwd = "";
    /**
     * adminPwd holds the new-password field and adminNewPwd the confirm field, both filled by
     * MyTextWatch; adminName starts as "admin".
     */
    private String adminName = "admin", adminPwd = "", adminNewPwd = "";

    private EditText editName = null, editPwd = null, editNewPwd = null, editConfirmPwd = null;
    private CheckBox cbxShowPwd = null;
    private Button btnOk = null;
    private ImageButton btnCancel = null;
    private ProgressDialog progressDialog = null;
    private DataBaseHelper helper = null;
    private CheckBox cboxShowVisitorPwd = null;

    /**
     * Stays null until the user types in the current-password field; TextUtils.isEmpty in setUser
     * treats null and "" the same.
     */
    private String oldPwd = null;

    @Override
    protected void onPause() {
        overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState); 
        // Only reads the intent and the application, so it can run before any views exist.
        getDataFromOther();
        // Must come before setContentView, because Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.settinguser); 

        helper = DataBaseHelper.getInstance(SettingUserActivity.this); 

        findView();

        setListener();

        // From here BridgeService can call the callBack methods below, which post to mHandler.
        BridgeService.setUserInterface(this);
    }

    private void setListener() { 
        cbxShowPwd.setOnCheckedChangeListener(this); 
        btnOk.setOnClickListener(this); 
        btnCancel.setOnClickListener(this); 
        // Each watcher carries its field's view id, so one class can route text into the right
        // field.
        MyTextWatch myNameTextWatch = new MyTextWatch(R.id.edit_admin_name);
        editName.addTextChangedListener(myNameTextWatch); 
        MyTextWatch myPwdTextWatch = new MyTextWatch(R.id.edit_admin_pwd);
        editPwd.addTextChangedListener(myPwdTextWatch); 
        MyTextWatch myNewPwdTextWatch = new MyTextWatch(R.id.edit_admin_newpwd);
        editNewPwd.addTextChangedListener(myNewPwdTextWatch); 
        MyTextWatch myConfirmPwdTextWatch = new MyTextWatch(R.id.edit_admin_newpwd2);
        editConfirmPwd.addTextChangedListener(myConfirmPwdTextWatch); 

    }

    private void getDataFromOther() { 
        Intent intent = getIntent();
        strDID = intent.getStringExtra("cameraid");
        cameraName = intent.getStringExtra("camera_name");
        CameraApplication app = (CameraApplication) getApplication(); 
//通过did获取所对应的 _camera
        _camera = app.getCameraList().getCamera(strDID); 

    }

    private void findView() {

        editName = (EditText) findViewById(R.id.edit_admin_name);
        editPwd = (EditText) findViewById(R.id.edit_admin_pwd); 
        editNewPwd = (EditText) findViewById(R.id.edit_admin_newpwd);
        editConfirmPwd = (EditText) findViewById(R.id.edit_admin_newpwd2);
        // Runs before setListener attaches the watchers, so this text does not pass through
        // MyTextWatch.
        editName.setText(adminName);
        // The name cannot be edited by the user; it changes only when a PARAMS message rewrites
        // it.
        editName.setEnabled(false);
        cbxShowPwd = (CheckBox) findViewById(R.id.cbox_show_admin_pwd); 
        btnOk = (Button) findViewById(R.id.user_ok);
        btnCancel = (ImageButton) findViewById(R.id.user_cancel);

        Bitmap bitmap_bg = BitmapFactory.decodeResource(getResources(), R.drawable.top_bg);
        BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap_bg);
        bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        bitmapDrawable.setDither(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) { 

            case R.id.user_cancel:
                finish(); 
                overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
                break;
            case R.id.user_ok:
                setUser();
                break;
        }

    }

    private void setUser() { 
        // While successFlag is false, nothing is sent and only the failure toast is shown.
        if (successFlag) {

            if (TextUtils.isEmpty(adminName)) { 
                showToast(R.string.user_name_no_empty);
            } else if (TextUtils.isEmpty(oldPwd)) { 
                showToast(R.string.old_pwd_no_empty);
            } else {
                // The typed current password must match the password cached on the camera object.
                String storedPwd = _camera.getPwd(); 
                if (!storedPwd.equals(oldPwd)) { 
                    showToast(R.string.old_pwd_error);
                } else {
                     Log.v(TAG, "checking new password confirmation"); 
                    // adminPwd is the new password and adminNewPwd its confirmation, so this
                    // rejects mismatched entries.
                    if (!adminPwd.equals(adminNewPwd)) { 
                        showToast(R.string.old_new_pwd_no_equal);

                    } else {
//其余用户的用户名与密码都与admin相同
                        adminName = "admin";
                        // Visitor and operator get the admin's name and new password, so all three
                        // accounts end up identical.
                        visitorName = adminName;
                        visitorPwd = adminPwd;
                        operatorName = adminName;
                        operatorPwd = adminPwd;

                        Log.d(TAG, "adminName===" + adminName + "  visitorName== " + visitorName + "operatorName == " + operatorName);
//通过JNI的PPPPUserSetting函数设置用户                          
                        oldPwd = oldPwd.replace("+", "%2B");
                        // Each '+' becomes "%2B", its percent-encoded form, before the native
                        // call. oldPwd is rewritten in place, so "a+b" stays "a%2Bb" until the
                        // field is edited again.
                        visitorPwd = visitorPwd.replace("+", "%2B");
                        operatorPwd = operatorPwd.replace("+", "%2B");
                        // adminPwd itself stays unencoded because the SUCCESS branch stores and
                        // broadcasts it.
                        String encodedPwd = adminPwd.replace("+", "%2B");
                        NativeCaller.PPPPUserSetting(strDID, visitorName, visitorPwd, operatorName, operatorPwd, adminName, encodedPwd, oldPwd);
                        // Second path for the same change; its result code arrives asynchronously
                        // through the listener below.
                        _camera.setPassword(adminPwd, oldPwd, new ICamera.IRespondListener() {

                            @Override
                            public void OnRespondResult(ICamera camera, int cmd, int result) {
                                // Passes the result code to mHandler, whose messages run on the
                                // thread that created the activity, so the toasts and finish() run
                                // there.
                                mHandler.sendEmptyMessage(result);
                            }
                        });
                    }
                }
            }
        } else {
            showToast(R.string.user_set_failed);
        }
    }

    /**
     * Clears successFlag so later setUser calls refuse, and queues settingRunnable to report
     * failure if no PARAMS message arrives.
     */
    private void settingTimeOut() {
        successFlag = false;
        mHandler.postAtTime(settingRunnable, TIMEOUT);
    }

    @Override
    protected void onDestroy() {

        // Unregisters so BridgeService stops calling into this activity once it is destroyed.
        BridgeService.setUserInterface(null);
        super.onDestroy();
    }

    @Override
    public void onCheckedChanged(CompoundButton v, boolean isChecked) {

        switch (v.getId()) { 
            case R.id.cbox_show_admin_pwd:
//切换密码框的明文/密文显示
                if (isChecked) { editPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    editNewPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    editConfirmPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else { editPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    editNewPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    editConfirmPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                break;
        }

    }

    /**
     * Created while the activity is constructed, so it handles messages on that thread.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case FAILED: 
                    showToast(R.string.user_set_failed);
                    break;
                case SUCCESS: 
                    showToast(R.string.user_set_success);
//更新数据库中的摄像头用户名和密码 
                    helper.updateCameraUser(strDID, adminName, adminPwd);
                    Log.d(TAG, "user:" + adminName);
//发广播修改本地摄像头列表中的用户名与密码 
                    final Intent intent = new Intent("object.ipcam.client.camerainforeceiver");
                    intent.putExtra("camera_name", cameraName);
                    intent.putExtra("cameraid", strDID);
                    intent.putExtra("camera_user", adminName);
                    intent.putExtra("camera_pwd", adminPwd);
                    intent.putExtra("camera_old_id", strDID);
                    intent.putExtra("camera_option", 3);
                    intent.setPackage(getPackageName());
//发延迟广播,修改本地摄像头列表中的用户名与密码                  
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendBroadcast(intent);
                        }
                    }, TIMEOUT);
                    // Sent at once, unlike the delayed camera-info broadcast above.
                    final Intent backIntent = new Intent("myback");
                    sendBroadcast(backIntent);
                    finish();
                    break;

                case PARAMS: 
                    // Re-enables setUser and shows the admin name the camera reported.
                    successFlag = true;
                    editName.setText(adminName);
                    break;
            }
        }
    };


    Runnable runnable = new Runnable() {
        public void run() {
            if (!successFlag) {
                successFlag = false;
            }
        }
    };
    /**
     * Shows the failure toast only if successFlag is still false when the runnable runs.
     */
    Runnable settingRunnable = new Runnable() {
        public void run() {
            if (!successFlag) {
                showToast(R.string.user_set_failed);
            }
        }
    };

    @Override
    public void callBackUserParams(String did, 
                                   String user1, String pwd1, 
                                   String user2, String pwd2, 
                                   String user3, String pwd3) {

        Log.d(TAG, " did:" + did + " user1:" + user1 + " user2:" + user2 + " user3:" + user3);
        // user3/pwd3 are treated as the admin account and user2/pwd2 as the operator; user1/pwd1
        // are not stored.
        adminName = user3;
        adminPwd = pwd3;
        operatorName = user2;
        operatorPwd = pwd2;
        // UI updates go through mHandler rather than touching editName from this callback.
        mHandler.sendEmptyMessage(PARAMS);
    }

    @Override
    public void callBackSetSystemParamsResult(String did, int paramType, int result) { 
        // The result is passed on as the message code, so 1 takes the SUCCESS path and 0 the
        // FAILED path.
        Log.d(TAG, "result:" + result + " paramType:" + paramType);
//将设置结果交给mHandler处理
        mHandler.sendEmptyMessage(result);

    }

    @Override
    public void callBackPPPPMsgNotifyData(String did, int type, int param) {
        // Only notifications for this screen's camera count, and only type 0 updates cameraStatus.
        if (strDID.equals(did))
            if (type == 0) {
                cameraStatus = param;
            }
    }

    /**
     * Keeps the fields in step with each edit text, so setUser reads the current text without
     * querying views.
     */
    private class MyTextWatch implements TextWatcher {
        private int id;

        public MyTextWatch(int id) { 

            this.id = id;
        }

        @Override
        public void afterTextChanged(Editable s) { 

            // afterTextChanged receives the whole field content each time, so every assignment
            // replaces the previous value.
            String result = s.toString();
            switch (id) { 
                case R.id.edit_admin_name:

                    adminName = result;
                    break;
                case R.id.edit_admin_pwd: {

                    oldPwd = result;
                    Log.v(TAG, "oldPwd changed");
                    break;
                }

                case R.id.edit_admin_newpwd:

                    adminPwd = result;
                    Log.v(TAG, "adminPwd changed");
                    break;

                case R.id.edit_admin_newpwd2: {
                    adminNewPwd = result;
                    Log.v(TAG, "adminNewPwd changed");
                    break;
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }


    }

}
