/*
 * Binds a list of EventDetailBean to gallery rows, each showing a thumbnail, a record period with
 * local or remote status, a selection mark and download progress. The adapter keeps the caller's
 * list itself, so Add, delSelected and Clear change that list and, unlike setCanSel, do not call
 * notifyDataSetChanged. Picture taps do nothing until setCanClick is called. After that they open
 * a video or picture, or toggle selection while selection is on. Rows with a pending download
 * attach their holder to the matching RecordDownTask item so its progress refreshes the list.
 */
package object.p2pipcam.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import object.easyview.idoorphone.R;
import object.p2pipcam.bean.EventDetailBean;
import object.p2pipcam.utils.Pub;
import object.p2pipcam.utils.RecordDownTask;
import object.p2pipcam.utils.RecordDownTask.TaskItem;
import object.p2pwificam.clientActivity.MediaViewerActivity;
import object.p2pwificam.clientActivity.ShowPictureActivity;

public class DroneGalleryAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Activity context;
	
	
	/**
	 * Stays false until setCanClick; every picture tap listener checks it, but the select mark's
	 * listener does not.
	 */
	private boolean canClick=false;
	
	/**
	 * Cached on the row view through setTag and also on ivPicture, where the selection tap
	 * listener reads it back.
	 */
	private class ViewHolder {
		ImageView ivPicture;
		
		
		View record_info;
		ImageView ivSelect;
		TextView record_period;
		
		View down_info;
		ImageView down_sign;
		TextView down_text;
		TextView down_percent;
		
		EventDetailBean bean;
		
		/**
		 * The finished task marks the row of its own did and record index, whichever row this
		 * holder shows by then. Rows are refreshed on every progress report so the percent text
		 * updates.
		 */
		RecordDownTask.IRecordDownListener downListener=new RecordDownTask.IRecordDownListener() {
			@Override
			public void OnProgress(final TaskItem item) {
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A task is complete when downloaded equals total size; the total_size>0
						// check keeps a task that has not learned its size, 0 of 0, from counting
						// as done.
						if(item.total_size==item.down_size&&item.total_size>0){
							// sender is the holder last bound to this task in getView, so that
							// row's progress area is hidden.
							ViewHolder holder=(ViewHolder) item.sender;
							for(EventDetailBean p:arrayList)
								if(p.getRecordIndex()==item.recordIndex&&p.getDid().equals(item.strID))
									p.setHaveLocalVideo(1);
							holder.down_info.setVisibility(View.GONE);
						}
						notifyDataSetChanged();
					}
				});
			}
			
			@Override
			public void OnFinish(String did, String fileName) {
			}
		};
	}
	private List<EventDetailBean> arrayList;
	
	public DroneGalleryAdapter(Activity context, List<EventDetailBean> dataSet) {
		super();
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.arrayList = dataSet;
	}
	
	public void Add(EventDetailBean p)
	{
		// Inserts at the front, so the newest item shows first; the caller must refresh the list.
		arrayList.add(0, p);
	}
	
	public void setCanSel(boolean can)
	{
		for(EventDetailBean p:arrayList)
		{
			p.setCanSel(can);
		}
		notifyDataSetChanged();
	}
	
	public int[] getSelected()
	{
		// Collects event indices of selected beans in list order, giving an empty array when none
		// are selected.
		List<Integer> indices=new ArrayList<>();
		for(EventDetailBean p:arrayList)
		{
			if(p.isSelected())
				indices.add(p.getEventIndex());
		}
		
		int []result=new int[indices.size()];
		for(int i=0;i<indices.size();i++)
			result[i]=indices.get(i);
		
		return result;
	}
	
	public List<EventDetailBean> getSelectedBeans()
	{
		List<EventDetailBean> beans=new ArrayList<EventDetailBean>();
		
		for(EventDetailBean p:arrayList)
		{
			if(p.isSelected())
				beans.add(p);
		}
		
		return beans;
	}
	
	public void delSelected()
	{
		// Selected beans are gathered first and removed afterwards, since removing from the list
		// inside the for-each would throw ConcurrentModificationException.
		List<EventDetailBean> list=new ArrayList<EventDetailBean>();
		
		for(EventDetailBean p:arrayList)
		{
			if(p.isSelected())
				list.add(p);
		}
		
		for(EventDetailBean p:list)
			arrayList.remove(p);
	}
	
	public void Clear()
	{
		arrayList.clear();
	}
	
	public void setCanClick()
	{
		canClick=true;
	}

	@Override
	public int getCount() {
		return arrayList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View contentView, ViewGroup parent) {
		ViewHolder vh;
		// A row and its holder are inflated only for a new view; recycled views reuse the holder
		// from their tag, so every field below is reset for each row.
		if (contentView == null) {
			contentView = this.inflater.inflate(
					R.layout.drone_gallery_item, null);
			vh = new ViewHolder();
			vh.ivPicture = (ImageView) contentView
					.findViewById(R.id.ItemImage);
			
			
			vh.record_info=contentView.findViewById(R.id.record_info);
			vh.record_period=(TextView) contentView.findViewById(R.id.record_period);
			vh.ivSelect=(ImageView) contentView.findViewById(R.id.select);
			
			vh.down_info=contentView.findViewById(R.id.down_info);
			vh.down_sign=(ImageView) contentView.findViewById(R.id.record_down_sign);
			vh.down_text=(TextView) contentView.findViewById(R.id.down_info_text);
			vh.down_percent=(TextView) contentView.findViewById(R.id.down_info_percent);
			contentView.setTag(vh);
		} else {
			vh = (ViewHolder) contentView.getTag();
		}
		// An out-of-range position returns the view unchanged.
		if(position<arrayList.size()){
			final EventDetailBean bean=arrayList.get(position);
			vh.bean=bean;
			
			// Set so the selection listener below can find the holder from the tapped view.
			vh.ivPicture.setTag(vh);
			
			Bitmap bmp=bean.getBitmap(8);
			if(bmp!=null){
				vh.ivPicture.setVisibility(View.VISIBLE);
				vh.ivPicture.setImageBitmap(bmp);
			}else{
				vh.ivPicture.setVisibility(View.VISIBLE);
				vh.ivPicture.setImageResource(R.drawable.picture_default);
			}
			
			// A record index of 0 or more marks a recorded video row; a negative index marks a
			// picture row.
			if(bean.getRecordIndex()>=0){
				
				vh.record_info.setVisibility(View.VISIBLE);
				vh.record_period.setText(bean.getPeriodText());
				
				
				if(bean.getHaveLocalVideo()==1){
					vh.down_sign.setImageResource(R.drawable.record_local);
					vh.record_period.setTextColor(Color.WHITE);
					vh.ivPicture.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if(canClick){
								
								
								String bpath = bean.getVideoPath();
								// Without hardware decoding, the file goes to any app that views
								// video/avi; otherwise MediaViewerActivity plays it with a
								// slide-in transition.
								if (!Pub.isSupportMediaCodecHardDecoder()) {
									Intent it = new Intent(Intent.ACTION_VIEW);
									Uri uri = Uri.parse(bpath);
									it.setDataAndType(uri, "video/avi");
									context.startActivity(it);
								} else{
									Intent intent = new Intent(context,
											MediaViewerActivity.class);
									intent.putExtra("did",bean.getDid());
									intent.putExtra("filepath", bean.getVideoPath());
									context.startActivity(intent);
									context.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
								}
								
							}
						}
					});
				}else{
					vh.down_sign.setImageResource(R.drawable.record_log);
					vh.record_period.setTextColor(Color.GRAY);
					// Clears a listener that a recycled view may still hold from an earlier row.
					vh.ivPicture.setOnClickListener(null);
				}
			}else{
				vh.record_info.setVisibility(View.GONE);
				vh.ivPicture.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(canClick){
							String path =bean.getPicturePath();
							// Opens only when a path exists and getHavePicture is 1; the row
							// position is passed to ShowPictureActivity.
							if(path!=null&&bean.getHavePicture()==1){
								Log.i("Picture","PicturePath:"+path);
								
								Intent intent = new Intent(context,
										ShowPictureActivity.class);
								intent.putExtra("did",bean.getDid());
								intent.putExtra("date", "2015-05-15");
								intent.putExtra("position", position);
								intent.putExtra("camera_name", " ");
								context.startActivity(intent);
							}
						}
					}
				});
				
			}
			// The select mark toggles even before setCanClick, and its icon follows the bean's new
			// state.
			vh.ivSelect.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					ImageView mark=(ImageView) v;
					if(bean.isSelected()){
						bean.setSelected(false);
						mark.setImageResource(R.drawable.selno_hook);
					}else{
						bean.setSelected(true);
						mark.setImageResource(R.drawable.sel_hook);
					}
				}
			});
			if(bean.isCanSel()){
				vh.ivSelect.setVisibility(View.VISIBLE);
				
				if(bean.isSelected()){
					vh.ivSelect.setImageResource(R.drawable.sel_hook);
				}else{
					vh.ivSelect.setImageResource(R.drawable.selno_hook);
				}		
				
				
				// Set after the open listeners above, so in selection mode a picture tap toggles
				// selection instead of opening the item.
				vh.ivPicture.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View view) {
						if(canClick){
							ViewHolder h = (ViewHolder) view.getTag();
							
							if(bean.isSelected()){
								bean.setSelected(false);
								h.ivSelect.setImageResource(R.drawable.selno_hook);
							}else{
								bean.setSelected(true);
								h.ivSelect.setImageResource(R.drawable.sel_hook);
							}
						}
					}
				});
				
			}else{
				vh.ivSelect.setVisibility(View.GONE);
			}
			
			// Hidden first so a recycled row does not keep another row's progress.
			vh.down_info.setVisibility(View.GONE);
			if(bean.getHaveLocalVideo()==0){
				// Only beans whose haveLocalVideo is exactly 0 look up a running download, keyed
				// by did and record index.
				TaskItem item=RecordDownTask.getInstance().getItem(bean.getDid(), bean.getRecordIndex());
				if(item!=null){
					vh.down_info.setVisibility(View.VISIBLE);
					
					// The most recently bound holder takes over the task's callbacks, so progress
					// reports reach whichever row shows this bean now.
					item.listener=vh.downListener;
					item.sender=vh;
					vh.down_percent.setText(item.getPercentText());
					vh.down_text.setText(item.getText());
				}
			}
		}
		return contentView;
	}

}
