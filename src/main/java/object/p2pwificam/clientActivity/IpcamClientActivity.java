/*
 * Shows the list of saved cameras and keeps each entry's connection state, snapshot and alarm flag
 * current. On create it loads cameras from the database into a list adapter and the
 * application-wide camera list, then a background thread starts their connections. Status and
 * snapshot callbacks from BridgeService, and parameter callbacks from the cameras, are packed into
 * Messages so that Handlers update the adapter on the main thread. Broadcasts from other screens
 * add, modify or restart cameras, and an edit mode swaps in a second adapter for selecting and
 * deleting entries. Alarms from the camera list are written to the alarm log and shown as
 * notifications.
 */
package object.p2pwificam.clientActivity;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.fendavex.basecamera.BaseCamera;
import com.fendavex.basecamera.ICamera;
import com.fendavex.basecamera.ICamera.IAlarmListener;
import com.fendavex.basecamera.ICamera.IAlarmParamListener;
import com.fendavex.basecamera.ICamera.IRespondListener;
import com.fendavex.basecamera.ICameraParamListener;
import com.fendavex.bean.AlermBean;
import com.fendavex.bean.DateBean;
import com.fendavex.camera.CameraApplication;
import com.fendavex.camera.CameraList;
import com.fendavex.camera.EVBaseCamera;
import com.fendavex.dps.FCMUtil;
import com.fendavex.dps.WiPNUtils;
import com.fendavex.ppcs.PPCSCamera;
import com.fendavex.table.EventTable;
import com.fendavex.tutk.TUTKCamera;
import com.google.firebase.iid.FirebaseInstanceId;
import com.fenbevel.ipn.ipn_xinge;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import object.easyview.idoorphone.R;
import object.p2pipcam.adapter.CameraEditAdapter;
import object.p2pipcam.adapter.CameraListAdapter;
import object.p2pipcam.adapter.SearchListAdapter;
import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.nativecaller.NativeCaller;
import object.p2pipcam.system.SystemValue;
import object.p2pipcam.utils.DataBaseHelper;
import object.p2pipcam.utils.EventQueryUtil;
import object.p2pipcam.utils.MyWifiUtils;
import object.p2pipcam.utils.Pub;
import object.p2pipcam.utils.SearchBellUtil;

/**
 * BridgeService delivers status, snapshot, search and alarm-parameter callbacks through the three
 * interfaces implemented here. They are registered in onCreate, registered again in onRestart and
 * cleared in onDestroy, so callbacks reach this activity only while it exists.
 */
public class IpcamClientActivity extends BaseActivity implements OnClickListener, BridgeService.IpcamClientInterface, OnItemClickListener,
        BridgeService.AddCameraInterface, BridgeService.AlarmInterface
{
    private final static String TAG = "IpcamClientActivity";

    /**
     * Bundle keys shared by BSMsgNotifyData and both parameter listeners that send messages, and
     * by the handlers that read them back.
     */
    private final static String STR_DID = "did";
    private final static String STR_MSG_PARAM = "msgparam";

    /**
     * Message code for a snapshot refresh. It is kept well away from the status types 0 and 1 that
     * PPPPMsgHandler also switches on.
     */
    private final int SNAPSHOT = 200;

    /**
     * Static so that the static delAP can reach the adapter without an instance. initCameraList
     * replaces it with a new adapter.
     */
    private static CameraListAdapter listAdapter = null;
    private CameraEditAdapter editAdapter;

    private MyWifiUtils localWifiUtils;

    private List<ScanResult> wifiResultList;
    private CameraInfoReceiver receiver = null;

    private DataBaseHelper helper = null;
    private static int cameraStatus;
    // 声明实例变量
    public static IpcamClientActivity instance = null;

    private ipn_xinge xinge = null;

    /**
     * True while editAdapter is on the list view. It decides what the edit button does and whether
     * a row click opens the modify screen.
     */
    private boolean isEdited = false;

    private ListView cameraListView = null;
    private View addCameraListHeader;
    private Button btnEdit;
    private Button btnSelectAll;
    private Button btnSelectReverse;
    private Button btnDelCamera;
    private LinearLayout delBottomLayout;
    private ImageView imgConfig = null;
    private ProgressBar progressBar;
    private ImageButton imageButtonRefresh;
    private CameraList listCamera;
    private NotificationManager ntfManager;

    private int timeTag = 0;
    private int timeOne = 0;// 时间控制
    private int timeTwo = 0;
    /**
     * Limits automatic restarts of a bell device that reports status 5, 8 or 9. A tap on the
     * header sets it to 3 and PPPPMsgHandler counts it down, so a search is followed by at most
     * three restarts.
     */
    private int addBellReconnects=0;
    public IpcamClientActivity()
    {

    }

    public static void changeCameraStatus(int status)
    {
        cameraStatus = status;
    }

    private List<String> wifiListString = new ArrayList<String>();
    private SearchListAdapter listAdapterSearch = null;
    private SharedPreferences preference;

    /**
     * Holds the did passed to addDevice most recently. When that device first reports status 2,
     * its event query runs with firstRun set, and the field is cleared at the end of that online
     * branch.
     */
    private String add_id=null;

    /**
     * The order matters: views are looked up before adapters are attached, and the camera list is
     * loaded before the BridgeService interfaces are set. Native libraries are initialised before
     * StartPPPPThread begins connecting. Connecting runs on its own thread because StartCameraPPPP
     * sleeps once for each camera.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i(TAG,"onCreate");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ipcamclient);
        findView();
        setControlListener();

        listAdapter = new CameraListAdapter(this, this);
        editAdapter = new CameraEditAdapter(this);

        cameraListView.setAdapter(listAdapter);

        helper = DataBaseHelper.getInstance(this);
        listAdapterSearch = new SearchListAdapter(this);
        localWifiUtils = new MyWifiUtils(this);

        // 加载数据
        initCameraList();

        progressdlg = new ProgressDialog(this);
        progressdlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressdlg.setMessage(getString(R.string.searching_tip));

        // 设置接口
        BridgeService.setAddCameraInterface(this);
        BridgeService.setIpcamClientInterface(this);
        BridgeService.setAlarmInterface(this);

        // Both native layers must be initialised before any camera is started. StartPPPPThread
        // waits 100 ms before it starts them.
        NativeCaller.Init();
        TUTKCamera.init();

        Pub.setFCMState(this, 1);

        new Thread(new StartPPPPThread()).start();

        instance = this;
    }

    /**
     * Runs on a worker thread. It starts every camera in listCamera, then starts one
     * CameraStatusThread for each adapter row, spaced 100 ms apart. With four rows the watchers
     * start over about 400 ms, and each one checks its row 30 s after it starts.
     */
    private void StartCameraPPPP()
    {
        listCamera.Start();

        int count = listAdapter.getCount();

        for (int i = 0; i < count; i++)
        {
            CameraParamsBean bean = listAdapter.getOnItem(i);
            try
            {
                // An interrupted pause is ignored and the loop goes on to the next row.
                Thread.sleep(100);
            }
            catch (Exception e)
            {
            }
            new CameraStatusThread(bean).start();
        }
    }

    /**
     * Wraps StartCameraPPPP with a 100 ms head start. Any exception thrown by the start-up is
     * swallowed here, so a failed start leaves no trace in the log.
     */
    class StartPPPPThread implements Runnable
    {
        public void run()
        {
            try
            {
                Thread.sleep(100);
                StartCameraPPPP();
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * A per-camera watchdog. If the bean's status is still 0 thirty seconds after start-up, the
     * row is marked with status 7. The did is captured when the thread is built, so a later change
     * of the bean's did does not redirect the update.
     */
    class CameraStatusThread extends Thread
    {
        String id;
        CameraParamsBean bean;

        public CameraStatusThread(CameraParamsBean bean)
        {
            this.id = bean.getDid();
            this.bean = bean;
        }

        public void run()
        {
            super.run();
            try
            {
                Thread.sleep(30000);
            }
            catch (InterruptedException e1)
            {
                // If interrupted, the thread skips the rest of the wait and checks the status at
                // once.
                e1.printStackTrace();
            }

            if (bean.getStatus() == 0)
            {
                // The adapter may only be changed and refreshed on the main thread. The refresh
                // happens only when UpdateCameraStatus reports that a row actually changed.
                IpcamClientActivity.this.runOnUiThread(new Runnable()
                {
                    public void run()
                    {

                        if (listAdapter.UpdateCameraStatus(id, 7))
                        {
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }
    }

    /**
     * The header is inflated and added to the list view before any adapter is set. It occupies
     * list position 0, which is why onItemClick subtracts one to get the row index.
     */
    private void findView()
    {
        cameraListView = (ListView) findViewById(R.id.listviewCamera);

        addCameraListHeader = LayoutInflater.from(this).inflate(R.layout.addvidicon_listitem, null);
        cameraListView.addHeaderView(addCameraListHeader);

        imageButtonRefresh = (ImageButton) addCameraListHeader.findViewById(R.id.refresh);
        progressBar = (ProgressBar) addCameraListHeader.findViewById(R.id.progressBar1);

        addCameraListHeader.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // In bell mode a tap runs a device search that reports through addBellListener,
                // and the restart budget is reset to 3 beforehand. Other devices are added through
                // AddCameraActivity instead.
                if (Pub.isBell(IpcamClientActivity.this)) {
                    SearchBellUtil util = new SearchBellUtil(IpcamClientActivity.this);
                    addBellReconnects=3;
                    String UID =  util.StartSearch(addBellListener);
                    if (!TextUtils.isEmpty(UID)) {

                    }
                } else {
                    Intent in = new Intent(IpcamClientActivity.this, AddCameraActivity.class);
                    startActivity(in);
                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                }
            }
        });

        imageButtonRefresh.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A tap reloads the list and reconnects every camera through GetDataTask. The
                // spinner replaces this button until the task finishes.
                new GetDataTask().execute();
            }
        });

        btnEdit = (Button) findViewById(R.id.main_edit);
        imgConfig = (ImageView) findViewById(R.id.main_config);
        btnSelectAll = (Button) findViewById(R.id.main_selectall);
        btnSelectReverse = (Button) findViewById(R.id.main_selectreverse);
        btnDelCamera = (Button) findViewById(R.id.main_delete_camera);

        delBottomLayout = (LinearLayout) findViewById(R.id.del_bottom_layout);

        // Bell mode only changes the wording of the add prompt. The layout stays the same.
        if (Pub.isBell(this))
        {
            TextView tv = ((TextView) findViewById(R.id.list_add_device));
            String text = getString(R.string.main_tap_here_add_bell);
            tv.setText(text);
        }

        findViewById(R.id.button_menu).setVisibility(View.GONE);
        findViewById(R.id.main_edit).setVisibility(View.VISIBLE);
    }

    private void setControlListener()
    {
        // listview
        cameraListView.setOnItemClickListener(this);

        btnEdit.setOnClickListener(this);
        btnSelectAll.setOnClickListener(this);
        btnSelectReverse.setOnClickListener(this);
        btnDelCamera.setOnClickListener(this);
    }

    /**
     * Handles the header-bar buttons. The edit button toggles edit mode. Entering edit mode needs
     * at least one camera; it hides the header by setting a negative top padding equal to its
     * height (a 120 px header gets -120) and shows the delete bar. Leaving edit mode reverses
     * these steps and puts listAdapter back.
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.main_edit:
                int count = listAdapter.getCount();
                Log.i(TAG,"Edit:"+count);
                if (isEdited)
                {
                    isEdited = false;
                    addCameraListHeader.setPadding(0, addCameraListHeader.getHeight() * 1, 0, 0);
                    addCameraListHeader.setVisibility(View.VISIBLE);
                    delBottomLayout.setVisibility(View.GONE);

                    btnEdit.setText(getResources().getString(R.string.main_edit));
                    cameraListView.setAdapter(listAdapter);
                }
                else if (count > 0)
                {
                    addCameraListHeader.setPadding(0, addCameraListHeader.getHeight() * -1, 0, 0);
                    addCameraListHeader.setVisibility(View.GONE);
                    isEdited = true;
                    delBottomLayout.setVisibility(View.VISIBLE);
                    btnEdit.setText(getResources().getString(R.string.done));
                    cameraListView.setAdapter(editAdapter);
                }
                else
                {
                    showToast(R.string.main_plea_addcam);
                }
                break;
            case R.id.main_selectall:
                // Select-all and reverse selection only change the edit adapter's flags, so the
                // list has to be refreshed to show the new checkboxes.
                editAdapter.selectAll(true);
                editAdapter.notifyDataSetChanged();
                break;

            case R.id.main_selectreverse:
                editAdapter.reverseSelect(false);
                editAdapter.notifyDataSetChanged();
                break;

            case R.id.main_delete_camera:
                // With nothing selected, the delete button does nothing and no dialog opens.
                if (editAdapter.hasSelect)
                {
                    showDelSureDialog();
                }
                break;

            case R.id.button_menu:
                showPopupWindow(v);
                break;

            default:
                break;
        }
    }

    /**
     * Request code 2 is used by showPlayView, showLightView and getDevInfo when they open a
     * viewer. A result code of 2 together with a did extra makes the row's thumbnail reload from
     * the saved picture.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 2 && resultCode == 2)
        {
            String did = data.getStringExtra(STR_DID);
            showPlayLastBmp(did);
        }
    }

    /**
     * Decodes ipcam/pic/<did>.jpg from external storage off the main thread; for did X1 that is
     * ipcam/pic/X1.jpg. decodeFile returns null when the file is absent or unreadable. If the
     * adapter accepts the image, a SNAPSHOT message is sent so that the refresh runs on the main
     * thread.
     */
    private void showPlayLastBmp(final String did)
    {
        new Thread()
        {
            public void run()
            {
                String filepath;

                File dir = new File(Environment.getExternalStorageDirectory(), "ipcam/pic");

                File file = new File(dir, did + ".jpg");

                filepath = file.getAbsolutePath();

                Bitmap bitmap = BitmapFactory.decodeFile(filepath);
                if (listAdapter.UpdateCameraImage(did, bitmap))
                {
                    PPPPMsgHandler.sendEmptyMessage(SNAPSHOT);
                }

            }
        }.start();
    }

    /**
     * After confirmation, each did returned by editAdapter.delCamera is removed only if the
     * database delete succeeds. It is then dropped from the adapter, its native connection is
     * stopped, it is removed from listCamera, and its push subscriptions are cancelled. A type 4
     * broadcast announces the removal. A camera whose database delete fails stays in every list.
     */
    private void showDelSureDialog()
    {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.del_alert);
        builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                ArrayList<String> didList = editAdapter.delCamera();

                // A single Intent is reused for every did; its cameraid extra is overwritten
                // before each broadcast.
                Intent intent = new Intent("del_add_modify_camera");

                for (int i = 0; i < didList.size(); i++)
                {
                    String did = didList.get(i);

                    // 删除数据库
                    if (delCameraFromdb(did))
                    {

                        listAdapter.delCamera(did);

                        NativeCaller.StopPPPP(did);

                        listCamera.Del(did);

                        WiPNUtils.UnSubscribe(IpcamClientActivity.this, did);
                        listAdapter.notifyDataSetChanged();
                        intent.putExtra("cameraid", did);
                        intent.putExtra("type", 4);

                        sendBroadcast(intent);
                        String fcmToken = FirebaseInstanceId.getInstance().getToken();
                        Log.i(TAG,"unsubscribeFCM token:"+fcmToken);
                        // FCM unsubscription is attempted only when Google Play services is
                        // available. The WiPN unsubscription above runs either way.
                        if (FCMUtil.checkPlayServices(getApplicationContext())) {
                            FCMUtil.getInstance(getApplicationContext()).unSubscribeFCM(did,fcmToken);
                        }
                    }
                }
                editAdapter.notifyDataSetChanged();
            }
        });

        builder.setNegativeButton(R.string.str_cancel, null);
        builder.show();
    }

    /**
     * The three database helpers are synchronized on the activity, so the insert that addDevice
     * runs on a background thread cannot interleave with deletes or updates made from the main
     * thread.
     */
    private synchronized boolean delCameraFromdb(String did)
    {
        boolean bRes = false;
        if (helper.deleteCamera(did))
        {
            bRes = true;
        }

        return bRes;
    }

    private synchronized boolean UpdateCamera2db(String oldDID, String name, String did, String user, String pwd)
    {
        boolean bRes = false;
        if (helper.updateCamera(oldDID, name, did, user, pwd))
        {
            bRes = true;
        }
        return bRes;
    }

    private synchronized void addCamera2db(String name, String did, String user, String pwd)
    {
        helper.createCamera(name, did, user, pwd);
    }

    /**
     * Rebuilds the application-wide camera list from the database. listCamera is cleared first, so
     * a repeated call, as from GetDataTask, does not duplicate cameras. Cursor columns 1 to 4 hold
     * name, did, user and password; column 0 is not read. Each row is added to the adapter and to
     * listCamera, gets its first picture, and has its old notifications cleared.
     */
    private void initCameraList()
    {
        Bitmap bmp;
        CameraApplication app = (CameraApplication) getApplication();
        listCamera = app.getCameraList();
        listCamera.Clear();
        Cursor cursor = helper.fetchAllCameras();

        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                String name = cursor.getString(1);
                String did = cursor.getString(2);
                String user = cursor.getString(3);
                String pwd = cursor.getString(4);

                listAdapter.AddCamera(name, did, user, pwd);

                bmp = listAdapter.getFirstPic(did);

                // In bell mode, listCamera gets the user name stored by Pub, while the adapter
                // keeps the user read from the database.
                if (Pub.isBell(this))
                {
                    user=Pub.getCameraUser(this);
                }
                listCamera.Add(name, did, user, pwd);

                BaseCamera camera=listCamera.getCamera(did);
                camera.setBitmap(bmp);

                if (Pub.isBell())
                {
                    ((PPCSCamera)camera).reconnect=10000;
                }

                Pub.clearAllNotification(this,did);
            }

            listAdapter.notifyDataSetChanged();
        }

        listAdapter.notifyDataSetChanged();

        listAdapter = new CameraListAdapter(this, this);
        editAdapter = new CameraEditAdapter(this);

        cameraListView.setAdapter(listAdapter);

        if (cursor != null)
        {
            cursor.close();
        }

        // Forwards each parameter callback to ParamHandler, using the callback type both as
        // msg.what and as the status value. This gets the work off the camera's callback thread
        // and onto the main thread.
        ICameraParamListener listener = new ICameraParamListener()
        {
            @Override
            public void OnParam(ICamera camera, int type)
            {
                Log.d(TAG,"OnParam:"+type);
                Bundle bd = new Bundle();

                Message msg = ParamHandler.obtainMessage();

                msg.what = type;
                bd.putInt(STR_MSG_PARAM, type);
                bd.putString(STR_DID, camera.getID());
                msg.setData(bd);
                ParamHandler.sendMessage(msg);
            }
        };

        listCamera.AddParamListener(listener);

        listCamera.SetAlarmListener(AlarmListener);

        // This only hides the empty-list placeholder; nothing in this method shows it again when
        // the list is empty.
        if (listAdapter.getCount() > 0)
        {
            findViewById(R.id.no_device_layout).setVisibility(View.GONE);
        }

    }

    @Override
    protected void onResume()
    {
        Log.d(TAG,"onResume()");
        super.onResume();
    }

    /**
     * Adds a camera, or replaces it if its did is already stored. Any old database row and adapter
     * entry are removed first, so re-adding a camera when six are stored drops the count to five
     * and the add still passes the limit of six. A brand-new seventh camera gets the refusal toast
     * instead.
     */
    public void addDevice(final String did,final String name,final String user,final String pwd)
    {

        if (delCameraFromdb(did))
        {
            listAdapter.delCamera(did);

            NativeCaller.StopPPPP(did);

            listAdapter.notifyDataSetChanged();
        }

        if (listAdapter.getCount() < 6)
        {
            add_id = did;

            // Resets the stored event channel for this did to 0 before the camera is added.
            WiPNUtils.saveEventCH(this,did,0);
            if (listAdapter.AddCamera(name, did, user, pwd))
            {
                findViewById(R.id.no_device_layout).setVisibility(View.GONE);

                String userName=user;
                if (Pub.isBell(this))
                {
                    userName=Pub.getCameraUser(this);
                }

                listCamera.Add(name, did, userName, pwd);

                listAdapter.notifyDataSetChanged();
                BaseCamera camera = listCamera.getCamera(did);

                // A restart makes the camera reconnect with the new credentials. The parameter
                // listener is attached so that its status changes reach ParamHandler.
                if (camera != null)
                {
                    camera.Stop();
                    camera.Start();
                    camera.AddParamListener(ParamListener);
                }

                if (Pub.isBell())
                {
                    ((PPCSCamera)camera).reconnect=10000;
                }

                // The database insert, the edit adapter update and the type 1 broadcast run on a
                // worker thread, so the main thread is not blocked by the write.
                new Thread()
                {
                    @Override
                    public void run()
                    {
                        addCamera2db(name, did, user, pwd);
                        editAdapter.addCamera(name, did, user, pwd);

                        Intent intentAdd = new Intent("del_add_modify_camera");// 广播给手机所有的详细摄像头信息列表
                        intentAdd.putExtra("type", 1);
                        intentAdd.putExtra("cameraid", did);
                        intentAdd.putExtra("name", name);
                        sendBroadcast(intentAdd);
                    }
                }.start();

            }
            else
            {
                // The adapter refused the add, so the existing database row is updated in place
                // and the camera is restarted.
                UpdateCamera2db(did, name, did, user, pwd);
                BaseCamera camera = listCamera.getCamera(did);
                camera.Stop();
                camera.Start();
                camera.AddParamListener(ParamListener);
            }
        }
        else
        {
            showToast(R.string.add_camer_no_add);
        }
    }

    /**
     * Static so it can be called without an activity instance. It removes a row only for the
     * access-point placeholder name, and in that case dev_wifi is used as the did.
     */
    public static void delAP(String dev_name, String dev_wifi)
    {
        if (dev_name.equals("APMODEIPCAM"))
        {
            listAdapter.delCamera(dev_wifi);
        }
    }

    /**
     * The receiver is created and registered once per instance, because the field stays non-null
     * afterwards. It is unregistered in onDestroy rather than in onStop, so broadcasts are still
     * handled while the activity is stopped.
     */
    @Override
    protected void onStart()
    {
        Log.d(TAG,"onStart()");
        super.onStart();

        if (receiver == null)
        {
            receiver = new CameraInfoReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("object.ipcam.client.camerainforeceiver");
            filter.addAction("back");
            filter.addAction("other");
            filter.addAction("refresh_adapter_list");
            filter.addAction("object.ipcam.client.pushinforeceiver");
            // Only this app (or one signed with its key) may add, change or restart cameras here.
            registerReceiver(receiver, filter, "object.easyview.idoorphone.permission.CAMERA_INFO", null);
        }
    }

    /**
     * Claims the BridgeService callbacks for this activity again when it returns to the
     * foreground. The adapter is then asked to query each camera's parameters afresh.
     */
    @Override
    protected void onRestart()
    {
        Log.d(TAG,"onRestart()");
        super.onRestart();

        BridgeService.setAddCameraInterface(this);
        BridgeService.setIpcamClientInterface(this);
        BridgeService.setAlarmInterface(this);

        listAdapter.QueryParams();

    }

    /**
     * instance is cleared first so that static callers stop using the activity. Cameras and event
     * queries are stopped before the BridgeService interfaces are cleared, and the receiver
     * registered in onStart is released last.
     */
    @Override
    protected void onDestroy()
    {
        instance = null;
        Log.i(TAG,"onDestroy");
        EventQueryUtil.stopAll();
        listCamera.Stop();
        listCamera.SetAlarmListener(null);
        if (helper != null)
        {
            helper = null;
        }

        BridgeService.setAddCameraInterface(null);
        BridgeService.setIpcamClientInterface(null);
        BridgeService.setAlarmInterface(null);

        unregisterReceiver(receiver);

        super.onDestroy();

    }

    /**
     * Dispatches on the action: other asks the adapter to send camera statuses,
     * refresh_adapter_list refreshes the list, and a push restarts the named camera. The remaining
     * actions carry a camera_option, where 1 adds, 2 modifies and saves to the database, and 3
     * modifies in memory only.
     */
    class CameraInfoReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("other".equals(action))
            {
                listAdapter.sendCameraStatus();
            }
            else if ("refresh_adapter_list".equals(action))
            {
                listAdapter.notifyDataSetChanged();
                Log.v(TAG, "action  == " + action);
            }
            else if ("object.ipcam.client.pushinforeceiver".equals(action))
            {
                Log.v(TAG, "action  == " + action);

                String did=intent.getStringExtra("cameraid");

                BaseCamera camera=listCamera.getCamera(did);
                // A push can still arrive for a camera deleted from the list.
                if (camera != null)
                    camera.Start();
            }
            else
            {
                // 0xFFFF marks an absent option. The back broadcast sent by onKeyDown carries no
                // camera_option and therefore falls through here without any effect.
                int option = intent.getIntExtra("camera_option", 0xFFFF);
                if (option != 0xFFFF)
                {
                    String name = intent.getStringExtra("camera_name");
                    String did = intent.getStringExtra("cameraid");
                    String user = intent.getStringExtra("camera_user");
                    String pwd = intent.getStringExtra("camera_pwd");

                    String strOldDID;

                    if (option == 2)
                    {
                        strOldDID = intent.getStringExtra("camera_old_id");
                        // The database update comes first. The adapter, the camera list, the edit
                        // adapter and the type 2 broadcast are touched only if the database update
                        // succeeds.
                        if (UpdateCamera2db(strOldDID, name, did, user, pwd))
                        {

                            if (listAdapter.UpdateCamera(strOldDID, name, did, user, pwd))
                            {
                                listAdapter.notifyDataSetChanged();

                                // When the did changes, the new entry is created from the old
                                // camera's user before the old entry is deleted. Reversing these
                                // two calls would look up a camera that no longer exists.
                                if (!did.equals(strOldDID))
                                {
                                    listCamera.Add(name, did, listCamera.getCamera(strOldDID).getUser(), pwd);
                                    listCamera.Del(strOldDID);
                                    if (Pub.isBell())
                                        ((PPCSCamera) listCamera.getCamera(did)).reconnect = 10000;
                                }
                                BaseCamera camera = listCamera.getCamera(did);
                                camera.setPwd(pwd);
                                camera.Stop();
                                camera.Start();
                                camera.AddParamListener(ParamListener);
                            }

                            editAdapter.modifyCamera(strOldDID, did, name, user, pwd);

                            Intent intentChange = new Intent("del_add_modify_camera");
                            intentChange.putExtra("type", 2);
                            intentChange.putExtra("cameraid", did);
                            intentChange.putExtra("olddid", strOldDID);
                            intentChange.putExtra("name", name);

                            sendBroadcast(intentChange);
                        }
                    }
                    else if (option == 3)
                    {
                        // Option 3 changes the adapter, the camera and the edit adapter but writes
                        // nothing to the database. The camera is looked up by the new did.
                        strOldDID = intent.getStringExtra("camera_old_id");

                        if (listAdapter.UpdateCamera(strOldDID, name, did, user, pwd))
                        {

                            listAdapter.notifyDataSetChanged();
                            BaseCamera camera = listCamera.getCamera(did);
                            camera.setPwd(pwd);
                            camera.Stop();
                            camera.Start();
                            camera.AddParamListener(ParamListener);

                            if (editAdapter.modifyCamera(strOldDID, did, name, user, pwd))
                            {
                                editAdapter.notifyDataSetChanged();
                            }

                        }
                    }
                    else if (option == 1)
                    {
                        addDevice(did, name, user, pwd);
                    }
                }
            }
        }
    }

    /**
     * onPreExecute runs on the main thread: it closes every camera, reloads the list and starts
     * BridgeService if SystemValue.ISRUN is false. doInBackground then reinitialises the native
     * layer and starts the cameras again. Its waits of 1000, 500 and 4000 ms keep the spinner
     * visible for at least 5.5 s.
     */
    private class GetDataTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            imageButtonRefresh.setVisibility(View.GONE);

            listCamera.CloseAll();

            initCameraList();

            if (!SystemValue.ISRUN)
            {
                Intent intent = new Intent();
                intent.setClass(IpcamClientActivity.this, BridgeService.class);
                startService(intent);
                Log.d("tagx", "SystemValue.ISRUN == false--and--server is run to");
            }
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // The P2P server string comes from resources. It is set up and the network is probed
            // before Init and before the cameras are started again.
            NativeCaller.PPPPInitial(getResources().getString(R.string.server));

            NativeCaller.PPPPNetworkDetect();
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException e1)
            {
            }

            NativeCaller.Init();
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException e1)
            {
            }

            new Thread(new StartPPPPThread()).start();

            try
            {
                Thread.sleep(4000);
            }
            catch (InterruptedException e1)
            {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            listAdapter.notifyDataSetChanged();

            progressBar.setVisibility(View.GONE);
            imageButtonRefresh.setVisibility(View.VISIBLE);

            super.onPostExecute(result);
        }
    }

    /**
     * Only a camera with status 2, the status that PPPPMsgHandler treats as online, opens
     * SettingActivity. An offline camera whose name is the access-point placeholder opens the AP
     * Wi-Fi settings instead; any other offline camera just gets a prompt.
     */
    public void showSetting(int position)
    {
        // 判断是否是管理
        CameraParamsBean bean = listAdapter.getItemCamera(position);
        int status = bean.getStatus();
        String APwifiname = bean.getName();
        boolean authority;

        String MyWifi = localWifiUtils.getConnectedSSID();

        String devDID = bean.getDid();
        if (status == 2)
        {
            // 判断用户是否是管理员
            authority = true;

            if (authority)
            {

                Intent intent = new Intent(this, SettingActivity.class);
                intent.putExtra("cameraid", bean.getDid());
                intent.putExtra("camera_name", bean.getName());

                startActivity(intent);

                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
            else
            {

                showToast(R.string.main_not_administrator);
            }
        }
        else
        {
            if (APwifiname.equals("APMODEIPCAM"))
            {
                Intent intent = new Intent(this, SettingAPWifiActivity.class);
                intent.putExtra("cameraid", bean.getDid());
                intent.putExtra("camera_name", bean.getName());
                showToast("");

                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
            else
            {
                showToast(R.string.main_setting_prompt);
            }
        }

    }

    /**
     * Toggles arming by computing 1 minus the stored value: 0 becomes 1 and 1 becomes 0. A stored
     * value of -1 gives 2, and the method then returns without changing anything. Motion and voice
     * arming are set to the same value and sent to the camera with no result listener. If the
     * camera is missing, only the bean changes.
     */
    public void setAlarm(int position)
    {
        CameraParamsBean bean = listAdapter.getItemCamera(position);

        int alarm= 1 - bean.getAlarm();
        if (alarm== 2)
        {
            return;
        }
        bean.setAlarm(alarm);
        String did = bean.getDid();

        EVBaseCamera camera=(EVBaseCamera)listCamera.getCamera(did);

        if (camera!=null)
        {
            camera.getAlarm().setMotion_armed(alarm);
            camera.getAlarm().setVoice_armed(alarm);
            camera.setAlarmParam(camera.getAlarm(),null);
        }
    }

    /**
     * Converts a BridgeService notification into a PPPPMsgHandler message (the type as what, plus
     * the param and the did), so that the adapter is only touched on the handler's thread.
     */
    @Override
    public void BSMsgNotifyData(String did, int type, int param)
    {
        Log.d(TAG, "type:" + type + " param:" + param);
        Bundle bd = new Bundle();
        Message msg = PPPPMsgHandler.obtainMessage();
        msg.what = type;
        bd.putInt(STR_MSG_PARAM, param);
        bd.putString(STR_DID, did);
        msg.setData(bd);
        PPPPMsgHandler.sendMessage(msg);
    }

    /**
     * decodeByteArray returns null for bytes it cannot decode. The refresh is queued only if the
     * adapter accepted the new image for that did.
     */
    @Override
    public void BSSnapshotNotify(String did, byte[] bImage, int len)
    {
        Bitmap bmp = BitmapFactory.decodeByteArray(bImage, 0, len);
        if (bmp == null)
        {
            Log.d(TAG, "bmp can't be decode...");
        }
        else if (listAdapter.UpdateCameraImage(did, bmp))
        {
            PPPPMsgHandler.sendEmptyMessage(SNAPSHOT);
        }
    }

    /**
     * Created during field initialisation on the activity's thread, so handleMessage runs there.
     * Type 0 carries a connection status, type 1 a device type, and SNAPSHOT asks for a refresh.
     * For status messages, all the follow-up work runs only when UpdateCameraStatus reports that
     * the row actually changed.
     */
    private Handler PPPPMsgHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            Bundle bd = msg.getData();
            int msgParam = bd.getInt(STR_MSG_PARAM);
            int msgType = msg.what;
            String did = bd.getString(STR_DID);

            switch (msgType)
            {
                case 0:
                    // Every status change is broadcast and saved through Pub, whether or not the
                    // adapter row changed.
                    Intent intent = new Intent("camera_status_change");
                    intent.putExtra("cameraid", did);
                    intent.putExtra("pppp_status", msgParam);
                    sendBroadcast(intent);

                    Pub.setDeviceState(IpcamClientActivity.this, did, msgParam);
                    if (listAdapter.UpdateCameraStatus(did, msgParam))
                    {
                        listAdapter.notifyDataSetChanged();

                        // Status 2 is handled as the camera coming online: the Wi-Fi result is
                        // checked if flagged, capabilities are fetched, language and clock are
                        // pushed, event queries are registered, and push subscriptions are
                        // renewed.
                        if (msgParam == 2)
                        {
                            BaseCamera camera = listCamera.getCamera(did);
                            if (camera !=null)
                            {
                                if (Pub.getWifi(did)==1)
                                {
                                    camera.queryWifiResult(new IRespondListener() {
                                        @Override
                                        public void OnRespondResult(ICamera source, int cmd, int result) {
                                            // A Wi-Fi query result of 3 is passed on to handler as
                                            // message 10.
                                            if (result==3)
                                            {
                                                handler.sendEmptyMessage(10);
                                            }
                                        }
                                    });
                                }
                                camera.getCaps(null);
                                int lang_code=0;
                                String lang=getResources().getConfiguration().locale.getLanguage();
                                if (lang.equals(""))
                                {
                                    lang_code=1;
                                }
                                else if (lang.equals("")) {
                                    lang_code=2;
                                }
                                else if (lang.equals("")) {
                                    lang_code=3;
                                }
                                else if (lang.equals("")) {
                                    lang_code=4;
                                } else {
                                    lang_code=0;
                                }
                                camera.setLanguage(lang_code,null);
                                // Sets the device clock and time zone from the phone each time the
                                // camera comes online.
                                checkDeviceAsPhoneTime(camera);

                                EVBaseCamera evCamera=(EVBaseCamera)camera;

                                boolean firstRun=false;
                                // firstRun is true only for the device added most recently, so
                                // that only its event query is marked as a first run.
                                if (did.equals(add_id))
                                {
                                    firstRun=true;
                                }
                                EventQueryUtil.add(IpcamClientActivity.this,evCamera,firstRun,null);

                                if (Pub.isBell(IpcamClientActivity.this)) {
                                    Log.d(TAG,"online add_id:"+add_id+""+did);
                                    if (did.equals(add_id)) {
                                        add_id=null;
                                        if (Pub.isDeviceWifiAp())
                                        {

                                            Intent i=new Intent(IpcamClientActivity.this,SettingWifiActivity.class);
                                            i.putExtra("cameraid",did);
                                            i.putExtra("camera_name","Camera");
                                            startActivity(i);
                                        }
                                    }

                                }
                                // Cleared in every online case, so the first-run flag and the bell
                                // Wi-Fi setup happen at most once after each addDevice.
                                add_id=null;
                                WiPNUtils.Subscribe(IpcamClientActivity.this,did);
                                String token = FirebaseInstanceId.getInstance().getToken();
                                Log.i(TAG,"subscribeFCM token:"+token);
                                // The token form of the subscription is sent only when Firebase
                                // has a non-empty token; the plain did subscription above is sent
                                // either way.
                                if (!TextUtils.isEmpty(token)) {
                                    WiPNUtils.Subscribe(IpcamClientActivity.this, did, "", token,"idoorphone");
                                }

                                camera.getAlarmParam(new IAlarmParamListener() {

                                    @Override
                                    public void OnAlarmParam(ICamera source, AlermBean bean) {
                                        bean.getMotion_armed();
                                    }
                                });
                            }
                        }

                        if (msgParam == 3 || msgParam == 6 || msgParam == 7)
                        {
                            if (Pub.isBell(IpcamClientActivity.this))
                            {
                                listCamera.getCamera(did);
                            }
                            else
                            {
                                NativeCaller.StopPPPP(did);
                            }
                        }

                        // For a bell device in status 5, 8 or 9, the camera is stopped and then
                        // restarted only while the restart budget lasts. With the budget at 3, a
                        // fourth such report leaves the camera stopped.
                        if (msgParam == 5 || msgParam == 8 || msgParam == 9)
                        {
                            if (Pub.isBell(IpcamClientActivity.this))
                            {
                                BaseCamera camera=listCamera.getCamera(did);
                                camera.Stop();

                                if (addBellReconnects>0)
                                {
                                    camera.Start();
                                    camera.AddParamListener(ParamListener);
                                    addBellReconnects--;
                                }
                            }
                            else
                            {
                                NativeCaller.StopPPPP(did);
                            }
                        }

                        // Statuses 8 and 9 also cancel both push subscriptions for the did.
                        if (msgParam == 9 || msgParam == 8)
                        {
                            WiPNUtils.UnSubscribe(IpcamClientActivity.this,did);
                            String token = FirebaseInstanceId.getInstance().getToken();
                            Log.i(TAG,"unsubscribeFCM token:"+token);
                            if (!TextUtils.isEmpty(token)) {
                                WiPNUtils.UnSubscribe(IpcamClientActivity.this, did, "", token,"idoorphone");
                            }
                        }
                    }
                    break;
                case 1:
                    // The result of the type update is not used, so no refresh is made for it.
                    if (listAdapter.UpdateCameraType(did, msgParam))
                    {
                    }
                    break;
                case SNAPSHOT:
                    listAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    };

    //更新类型/状态
    private Handler ParamHandler = new Handler()
    {

        // Runs the messages posted by both parameter listeners, where msgParam equals the callback
        // type. The adapter row is updated, and when the value is 3 the camera is stopped and
        // started again, but only if its Reconnect() returns true.
        @Override
        public void handleMessage(Message msg)
        {
            Bundle bd = msg.getData();
            int msgParam = bd.getInt(STR_MSG_PARAM);
            int what=msg.what;

            String did = bd.getString(STR_DID);
            if (listAdapter.UpdateCameraStatus(did, msgParam))
            {
                listAdapter.notifyDataSetChanged();
                if (msgParam == 3)
                {
                    BaseCamera camera = listCamera.getCamera(did);

                    if (camera.Reconnect())
                    {
                        Log.d(TAG, "reconnect camera");
                        camera.Stop();
                        camera.AddParamListener(ParamListener);
                        camera.Start();
                    }
                }
            }
        }
    };

    /**
     * Static so that callBackSearchResultData can fill them while getDevInfo waits. getDevInfo
     * reads them after its two-second search and clears them once the viewer has been opened.
     */
    static String strCamName = null;
    static String strDID = null;
    /**
     * Fixed credentials that getDevInfo uses for its direct connection after an access-point
     * search, not the ones stored for the camera.
     */
    private String strcamUser = "admin";
    private String strPwd = "888888";
    boolean isConnect = false;

    private ProgressDialog progressdlg = null;

    /**
     * Messages 20 and 21 refresh the list after an alarm-parameter or system-parameter callback.
     * Messages 0 and 1 come from getDevInfo and dismiss the search dialog. The same handler also
     * schedules notification_runnable.
     */
    Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {

            switch (msg.what)
            {
                case 20:
                    listAdapter.notifyDataSetChanged();
                    break;
                case 21:
                    listAdapter.notifyDataSetChanged();
                    break;
                case 0:
                    // 无摄像机
                    progressdlg.dismiss();
                    break;
                case 1:
                    // 未连在摄像机上
                    progressdlg.dismiss();
                    break;
                default:
            }
        }
    };

    /**
     * Attached to each camera as it is restarted. It forwards parameter callbacks to ParamHandler
     * in the same way as the listener built in initCameraList.
     */
    ICameraParamListener ParamListener=new ICameraParamListener() {
        @Override
        public void OnParam(ICamera camera, int type) {
            Log.d(TAG,"OnParam:"+type);
            Bundle bd = new Bundle();

            Message msg = ParamHandler.obtainMessage();

            msg.what = type;
            bd.putInt(STR_MSG_PARAM, type);
            bd.putString(STR_DID, camera.getID());
            msg.setData(bd);
            ParamHandler.sendMessage(msg);

        }
    };

    /**
     * Registered on the whole camera list. Types 1 and 2 become logged alarm notifications for the
     * camera's did, and any other type is ignored.
     */
    ICamera.IAlarmListener AlarmListener=new IAlarmListener() {

        @Override
        public void OnAlarm(ICamera camera, int type) {
            String str_content = "";
            switch (type) {
                case 1:
                    str_content = IpcamClientActivity.this.getResources().getString(
                            R.string.alerm_motion_alarm);
                    getNotification(str_content, camera.getID(), true);
                    break;
                case 2:
                    str_content = IpcamClientActivity.this.getResources().getString(
                            R.string.alerm_gpio_alarm);
                    getNotification(str_content, camera.getID(), true);
                    break;

                default:
                    break;
            }
        }
    };

    Handler handle = new Handler()
    {

        @Override
        public void handleMessage(Message msg)
        {

            switch (msg.what)
            {
                case 1:

                    break;
            }
        }
    };
    IRespondListener StatusListener = new IRespondListener()
    {
        @Override
        public void OnRespondResult(ICamera camera, int cmd, int result)
        {

        }
    };

    /**
     * A result of 0 or less is treated as having no storage card, and nothing is queried.
     * Otherwise the next index after the last one stored in EventTable is computed; if it is below
     * the event count, a window of 30 is requested. With last index 9 and 50 events, events 10 to
     * 40 are requested.
     */
    private IRespondListener onEventInfo = new IRespondListener()
    {
        @Override
        public void OnRespondResult(ICamera camera, int cmd, int result)
        {
            Log.i("Event", String.format("onEventInfo cmd: %d result:%d ", cmd, result));
            if (result <= 0)
            {
                Log.i("Event", String.format("onEventInfo no tf"));
            }
            else
            {
                Pair<Integer, Integer> last = EventTable.getInstance(Pub.getContext()).getLastIndexAndFID(camera.getID());
                int index = last.first + 1;
                if (index < result)
                {
                    camera.queryEventList(index, index + 30, onEventList);
                }
            }
        }
    };

    // 按每批30条继续查询事件列表
    private IRespondListener onEventList = new IRespondListener()
    {
        @Override
        public void OnRespondResult(ICamera camera, int cmd, int result)
        {
            Log.i("Event", String.format("onEventList cmd: %d result:%d ", cmd, result));
            // cmd is taken as the last index received. With cmd 40 and 50 events the next request
            // covers 41 to 71; when cmd + 1 reaches the count, paging stops.
            if (cmd + 1 < result)
            {
                int index = cmd + 1;
                camera.queryEventList(index, index + 30, onEventList);
            }
        }
    };

    /**
     * Only the motion and voice arming flags are used: the row counts as armed if either one is 1.
     * With motion 0 and voice 1 the alarm value is 1. The refresh goes through handler, so
     * notifyDataSetChanged runs on the main thread.
     */
    @Override
    public void callBackAlarmParams(String did, int motion_armed, int motion_sensitivity,
                                    int input_armed, int ioin_level, int iolinkage,
                                    int ioout_level, int alermpresetsit, int mail, int snapshot,
                                    int record, int upload_interval, int schedule_enable,
                                    int schedule_sun_0, int schedule_sun_1, int schedule_sun_2,
                                    int schedule_mon_0, int schedule_mon_1, int schedule_mon_2,
                                    int schedule_tue_0, int schedule_tue_1, int schedule_tue_2,
                                    int schedule_wed_0, int schedule_wed_1, int schedule_wed_2,
                                    int schedule_thu_0, int schedule_thu_1, int schedule_thu_2,
                                    int schedule_fri_0, int schedule_fri_1, int schedule_fri_2,
                                    int schedule_sat_0, int schedule_sat_1, int schedule_sat_2,
                                    int voice_armed, int voice_sensitivity)
    {
        Log.i(TAG,"did:"+did+" motion_armed:"+motion_armed);
        int alarm=0;
        if (motion_armed==1)
        {
            alarm=1;
        }

        if (voice_armed==1)
        {
            alarm=1;
        }
        listAdapter.UpdateCameraAlarm(did,alarm);

        handler.sendEmptyMessage(20);
    }

    @Override
    public void callBackSetSystemParamsResult(String did, int paramType, int result)
    {
               // The result is not examined; the callback only triggers a list refresh.
               handler.sendEmptyMessage(21);
    }

    @Override
    public void callBackUserParams(String did, String user1, String pwd1,
                                   String user2, String pwd2, String user3, String pwd3)
    {
        // 更新用户权限
        listAdapter.updateUserAuthority(did, user3, pwd3);

    }

    /**
     * Position 0 is the header, which opens the add screen. The other positions map to index
     * position - 1. In edit mode a row opens AddCameraActivity with option 2 and the camera's
     * current values prefilled. Outside edit mode this method does nothing for rows.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        Log.i(TAG, "onItemClick " + position);
        int index = position - 1;
        if (position == 0)
        {
            Intent in = new Intent(IpcamClientActivity.this, AddCameraActivity.class);
            startActivity(in);
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            Log.d("tag", "header");
        }
        else if (isEdited && editAdapter != null)
        {
            CameraParamsBean bean = editAdapter.getItemCamera(index);
            String name = bean.getName();
            String did = bean.getDid();
            String user = bean.getUser();
            String pwd = bean.getPwd();

            Intent in = new Intent(IpcamClientActivity.this, AddCameraActivity.class);
            in.putExtra("camera_option", 2);
            in.putExtra("camera_name", name);
            in.putExtra("cameraid", did);
            in.putExtra("camera_user", user);
            in.putExtra("camera_pwd", pwd);

            startActivity(in);
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }
    }

    /**
     * Here position is used directly as the index, without the header offset. In edit mode this
     * opens the same modify screen as onItemClick.
     */
    public void showPlayView(int position) {
        if (isEdited) {

            CameraEditAdapter adapter = editAdapter;
            if (adapter != null) {
                CameraParamsBean bean = adapter.getItemCamera(position);
                String name = bean.getName();
                String did = bean.getDid();
                String user = bean.getUser();
                String pwd = bean.getPwd();

                Intent in = new Intent(IpcamClientActivity.this, AddCameraActivity.class);
                in.putExtra("camera_option", 2);
                in.putExtra("camera_name", name);
                in.putExtra("cameraid", did);
                in.putExtra("camera_user", user);
                in.putExtra("camera_pwd", pwd);

                startActivity(in);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        }
        else {
            CameraParamsBean bean = listAdapter.getOnItem(position);
            if (bean==null)
            {
                showToast(R.string.pppp_dev_type_unknown);
                return;
            }
            int status=bean.getStatus();

            // Status 5 is reported as an invalid id. Any status other than 2 counts as offline:
            // the camera is restarted if it has been inactive for more than 5000 ms, but the user
            // still gets the offline toast.
            if (status==5)
            {
                showToast(R.string.pppp_status_invalid_id);
            }
            else if (status!=2)
            {
                String did = bean.getDid();
                String user= bean.getUser();
                String pwd=bean.getPwd();
                BaseCamera camera=listCamera.getCamera(did);

                //5秒钟没处于活跃状态，就重连
                if (camera.getActivePeriod(5000)>5000)
                {
                    camera.Stop();
                    camera.Start();
                    camera.AddParamListener(ParamListener);
                }
                showToast(R.string.device_not_on_line);
            }
            else
            {
                String did = bean.getDid();

                String name = bean.getName();
                String user = bean.getUser();
                String pwd = bean.getPwd();

                int p2pMode = bean.getMode();

                // camera_type is put twice. The second putExtra replaces the first, so
                // PlayActivity receives the bean's mode rather than 1.
                Intent in = new Intent(IpcamClientActivity.this, PlayActivity.class);
                in.putExtra("camera_type", 1);
                in.putExtra("stream_type", 3);

                in.putExtra("camera_name", name);
                in.putExtra("cameraid", did);
                in.putExtra("camera_user", user);
                in.putExtra("camera_pwd", pwd);

                in.putExtra("camera_type", p2pMode);

                startActivityForResult(in, 2);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        }
    }

    /**
     * Opens LightActivity with the same extras as the player, but only for a camera with status 2;
     * a missing bean or any other status does nothing.
     */
    public void showLightView(int position) {
        CameraParamsBean bean = listAdapter.getOnItem(position);

        if (bean!=null) {
            int status = bean.getStatus();
            if (status == 2) {
                String did = bean.getDid();

                String name = bean.getName();
                String user = bean.getUser();
                String pwd = bean.getPwd();

                int p2pMode = bean.getMode();

                Intent in = new Intent(IpcamClientActivity.this, LightActivity.class);
                in.putExtra("camera_type", 1);
                in.putExtra("stream_type", 3);

                in.putExtra("camera_name", name);
                in.putExtra("cameraid", did);
                in.putExtra("camera_user", user);
                in.putExtra("camera_pwd", pwd);

                in.putExtra("camera_type", p2pMode);

                startActivityForResult(in, 2);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        }
    }

    /**
     * Blocks the calling thread: it spins until WifiCheckState returns 3, then sleeps 3 s before
     * reading the scan results. The SSIDs found are appended to wifiListString, which is cleared
     * at the start.
     */
    public void getWifiInfo()
    {
        wifiListString.clear();
        localWifiUtils.WifiOpen();
        localWifiUtils.WifiStartScan();

        while (localWifiUtils.WifiCheckState() != 3)
        {

            Log.i("WifiState", String.valueOf(localWifiUtils.WifiCheckState()));
        }

        try
        {
            Thread.sleep(3000);
        }
        catch (InterruptedException e)
        {

            e.printStackTrace();
        }

        wifiResultList = localWifiUtils.getScanResults();
        localWifiUtils.getConfiguration();

        if (wifiListString != null)
        {
            Log.i("WIFIButtonListener", "dataChange");
            scanResultToString(wifiResultList, wifiListString);

        }
    }

    /**
     * Appends to listStr without clearing it. The caller is responsible for emptying the list
     * first.
     */
    public void scanResultToString(List<ScanResult> listScan, List<String> listStr)
    {
        for (int i = 0; i < listScan.size(); i++)
        {
            ScanResult strScan = listScan.get(i);
            String str = strScan.SSID;
            if (str.contains(""))
            {
                listStr.add(str);

            }
        }
    }

    /**
     * Each search reply overwrites the static name and did here and in SettingAPWifiActivity, so
     * when several devices answer, the last reply wins. The reply is also added to the search
     * adapter.
     */
    @Override
    public void callBackSearchResultData(int cameraType, String strMac, String strName,
                                         String strDeviceID, String strIpAddr, int port) {

        strCamName = strName;
        strDID = strDeviceID;

        SettingAPWifiActivity.devCamName = null;
        SettingAPWifiActivity.devDID = null;

        SettingAPWifiActivity.devCamName = strName;
        SettingAPWifiActivity.devDID = strDeviceID;

        Log.v("strDIDtag", "");
        Log.v("strDIDtag", "" + strCamName + "strDID:ipc" + strDID);

        if (!listAdapterSearch.AddCamera(strMac, strName, strDeviceID))
        {
        }
    }

    /**
     * Returns whether the Wi-Fi network, as reported by ConnectivityManager, is connected. Other
     * network types do not count.
     */
    public boolean getWifiType() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return mWifi.isConnected();
    }

    /**
     * Blocking sequence for a camera in access-point mode. The bean's did is used as the SSID,
     * which is joined with an empty password if the phone is not already on it. A LAN search then
     * runs for 2 s on the port from resources, using the user saved in camera_info, and its result
     * arrives in strDID. After that, the Wi-Fi connection is checked and retried before the camera
     * is opened.
     */
    public void getDevInfo(CameraParamsBean bean)
    {

        String wifi_name = null;
        String wifi_pw = "";

        wifi_name = bean.getDid();
        localWifiUtils.WifiOpen();
        Log.v("strDIDtag", "Wifi=" + getWifiType() + localWifiUtils.getConnectedSSID());

        String nowWifiName = localWifiUtils.getConnectedSSID();

        if (nowWifiName.equals(wifi_name))
        {

        }
        else
        {
            Log.v("strDIDtag", "\ufffd\ufffd\ufffd\ufffd");
            MyWifiUtils.connectToWifi(wifi_name, wifi_pw);
            try
            {
                Thread.sleep(2000);
            }
            catch (InterruptedException e)
            {

                e.printStackTrace();
            }

        }
        Log.v("strDIDtag", "getWifiType:" + "====" + getWifiType() + localWifiUtils.getConnectedSSID());

        preference = getSharedPreferences("camera_info", Context.MODE_PRIVATE);

        String cameraUser = preference.getString("camera_user", "admin");

        String searchPort = getString(R.string.search_port);
        // The port is parsed from a string resource; a non-numeric value would throw
        // NumberFormatException.
        int port = Integer.parseInt(searchPort);

        NativeCaller.StartSearch(port, cameraUser);

        try
        {
            Thread.sleep(2000);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        NativeCaller.StopSearch();
        String camName = strCamName;
        String camDID = strDID;
        String strUser = strcamUser;
        Log.v("strDIDtag", "strName:" + camName + "strDID:" + camDID + "strUser:" + strUser + ""
                + strPwd);

        // tries 次数限制 防错
        boolean wifiConnected = getWifiType();
        // tries is counted before the check, so the loop breaks after the sixth attempt (6 > 5),
        // about 12 s at 2 s each. A phone that connects earlier leaves the loop straight away.
        int tries = 0;
        while (wifiConnected == false)
        {
            tries++;

            Log.v("strDIDtag", "strDID:" + "----" + camDID);
            MyWifiUtils.connectToWifi(wifi_name, wifi_pw);
            try
            {
                Thread.sleep(2000);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }

            wifiConnected = getWifiType();
            Log.v("strDIDtag", "getWifiType:" + "====" + wifiConnected);
            if (tries > 5)
            {
                break;
            }
        }
        if (wifiConnected)
        {

            if (camDID != null)
            {

                Log.v("strDIDtag", "strName:" + camName + "strDID:" + camDID + "strUser:" + strUser + ""
                        + strPwd);
                Log.v("strDIDtag", "strName:" + camName + "strDID:" + camDID + "strUser:" + strUser + ""
                        + strPwd);

                Log.v("strDIDtag", "" + wifi_name);

                NativeCaller.StopPPPP(camDID);
                // The old native session for the found did is stopped before a new one is started
                // with the fixed credentials and mode 6. The 2 s pause gives the connection time
                // to come up before the player opens.
                NativeCaller.StartPPPP(camDID, strUser, strPwd, 6);

                try
                {
                    Thread.sleep(2000);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                progressdlg.dismiss();

                Intent in = new Intent(IpcamClientActivity.this, PlayActivity.class);
                in.putExtra("camera_type", 1);

                in.putExtra("stream_type", 3);

                in.putExtra("camera_name", camName);
                in.putExtra("cameraid", camDID);
                in.putExtra("camera_user", strUser);
                in.putExtra("camera_pwd", strPwd);
                in.putExtra("camera_type", 1);

                startActivityForResult(in, 2);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

                strCamName = null;
                strDID = null;
            }
            else
            {
                // Wi-Fi is up but the search produced no did; message 0 only closes the progress
                // dialog.
                handler.sendEmptyMessage(0);
            }
        }
        else
        {
            handler.sendEmptyMessage(1);
        }
    }

    private Notification notification;
    private NotificationManager mCustomMgr;

    /**
     * For alarms, the camera's name is found by scanning the stored cameras and stopping at the
     * first did match. An unknown did returns null, with no log entry and no notification. A known
     * one is written to the alarm log with the phone's local time and posted under id 0, so each
     * alarm replaces the previous notification.
     */
    @SuppressWarnings("deprecation")
    private Notification getNotification(String str_content, String did, boolean alarm)
    {
        boolean found = false;

        CharSequence from = str_content;

        Date date = new Date();
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String str_time = f.format(date);

        PendingIntent contentIntent;
        mCustomMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (alarm)
        {
            Cursor cursor = helper.fetchAllCameras();// 查询数据库
            String camName = "";
            if (cursor != null)
            {
                while (cursor.moveToNext() && !found)
                {
                    String name = cursor.getString(1);
                    String id = cursor.getString(2);
                    Log.d("tag", "notification  name:" + name + "" + id);
                    if (did.equals(id))
                    {
                        camName = name;
                        found = true;
                    }
                }

                if (cursor != null)
                {
                    cursor.close();
                }
            }

            if (!found)
            {
                return null;
            }

            Log.d("tag", "alarm name:" + camName);
            helper.insertAlarmLogToDB(did, str_content, str_time);

            from = camName + " " + str_content;
            Intent intent = new Intent(IpcamClientActivity.this, AlarmLogActivity.class);
            intent.putExtra("cameraid", did);
            intent.putExtra("camera_name", camName);
            intent.putExtra("log_content", str_content);

            // The PendingIntent request code is fixed and FLAG_UPDATE_CURRENT is set, so every
            // alarm reuses one PendingIntent. Its extras are replaced by those of the newest
            // alarm.
            contentIntent = PendingIntent.getActivity(IpcamClientActivity.this,
                    R.drawable.app, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            notification = new Notification(R.drawable.app, from, System.currentTimeMillis());
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            RemoteViews views = new RemoteViews(IpcamClientActivity.this.getPackageName(),
                    R.layout.notification_layout);

            notification.contentIntent = contentIntent;
            notification.contentView = views;

            notification.contentView.setTextViewText(R.id.no_title, camName);
            notification.contentView.setTextViewText(R.id.no_content, str_content);
            notification.contentView.setTextViewText(R.id.no_time, str_time);
            notification.contentView.setImageViewResource(R.id.no_img, R.drawable.app);

            if (found)
            {
                notification.defaults = Notification.DEFAULT_ALL;
                mCustomMgr.notify(0, notification);
            }
        }
        else
        {
            from = getResources().getString(com.tutk.IOTC.R.string.app_name) + " " + str_content;

            Intent intent = new Intent(IpcamClientActivity.this, StartActivity.class);

            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);

            intent.setClass(IpcamClientActivity.this, StartActivity.class);
            contentIntent = PendingIntent.getActivity(IpcamClientActivity.this,
                    R.drawable.app, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            notification = new Notification(R.drawable.app, from, System.currentTimeMillis());
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            RemoteViews views = new RemoteViews(IpcamClientActivity.this.getPackageName(),
                    R.layout.notification_layout);

            notification.contentIntent = contentIntent;
            notification.contentView = views;

            notification.contentView.setTextViewText(R.id.no_title, getResources().getString(
                    com.tutk.IOTC.R.string.app_name));
            notification.contentView.setTextViewText(R.id.no_content, str_content);
            notification.contentView.setTextViewText(R.id.no_time, str_time);
            notification.contentView.setImageViewResource(R.id.no_img, R.drawable.app);
        }
        return notification;
    }

    /**
     * Enters edit mode in the same way as the edit button; the popup menu calls it.
     */
    public void EditDevice()
    {
        int count = listAdapter.getCount();
        if (count > 0)
        {
            addCameraListHeader.setPadding(0, addCameraListHeader.getHeight() * -1, 0, 0);
            addCameraListHeader.setVisibility(View.GONE);
            isEdited = true;
            delBottomLayout.setVisibility(View.VISIBLE);

            btnEdit.setText(getResources().getString(R.string.done));
            cameraListView.setAdapter(editAdapter);

        }
        else
        {
            showToast(R.string.main_plea_addcam);
        }
    }

    /**
     * Leaves edit mode in the same way as the edit button, but does nothing if edit mode is not
     * active.
     */
    public void EditFinish() {
        if (isEdited)
        {
            isEdited = false;
            addCameraListHeader.setPadding(0, addCameraListHeader.getHeight() * 1, 0, 0);
            addCameraListHeader.setVisibility(View.VISIBLE);
            delBottomLayout.setVisibility(View.GONE);

            btnEdit.setText(getResources().getString(R.string.main_edit));
            cameraListView.setAdapter(listAdapter);

            if (listAdapter.getCount() == 0) {
            }
        }
    }

    private void showPopupWindow(View view)
    {
        View contentView = LayoutInflater.from(this).inflate(R.layout.main_menu, null);
        // 设置按钮的点击事件
        final PopupWindow popupWindow = new PopupWindow(contentView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);

        popupWindow.setTouchable(true);

        popupWindow.setTouchInterceptor(new View.OnTouchListener()
        {

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {

                return false;
                // 这里如果返回true的话，touch事件将被拦截
                // 拦截后 PopupWindow的onTouchEvent不被调用，这样点击外部区域无法dismiss
            }
        });

        // 如果不设置PopupWindow的背景，无论是点击外部区域还是Back键都无法dismiss弹框
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        // 设置好参数之后再show
        popupWindow.showAsDropDown(view);

        TextView v = (TextView) contentView.findViewById(R.id.tv_edit);
        v.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                EditDevice();
                popupWindow.dismiss();
            }
        });
        // Each tap saves the setting at once and restarts a 5 s delay for notification_runnable.
        // removeCallbacks comes first, so several quick taps lead to a single run 5 s after the
        // last tap.
        final CheckBox cbx=(CheckBox)contentView.findViewById(R.id.cbx_notification);
        cbx.setChecked(Pub.get_event_notification(this));
        cbx.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Pub.set_event_event_notification(IpcamClientActivity.this,cbx.isChecked());
                handler.removeCallbacks(notification_runnable);
                handler.postDelayed(notification_runnable,5000);
            }
        });
    }

    /**
     * The menu key shows a confirmation dialog only when Pub asks for background running. The back
     * key is always consumed: it finishes the activity normally, or, in background mode,
     * broadcasts back instead of closing.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_MENU)
        {
            if (Pub.isNeedAppBackground())
            {
                showSureDialog(this);
            }
        }
        else if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (!Pub.isNeedAppBackground())
            {
                finish();
            }
            else
            {
                Intent intent = new Intent("back");
                sendBroadcast(intent);
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Sends the phone's time to the camera with NTP turned off. zone is the raw UTC offset in
     * seconds, without daylight saving, so UTC+8 gives 28800000 / 1000 = 28800. now is the epoch
     * time in seconds, cast to int.
     */
    private void checkDeviceAsPhoneTime(BaseCamera camera)
    {
        TimeZone tz=TimeZone.getDefault();
        int zone=tz.getRawOffset()/1000;
        java.util.Calendar calendar=java.util.Calendar.getInstance();
        int now=(int)(calendar.getTimeInMillis()/1000);

        DateBean dateBean=new DateBean();

        dateBean.setNtp_enable(0);
        dateBean.setNtp_ser(" ");
        dateBean.setNow(now);
        dateBean.setTz(zone);
        camera.setTimeParam(dateBean,null);
    }

    //添加闪帧设备
    private SearchBellUtil.IAddBellListener addBellListener=new SearchBellUtil.IAddBellListener() {

        @Override
        public void OnAdd(String did, String name, String user, String pwd) {
            addDevice(did,name,user,pwd);
        }
    };

    private Runnable notification_runnable=new Runnable() {

        @Override
        public void run() {
            if (Pub.get_event_notification(getApplicationContext()))
            {

            }
        }
    };
}
