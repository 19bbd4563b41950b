/*
 * Lets the user pick how many days events are kept and the maximum number of events, each from
 * four fixed choices. findView fills the spinners and presets them from the stored values. OK
 * saves both through Pub and closes; cancel closes without saving.
 */
package object.p2pwificam.clientActivity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;

import object.easyview.idoorphone.R;
import object.p2pipcam.utils.Pub;

public class EventSettingActivity extends BaseActivity implements android.view.View.OnClickListener {
	
	private Button btnOk = null;
	private ImageButton btnCancel = null;
	
	private Spinner spinDays = null;	
	private Spinner spinCounts = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.event_setting);	
		
		findView();
		
	}
	
	@Override
	protected void onPause() {

		overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
		super.onPause();
	}
	
	@Override
	public void onClick(View v) {
		
		switch(v.getId()){
		case R.id.alerm_ok:
			int sel = spinDays.getSelectedItemPosition();
			int days; 
			
			// Positions follow the order in which labels are added in findView: 0 to 3 map to 7,
			// 30, 90 and 365, and any other position falls to 365.
			if(sel == 0)
				days = 7;
			else if(sel == 1)
				days = 30;
			else if(sel == 2)
				days = 90;
			else
				days = 365;
			
			Pub.set_event_reserve_days(this, days);
			
			sel = spinCounts.getSelectedItemPosition();
			
			int counts = 0;
			// The same mapping for counts: 100, 200 and 400, otherwise 800.
			if(sel == 0)
				counts = 100;
			else if(sel == 1)
				counts = 200;
			else if(sel == 2)
				counts = 400;
			else
				counts = 800;
			
			Pub.set_event_max_count(this, counts);
			finish();
			overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
			break;
		case R.id.alerm_cancel:
			finish();
			overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
			break;
		}
	}

	private void findView() {
		btnOk = (Button) findViewById(R.id.alerm_ok);
		btnCancel = (ImageButton) findViewById(R.id.alerm_cancel);
		
		spinDays = (Spinner)findViewById(R.id.spinner_reserve_days);		
		btnOk.setOnClickListener(this);
		btnCancel.setOnClickListener(this);		
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item);
		adapter.add("7");
		adapter.add("30");
		adapter.add("90");
		adapter.add("365");
		
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinDays.setAdapter(adapter);
		
		
		int days = Pub.get_event_reserve_days(this);
		// A stored value between choices rounds up to the next choice. For example, 14 days
		// selects 30, and anything above 90 selects 365.
		if(days <= 7){
			spinDays.setSelection(0);
		}
		else if(days <= 30){
			spinDays.setSelection(1);
		}
		else if(days <= 90){
			spinDays.setSelection(2);
		}
		else{
			spinDays.setSelection(3);
		}
		
		spinCounts = (Spinner)findViewById(R.id.spinner_max_count);
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item);
		adapter.add("100");
		adapter.add("200");
		adapter.add("400");
		adapter.add("800");
		
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinCounts.setAdapter(adapter);
		
		int counts = Pub.get_event_max_count(this);
		// The same rounding up for counts; for example, 150 selects 200 and anything above 400
		// selects 800.
		if(counts <= 100 ){
			spinCounts.setSelection(0);
		}
		else if(counts <= 200){
			spinCounts.setSelection(1);
		}
		else if(counts <= 400){
			spinCounts.setSelection(2);
		}
		else{
			spinCounts.setSelection(3);
		}
	}

	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		
	}
}
