/*
 * Shows the stored event log of the camera named by the "cameraid" intent extra, and lets the user
 * select, prune or delete entries. On creation and on each new intent, the camera is looked up in
 * the application's camera list. If it is found, events older than the reserve period are removed,
 * the list is read into both the adapter and an index-keyed map, and a background query is
 * registered with EventQueryUtil. Its callbacks move to the UI thread to attach picture paths or
 * reload the list, and the finish callback hides the progress view. A popup menu, built only when
 * events exist at creation, offers selection mode, deletion of the last entries or of all of them,
 * and the settings screen.
 */
package object.p2pwificam.clientActivity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.fendavex.camera.CameraApplication;
import com.fendavex.camera.EVBaseCamera;
import com.fendavex.table.EventTable;
import com.fendavex.table.RecordTable;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import object.easyview.idoorphone.R;
import object.p2pipcam.adapter.EventDetailAdapter;
import object.p2pipcam.bean.EventDetailBean;
import object.p2pipcam.utils.DataBaseHelper;
import object.p2pipcam.utils.EventQueryUtil;
import object.p2pipcam.utils.Pub;
import object.p2pipcam.utils.RecordDownTask;

public class EventDetailActivity extends BaseActivity implements android.view.View.OnClickListener {
	/**
	 * Shared database helper whose database is handed to the RecordTable and EventTable
	 * singletons.
	 */
	private DataBaseHelper helper = null;
	
	private EVBaseCamera _camera = null;
	private EventDetailAdapter adapterEvent;
	

	/*按钮夹件*/
	private ImageButton btnBack,btnMenu;
	private Button btnSelectAll,btnSelectReverse,btnDelete;
	private TextView tvTitle = null;
	
	private PopupWindow menu = null;
	
	private String camName,did;
	private ListView listView;
	private TextView tvNoLog;
	private View bottom_layout = null;
	
	private View progressView = null;
	
	private List<EventDetailBean> _eventList = null;
	/**
	 * Maps each event index to the bean shown in the list, so a picture callback can find the bean
	 * by the index it reports. It is rebuilt on every initList, and a later bean with a duplicate
	 * index replaces the earlier one.
	 */
	private Map<Integer,EventDetailBean> _mapBean = new HashMap<Integer,EventDetailBean>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.event_detail);
		findView();
		
		setListener();
		
		helper = DataBaseHelper.getInstance(this);
		
		// Sets up the RecordTable singleton on this database before any record work; the returned
		// instance is not kept.
		RecordTable.getInstance(helper.getDatabase());
		
		adapterEvent = new EventDetailAdapter(this);
		
		listView.setAdapter(adapterEvent);
		
		getDataFromOther();
		
		// At this point the count reflects only the synchronous load done by initData from local
		// storage; query results arrive later through the callbacks. The menu is built only here,
		// so a screen opened with no events keeps menu null and the menu button does nothing.
		if(adapterEvent.getCount() > 0){
			listView.setVisibility(View.VISIBLE);
			tvNoLog.setVisibility(View.GONE);
			initMenu();
		}
		else{
			listView.setVisibility(View.GONE);
			tvNoLog.setVisibility(View.VISIBLE);
		}
		
		// The title is the event label followed by the count in brackets, for example the label
		// then "(12)" for twelve events.
		tvTitle.setText(String.format("%s (%d)", this.getText(R.string.main_event),adapterEvent.getCount()));		
		
		
	}

	/**
	 * Also called from onNewIntent, so it reads the extras of whichever intent is current. A DID
	 * missing from the camera list sets _camera to null and skips loading.
	 */
	private void getDataFromOther() {
		Intent it = this.getIntent();
		did = it.getStringExtra("cameraid");
		camName = it.getStringExtra("camera_name");
		CameraApplication app = (CameraApplication)this.getApplication();
		_camera = (EVBaseCamera)app.getCameraList().getCamera(did);
		
		if(_camera != null){
			initData();
		}
	}
	
	/**
	 * Requires a non-null _camera. It rereads the events from the camera and rebinds the adapter,
	 * then refills _mapBean so OnEvent lookups point at the beans actually displayed.
	 */
	private void initList(){
		_eventList = _camera.readEventDetailList(this);
		Log.i("Event", "initList:"+_eventList.size());
		
		_mapBean.clear();
		for(EventDetailBean bean : _eventList){
			_mapBean.put(bean.getEventIndex(), bean);
		}
		
		adapterEvent.setList(_eventList);
		adapterEvent.notifyDataSetChanged();		
	}
	
	/**
	 * Order matters: expired events are deleted before initList reads the list, so they never
	 * appear, and only then is the background query started.
	 */
	private void initData(){
		adapterEvent.clear();
		
		EventTable tb = EventTable.getInstance(helper.getDatabase());
		int days = Pub.get_event_reserve_days(this);
		
		Date date = new Date();
		int secs = (int)(date.getTime()/1000);
		
		// events older than the reserve period are removed
		secs = secs - (days*24*60*60);
		
		// With 7 reserve days the cutoff is now minus 7*86400 = 604800 seconds. Whatever
		// tb.allEvent returns for this camera, event file and cutoff is removed one bean at a time
		// below.
		List<EventDetailBean> listRemove = tb.allEvent(did, _camera.GetEventFileID(), secs);
		
		if(listRemove.size() > 0){
			for(EventDetailBean bean : listRemove){
				bean.remove();
			}
			
			// The number of removed events fills the format argument of the tip string.
			String strInfo = String.format(this.getResources().getString(R.string.event_auto_remove_tip), listRemove.size());
			
			Toast.makeText(this, strInfo, Toast.LENGTH_LONG).show();
		}
		
		initList();
		
		// Pairs with the Pause done when leaving through the back button.
		RecordDownTask.getInstance().Resume();
		
		// A final copy, so the listener keeps the camera it was registered for even if a later
		// intent replaces _camera.
		final EVBaseCamera evCamera = _camera;
		Log.i("Event", "EventDetailActivity EventQueryUtil.add ");
		// Each callback below posts its work through runOnUiThread before touching views or the
		// adapter.
		EventQueryUtil.add(this, evCamera,false,new EventQueryUtil.IEventQueryListener() {
			
			@Override
			public void OnEvent(String did, final int index, String pathName) {
                EventDetailActivity.this.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
		                Log.i("Event", " OnRespondResult:"+index);
		                // Only beans already in the map are updated; an unknown index just causes
		                // a redraw. The picture path is read back from EventTable rather than
		                // taken from pathName.
		                EventDetailBean bean = _mapBean.get(index);
		                if(bean != null){
		                	EventTable tbEvent = EventTable.getInstance(Pub.getContext());
		                	String path = tbEvent.getPicturePath(evCamera.GetEventFileID(),evCamera.getID(),index);
		                	if(path != null){
		                		bean.setHavePicture(1);
		                		bean.setPicturePath(path);
		                		
		                	}
		                }
		                if(adapterEvent != null)
		                	adapterEvent.notifyDataSetChanged();
					}
				});
			}
			
			@Override
			public void OnEventList(String did, final int count) {
				EventDetailActivity.this.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// The count argument is not used; the whole list is reread from the
						// camera.
						if(adapterEvent != null)
							initList();	
					}
				});
			}
			
			@Override
			public void OnFinish(String did,final int total) {
				Log.i("Event", "EventDetailActivity OnFinish "+total);
				// The adapter is tested before posting and again inside the runnable, because
				// onDestroy can null it in between.
				if(adapterEvent != null){
					EventDetailActivity.this.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {								
							// A total of zero skips the reload, so only the redraw and hiding the
							// progress view happen.
							if(total > 0 && adapterEvent != null){
								initList();
								if(adapterEvent.getCount() > 0){
									listView.setVisibility(View.VISIBLE);
									tvNoLog.setVisibility(View.GONE);
								}
								else{
									listView.setVisibility(View.GONE);
									tvNoLog.setVisibility(View.VISIBLE);
								}										
							}	
							
							if(adapterEvent != null)
								adapterEvent.notifyDataSetChanged();
							// Runs for any total, so the progress view is hidden even when nothing
							// was found.
							progressView.setVisibility(View.INVISIBLE);
							
						}
					});
				}						
			}
		});
	}

	private void setListener() {
		btnBack.setOnClickListener(this);
		btnMenu.setOnClickListener(this);
		btnSelectAll.setOnClickListener(this);
		btnSelectReverse.setOnClickListener(this);
		btnDelete.setOnClickListener(this);
	}

	private void findView() {
		btnBack = (ImageButton) findViewById(R.id.back);
		btnMenu = (ImageButton) findViewById(R.id.button_menu);
		listView = (ListView) findViewById(R.id.listView1);
		tvNoLog = (TextView) findViewById(R.id.no_log);
		
		btnSelectAll = (Button) findViewById(R.id.main_selectall);
		btnSelectReverse = (Button) findViewById(R.id.main_selectreverse);
		btnDelete = (Button) findViewById(R.id.main_delete_camera);
		
		bottom_layout = findViewById(R.id.bottom_layout);
		
		tvTitle = (TextView) findViewById(R.id.event_title);
		
		progressView = findViewById(R.id.progressLayout);
		
	}
	
	@Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent, so getDataFromOther reads its extras
        // instead of the old camera id.
        setIntent(intent);
        getDataFromOther();
    }   

	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		Log.i("Event", "EventDetailActivity onDestroy");
		// The adapter is nulled after the listeners are cleared; the callbacks, and what they
		// posted to the UI thread before, test for that null.
		EventQueryUtil.clearListener();
		adapterEvent.clear();
		adapterEvent = null;
		_eventList = null;
		NotificationManager notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels the notification with id 0 posted by this app.
		notificationManager.cancel(0);
			
	}
	
	public void initMenu(){
		String[] menu_items = getResources().getStringArray(R.array.event_menu);		
        final ArrayAdapter<String> adapterMenu = new ArrayAdapter<String>(this,R.layout.menu_item,menu_items);
        
        ListView lv = new ListView(this);
        lv.setCacheColorHint(0);
        lv.setAdapter(adapterMenu);
        
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3)
			{
				// Position 0 enters selection mode: the bottom bar with select all, invert and
				// delete appears, and the adapter allows ticking rows.
				if(position == 0){
					bottom_layout.setVisibility(View.VISIBLE);
					adapterEvent.setCanSel(true);
				}
				else if(position == 1){
					AlertDialog.Builder builder = new AlertDialog.Builder(EventDetailActivity.this);
					builder.setMessage(R.string.confirm_del_last);
					builder.setPositiveButton(R.string.str_delete, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Asks the adapter to remove 10 entries. If the list is then empty the
							// screen closes; otherwise the title count is refreshed.
							adapterEvent.removeLast(10);
							
							int count = adapterEvent.getCount();
							if(count == 0){
								finish();
								overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
							}							
							else{
								tvTitle.setText(String.format("%s (%d)", EventDetailActivity.this.getText(R.string.main_event),count));
							}
						}
					});
					
					builder.setNegativeButton(R.string.str_cancel, null);
					
					builder.show();
				}
				else if(position == 2){
					AlertDialog.Builder builder = new AlertDialog.Builder(EventDetailActivity.this);
					builder.setMessage(R.string.confirm_del_all);
					builder.setPositiveButton(R.string.str_delete, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Deleting everything closes the screen straight away, since nothing
							// remains to show.
							adapterEvent.removeAll();
							finish();
							overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
						}
					});
					
					builder.setNegativeButton(R.string.str_cancel, null);
					
					builder.show();
				}
				else if(position == 3){
					Intent it = new Intent(EventDetailActivity.this,EventSettingActivity.class);
					startActivity(it);
				}
				
				// Runs for every item, including those that only opened a dialog or the settings
				// screen.
				menu.dismiss();
				
				RecordDownTask.getInstance().Clear();
				
			}
		});
        
        menu = new PopupWindow(lv,ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable together with outside-touchable lets a tap outside the popup close it; the
        // background drawable is set alongside these.
        menu.setFocusable(true);	 
        menu.setOutsideTouchable(true);
        menu.setBackgroundDrawable(new ColorDrawable(0xffeeeeee));   
        menu.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
		
        menu.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                menu.dismiss();
            }
        });
        
        menu.setTouchInterceptor(new View.OnTouchListener() {  
        	
            @Override  
            public boolean onTouch(View v, MotionEvent event) {  
                // Returning false leaves every touch to the popup's normal handling, including the
                // outside tap that was just dismissed.
                if(event.getAction() == MotionEvent.ACTION_OUTSIDE){  
                    menu.dismiss();  
                }  
                return false;  
            }  
        });  
	}

	@Override
	public void onClick(View v) {
		
		switch(v.getId()){
		case R.id.back:
			// Pausing here pairs with the Resume in initData.
			RecordDownTask.getInstance().Pause();
			finish();
			overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
			break;
		case R.id.button_menu:
			if(menu != null){
				menu.showAsDropDown(btnMenu);
			}
			break;
			
		case R.id.main_delete_camera:
			// After the ticked rows are deleted, selection mode ends and the bottom bar hides
			// again.
			adapterEvent.delSelected();	
			adapterEvent.setCanSel(false);
			bottom_layout.setVisibility(View.GONE);
			break;
		case R.id.main_selectall:
			adapterEvent.selectAll();
			break;
		case R.id.main_selectreverse:
			adapterEvent.reverseSelect();
			break;			
		}
	}
}
