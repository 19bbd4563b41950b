/*
 * Shows the events recorded on the first camera of the application's camera list as a grid, and
 * lets the user delete them or export them to the device. onCreate asks for event info and, on a
 * positive answer, for the event list; each request is re-sent every few seconds until its
 * callback arrives. onEvents turns valid events into beans, then works through the events without
 * a stored picture one at a time, from the end of _missEventPictures, each with its own retry. The
 * UI handler is the single point where loading ends and the edit buttons are wired. Exporting
 * records pauses picture fetching through _isDownRecord until the download task reports progress.
 */
package object.p2pwificam.clientActivity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fendavex.basecamera.ICamera;
import com.fendavex.camera.CameraApplication;
import com.fendavex.camera.EVBaseCamera;
import com.fendavex.struct.EVCommandDefs;
import com.fendavex.table.EventTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import object.easyview.idoorphone.R;
import object.p2pipcam.adapter.DroneGalleryAdapter;
import object.p2pipcam.bean.EventDetailBean;
import object.p2pipcam.utils.Pub;
import object.p2pipcam.utils.RecordDownTask;

public class DroneGalleryActivity extends BaseActivity {
    private final static String LOG_TAG = "DroneGallery";
    private EVBaseCamera _camera = null;
    private GridView _gridView = null;
    private ImageButton back = null;
    private View progressView = null;
    private View noView = null;
    private TextView downInfo = null;
    private Button button_edit = null;
    private Button button_delete = null;
    private Button button_export = null;
    private Button button_cancel = null;
    private DroneGalleryAdapter adapter;
    private OrientationEventListener mOrientationListener;
    /**
     * Decremented by StatusThread every 500 ms; the 50 set in onCreate reaches zero after about 25
     * seconds.
     */
    private int _get_events_idle_count = 0;
    private int event_count = 0;
    private int total_count = 0;
    /**
     * True from the start of the first event query until loading ends with message 1; onDestroy
     * checks it to tell whether a query was still open.
     */
    private boolean _get_event = false;
    /**
     * Milliseconds before an unanswered info or list query is sent again.
     */
    private final static int TIME_OUT = 4000;
    /**
     * Event indexes whose picture is not stored yet; getMissEventPicture always requests the last
     * entry, so the list is consumed from the end.
     */
    private List<Integer> _missEventPictures = new ArrayList<Integer>();
    /**
     * Beans of the events in _missEventPictures, keyed by event index, so a picture reply can
     * update the right grid item.
     */
    private Map<Integer, EventDetailBean> _mapBean = new HashMap<Integer, EventDetailBean>();
    private boolean isReverseLandscape = false;  //是否反转角度
    /**
     * While true, getMissEventPicture stops fetching, so record downloads do not compete with
     * picture requests.
     */
    private boolean _isDownRecord = false;
    private boolean _isGetPicture = false;
    /**
     * Set in onPause; blocks the grid refresh after each picture reply.
     */
    private boolean _isPause = false;
    private boolean _isGetEventInfo = false;
    private boolean _isGetEventList = false;
    /**
     * Set once the picture queue is empty; until then the edit button does nothing.
     */
    private boolean _isGetPictureFinish = false;
    private List<EventDetailBean> _listEventDetail = null;

    /**
     * Retry for the info query: queryEventInfo posts it and it calls queryEventInfo again, so the
     * query repeats every TIME_OUT until onEventInfo clears the flag.
     */
    Runnable runnable_queryEventInfo = new Runnable() {
        public void run() {

            if (_isGetEventInfo) {
                queryEventInfo();
            }
        }
    };
    Runnable runnable_queryEventList = new Runnable() {
        public void run() {

            if (_isGetEventList) {
                queryEventList();
            }
        }
    };


    /*
         * 获取事件信息回调函数
         */
    private ICamera.IRespondListener onEventInfo = new ICamera.IRespondListener() {

        @Override
        public void OnRespondResult(ICamera camera, int cmd, int result) {

            Log.i("Event", String.format("onEventInfo cmd: %d result:%d ", cmd, result));
            // The camera may still answer a query of a screen already left.
            if (isDestroyed())
                return;

            // Cancels the pending retry and clears its flag, so the query is not re-sent after an
            // answer.
            handler.removeCallbacks(runnable_queryEventInfo);
            _isGetEventInfo = false;

            // A positive result moves on to the event list; otherwise loading ends through message
            // 1, which shows the empty view when the adapter holds nothing.
            if (result > 0) {
                //查询事件列表

                queryEventList();
            } else {
                _get_event = false;
                Log.i("Event", String.format("onEventInfo no tf"));
                handler.sendEmptyMessage(1);
            }
        }


    };
    /*
         * 获取事件列表回调函数
         */

    private ICamera.IRespondListener onEvents = new ICamera.IRespondListener() {

        @Override
        public void OnRespondResult(ICamera camera, int cmd, int result) {

            Log.i("Event", String.format("onEventList cmd: %d result:%d ", cmd, result));
            if (isDestroyed())
                return;

            handler.removeCallbacks(runnable_queryEventList);
            _isGetEventList = false;

            // Keeps valid events that either have no record index or whose start and end times
            // differ; e.g. record 3 from 100 to 100 is skipped, record 3 from 100 to 130 and
            // record 0 from 100 to 100 are kept.
            for (EVCommandDefs.Event event : _camera.GetEvents()) {
                if (event.is_valid == 1
                        && (event.record_index <= 0 || event.event_time != event.value)) {
                    EventDetailBean bean = new EventDetailBean(_camera.getID(), _camera.GetEventFileID());
                    bean.setDid(_camera.getID());
                    bean.setEventType(event.event_type);
                    bean.setEventTime(event.event_time);
                    bean.setEndTime(event.value);
                    bean.setRecordIndex(event.record_index);
                    bean.setEventIndex(event.index);

                    // A picture already stored in the event table is used directly and needs no
                    // download.
                    String picPath = EventTable.getInstance(Pub.getContext()).getPicturePath(_camera.GetEventFileID(), _camera.getID(), event.index);
                    if (picPath != null) {
                        bean.setHavePicture(1);
                        bean.setPicturePath(picPath);

                    } else {
                        // Without a stored picture, the bean gets the path the camera will write
                        // to, and the event is queued for fetching.
                        bean.setPicturePath(_camera.getPicturePath(event));

                        _missEventPictures.add(event.index);
                        _mapBean.put(event.index, bean);
                    }

                    // Inserting at position 0 puts the list in the reverse of the order GetEvents
                    // returns.
                    _listEventDetail.add(0, bean);
                    event_count++;
                }

            }

            // The picture chain starts only after every bean exists, because replies look beans up
            // in _mapBean.
            getMissEventPicture();

            total_count = result;

            handler.sendEmptyMessage(1);

        }

    };

    /**
     * Retry for a picture request, posted with an 8000 ms delay; it repeats the request for the
     * same last queued index while _isGetPicture stays true.
     */
    Runnable runnable_getMissEventPicture = new Runnable() {
        public void run() {

            if (_isGetPicture) {
                getMissEventPicture();
            }
        }
    };


    private ICamera.IRespondListener onEventPicture = new ICamera.IRespondListener() {

        @Override
        public void OnRespondResult(ICamera camera, int cmd, int result) {
            if (isDestroyed())
                return;

            handler.removeCallbacks(runnable_getMissEventPicture);
            _isGetPicture = false;

            // cmd 0 drops the last queued index, the one just requested, without touching its
            // bean, and moves on to the next.
            if (cmd == 0) {
                int count = _missEventPictures.size();
                _missEventPictures.remove(count - 1);

                getMissEventPicture();

            } else {

                // Otherwise result carries the event index; a reply for an index no longer queued
                // neither updates a bean nor requests the next picture.
                int index = _missEventPictures.indexOf(result);
                Log.i("Event", String.format("_missEventPictures remove %d index:%d ", index, result));

                if (index >= 0) {

                    EventDetailBean bean = _mapBean.get(result);

                    // The path is read again from the event table, so the bean is marked as having
                    // a picture only if the table now holds one.
                    String picPath = EventTable.getInstance(Pub.getContext()).getPicturePath(_camera.GetEventFileID(), _camera.getID(), result);
                    if (picPath != null) {
                        bean.setHavePicture(1);
                        bean.setPicturePath(picPath);
                    }

                    _missEventPictures.remove(index);
                    getMissEventPicture();

                }

                // Message 2 only refreshes the grid, so it is skipped while the screen is paused.
                if (!_isPause)
                    handler.sendEmptyMessage(2);
            }

        }


    };

    private final String IMAGE_TYPE = "image/*";
    private final int IMAGE_CODE = 0;

    private View.OnClickListener onEditClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.button_edit:
                    // Selection mode opens only after all missing pictures are handled, so
                    // selected beans carry their final picture paths.
                    if (_isGetPictureFinish) {
                        button_edit.setVisibility(View.GONE);
                        button_delete.setVisibility(View.VISIBLE);
                        button_export.setVisibility(View.VISIBLE);
                        button_cancel.setVisibility(View.VISIBLE);
                        adapter.setCanSel(true);
                    }
                    break;
                case R.id.button_delete:
                    // The selected ids are captured before the dialog, so the positive button
                    // deletes what was selected when delete was pressed.
                    final int[] data = adapter.getSelected();
                    AlertDialog.Builder builder = new AlertDialog.Builder(DroneGalleryActivity.this);
                    builder.setMessage(R.string.confirm_delete);
                    builder.setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            // Deletes on the camera first, then removes the items from the
                            // adapter, leaves selection mode and refreshes through message 1.
                            if (data.length > 0)
                                _camera.delEvents(data, null);
                            adapter.delSelected();
                            button_edit.setVisibility(View.VISIBLE);
                            button_delete.setVisibility(View.GONE);
                            button_export.setVisibility(View.GONE);
                            button_cancel.setVisibility(View.GONE);
                            adapter.setCanSel(false);
                            handler.sendEmptyMessage(1);
                        }

                    });
                    builder.setNegativeButton(R.string.str_no, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                        }

                    });
                    // With nothing selected the dialog is not shown and the press has no effect.
                    if (data.length > 0)
                        builder.show();
                    break;

                case R.id.button_export:

                    List<EventDetailBean> beans = adapter.getSelectedBeans();
                    button_edit.setVisibility(View.VISIBLE);
                    button_delete.setVisibility(View.GONE);
                    button_export.setVisibility(View.GONE);
                    button_cancel.setVisibility(View.GONE);
                    adapter.setCanSel(false);

                    int count = 0;

                    for (EventDetailBean bean : beans) {

                        int index = bean.getRecordIndex();

                        // Queue a download only for a record index > 0 (the listing takes 0 for no
                        // record) with no local copy. Anything else is only handed to the media
                        // scanner by its picture path.
                        if (index > 0 && bean.getHaveLocalVideo() == 0) {
                            _isDownRecord = true;
                            RecordDownTask.getInstance().Add(bean.getDid(), index);
                            count++;
                        } else {
                            String strPath = bean.getPicturePath();
                            if (strPath != null) {
                                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,Uri.parse("file://" + strPath)));

                            }
                        }
                    }

                    // Only queued downloads need the rest; media-scan broadcasts finish on their
                    // own.
                    if (count > 0) {
                        // Edit mode is disabled during the download; message 10 wires it again.
                        button_edit.setOnClickListener(null);
                        RecordDownTask.getInstance().SetFinishListener(
                                new RecordDownTask.IRecordDownListener() {

                                    @Override
                                    public void OnProgress(RecordDownTask.TaskItem item) {
                                        // Each progress report posts message 10, which re-enables
                                        // editing and resumes picture fetching.
                                        handler.sendEmptyMessage(10);
                                    }

                                    @Override
                                    public void OnFinish(final String did,
                                                         final String fileName) {

                                    }

                                });

                        // A picture request still in flight delays the download start; mHandler
                        // checks again every second.
                        if (_isGetPicture) {
                            mHandler.sendEmptyMessageDelayed(1, 1000);

                        } else {
                            RecordDownTask.getInstance().Start(DroneGalleryActivity.this);
                        }
                    }
                    break;
                case R.id.button_cancel:
                    button_edit.setVisibility(View.VISIBLE);
                    button_delete.setVisibility(View.GONE);
                    button_export.setVisibility(View.GONE);
                    button_cancel.setVisibility(View.GONE);
                    adapter.setCanSel(false);
                    break;

                default:
                    break;
            }
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(LOG_TAG, "=========onCreate=========");
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.drone_gallery);
        // The starting landscape side follows Pub.isReverseLandscape; the orientation listener can
        // flip it later.
        if (Pub.isReverseLandscape()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        CameraApplication app = (CameraApplication) getApplication();
        // Only the first camera of the list is used; when it is null no query is sent and the
        // progress view is hidden.
        _camera = app.getCameraList().getCamera(0);
        back = (ImageButton) this.findViewById(R.id.back);
        _gridView = (GridView) this.findViewById(R.id.gridview);
        progressView = this.findViewById(R.id.progressLayout);
        noView = this.findViewById(R.id.noavailableLayout);
        downInfo = (TextView) this.findViewById(R.id.tv_downinfo);
        button_edit = (Button) this.findViewById(R.id.button_edit);
        button_delete = (Button) this.findViewById(R.id.button_delete);
        button_export = (Button) this.findViewById(R.id.button_export);
        button_cancel = (Button) this.findViewById(R.id.button_cancel);

        _isGetPictureFinish = false;

        if (_camera != null) {
            _listEventDetail = _camera.getEventDetailList();
            adapter = new DroneGalleryAdapter(this, _listEventDetail);
            _gridView.setAdapter(adapter);

            noView.setVisibility(View.GONE);

            // Resets the idle countdown and the count of kept events before the first query.
            _get_events_idle_count = 50;
            event_count = 0;

            //查询事件信息
            queryEventInfo();

            _get_event = true;

            adapter.notifyDataSetChanged();
        } else {
            _get_event = false;
            progressView.setVisibility(View.GONE);
        }

        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                DroneGalleryActivity.this.finish();
            }
        });
        new StatusThread().start();
        startOrientationChangeListener();
    }

    /**
     * 查询事件信息
     */
    private void queryEventInfo() {
        // The flag is set before the request so the posted retry stays active until onEventInfo
        // clears it.
        _isGetEventInfo = true;
        _camera.queryEventInfo(onEventInfo);
        handler.postDelayed(runnable_queryEventInfo, TIME_OUT);
    }

    /**
     * 查询事件列表
     */
    private void queryEventList() {
        _isGetEventList = true;
        // The list query follows the same retry pattern as the info query, reset by onEvents.
        _camera.queryEventList(0, 100000, onEvents);
        handler.postDelayed(runnable_queryEventList, TIME_OUT);
    }

    /**
     * 下载图片
     */
    private void getMissEventPicture() {

        // A running record download suspends the chain; message 10 calls this method again to
        // resume it.
        if (_isDownRecord) {
            _isGetPicture = false;

        } else {
            if (_missEventPictures.size() > 0) {
                _isGetPicture = true;
                int count = _missEventPictures.size();
                // Takes the last queued index; both the reply handler and the cmd 0 path remove
                // from the end of the list.
                int index = _missEventPictures.get(count - 1);

                EventDetailBean bean = _mapBean.get(index);

                _camera.queryEvent(index, bean.getPicturePath(), onEventPicture);
                handler.postDelayed(runnable_getMissEventPicture, 8000);

            } else {
                _isGetPicture = false;
                Log.i("Event", String.format("get event picture finish! "));
                // An empty queue ends the chain: items become clickable and edit mode is allowed.
                adapter.setCanClick();
                _isGetPictureFinish = true;
            }

        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(LOG_TAG, "===onResume===");

        _isPause = false;

        // Attaches the adapter again, as onPause may have detached it.
        _gridView.setAdapter(adapter);
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        _isPause = true;

        // The adapter stays attached during a download so progress keeps updating the grid.
        // onResume attaches it again.
        if (!RecordDownTask.getInstance().isDownloading())
            _gridView.setAdapter(null);

        Log.v(LOG_TAG, "===onPause===");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(LOG_TAG, "onDestroy=========");

        // Still true only when loading never ended, so the camera gets a searchEvents call before
        // its listeners are cleared.
        if (_get_event) {
            _camera.searchEvents(-10000, 0, null);
        }
        _isDownRecord = false;
        // The download queue and its listener are cleared so no progress callback reaches this
        // finished screen.
        RecordDownTask.getInstance().Clear();
        RecordDownTask.getInstance().SetFinishListener(null);

        if (adapter != null)
            adapter.Clear();

        if (_camera != null)
            _camera.clearListener();
        _isDownRecord = false;
        RecordDownTask.getInstance().Clear();
        // Drops pending retries and messages so none run after destruction.
        handler.removeCallbacksAndMessages(null);
        mOrientationListener.disable();
        _gridView.setAdapter(null);
        adapter = null;

    }

    /**
     * 加速度传感器监测方向
     */
    private final void startOrientationChangeListener() {
        mOrientationListener = new OrientationEventListener(this) {

            // Flips to reverse landscape for rotations 45 to 135 and back for 225 to 315;
            // isReverseLandscape makes each flip happen once per side instead of on every sensor
            // reading.
            public void onOrientationChanged(int rotation) {
                if (((rotation >= 45) && (rotation <= 135))
                        && (!isReverseLandscape)) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    isReverseLandscape = true;
                }
                if (((rotation >= 225) && (rotation <= 315))
                        && (isReverseLandscape)) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    isReverseLandscape = false;
                }
            }

        };
        mOrientationListener.enable();
    }

    class ItemClickListener implements AdapterView.OnItemClickListener {

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            HashMap<String, Object> item = (HashMap<String, Object>) parent.getItemAtPosition(position);
        }
    }

    /**
     * 通过线程不断循环递减空闲计数
     */
    class StatusThread extends Thread {
        public StatusThread() {
        }

        public void run() {
            super.run();
            // Runs until the activity is destroyed, ticking every 500 ms.
            while (!isDestroyed()) {
                if (_get_events_idle_count > 0) {
                    _get_events_idle_count--;
                    if (_get_events_idle_count == 0) {

                    }
                }

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {

            super.handleMessage(msg);
            switch (msg.what) {
                // Ends loading: hides the progress view, shows the empty view when there are no
                // items, otherwise wires all four edit buttons and shows the item count.
                case 1:
                    _get_event = false;
                    progressView.setVisibility(View.INVISIBLE);
                    adapter.notifyDataSetChanged();
                    Log.i("Event", String.format("adapter count: %d ", adapter.getCount()));
                    if (adapter.getCount() == 0) {
                        noView.setVisibility(View.VISIBLE);
                    } else {
                        button_edit.setOnClickListener(onEditClick);
                        button_delete.setOnClickListener(onEditClick);
                        button_export.setOnClickListener(onEditClick);
                        button_cancel.setOnClickListener(onEditClick);
                        downInfo.setVisibility(View.VISIBLE);

                        String str = String.format(" %d ", _listEventDetail.size());
                        downInfo.setText(str);
                    }
                    break;
                case 2:
                    adapter.notifyDataSetChanged();
                    break;
                // Sent on download progress; clearing _isDownRecord lets getMissEventPicture
                // continue the picture queue.
                case 10:
                    button_edit.setOnClickListener(onEditClick);
                    _isDownRecord = false;
                    getMissEventPicture();
                    break;
                // Shows kept events against the count returned by the list query, e.g. " 12 / 40
                // ".
                case 20:
                    String str = String.format(" %d / %d ", event_count, total_count);
                    downInfo.setText(str);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Separate handler for the one-second polling that starts the record download once no picture
     * request is in flight.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // A picture reply clears _isGetPicture, and with _isDownRecord set the next
                    // getMissEventPicture call keeps it false, so polling ends and the download
                    // starts.
                    if (_isGetPicture) {
                        mHandler.sendEmptyMessageDelayed(1, 1000);

                    } else {
                        RecordDownTask.getInstance().Start(DroneGalleryActivity.this);
                    }
                    break;
            }
        }

        ;
    };

}
