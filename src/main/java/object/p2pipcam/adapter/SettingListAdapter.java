/*
 * Shows a plain list of setting captions, one text row each, straight from the list given to the
 * constructor.
 */
package object.p2pipcam.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import object.easyview.idoorphone.R;

/**
 * The rows of a camera's settings menu: one caption each.
 */
public class SettingListAdapter extends BaseAdapter
{
	private LayoutInflater inflater;
	/**
	 * Kept as passed rather than copied, so changes the caller makes to the list appear after
	 * notifyDataSetChanged.
	 */
	private List<String> items;

	public SettingListAdapter(Context context, List<String> items)
	{
		inflater = LayoutInflater.from(context);
		this.items = items;
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public Object getItem(int position)
	{
		return items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Inflates a row only when there is no recycled view to reuse.
		if (convertView == null)
			convertView = inflater.inflate(R.layout.setting_list_item, null);
		((TextView) convertView.findViewById(R.id.setting_item_text)).setText(items.get(position));
		return convertView;
	}
}
