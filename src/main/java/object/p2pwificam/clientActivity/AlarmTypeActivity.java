/*
 * Shows a camera's pending alarm counts for four alarm kinds (motion, visitor, message, boot),
 * read from the database row whose ID matches the "cameraid" intent extra. onCreate reads the
 * intent and the counts before inflating the layout, and setView then hides every count and label
 * whose value is "0". Tapping a row sets that count to "0" on screen, in its field and in the
 * database. It then calls alarm(), which opens playback for the camera at positionID in
 * SystemValue.arrayList when its status is 2, and otherwise shows an offline toast.
 */
package object.p2pwificam.clientActivity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import object.easyview.idoorphone.R;
import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.system.SystemValue;
import object.p2pipcam.utils.DataBaseHelper;

public class AlarmTypeActivity extends BaseActivity implements
		View.OnClickListener {
	private TextView mdTextNum, VisitorTextNum, MessageTextNum, BootTextNum,
					 txtMotion, txtVisitor, txtMessage, txtBoot;
	private ImageButton btnBack;
	private RelativeLayout md_relativelayout, vs_relativelayout,
			ms_relativelayout, bt_relativelayout;

	
	/**
	 * Index into SystemValue.arrayList; it stays 0 when the intent has no "positionID" extra.
	 */
	private int positionID = 0;
	private DataBaseHelper helper = null;
	/**
	 * The four count strings come from cursor columns 2 to 5. After getDataFromOther none of them
	 * is null, and "0" means no alarms.
	 */
	private String motionAlarm = null;
	private String visitorAlarm = null;
	private String messageAlarm = null;
	private String bootAlarm = null;
	private String camName, did;

	private SharedPreferences preference;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// helper must be set before getDataFromOther, which queries it.
		helper = DataBaseHelper.getInstance(this);

		getDataFromOther();

		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.alarm_type);

		findView();
		setView();
	}

	private void setView() {
		// The three arrays are parallel, in the order motion, visitor, message, boot. For example,
		// visitorAlarm "3" shows VisitorTextNum with "3" plus txtVisitor, while "0" hides both.
		// The test is string equality, so only the exact text "0" hides a row.
		TextView[] countViews = { mdTextNum, VisitorTextNum, MessageTextNum,
				BootTextNum };
		TextView[] nameViews = { txtMotion, txtVisitor, txtMessage, txtBoot };
		String[] counts = { motionAlarm, visitorAlarm, messageAlarm, bootAlarm };
		for (int i = 0; i < 4; i++) {

			if (counts[i].equals("0")) {
				countViews[i].setVisibility(View.GONE);
				nameViews[i].setVisibility(View.GONE);
			} else {
				countViews[i].setVisibility(View.VISIBLE);
				countViews[i].setText((counts[i]));
				nameViews[i].setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (helper != null) {
			helper = null;
		}
	}

	/**
	 * Copies the camera ID, name and list position from the intent, then scans every alarm row for
	 * one whose column 1 equals that ID.
	 */
	private void getDataFromOther() {

		Intent intent = getIntent();
		did = intent.getStringExtra("cameraid");

		camName = intent.getStringExtra("camera_name");
		positionID = intent.getIntExtra("positionID", positionID);

		boolean found = false;
		Cursor cursor = helper.fetchAllAlarmCameras();

		if (null != cursor) {
			// moveToNext is evaluated before !found. With rows A, B and C where B matches, the
			// loop reads A, then reads B and sets found. The next test still advances to C, but
			// the body is skipped, so the fields keep B's values.
			while (cursor.moveToNext() && !found) {
				String id = cursor.getString(1);
				motionAlarm = cursor.getString(2);
				visitorAlarm = cursor.getString(3);
				messageAlarm = cursor.getString(4);
				bootAlarm = cursor.getString(5);
				if (did.equals(id)) {
					found = true;
				}
			}
			// A camera without a row of its own shows no counts, not the last row's.
			if (!found)
				motionAlarm = visitorAlarm = messageAlarm = bootAlarm = null;
			if (null != cursor) {
				cursor.close();
			}
		}
		
		Log.v("AlarmTypeActivity", "motionAlarm ==" + motionAlarm);
		Log.v("AlarmTypeActivity", "visitorAlarm ==" + visitorAlarm);
		Log.v("AlarmTypeActivity", "messageAlarm ==" + messageAlarm);
		Log.v("AlarmTypeActivity", "bootAlarm ==" + bootAlarm);

		// A missing cursor, no matching row or a null column all become "0", so setView hides that
		// kind.
		if (motionAlarm == null)
			motionAlarm = "0";
		if (visitorAlarm == null)
			visitorAlarm = "0";
		if (messageAlarm == null)
			messageAlarm = "0";
		if (bootAlarm == null)
			bootAlarm = "0";

	}

	private void findView() {
		mdTextNum = (TextView) findViewById(R.id.mdTextNum);
		txtMotion = (TextView) findViewById(R.id.txtMotion);
		txtVisitor = (TextView)findViewById(R.id.txtVisitor);
		VisitorTextNum = (TextView) findViewById(R.id.VisitorTextNum);
		txtMessage = (TextView)findViewById(R.id.txtMessage);
		MessageTextNum = (TextView) findViewById(R.id.MessageTextNum);
		txtBoot = (TextView)findViewById(R.id.txtBoot);
		BootTextNum = (TextView) findViewById(R.id.BootTextNum);
		btnBack = (ImageButton) findViewById(R.id.back);
		md_relativelayout = (RelativeLayout) findViewById(R.id.md_relativelayout);
		vs_relativelayout = (RelativeLayout) findViewById(R.id.vs_relativelayout);
		ms_relativelayout = (RelativeLayout) findViewById(R.id.ms_relativelayout);
		bt_relativelayout = (RelativeLayout) findViewById(R.id.bt_relativelayout);

		// All four rows and the back button share one listener, and onClick tells them apart by
		// view ID.
		md_relativelayout.setOnClickListener(this);
		vs_relativelayout.setOnClickListener(this);
		ms_relativelayout.setOnClickListener(this);
		bt_relativelayout.setOnClickListener(this);
		btnBack.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The last argument to updateCameraAlarm matches the cursor column read in
		// getDataFromOther: 2 motion, 3 visitor, 4 message, 5 boot.
		switch (v.getId()) {
		case R.id.back:
			finish();
			// Called right after finish so that the exit uses these animations instead of the
			// default transition.
			overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
			break;
		case R.id.bt_relativelayout:
			BootTextNum.setText("0");
			BootTextNum.setVisibility(View.GONE);
			txtBoot.setVisibility(View.GONE);
			alarm();
			bootAlarm = "0";
			helper.updateCameraAlarm(did, bootAlarm, 5);
			break;
		case R.id.md_relativelayout:
			mdTextNum.setText("0");
			mdTextNum.setVisibility(View.GONE);
			txtMotion.setVisibility(View.GONE);
			motionAlarm = "0";
			helper.updateCameraAlarm(did, motionAlarm, 2);
			alarm();
			break;
		case R.id.ms_relativelayout:
			
			MessageTextNum.setText("0");
			MessageTextNum.setVisibility(View.GONE);
			txtMessage.setVisibility(View.GONE);
			messageAlarm = "0";
			helper.updateCameraAlarm(did, messageAlarm, 4);
			alarm();
			break;
		case R.id.vs_relativelayout:
			VisitorTextNum.setText("0");
			VisitorTextNum.setVisibility(View.GONE);
			txtVisitor.setVisibility(View.GONE);
			visitorAlarm = "0";
			helper.updateCameraAlarm(did, visitorAlarm, 3);
			alarm();
			break;
		}

	}

	/**
	 * Uses the camera bean stored at positionID rather than the intent's extras, so the playback
	 * screen receives the bean's ID, name, user and password.
	 */
	public void alarm() {

		Log.v("AlarmTypeActivity", "positionID ==" + positionID);
		
		CameraParamsBean bean = SystemValue.arrayList.get(positionID);
		String uid = bean.getDid();
		String name = bean.getName();
		String pwd = bean.getPwd();
		String user = bean.getUser();

		int status = bean.getStatus();
		
		Log.v("AlarmTypeActivity", "uid ==" + uid);
		Log.v("AlarmTypeActivity", "name ==" + name);
		Log.v("AlarmTypeActivity", "pwd ==" + pwd);
		Log.v("AlarmTypeActivity", "user ==" + user);
		Log.v("AlarmTypeActivity", "status ==" + status);

		// Only status 2 opens playback; any other status shows the offline message instead.
		if (status == 2) {

			Intent intentVid = new Intent(AlarmTypeActivity.this,
					PlayBackTFActivity.class);
			intentVid.putExtra("camera_name", name);
			intentVid.putExtra("cameraid", uid);
			intentVid.putExtra("camera_pwd", pwd);
			intentVid.putExtra("camera_user", user);

			intentVid.putExtra("positionID", positionID);
			startActivity(intentVid);
			
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

		} else {
			showToast(R.string.remote_video_offline);
		}

	}

}
