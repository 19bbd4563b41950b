/*
 * Backs a list of camera event rows, each bound to an EventDetailBean that supplies its time,
 * event text, thumbnail, record period and local-video flag. The hosting activity fills the list
 * through setList or addAlarmLog, and the editing methods flip per-bean selection flags or remove
 * beans before calling notifyDataSetChanged. getView binds each recycled row and installs its
 * click handlers: the thumbnail opens ShowEventPictureActivity or, when no picture is stored yet,
 * asks the camera for the event and polls for the file; the play button opens local or remote
 * playback; the download button queues the record with RecordDownTask. Download progress comes
 * back through each ViewHolder's listener, which marks matching beans as holding a local video and
 * refreshes the list on the UI thread.
 */
package object.p2pipcam.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fendavex.basecamera.ICamera;
import com.fendavex.camera.CameraApplication;
import com.fendavex.common.WifiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import object.easyview.idoorphone.R;
import object.p2pipcam.bean.EventDetailBean;
import object.p2pipcam.utils.Pub;
import object.p2pipcam.utils.RecordDownTask;
import object.p2pwificam.clientActivity.MediaViewerActivity;
import object.p2pwificam.clientActivity.PlayBackActivity;
import object.p2pwificam.clientActivity.ShowEventPictureActivity;

public class EventDetailAdapter extends BaseAdapter {

    /**
     * Kept as an Activity rather than a plain Context because the handlers call startActivity,
     * runOnUiThread and overridePendingTransition on it.
     */
    private Activity context;
    /**
     * Replaced by the caller's own list in setList, so edits made here also change that list.
     */
    private List<EventDetailBean> arrayList = new ArrayList<EventDetailBean>();
    private LayoutInflater inflater;

    public EventDetailAdapter(Activity context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return arrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    /**
     * Turns selection mode on or off for every bean. While it is on, each row shows its select
     * mark and a thumbnail tap toggles selection instead of opening the viewer.
     */
    public void setCanSel(boolean can) {
        for(EventDetailBean bean : arrayList)
            bean.setCanSel(can);
        notifyDataSetChanged();
    }

    public void selectAll() {
        for(EventDetailBean bean : arrayList)
           bean.setSelected(true);
        notifyDataSetChanged();
    }
    /**
     * Inverts each bean's flag independently, so a list with two of five selected ends with the
     * other three selected.
     */
    public void reverseSelect() {
        for(EventDetailBean bean : arrayList) {
            if(bean.isSelected())
                bean.setSelected(false);
            else
                bean.setSelected(true);
        }
        notifyDataSetChanged();
    }

    public void delSelected() {
        // Selected beans are collected first and removed in a second loop, because removing from
        // arrayList inside its own for-each loop would throw ConcurrentModificationException.
        List<EventDetailBean> list = new ArrayList<EventDetailBean>();
        for(EventDetailBean bean : arrayList) {
            if(bean.isSelected()) {
                list.add(bean);
            }
        }
        for(EventDetailBean bean : list) {
            bean.removePicture();
            bean.remove();
            arrayList.remove(bean);
        }
        notifyDataSetChanged();
    }

    /**
     * Removes up to num beans from the end, stopping early once the list is empty. For example,
     * num 5 on three items removes all three. A num of zero or less removes nothing but still
     * refreshes the list.
     */
    public void removeLast(int num) {

        for(int i = 0 ; i< num ;i++) {
            int n = arrayList.size() ;
            if(n == 0)
                break;
            EventDetailBean bean = arrayList.get(n-1);
            bean.removePicture();
            bean.remove();
            arrayList.remove(bean);
        }
        notifyDataSetChanged();
    }

    /**
     * Does not call notifyDataSetChanged, and neither does addAlarmLog or clear, so the caller
     * must refresh the list after these.
     */
    public void setList(List<EventDetailBean> list) {
        this.arrayList = list;
    }

    public void addAlarmLog(EventDetailBean alarmLogBean) {
        arrayList.add(alarmLogBean);
    }

    public void clear(){
        arrayList.clear();
    }
    /**
     * Unlike clear, calls remove on each bean before dropping it from the list.
     */
    public void removeAll() {
      for(EventDetailBean bean : arrayList) {
          bean.remove();
      }
      arrayList.clear();
    }

    /**
     * Builds the same path, status, video and time map for each bean that the thumbnail poller
     * below builds for a single picture.
     */
    private ArrayList<Map<String, Object>> getPictureList() {
        ArrayList<Map<String, Object>> arrayPicture = new ArrayList<Map<String, Object>>();
        for (EventDetailBean bean : arrayList) {
            String pic = bean.getPicturePath();
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("path", pic);
            map.put("status", 0);
            map.put("video", bean.getVideoPath());
            map.put("time", bean.getTimeText());
            arrayPicture.add(map);
        }
        return arrayPicture;
    }

    @Override
    public View getView(int position , View convertView, ViewGroup parent) {

        final EventDetailBean bean;
        ViewHolder holder = null;

        // A row is inflated only when there is no view to recycle; its looked-up views are cached
        // in the tag so later binds skip findViewById.
        if(convertView == null) {

            convertView = inflater.inflate(R.layout.event_detail_listitem, null);
            holder = new ViewHolder();
            holder.eventTime =(TextView) convertView.findViewById(R.id.event_detail_time);
            holder.eventType = (TextView) convertView.findViewById(R.id.event_detail_type);
            holder.record_info = convertView.findViewById(R.id.record_info);
            holder.ivSelect = (ImageView)convertView.findViewById(R.id.select);
            holder.ivPicture = (ImageView) convertView.findViewById(R.id.event_detail_pic);
            holder.record_period = (TextView) convertView.findViewById(R.id.record_period);
            holder.ivPlay = (ImageView) convertView.findViewById(R.id.event_detail_play);
            holder.ivDown = (ImageView)convertView.findViewById(R.id.event_detail_down);
            holder.down_info = convertView.findViewById(R.id.down_info);
            holder.down_text = (TextView)convertView.findViewById(R.id.down_info_text);
            holder.down_percent = (TextView)convertView.findViewById(R.id.down_info_percent);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        // Every view below is reset on each bind, because a recycled row still carries the
        // previous bean's visibility, images and listeners.
        bean = arrayList.get(position);
        holder.eventTime.setText(bean.getTimeText());
        holder.eventType.setText(bean.getEventText());

        Bitmap bmp = bean.getBitmap(4);
        if(bmp != null) {
            holder.ivPicture.setVisibility(View.VISIBLE);
            holder.ivPicture.setImageBitmap(bmp);
            holder.ivPicture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In selection mode the thumbnail acts as a second select toggle and redraws
                    // all rows.
                    if(bean.isCanSel()) {
                        if(bean.isSelected())
                            bean.setSelected(false);
                        else
                            bean.setSelected(true);
                        notifyDataSetChanged();
                    } else {
                        // Sends the row's position in the full list and no "list" extra, unlike
                        // the single-picture launch in showPicture.
                        Intent intent = new Intent(context, ShowEventPictureActivity.class);
                        intent.putExtra("did", bean.getDid());
                        intent.putExtra("date","2015-05-15");
                        intent.putExtra("position", position);
                        intent.putExtra("camera_name", " ");
                        context.startActivity(intent);
                    }
                }
            });
        } else {

            // With no stored bitmap, the default image is shown and a tap asks the camera for this
            // event's picture.
            holder.ivPicture.setVisibility(View.VISIBLE);
            holder.ivPicture.setImageResource(R.drawable.picture_default);
            holder.ivPicture.setOnClickListener(new  View.OnClickListener() {
                // The handler and retry counter belong to this listener. Each bind creates a new
                // listener, so every row polls on its own.
                Handler handler = new  Handler();
                int count = 0;

                @Override
                public void onClick(View v) {
                    CameraApplication app =  (CameraApplication)context.getApplication();
                    ICamera camera = app.getCameraList().getCamera(bean.getDid());
                    // The camera is looked up by the bean's did in the application's camera list;
                    // if it is not found, the tap does nothing.
                    if(camera != null ) {
                        camera.queryEvent(bean.getEventIndex(), null, null);
                        // Resetting count gives every tap a fresh retry budget.
                        count = 0;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showPicture();
                            }}, 1000);
                    }
                }

                void showPicture() {
                    String localPicturePath = bean.getPicturePath(true);
                    if(localPicturePath == null) {
                        // Post-increment lets the checks at count 0 through 4 retry. Trace: the
                        // first check runs at 1 s with count 0, and retries follow each second
                        // until the check at 6 s sees count 5 and stops, giving six checks in all.
                        if(count++ <= 4) {
                            Log.i("Event", "No picture:" + count);
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showPicture();
                                }
                            }, 1000);
                        }
                    } else {
                        // Wraps the one picture in a single-entry list, so the viewer opens at
                        // position 0.
                        ArrayList<Map<String, Object>> arrayPicture = new ArrayList<Map<String, Object>>();
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("path", localPicturePath);
                        map.put("status", 0);
                        map.put("time", bean.getTimeText());
                        map.put("video",bean.getVideoPath());
                        arrayPicture.add(map);
                        Intent intent = new Intent(context, ShowEventPictureActivity.class);
                        intent.putExtra("did", bean.getDid());
                        intent.putExtra("list", arrayPicture);
                        intent.putExtra("date", "2015-05-15");
                        intent.putExtra("position", 0);
                        intent.putExtra("camera_name", " ");
                        context.startActivity(intent);
                        // Redraws the rows so they rebind with each bean's current picture.
                        notifyDataSetChanged();
                    }
                }
            });
        }

        // A non-negative record index means the event has a recording; otherwise the record row
        // and both buttons are hidden.
        if(bean.getRecordIndex() >= 0) {
            holder.record_info.setVisibility(View.VISIBLE);
            holder.record_period.setText(bean.getPeriodText());
            holder.ivPlay.setVisibility(View.VISIBLE);
            holder.ivDown.setVisibility(View.GONE);
            holder.ivPlay.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {

                    // A flag of 1 plays the downloaded file through startPlayer; any other value
                    // streams the record from the camera by index and index file.
                    if(bean.getHaveLocalVideo() == 1) {
                        // 播放本地文件
                        startPlayer(bean.getDid(),bean.getVideoPath());
                    } else {
                        // 播放时时文件
                        Intent  intent = new Intent(context, PlayBackActivity.class);
                        intent.putExtra("did",bean.getDid());
                        intent.putExtra("recordIndex", bean.getRecordIndex());
                        intent.putExtra("filepath",bean.getIndexFileText());
                        context.startActivity(intent);
                    }
                }});

            holder.ivDown.setVisibility(View.VISIBLE);
            // With a local video only the play button shows, and the download listener is cleared
            // so a recycled row cannot queue a download. Otherwise only the download button shows.
            if(bean.getHaveLocalVideo() == 1) {
                holder.ivDown.setVisibility(View.GONE);
                holder.ivPlay.setVisibility(View.VISIBLE);
                holder.ivDown.setOnClickListener(null);
            } else {
                holder.ivDown.setVisibility(View.VISIBLE);
                holder.ivPlay.setVisibility(View.GONE);
                holder.ivPlay.setImageResource(R.drawable.play_72);
                holder.ivDown.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v)  {

                        // Off Wi-Fi the user must confirm before the download is queued. Both
                        // branches run the same Add-then-Start sequence and redraw, so the row
                        // rebinds and shows its progress.
                        boolean isWifi = WifiUtils.checkWifiConnection(context);
                        if(!isWifi) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setMessage(R.string.no_wifi_download);
                            builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    RecordDownTask.getInstance().Add(bean.getDid(),bean.getRecordIndex());
                                    RecordDownTask.getInstance().Start(context);
                                    notifyDataSetChanged();
                                }});
                            builder.setNegativeButton(R.string.str_cancel, null);
                            builder.show();
                        } else {
                            RecordDownTask.getInstance().Add(bean.getDid(),bean.getRecordIndex());
                            RecordDownTask.getInstance().Start(context);
                            notifyDataSetChanged();
                        }
                    }});
            }
        } else {
            holder.record_info.setVisibility(View.GONE);
            holder.ivPlay.setVisibility(View.GONE);
            holder.ivDown.setVisibility(View.GONE);
        }

        // Progress is hidden by default and shown only while RecordDownTask holds an item for this
        // bean's did and record index.
        holder.down_info.setVisibility(View.GONE);
        if(bean.getHaveLocalVideo() == 0) {
            RecordDownTask.TaskItem item = RecordDownTask.getInstance().getItem(bean.getDid(), bean.getRecordIndex());
            if(item != null ) {
                holder.ivDown.setVisibility(View.GONE);
                holder.ivPlay.setVisibility(View.GONE);
                holder.down_info.setVisibility(View.VISIBLE);
                // Points the task at this holder's listener and the holder itself. Because holders
                // are recycled, whichever bind reaches this item last is the one that receives its
                // progress.
                item.listener = holder.downListener;
                item.sender = holder;
                holder.down_percent.setText(item.getPercentText());
                holder.down_text.setText(item.getText());
            }
        }

        if(bean.isCanSel()) {
            holder.ivSelect.setVisibility(View.VISIBLE);
            if(bean.isSelected())
                 holder.ivSelect.setImageResource(R.drawable.sel_hook);
            else
                holder.ivSelect.setImageResource(R.drawable.selno_hook);

            // Toggles selection and swaps the mark image in place, without redrawing the list.
            holder.ivSelect.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    ImageView mark = (ImageView)v;
                    if(bean.isSelected()) {
                        bean.setSelected(false);
                        mark.setImageResource(R.drawable.selno_hook);
                    }
                    else {
                        bean.setSelected(true);
                        mark.setImageResource(R.drawable.sel_hook);
                    }
                }}
            );
        } else {
            holder.ivSelect.setVisibility(View.GONE);
        }

        // The bean currently bound to the holder.
        holder.bean = bean;

        return convertView;
    }

    /**
     * Without hardware decoder support, the file is handed to any external viewer as video/avi.
     * Otherwise the in-app MediaViewerActivity opens, and its slide animation is set right after
     * startActivity so that it applies to that launch.
     */
    private void startPlayer(String did,String pathName) {
        if(!Pub.isSupportMediaCodecHardDecoder()) {
            Intent it = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.parse(pathName);
            it.setDataAndType(uri, "video/avi");
            context.startActivity(it);
        } else {
            Intent intent = new Intent(context, MediaViewerActivity.class);
            intent.putExtra("did", did);
            intent.putExtra("filepath", pathName);
            context.startActivity(intent);
            context.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }
    }

    /**
     * Shows the bound position in a toast and returns false, so the long press is not consumed.
     */
    private class MyOnLongListener implements View.OnLongClickListener {

        private int position;

        public MyOnLongListener(int position) {
            this.position = position;
        }
        @Override
        public boolean onLongClick(View v) {
            Toast.makeText(context, "position:"+position, Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * Caches one row's views plus the bean it last showed, and owns the download listener that
     * RecordDownTask items point at.
     */
    private class ViewHolder {
        TextView eventTime;
        TextView eventType;
        ImageView ivSelect;
        ImageView ivDown;
        View  down_info;
        TextView down_text;
        TextView down_percent;
        ImageView ivPicture;
        View      record_info;
        ImageView ivPlay;
        TextView  record_period;
        EventDetailBean bean;

        /**
         * One listener per holder. RecordDownTask passes back the TaskItem, whose sender is the
         * holder that last bound it.
         */
        RecordDownTask.IRecordDownListener downListener = new RecordDownTask.IRecordDownListener() {

            @Override
            public void OnProgress(final RecordDownTask.TaskItem item) {
                // Progress may arrive off the main thread, so the view and bean updates are posted
                // to the UI thread.
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // down_size reaching total_size ends the download and hides the progress
                        // row. The video is marked local only if total_size is positive, so an
                        // empty 0/0 result is never treated as downloaded; the event marked is the
                        // task's own, whichever row this holder shows by then.
                        if(item.down_size >= item.total_size) {
                            ViewHolder holder = (ViewHolder)item.sender;
                            holder.down_info.setVisibility(View.GONE);
                            if(item.total_size > 0 )
                                for(EventDetailBean b : arrayList)
                                    if(b.getRecordIndex() == item.recordIndex && b.getDid().equals(item.strID))
                                        b.setHaveLocalVideo(1);
                        }
                        // Redraws on every progress event so getView rewrites the percent and
                        // status text from the item.
                        notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void OnFinish(String did, String fileName) {
                // Plays the finished file with the same local-or-external choice used by the play
                // button.
                startPlayer(did,fileName);
            }
        };
    }
}
