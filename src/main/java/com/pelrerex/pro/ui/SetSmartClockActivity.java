/*
 * Offers setting a smart alarm now or later. It reuses the sleep-helper layout and replaces the
 * title, tips, picture and button text in initUI. "Now" opens EditClockActivity, and "later" shows
 * a BindResultDialog built with the incoming "from" extra.
 */
package com.pelrerex.pro.ui;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrerex.pro.ui.help.BindResultDialog;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.steward.R;

public class SetSmartClockActivity extends BaseActivity {
	private TextView tvTips;
	private ImageView ivPic;
	private Button btnSetNow;
	private TextView tvLaterOn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_sleephelper_model);
		findView();
		initListener();
		initUI();
	}

	@Override
	public void findView() {
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTips = (TextView) findViewById(R.id.tv_tips);
		ivPic = (ImageView) findViewById(R.id.iv_pic);
		btnSetNow = (Button) findViewById(R.id.set_now);
		tvLaterOn = (TextView) findViewById(R.id.tv_later_on);
	}

	@Override
	public void initListener() {
		btnSetNow.setOnClickListener(this);
		tvLaterOn.setOnClickListener(this);
	}

	@Override
	public void initUI() {
		tvTitle.setText(R.string.set_smart_clock);
		tvTips.setText(R.string.set_smart_clock_tips);
		ivPic.setImageResource(R.drawable.set_alarm);
		btnSetNow.setText(R.string.set_now);
		tvLaterOn.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 下划线
		tvLaterOn.getPaint().setAntiAlias(true);// 抗锯齿
	}

	@Override
	public void onSleepClick(View v) {
		// The "from" extra decides both the clock action and the dialog's content.
		String from = getIntent().getStringExtra("from");
		if (v == btnSetNow) {
			String action = "add";
			// An existing clock is edited only when coming from "myDevice" with at least one clock
			// in GlobalInfo.clocks. For example, "myDevice" with two clocks gives "edit", and any
			// other origin gives "add".
			if ("myDevice".equals(from) && GlobalInfo.clocks.size() > 0) {
				action = "edit";
			}
			Intent intent = new Intent(mContext, EditClockActivity.class);
			// The incoming extras are reused with "action" added, so EditClockActivity receives
			// everything this screen received.
			Bundle bundle = getIntent().getExtras();
			bundle.putString("action", action);
			intent.putExtras(bundle);
			startActivity4I(intent);
		} else if (v == tvLaterOn) {
			BindResultDialog dialog = new BindResultDialog(mContext, (short) 2, from);
			dialog.show();
		}
	}

}
