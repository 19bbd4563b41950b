/*
 * Backs the edit-mode device list directly with the shared SystemValue.arrayList and keeps a set
 * of marked cameras beside it. Row clicks, selectAll and reverseSelect change that set and
 * recompute hasSelect. delCamera then removes the marked cameras from the shared list, so every
 * other view of that list loses them too. Adding and editing are passed on to CameraListAdapter's
 * static helpers.
 */
package object.p2pipcam.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import object.easyview.idoorphone.R;
import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.system.SystemValue;

/**
 * The device list in edit mode: the cameras of SystemValue.arrayList, each with a mark to select
 * it for deletion.
 */
public class CameraEditAdapter extends BaseAdapter
{
	private LayoutInflater inflater;
	/**
	 * CameraParamsBean does not override equals or hashCode, so membership is by object identity.
	 * A bean replaced in the list would not count as selected.
	 */
	private Set<CameraParamsBean> selected = new HashSet<CameraParamsBean>();
	/**
	 * True exactly when selected is non-empty; every method that changes the set recomputes it.
	 */
	public boolean hasSelect = false;

	public CameraEditAdapter(Context context)
	{
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount()
	{
		return SystemValue.arrayList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return getItemCamera(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	public CameraParamsBean getItemCamera(int position)
	{
		return SystemValue.arrayList.get(position);
	}

	public void addCamera(String name, String did, String user, String pwd)
	{
		// The boolean from add is dropped, so a camera whose DID is already listed is silently not
		// added.
		CameraListAdapter.add(name, did, user, pwd);
	}

	public boolean modifyCamera(String oldDid, String did, String name, String user, String pwd)
	{
		// update takes name before did, so the arguments are reordered here to match.
		return CameraListAdapter.update(oldDid, name, did, user, pwd);
	}

	public void selectAll(boolean select)
	{
		selected.clear();
		if (select)
			selected.addAll(SystemValue.arrayList);
		hasSelect = !selected.isEmpty();
	}

	/**
	 * Toggles every listed camera. For example, with 3 cameras and 1 marked, the other 2 end up
	 * marked.
	 */
	public void reverseSelect(boolean select)
	{
		for (CameraParamsBean bean : SystemValue.arrayList)
		{
			if (!selected.remove(bean))
				selected.add(bean);
		}
		hasSelect = !selected.isEmpty();
	}

	/** Removes the selected cameras from the list and returns their DIDs. */
	public ArrayList<String> delCamera()
	{
		ArrayList<String> dids = new ArrayList<String>();
		// Removing from the shared list also removes the rows from every other adapter over it.
		for (CameraParamsBean bean : selected)
		{
			dids.add(bean.getDid());
			SystemValue.arrayList.remove(bean);
		}
		selected.clear();
		hasSelect = false;
		return dids;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Rows are recycled, so the mark icon and its listener are rebound on every call to match
		// the current bean.
		if (convertView == null)
			convertView = inflater.inflate(R.layout.camera_edit_item, null);
		final CameraParamsBean bean = SystemValue.arrayList.get(position);
		((TextView) convertView.findViewById(R.id.camera_edit_name)).setText(bean.getName());
		((TextView) convertView.findViewById(R.id.camera_edit_did)).setText(bean.getDid());
		final ImageView mark = (ImageView) convertView.findViewById(R.id.camera_edit_select);
		mark.setImageResource(selected.contains(bean) ? R.drawable.sel_hook : R.drawable.selno_hook);
		mark.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Toggle: a bean that was not in the set is added.
				if (!selected.remove(bean))
					selected.add(bean);
				hasSelect = !selected.isEmpty();
				// Redraws so the mark icon of the clicked row changes.
				notifyDataSetChanged();
			}
		});
		return convertView;
	}
}
