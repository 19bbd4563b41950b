package object.p2pipcam.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import object.easyview.idoorphone.R;

/**
 * Cameras found by a LAN search: one row per device ID, with its name. Each item is a map with
 * the keys "mac", "name" and "did".
 */
public class SearchListAdapter extends BaseAdapter
{
	private LayoutInflater inflater;
	private List<Map<String, String>> list = new ArrayList<Map<String, String>>();

	public SearchListAdapter(Context context)
	{
		inflater = LayoutInflater.from(context);
	}

	/** Returns false when the device is already in the list. */
	public boolean AddCamera(String mac, String name, String did)
	{
		for (Map<String, String> map : list)
		{
			if (map.get("did").equals(did))
				return false;
		}
		Map<String, String> map = new HashMap<String, String>();
		map.put("mac", mac);
		map.put("name", name);
		map.put("did", did);
		list.add(map);
		return true;
	}

	@Override
	public int getCount()
	{
		return list.size();
	}

	@Override
	public Map<String, String> getItem(int position)
	{
		return list.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
			convertView = inflater.inflate(R.layout.search_list_item, null);
		Map<String, String> map = list.get(position);
		((TextView) convertView.findViewById(R.id.search_item_name)).setText(map.get("name"));
		((TextView) convertView.findViewById(R.id.search_item_did)).setText(map.get("did"));
		return convertView;
	}
}
