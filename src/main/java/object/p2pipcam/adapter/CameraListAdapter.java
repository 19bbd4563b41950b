/*
 * Shows the device list straight from the shared SystemValue.arrayList. Static helpers find, add
 * and update by DID, and CameraEditAdapter uses them too. Other screens push connection status,
 * mode, alarm state, authority and pictures into the beans through the Update methods. QueryParams
 * asks each online camera for its alarm settings and refreshes the list on the UI thread when a
 * reply comes. Each row's buttons call back into the owning IpcamClientActivity with the row
 * position.
 */
package object.p2pipcam.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendavex.basecamera.BaseCamera;
import com.fendavex.basecamera.ICamera;
import com.fendavex.basecamera.ICamera.IAlarmParamListener;
import com.fendavex.bean.AlermBean;
import com.fendavex.camera.CameraApplication;
import com.fendavex.utils.AppConfig;

import object.easyview.idoorphone.R;
import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.system.SystemValue;
import object.p2pipcam.utils.DataBaseHelper;
import object.p2pwificam.clientActivity.IpcamClientActivity;

/**
 * The device list: one row per camera with its picture, name, ID, status and the play, setting,
 * arm and light actions. The rows live in the shared SystemValue.arrayList, so every instance (and
 * CameraEditAdapter) shows the same cameras.
 */
public class CameraListAdapter extends BaseAdapter
{
	private Context context;
	private IpcamClientActivity owner;
	private LayoutInflater inflater;

	public CameraListAdapter(Context context, IpcamClientActivity owner)
	{
		this.context = context;
		this.owner = owner;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Linear search on DID that returns the first match or null. Every lookup by DID in this file
	 * goes through it.
	 */
	static CameraParamsBean find(String did)
	{
		for (CameraParamsBean bean : SystemValue.arrayList)
		{
			if (bean.getDid().equals(did))
				return bean;
		}
		return null;
	}

	static boolean add(String name, String did, String user, String pwd)
	{
		// A duplicate DID is rejected and the list is left unchanged.
		if (find(did) != null)
			return false;
		SystemValue.arrayList.add(new CameraParamsBean(name, did, user, pwd));
		return true;
	}

	static boolean update(String oldDid, String name, String did, String user, String pwd)
	{
		// Looks up oldDid first and then the new did, so the edit still applies when only the new
		// ID is listed. It returns false when neither DID matches.
		CameraParamsBean bean = find(oldDid);
		if (bean == null)
			bean = find(did);
		if (bean == null)
			return false;
		bean.setName(name);
		bean.setDid(did);
		bean.setUser(user);
		bean.setPwd(pwd);
		return true;
	}

	@Override
	public int getCount()
	{
		return SystemValue.arrayList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return getOnItem(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	public CameraParamsBean getOnItem(int position)
	{
		// Out-of-range positions return null rather than throwing. getView, in contrast, indexes
		// the list directly.
		if (position < 0 || position >= SystemValue.arrayList.size())
			return null;
		return SystemValue.arrayList.get(position);
	}

	public CameraParamsBean getItemCamera(int position)
	{
		return getOnItem(position);
	}

	public boolean AddCamera(String name, String did, String user, String pwd)
	{
		return add(name, did, user, pwd);
	}

	public void delCamera(String did)
	{
		CameraParamsBean bean = find(did);
		if (bean != null)
			SystemValue.arrayList.remove(bean);
	}

	public boolean UpdateCamera(String oldDid, String name, String did, String user, String pwd)
	{
		return update(oldDid, name, did, user, pwd);
	}

	/** Returns true when the status changed. */
	public boolean UpdateCameraStatus(String did, int status)
	{
		CameraParamsBean bean = find(did);
		// Returns false for an unknown DID or an unchanged status, so callers can redraw only on a
		// real change.
		if (bean == null || bean.getStatus() == status)
			return false;
		bean.setStatus(status);
		return true;
	}

	public boolean UpdateCameraType(String did, int mode)
	{
		CameraParamsBean bean = find(did);
		if (bean == null || bean.getMode() == mode)
			return false;
		bean.setMode(mode);
		return true;
	}

	public void UpdateCameraAlarm(String did, int alarm)
	{
		CameraParamsBean bean = find(did);
		if (bean != null)
			bean.setAlarm(alarm);
	}

	/** user and pwd are the camera's administrator account. */
	public void updateUserAuthority(String did, String user, String pwd)
	{
		CameraParamsBean bean = find(did);
		if (bean != null)
			bean.setAuthority(user.equals(bean.getUser()) && pwd.equals(bean.getPwd()));
	}

	public boolean UpdateCameraImage(String did, Bitmap bmp)
	{
		CameraParamsBean bean = find(did);
		if (bean == null || bmp == null)
			return false;
		bean.setBmp(bmp);
		return true;
	}

	/** The last picture saved for the camera, also kept as the row's picture. */
	public Bitmap getFirstPic(String did)
	{
		Bitmap bmp = null;
		// Only the first row of the query is used. BitmapFactory returns null when the file is
		// missing or cannot be decoded.
		Cursor cursor = DataBaseHelper.getInstance(context).queryFirstpic(did);
		if (cursor != null)
		{
			if (cursor.moveToFirst())
				bmp = BitmapFactory.decodeFile(cursor.getString(cursor.getColumnIndex(DataBaseHelper.KEY_FILEPATH)));
			cursor.close();
		}
		// UpdateCameraImage ignores null. When no picture is found, the row keeps its previous
		// bitmap while this method returns null.
		UpdateCameraImage(did, bmp);
		return bmp;
	}

	/** Asks each online camera for its alarm settings, to show whether it is armed. */
	public void QueryParams()
	{
		CameraApplication app = (CameraApplication) context.getApplicationContext();
		for (final CameraParamsBean bean : SystemValue.arrayList)
		{
			BaseCamera camera = app.getCameraList().getCamera(bean.getDid());
			// Skips cameras that are not online (status 2) or that the application's camera list
			// does not hold.
			if (bean.getStatus() != 2 || camera == null)
				continue;
			camera.getAlarmParam(new IAlarmParamListener()
			{
				@Override
				public void OnAlarmParam(ICamera source, AlermBean alarm)
				{
					// Counted as armed (1) when either motion or voice alarm is armed, otherwise
					// 0. The redraw is posted through owner.runOnUiThread so the list is updated
					// on the UI thread.
					bean.setAlarm(alarm.getMotion_armed() == 1 || alarm.getVoice_armed() == 1 ? 1 : 0);
					owner.runOnUiThread(new Runnable()
					{
						public void run()
						{
							notifyDataSetChanged();
						}
					});
				}
			});
		}
	}

	/** Tells the other screens the status of every camera. */
	public void sendCameraStatus()
	{
		for (CameraParamsBean bean : SystemValue.arrayList)
		{
			// Sends one broadcast per camera with action camera_status_change and extras cameraid
			// and pppp_status.
			Intent intent = new Intent("camera_status_change");
			intent.putExtra("cameraid", bean.getDid());
			intent.putExtra("pppp_status", bean.getStatus());
			context.sendBroadcast(intent);
		}
	}

	/**
	 * Maps a status code to its caption resource. Codes not listed, such as 3 or 9, fall to the
	 * generic failed caption.
	 */
	static int statusText(int status)
	{
		switch (status)
		{
			case 0:
			case 1:
				return R.string.adapters_status_connecting;
			case 2:
				return R.string.adapters_status_online;
			case 4:
				return R.string.pppp_status_disconnect;
			case 5:
				return R.string.pppp_status_invalid_id;
			case 6:
			case 7:
				return R.string.device_not_on_line;
			case 8:
				return R.string.adapters_status_wrong_pwd;
			default:
				return R.string.adapters_status_failed;
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
			convertView = inflater.inflate(R.layout.camera_list_item, null);
		CameraParamsBean bean = SystemValue.arrayList.get(position);

		ImageView pic = (ImageView) convertView.findViewById(R.id.camera_item_pic);
		if (bean.getBmp() != null)
			pic.setImageBitmap(bean.getBmp());
		else
			pic.setImageResource(R.drawable.picture_default);
		((TextView) convertView.findViewById(R.id.camera_item_name)).setText(bean.getName());
		((TextView) convertView.findViewById(R.id.camera_item_did)).setText(bean.getDid());
		((TextView) convertView.findViewById(R.id.camera_item_status)).setText(statusText(bean.getStatus()));

		Button alarm = (Button) convertView.findViewById(R.id.camera_item_alarm);
		// 1 shows armed and 0 disarmed. Any other value, such as the initial -1, shows the
		// alarm-setting caption.
		alarm.setText(bean.getAlarm() == 1 ? R.string.adapters_armed
				: bean.getAlarm() == 0 ? R.string.adapters_disarmed : R.string.setting_alerm);
		Button light = (Button) convertView.findViewById(R.id.camera_item_light);
		// The light button is hidden when AppConfig says lights are unsupported.
		light.setVisibility(AppConfig.isSupportLight ? View.VISIBLE : View.GONE);

		// One listener per bind dispatches on the clicked view's id. A click on the row itself
		// hits no case and opens playback.
		View.OnClickListener listener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				switch (v.getId())
				{
					case R.id.camera_item_setting:
						owner.showSetting(position);
						break;
					case R.id.camera_item_alarm:
						owner.setAlarm(position);
						// Redraws after owner.setAlarm so the arm button caption reflects any
						// change it made to the bean.
						notifyDataSetChanged();
						break;
					case R.id.camera_item_light:
						owner.showLightView(position);
						break;
					default:
						owner.showPlayView(position);
						break;
				}
			}
		};
		// Listeners are set on every bind because the captured position changes when a row view is
		// recycled.
		convertView.setOnClickListener(listener);
		convertView.findViewById(R.id.camera_item_setting).setOnClickListener(listener);
		alarm.setOnClickListener(listener);
		light.setOnClickListener(listener);
		return convertView;
	}
}
