/*
 * Shows the first camera's event pictures one per page in a full-screen, landscape, horizontally
 * scrolling list, starting at the index passed in the launching intent. onCreate must read the
 * intent and fetch the camera before findView, because findView scrolls to that index and builds
 * the adapter from the camera's event list. A self-reposting handler message refreshes the
 * "current / total" title every second. An orientation listener flips between landscape and
 * reverse landscape and stores the choice through Pub, so the next launch opens on the same side.
 * onDestroy detaches the list and nulls the layout manager, which ends the title loop.
 */
package object.p2pwificam.clientActivity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fendavex.camera.CameraApplication;
import com.fendavex.camera.EVBaseCamera;

import java.util.ArrayList;
import java.util.Map;

import object.easyview.idoorphone.R;
import object.p2pipcam.adapter.ShowPictureAdapter;
import object.p2pipcam.utils.Pub;

public class ShowPictureActivity1 extends BaseActivity implements
		View.OnClickListener {

	private String TAG = "ShowPictureActivity";

	private RecyclerView mRecyclerView;
	private RecyclerView.Adapter mAdapter;
	private LinearLayoutManager mLayoutManager;

	private ImageButton btnBack;
	private TextView tvTitle;
	private TextView tvNoPics;
	private EVBaseCamera _camera = null;
	private View titleLayout = null;

	float beforeLength = 0.0f;
	float afterLength = 0.0f;
	boolean isScale = false;
	boolean isDestroy = false;
	float currentScale = 1.0f;
	private int position; // 点击图像位置

	private String strDate;
	private String strDID;

	/**
	 * Message 1 reposts itself every 1000 ms, so the single send from findView keeps the title
	 * current. The loop stops at the first tick after onDestroy nulls mLayoutManager, which the
	 * break out of the do-while checks. Example: first visible item 2 with 10 events gives " 3 /
	 * 10 ".
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				do {
					if (mLayoutManager == null) {
						break;
					}

					int cur = mLayoutManager.findFirstVisibleItemPosition();
					tvTitle.setText(String.format(" %d / %d ", cur + 1,
							_camera.getEventDetailList().size()));
					mHandler.sendEmptyMessageDelayed(1, 1000);
					Log.d(TAG, "update title");
				} while (false);
				break;
			default:
				break;
			}
		}
	};

	private static ArrayList<Map<String, Object>> arrayList;

	private OrientationEventListener mOrientationListener;
	private boolean isReverseLandscape = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		getDataFromOther();
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,
				LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(LayoutParams.FLAG_KEEP_SCREEN_ON,
				LayoutParams.FLAG_KEEP_SCREEN_ON);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.showpicture);
		// Start on whichever landscape side the orientation listener last stored through Pub.
		if (Pub.isReverseLandscape()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		CameraApplication app = (CameraApplication) getApplication();
		// Always uses camera 0 of the application's camera list; every picture and the total in
		// the title come from that camera's event detail list.
		_camera = app.getCameraList().getCamera(0);

		findView();
		startOrientationChangeListener();
	}

	private void getDataFromOther() {
		Intent intent = this.getIntent();
		if (intent != null) {
			Log.d("tag", "intent!=null");
			strDID = intent.getStringExtra("did");
			strDate = intent.getStringExtra("date");
			position = intent.getIntExtra("position", 0);
		} else {
			Log.d("tag", "intent==null");
		}

	}

	private void findView() {
		tvTitle = (TextView) findViewById(R.id.tv_title);
		btnBack = (ImageButton) findViewById(R.id.back);
		tvNoPics = (TextView) findViewById(R.id.localpic_tv_nopic);
		titleLayout = findViewById(R.id.layoutTitle);
		btnBack.setOnClickListener(this);

		mRecyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);

		// The list's own size does not depend on its items, so RecyclerView can skip resizing
		// itself when the adapter contents change.
		mRecyclerView.setHasFixedSize(true);

		// 使用线性布局管理器
		 mLayoutManager = new LinearLayoutManager(this);
		 mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		mRecyclerView.setLayoutManager(mLayoutManager);

		mAdapter = new ShowPictureAdapter(this, _camera.getEventDetailList());
		mRecyclerView.setAdapter(mAdapter);

		// 默认动画设置
		mRecyclerView.setItemAnimator(new DefaultItemAnimator());

		// 滚动到position
		mLayoutManager.scrollToPosition(position);
		// Set the title at once, because the handler's first refresh only comes after one second;
		// position is 0 when the intent carried none.
		tvTitle.setText(String.format(" %d / %d ", position + 1,
				_camera.getEventDetailList().size()));
		mHandler.sendEmptyMessageDelayed(1, 1000);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.back:
			ShowPictureActivity1.this.finish();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Detach the views and adapter and disable the orientation listener, so no more
		// orientation requests arrive for a finished activity; nulling mLayoutManager also ends
		// the title refresh loop.
		mLayoutManager.removeAllViews();
		mRecyclerView.removeAllViews();
		mRecyclerView.setAdapter(null);
		mOrientationListener.disable();

		mLayoutManager = null;
		mRecyclerView = null;
		mAdapter = null;
		_camera = null;
	}

	@Override
	public void onConfigurationChanged(Configuration arg0) {
		super.onConfigurationChanged(arg0);
	}

	private final void startOrientationChangeListener() {
		mOrientationListener = new OrientationEventListener(this) {

			@Override
			public void onOrientationChanged(int rotation) {
				// Sensor degrees 45 to 135 switch to reverse landscape, and 225 to 315 switch back
				// to landscape. The flag makes each switch happen once per change. Readings
				// outside both bands, including the unknown value -1, keep the current side.
				// Example: 90 while not reversed requests reverse landscape and saves true.
				if (((rotation >= 45) && (rotation <= 135))
						&& isReverseLandscape == false) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
					Pub.setReverseLandscape(true);
					isReverseLandscape = true;
				}

				if (((rotation >= 225) && (rotation <= 315))
						&& isReverseLandscape) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					isReverseLandscape = false;
					Pub.setReverseLandscape(false);
				}
			}
		};
		mOrientationListener.enable();
	}

}
