package com.pelrerex.pro.ui.help;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrerex.steward.R;

import java.util.List;

/**
 * Rows of the device types the user can add: icon, name and description.
 */
public class DeviceListAdapter extends BaseAdapter {

	/**
	 * One device type; deviceState is its type number.
	 */
	public static class DeviceHolder {
		public String titieRes;
		public int descRes;
		public int iconRes;
		public short deviceState;
	}

	private final List<DeviceHolder> list;
	private final LayoutInflater inflater;

	public DeviceListAdapter(List<DeviceHolder> list, Context context) {
		this.list = list;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_select_device, parent, false);
		}
		DeviceHolder holder = list.get(position);
		((ImageView) convertView.findViewById(R.id.iv_device_icon)).setImageResource(holder.iconRes);
		((TextView) convertView.findViewById(R.id.tv_device_title)).setText(holder.titieRes);
		((TextView) convertView.findViewById(R.id.tv_device_desc)).setText(holder.descRes);
		return convertView;
	}
}
