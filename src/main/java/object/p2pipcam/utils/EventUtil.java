/*
 * Runs a chain of camera queries on one Handler to sync recorded events. It first asks for event
 * info, then requests event lists in batches from the index after the last one stored, and then
 * downloads pictures one at a time for events that have none. Each step waits and retries every 2
 * s while the camera is streaming video, and each camera response triggers the next step, which
 * reports progress and the end through EventQueryUtil. Stop sets _stop, which the later steps
 * check, and drops any pending retries.
 */
package object.p2pipcam.utils;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.fendavex.basecamera.ICamera;
import com.fendavex.camera.EVBaseCamera;
import com.fendavex.common.WifiUtils;
import com.fendavex.table.EventIndexTable;
import com.fendavex.table.EventTable;

import java.util.List;

public class EventUtil {
    private EVBaseCamera _camera=null;
    private Context _context=null;

    /**
     * Event indices that still need a picture; the head entry is the one being downloaded, and
     * each response removes it.
     */
    private List<Integer> _noPictureList = null;

    /**
     * Picture responses received in the current download run, used to cap downloads when not on
     * WiFi.
     */
    private int _downPictureCount=0;
    private boolean _firstRun=false;
    private boolean _stop=false;
    private int _total=0;

    public EventUtil(Context context, EVBaseCamera camera)
    {
        _context=context;
        _camera=camera;
    }

    private Handler handler = new Handler();
    /**
     * The first query goes out after 3 s; with firstRun set, the response only records the index
     * and does not fetch lists or pictures.
     */
    public void QueryEvent(boolean firstRun)
    {
        _firstRun=firstRun;
        handler.postDelayed(runnable_queryEventInfo,3000);
    }

    /** Ends the chain: nothing more is queried. */
    public void Stop()
    {
        _stop=true;
        // Passing null removes every pending runnable and message posted to this handler,
        // including the 2 s retries.
        handler.removeCallbacksAndMessages(null);
    }

    Runnable runnable_queryEventInfo=new Runnable() {
        @Override
        public void run() {
            queryEventInfo(); // 查询事件信息
        }
    };

    private void queryEventInfo()
    {
        // While video is streaming, the info query is postponed in 2 s steps until streaming
        // stops.
        if(_camera.isStartVideo())
            handler.postDelayed(runnable_queryEventInfo,2000);
        else
            _camera.queryEventInfo(onEventInfo);
    }
    private ICamera.IRespondListener onEventInfo=new ICamera.IRespondListener() {
        @Override
        public void OnRespondResult(ICamera camera, int cmd, int result) {
            Log.i("Event",String.format("onEventInfo cmd: %d result:%d ",cmd,result));

            // Drops a retry that may still be pending, so no second info query follows this
            // response.
            handler.removeCallbacks(runnable_queryEventInfo);
            if(_firstRun)
            {
                EVBaseCamera evCamera = (EVBaseCamera) camera;
                EventIndexTable.getInstance(Pub.getContext()).updateIndex(camera.getID(),evCamera.GetEventFileID(),evCamera.getEventIndex());
                EventQueryUtil.onFinish(camera.getID(),0);
            }
            else {
                // A result of zero or less is passed to onFinish as it is, and no list or picture
                // is queried.
                if(result<=0) {
                    Log.i("Event",String.format("onEventInfo no tf"));
                    EventQueryUtil.onFinish(camera.getID(),result);
                }
                else
                {
                    _total=result;
                    EVBaseCamera evCamera = (EVBaseCamera) camera;
                    int index = EventIndexTable.getInstance(Pub.getContext()).getLastIndex(camera.getID(),evCamera.GetEventFileID());

                    // Example: with 1000 events and a stored last index of 500, listing starts at
                    // 501; a stored index of 999 gives 1000, which is not below 1000, so it goes
                    // straight to pictures.
                    ++index;
                    Log.i("Event",String.format("ready queryEventList %d -> %d",index,result));
                    if(index<result)
                    {
                        // Caps the backlog at the newest 200: starting at 501 of 1000 is raised to
                        // 800.
                        if(index<result-200) // 只查询200条
                            index=result-200;
                        queryEventList(index);
                    }
                    else
                        queryEvent();
                }
            }
        }
    };


    private void queryEventList(int index)
    {
        // Each request asks for the range index to index + 30, and the response decides where the
        // next batch starts.
        if(!_stop && _camera.isOnline())
        {
            if (_camera.isStartVideo()) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        queryEventList(index); // 重复查询
                    }
                }, 2000);
            } else
                _camera.queryEventList(index, index + 30, onEventList);
        }
    }
    private ICamera.IRespondListener onEventList=new ICamera.IRespondListener() {
        @Override
        public void OnRespondResult(ICamera camera, int cmd, int result) {
            Log.i("Event",String.format("onEventList cmd: %d result:%d ",cmd,result));

            EventQueryUtil.onEventList(camera.getID(),result);
            // The response's cmd is taken as the last index received and result as the total, so
            // listing continues from cmd + 1 until it reaches the total.
            if(cmd+1<result)
                queryEventList(cmd+1);
            else
                queryEvent();
        }
    };

    private void queryEvent()
    {
        if(!_stop && _camera.isOnline()) {
            if (_camera.isStartVideo()) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        queryEvent(); // 重复查询
                    }
                }, 2000);
            } else {
                // Up to 50 pictures are queued on WiFi and 5 otherwise, taken from the events that
                // have no picture yet.
                int downCount=50;
                if(!WifiUtils.checkWifiConnection(_context))
                    downCount=5;  // 4G状态一次只下载5条数据

                _noPictureList = EventTable.getInstance(Pub.getContext()).lastNoPictures(_camera.getID(), _camera.GetEventFileID(), downCount);

                _downPictureCount = 0;
                queryEventPicture();
            }
        }
    }

    private ICamera.IRespondListener onEvent=new ICamera.IRespondListener() {
        @Override
        public void OnRespondResult(ICamera camera, int cmd, int result) {
            Log.i("Event",String.format("onEvent cmd: %d result:%d ",cmd,result));

            // Counted before the next request, so off WiFi the check in queryEventPicture ends the
            // run once three responses are in.
            _downPictureCount++;

            // The head index is reported with its stored picture path and removed, so the next
            // request moves on to the following event.
            if(_noPictureList.size()>0) {
                int index=_noPictureList.remove(0);
                EventQueryUtil.onEvent(camera.getID(),index,EventTable.getInstance(Pub.getContext()).getPicturePath(_camera.GetEventFileID(),camera.getID(),index));
            }
            queryEventPicture();
        }
    };

    private void queryEventPicture()
    {
        if(!_stop && _camera.isOnline()) {
            // Finishing with _total reports the total event count from the info query, not the
            // number of pictures downloaded.
            if(_noPictureList.size()==0){
                EventQueryUtil.onFinish(_camera.getID(),_total);
                return; // 下载完毕
            }
            // 非WiFi网络下最多下载3张图片
            if (!WifiUtils.checkWifiConnection(_context) && _downPictureCount > 2) {
                EventQueryUtil.onFinish(_camera.getID(),_total);
                return;
            }
            // This retry goes back through queryEvent, so the list is reloaded and the download
            // count starts again from 0.
            if (_camera.isStartVideo()) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        queryEvent(); // 重复查询
                    }
                }, 2000);
            } else {
                // The index stays in the list until onEvent removes it, so a response always
                // refers to the head entry.
                int index=_noPictureList.get(0);
                _camera.queryEvent(index,null,onEvent);
            }
        }
    }
}
