/*
 * Offers a choice between setting the sleep-helper mode now or later. Either button opens the next
 * screen with every extra from the starting Intent forwarded.
 */
package com.pelrerex.pro.ui;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelrerex.steward.R;

public class SetSleepHelperModelActivity extends BaseActivity {
	private Button setNow;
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
		setNow = (Button) findViewById(R.id.set_now);
		tvLaterOn = (TextView) findViewById(R.id.tv_later_on);
	}

	@Override
	public void initListener() {
		setNow.setOnClickListener(this);
		tvLaterOn.setOnClickListener(this);
	}

	@Override
	public void initUI() {
		tvTitle.setText(R.string.set_sleephelper_model_title);
		setNow.setText(R.string.set_now);
		tvLaterOn.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 下划线
		tvLaterOn.getPaint().setAntiAlias(true);// 抗锯齿
	}

	@Override
	public void onSleepClick(View v) {
		// "Set now" opens SleepHelperModelActivity and keeps this screen on the stack.
		if (v == setNow) {
			Intent intent = new Intent(mContext, SleepHelperModelActivity.class);
			intent.putExtras(getIntent().getExtras());
			startActivity4I(intent);
		} else if (v == tvLaterOn) {
			Intent intent = new Intent(mContext, SetSmartClockActivity.class);
			intent.putExtras(getIntent().getExtras());
			startActivity4I(intent);
			exit();
		}
	}
}
