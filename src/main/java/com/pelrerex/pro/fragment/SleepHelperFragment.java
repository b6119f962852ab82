/*
 * Shows the sleep helper menu, whose three entries each open their own screen, together with a
 * status line for the sleep reminder. Each onResume rereads the reminder settings from
 * GlobalInfo.sleepConfig, so changes made on the reminder screen show up on return. The status
 * shows the off text unless the reminder is enabled, and then it shows the reminder time in the
 * device's 24-hour or 12-hour style.
 */
package com.pelrerex.pro.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrerex.pro.ui.MainActivity;
import com.pelrerex.pro.ui.SleepHelperModelActivity;
import com.pelrerex.pro.ui.SleepRemindActivity;
import com.pelrerex.pro.ui.SmartClockActivity;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.StringUtil;
import com.pelrerex.pro.utils.TimeUtill;
import com.pelrerex.steward.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 功能：睡眠助手
 */
public class SleepHelperFragment extends Fragment implements OnClickListener {

	private static final String TAG = SleepHelperFragment.class.getSimpleName();
	private TextView sleepModel, smartClock, sleepRemind, tvStatus, tvApm;
	/**
	 * The cast in findView throws if any activity other than MainActivity hosts this fragment.
	 */
	private MainActivity mainActivity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_sleephelper, null);
		findView(v);
		initListener();
		initUI();
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		initSleepRemindStatus();
		MobclickAgent.onPageStart(TAG);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
	}

	protected void findView(View v) {
		mainActivity = (MainActivity) getActivity();
		sleepModel = (TextView) v.findViewById(R.id.sleep_model);
		smartClock = (TextView) v.findViewById(R.id.smart_clock);
		sleepRemind = (TextView) v.findViewById(R.id.sleep_remind);
		tvStatus = (TextView) v.findViewById(R.id.tv_status);
		tvApm = (TextView) v.findViewById(R.id.time_unit);
	}

	protected void initListener() {
		sleepModel.setOnClickListener(this);
		smartClock.setOnClickListener(this);
		sleepRemind.setOnClickListener(this);
	}

	protected void initUI() {
	}

	private void initSleepRemindStatus() {
		// Does nothing unless Fragment.isVisible reports the fragment as added, not hidden and
		// attached to a window.
		if (isVisible()) {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tvStatus.getLayoutParams();
			String str = getString(R.string.sleep_remind_off);
			// Only an enable value of 1 counts as on; any other value leaves the off text.
			if (GlobalInfo.sleepConfig.sleepRemind.enable == 1) {
				if (TimeUtill.HourIs24()) {
					// In 24-hour style the AM/PM label is hidden, and the hour and minute are each
					// formatted through DF_2.
					tvApm.setVisibility(View.INVISIBLE);
					str = StringUtil.DF_2.format(GlobalInfo.sleepConfig.sleepRemind.hour) + ":" + StringUtil.DF_2.format(GlobalInfo.sleepConfig.sleepRemind.minute);
				} else {
					// In 12-hour style the label shows AM or PM as TimeUtill.isAM decides, the
					// hour is converted with getHour12, and the status gets a right margin of dp8
					// to leave room for the label.
					tvApm.setVisibility(View.VISIBLE);
					if (TimeUtill.isAM(GlobalInfo.sleepConfig.sleepRemind.hour, GlobalInfo.sleepConfig.sleepRemind.minute)) {
						tvApm.setText(R.string.am);
					} else {
						tvApm.setText(R.string.pm);
					}
					str = TimeUtill.getHour12(GlobalInfo.sleepConfig.sleepRemind.hour) + ":" + StringUtil.DF_2.format(GlobalInfo.sleepConfig.sleepRemind.minute);
					lp.rightMargin = getResources().getDimensionPixelSize(R.dimen.dp8);
				}
			} else {
				tvApm.setVisibility(View.INVISIBLE);
			}
			tvStatus.setText(str);
			// The layout params are set back on the view so that the margin change takes effect.
			tvStatus.setLayoutParams(lp);
		}
	}

	/**
	 * Opens the screen that matches the tapped entry, using the shared slide animation.
	 */
	@Override
	public void onClick(View v) {
		if (v == sleepModel) {
			Intent intent = new Intent(getActivity(), SleepHelperModelActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
		} else if (v == smartClock) {
			Intent intent = new Intent(getActivity(), SmartClockActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
		} else if (v == sleepRemind) {
			Intent intent = new Intent(getActivity(), SleepRemindActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
		}
	}
}
