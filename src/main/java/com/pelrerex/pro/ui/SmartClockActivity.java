package com.pelrerex.pro.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrerex.pro.bean.SmartClock;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.ui.help.ClockHelper;
import com.pelrerex.pro.utils.DialogUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.view.SlipButton;

import com.pelrerex.steward.R;

/**
 * The smart alarm list (GlobalInfo.clocks): switch one on or off, open one in EditClockActivity,
 * or add one when there is none (the account keeps a single alarm).
 */
public class SmartClockActivity extends BaseActivity {
	private ListView listView;
	private TextView tvEmpty;
	private Button btnAdd;
	private ClockAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_smart_clock);
		findView();
		initListener();
		initUI();
	}

	@Override
	protected void findView() {
		ivLeft = (ImageView) findViewById(R.id.iv_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		listView = (ListView) findViewById(R.id.list);
		tvEmpty = (TextView) findViewById(R.id.tv_empty);
		btnAdd = (Button) findViewById(R.id.btn_add);
	}

	@Override
	protected void initListener() {
		ivLeft.setOnClickListener(this);
		btnAdd.setOnClickListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(mContext, EditClockActivity.class);
				intent.putExtra("action", "edit");
				intent.putExtra("clock", GlobalInfo.clocks.get(position));
				startActivity4I(intent);
			}
		});
	}

	@Override
	protected void initUI() {
		tvTitle.setText(R.string.scr_smart_clock);
		adapter = new ClockAdapter();
		listView.setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		boolean empty = GlobalInfo.clocks.isEmpty();
		tvEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
		btnAdd.setVisibility(empty ? View.VISIBLE : View.GONE);
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onSleepClick(View v) {
		if (v == ivLeft) {
			exit();
		} else if (v == btnAdd) {
			Intent intent = new Intent(mContext, EditClockActivity.class);
			intent.putExtra("action", "add");
			startActivity4I(intent);
		}
	}

	/**
	 * "Every day", "workday" (days 0-4), "weekend" (days 5, 6), the days' names, or "once".
	 */
	static String getRepeatText(Context context, byte[] repeat) {
		Resources res = context.getResources();
		String[] week = res.getStringArray(R.array.arr_week);
		StringBuilder sb = new StringBuilder();
		int len = 0;
		for (int i = 0; i < 7; i++) {
			if (repeat[i] == 1) {
				len++;
				if (sb.length() > 0) {
					sb.append(" ");
				}
				sb.append(week[i]);
			}
		}
		if (len == 7) {
			return res.getString(R.string.everyday);
		} else if (len == 5 && repeat[5] == 0 && repeat[6] == 0) {
			return res.getString(R.string.workday);
		} else if (len == 2 && repeat[5] == 1 && repeat[6] == 1) {
			return res.getString(R.string.weekend);
		} else if (len == 0) {
			return res.getString(R.string.scr_once);
		}
		return sb.toString();
	}

	class ClockAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return GlobalInfo.clocks.size();
		}

		@Override
		public SmartClock getItem(int position) {
			return GlobalInfo.clocks.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.list_clock_item, null);
			}
			final SmartClock clock = getItem(position);
			TextView tvTime = (TextView) convertView.findViewById(R.id.tv_time);
			TextView tvSelected = (TextView) convertView.findViewById(R.id.tv_selected);
			SlipButton sbSwitch = (SlipButton) convertView.findViewById(R.id.sb_switch);
			tvTime.setText(String.format("%02d:%02d", clock.hour, clock.minute));
			tvSelected.setText(getRepeatText(mContext, clock.repeat));
			// a reused row still holds its old listener, which setChecked would call
			sbSwitch.SetOnChangedListener(null);
			sbSwitch.setChecked(clock.enable == 1);
			sbSwitch.SetOnChangedListener(new SlipButton.OnCheckChangedListener() {
				@Override
				public void onCheckChanged(SlipButton slipButton, boolean checkState) {
					switchClock(clock, checkState);
				}
			});
			return convertView;
		}
	}

	private void switchClock(final SmartClock clock, boolean on) {
		clock.enable = (byte) (on ? 1 : 0);
		showLoading(R.string.waiting);
		ClockHelper.saveClock2Server(clock, new SleepCallBack() {
			@Override
			public void sleepCallBack(int res, Object obj) {
				hideLoading();
				// A failed upload is kept locally and synced later, so it applies either way.
				EditClockActivity.applyClock(mContext, res == 0 ? (SmartClock) obj : clock);
				if (res != 0) {
					DialogUtil.showTips(mContext, R.string.scr_saved_sync_later);
				}
				adapter.notifyDataSetChanged();
			}
		});
	}
}
