package com.pelrerex.pro.ui.help;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelrerex.pro.server.impl.AnalysisServerImpi;
import com.pelrerex.pro.server.impl.SleepAdviceVo;
import com.pelrerex.steward.R;

import java.util.List;

/**
 * The risk factors of a week or month report: the advice's icon (from its URL, else the bundled one
 * for its name) and title.
 */
public class FactorsAdapter extends BaseAdapter {

	private final List<?> list;
	private final LayoutInflater inflater;

	public FactorsAdapter(List<?> list, Context context) {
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
			convertView = inflater.inflate(R.layout.item_factor, parent, false);
		}
		SleepAdviceVo advice = (SleepAdviceVo) list.get(position);
		ImageView icon = (ImageView) convertView.findViewById(R.id.iv_factor_icon);
		((TextView) convertView.findViewById(R.id.tv_factor_title)).setText(advice.getTitle());
		if (!TextUtils.isEmpty(advice.getIconUrl())) {
			ImageLoader.getInstance().displayImage(advice.getIconUrl(), icon);
		} else {
			icon.setImageResource(AnalysisServerImpi.getAdviceResId(advice.getName()));
		}
		return convertView;
	}
}
