package com.pelrerex.pro.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrerex.steward.R;

/**
 * Start of adding a Nox: how to power it up, then its Wi-Fi setup (ConfigureLuna1Activity) with
 * the caller's extras.
 */
public class AddNoxActivity extends BaseActivity {
	private TextView tvTips;
	private Button btnNext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addluna);
		findView();
		initListener();
		initUI();
	}

	@Override
	protected void findView() {
		ivLeft = (ImageView) findViewById(R.id.iv_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTips = (TextView) findViewById(R.id.tv_tips);
		btnNext = (Button) findViewById(R.id.btn_next);
	}

	@Override
	protected void initListener() {
		ivLeft.setOnClickListener(this);
		btnNext.setOnClickListener(this);
	}

	@Override
	protected void initUI() {
		ivLeft.setVisibility(View.VISIBLE);
		ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
		tvTitle.setText(R.string.scr_add_nox);
		tvTips.setText(R.string.scr_add_nox_tips);
	}

	@Override
	protected void onSleepClick(View v) {
		if (v == ivLeft) {
			exit();
		} else if (v == btnNext) {
			Intent intent = new Intent(mContext, ConfigureLuna1Activity.class);
			if (getIntent().getExtras() != null) {
				intent.putExtras(getIntent().getExtras());
			}
			startActivity4I(intent);
		}
	}
}
