package com.pelrerex.pro.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrerex.pro.bean.BaseClock;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.ui.help.SleepRemindHelper;
import com.pelrerex.pro.utils.DialogUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.view.SlipButton;
import com.pelrerex.pro.view.wheelview.ArrayWheelAdapter;
import com.pelrerex.pro.view.wheelview.WheelView;

import com.pelrerex.steward.R;

/**
 * The bedtime reminder: on/off, time and repeat days. Save uploads it and stores it through
 * SleepRemindHelper (stored even when the upload fails, to sync later) and schedules its alarms.
 */
public class SleepRemindActivity extends BaseActivity {
	private SlipButton sbRemind;
	private WheelView wvHour;
	private WheelView wvMinute;
	private CheckBox[] cbDays = new CheckBox[7];
	private Button btnSave;
	private boolean enable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sleep_remind);
		findView();
		initListener();
		initUI();
	}

	@Override
	protected void findView() {
		ivLeft = (ImageView) findViewById(R.id.iv_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		sbRemind = (SlipButton) findViewById(R.id.sb_remind);
		wvHour = (WheelView) findViewById(R.id.hour);
		wvMinute = (WheelView) findViewById(R.id.minute);
		LinearLayout days = (LinearLayout) findViewById(R.id.layout_days);
		for (int i = 0; i < 7; i++) {
			cbDays[i] = (CheckBox) days.getChildAt(i);
		}
		btnSave = (Button) findViewById(R.id.btn_save);
	}

	@Override
	protected void initListener() {
		ivLeft.setOnClickListener(this);
		btnSave.setOnClickListener(this);
		sbRemind.SetOnChangedListener(new SlipButton.OnCheckChangedListener() {
			@Override
			public void onCheckChanged(SlipButton slipButton, boolean checkState) {
				enable = checkState;
			}
		});
	}

	@Override
	protected void initUI() {
		tvTitle.setText(R.string.scr_sleep_remind);
		BaseClock remind = GlobalInfo.sleepConfig.sleepRemind;
		enable = remind.enable == 1;
		sbRemind.setChecked(enable);
		initTimeWheels(wvHour, wvMinute, remind.hour, remind.minute);
		String[] week = getResources().getStringArray(R.array.arr_week);
		for (int i = 0; i < 7; i++) {
			cbDays[i].setText(week[i]);
			cbDays[i].setChecked(remind.repeat[i] == 1);
		}
	}

	/** 24-hour wheels "00".."23" and "00".."59", set to hour:minute. */
	static void initTimeWheels(WheelView wvHour, WheelView wvMinute, int hour, int minute) {
		String[] hours = new String[24];
		for (int i = 0; i < hours.length; i++) {
			hours[i] = String.format("%02d", i);
		}
		String[] minutes = new String[60];
		for (int i = 0; i < minutes.length; i++) {
			minutes[i] = String.format("%02d", i);
		}
		wvHour.setAdapter(new ArrayWheelAdapter<String>(hours));
		wvMinute.setAdapter(new ArrayWheelAdapter<String>(minutes));
		wvHour.setCyclic(true);
		wvMinute.setCyclic(true);
		wvHour.setCurrentItem(hour);
		wvMinute.setCurrentItem(minute);
	}

	@Override
	protected void onSleepClick(View v) {
		if (v == ivLeft) {
			exit();
		} else if (v == btnSave) {
			final BaseClock remind = new BaseClock();
			remind.id = GlobalInfo.sleepConfig.sleepRemind.id;
			remind.enable = (byte) (enable ? 1 : 0);
			remind.hour = (byte) wvHour.getCurrentItem();
			remind.minute = (byte) wvMinute.getCurrentItem();
			for (int i = 0; i < 7; i++) {
				remind.repeat[i] = (byte) (cbDays[i].isChecked() ? 1 : 0);
			}
			showLoading(R.string.waiting);
			SleepRemindHelper.saveConfig2Server(remind, new SleepCallBack() {
				@Override
				public void sleepCallBack(int res, Object obj) {
					hideLoading();
					BaseClock cur = GlobalInfo.sleepConfig.sleepRemind;
					cur.enable = remind.enable;
					cur.hour = remind.hour;
					cur.minute = remind.minute;
					cur.repeat = remind.repeat;
					SleepRemindHelper.setRemind(mContext, cur);
					if (res == 0) {
						exit();
					} else {
						DialogUtil.showTips(mContext, R.string.scr_saved_sync_later);
					}
				}
			});
		}
	}
}
