/*
 * Wires MainActivity's date arrows to broadcasts that step the shown report period back or
 * forward, and maps a fragment index to the stored day, week or month value. initDateView must run
 * before updateTimeUI, since the views are only looked up there.
 */
package com.pelrerex.pro.ui.help;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelrerex.pro.fragment.MonthBrowseFragment;
import com.pelrerex.pro.fragment.MonthCommFragment;
import com.pelrerex.pro.fragment.WeekBrowseFragment;
import com.pelrerex.pro.fragment.WeekCommFragment;
import com.pelrerex.pro.ui.MainActivity;
import com.pelrerex.steward.R;

public class Util2MainActivity implements View.OnClickListener {

	private TextView tv_date;
	private Button date_left;
	private Button date_right;
	private Button date_icon;
	private MainActivity mainActivity;

	private int weekTime = 0;
	private int dayTime = 0;
	private int monthTime = 0;

	public Util2MainActivity(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	public void updateTimeUI(String timeString) {
		tv_date.setText(timeString);
	}

	/**
	 * Marks 1 and 2 read the day value, the week and month fragment indices read their own values,
	 * and any other mark returns 0. The fragment constants must be compile-time constants distinct
	 * from 1 and 2 for the switch to compile.
	 */
	public int getCurrentShowTime(byte fragmentMark) {
		int time = 0;
		switch (fragmentMark) {
		case 1:
		case 2:
			time = dayTime;
			break;
		case WeekBrowseFragment.FragmentIndex:
		case WeekCommFragment.FragmentIndex:
			time = weekTime;
			break;
		case MonthBrowseFragment.FragmentIndex:
		case MonthCommFragment.FragmentIndex:
			time = monthTime;
			break;

		default:
			break;
		}
		return time;
	}

	public void initDateView() {
		date_left = (Button) mainActivity.findViewById(R.id.btn_date_left);
		date_right = (Button) mainActivity.findViewById(R.id.btn_date_right);
		tv_date = (TextView) mainActivity.findViewById(R.id.tv_title);
		date_icon = (Button) mainActivity.findViewById(R.id.btn_date);
		date_left.setOnClickListener(this);
		date_right.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_date_left:
			clickLeftBtn();
			break;
		case R.id.btn_date_right:
			clickRightBtn();
			break;
		default:
			break;
		}
	}

	/**
	 * Both arrow handlers send the same broadcast and differ only in the direction value.
	 */
	private void clickLeftBtn() {
		Intent in = new Intent();
		// -1: step back one period
		in.putExtra("DataStateLabel", (byte) -1);
		in.putExtra("FragmentIndexLabel", mainActivity.getReport_Fragment_Mark());
		// The action is set only when the report mark is 1; for other marks the intent goes out
		// with no action.
		switch (mainActivity.getReportMark()) {
		case 1:
			in.setAction("actionReceiver");
			break;
		default:
			break;
		}
		mainActivity.sendBroadcast(in);
	}

	private void clickRightBtn() {
		Intent in = new Intent();
		// 1: step forward one period
		in.putExtra("DataStateLabel", (byte) 1);
		in.putExtra("FragmentIndexLabel", mainActivity.getReport_Fragment_Mark());
		switch (mainActivity.getReportMark()) {
		case 1:
			in.setAction("actionReceiver");
			break;
		default:
			break;
		}
		mainActivity.sendBroadcast(in);
	}
}
