/*
 * Shows a list of clock entries, each with a time, a summary of its selected weekdays and an
 * on/off switch. initUI builds three entries with the times 07:10, 08:20 and 09:30, draws each
 * entry's seven day flags at random and copies the switch state from the fourth flag. ClockAdapter
 * binds the list to rows through a view holder, and ClockItem turns its flags into the day text
 * shown in each row.
 */
package com.pelrerex.pro.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrerex.pro.view.SlipButton;
import com.pelrerex.steward.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 功能：睡眠助手
 */
public class SleepHelperClockFragment extends Fragment implements OnClickListener {

	private static final String TAG = SleepHelperClockFragment.class.getSimpleName();
	private ListView listView;
	private ClockAdapter clockAdapter;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_sleephelper_clock, null);
		findView(v);
		initListener();
		initUI();
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
	}

	protected void findView(View v) {
		listView=(ListView) v.findViewById(R.id.list);
	}

	protected void initListener() {
		// No item click handling is attached to the list.
		listView.setOnItemClickListener(null);
	}

	protected void initUI() {
		List<ClockItem> list=new ArrayList<ClockItem>();
		ClockItem item;
		for(int i=0;i<3;i++){
			item=new ClockItem();
			// For i = 1 this builds "0" + 8 + ":" + 2 + "0" = "08:20"; the leading "0" keeps two
			// hour digits only while i + 7 stays below 10.
			item.time="0"+(i+7)+":"+(i+1)+"0";
			boolean[] selected=new boolean[7];
			for(int j=0;j<7;j++){
				selected[j]=new Random().nextBoolean();
			}
			item.selected=selected;
			item.enable=selected[3];
			list.add(item);
		}
		
		clockAdapter=new ClockAdapter(list);
		listView.setAdapter(clockAdapter);
	}

	@Override
	public void onClick(View v) {

	}
	/**
	 * Reads the list it is given in place; setData replaces the list but does not refresh the view
	 * itself, so the caller has to refresh the adapter.
	 */
	class ClockAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<ClockItem> list;

		ClockAdapter(List<ClockItem> list) {
			inflater = LayoutInflater.from(getActivity());
			this.list = list;
		}
		
		public void setData(List<ClockItem> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			// A null list counts as empty, so no rows are drawn.
			return list == null ? 0 : list.size();
		}

		@Override
		public ClockItem getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports the id 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Each row is inflated once and then recycled, and the holder keeps its child views so
			// later binds skip findViewById.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_clock_item, null);
				holder = new ViewHolder();
				holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
				holder.tvSelected = (TextView) convertView.findViewById(R.id.tv_selected);
				holder.sbEnable = (SlipButton) convertView.findViewById(R.id.sb_switch);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			ClockItem item = getItem(position);
			holder.tvTime.setText(item.time);
			holder.tvSelected.setText(item.getSelected());
			holder.sbEnable.setChecked(item.enable);
			return convertView;
		}

		class ViewHolder {
			TextView tvTime, tvSelected;
			SlipButton sbEnable;
		}

	}
	
	class ClockItem{
		public boolean[] selected=new boolean[7];
		public String time;
		public boolean enable;
		
		/**
		 * Joins the names of the selected days from arr_week with "、", or swaps the whole text for
		 * one label: all seven flags give the everyday text, exactly indices 0 to 4 give the
		 * workday text, and exactly indices 5 and 6 give the weekend text. In any other case only
		 * the trailing separator is removed, so flags 1 and 3 give week[1]、week[3], and no flags
		 * give an empty string.
		 */
		public String getSelected(){
			StringBuilder sb=new StringBuilder();
			// getResources needs the fragment to be attached when this runs.
			Resources res=getResources();
			String[] week=res.getStringArray(R.array.arr_week);
			int len=0;
			for(int i=0;i<7;i++){
				if(selected[i]){
					len++;
					sb.append(week[i]).append("、");
				}
			}
			
			if(len==7){
				sb.delete(0, sb.length());
				sb.append(res.getString(R.string.everyday));
			}else if(len==5&&!selected[5]&&!selected[6]){
				sb.delete(0, sb.length());
				sb.append(res.getString(R.string.workday));
			}else if(len==2&&selected[5]&&selected[6]){
				sb.delete(0, sb.length());
				sb.append(res.getString(R.string.weekend));
			}else{
				int index=sb.lastIndexOf("、");
				if(index!=-1)
					sb.deleteCharAt(index);
			}
			
			return sb.toString();
		}
	}

}
