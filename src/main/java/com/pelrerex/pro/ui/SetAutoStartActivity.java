/*
 * Prompts the user to enable auto-start on the device. initUI fills the tip text with a product
 * name chosen by the BLE device's type. onSleepClick either forwards the intent's extras to
 * AutoStartActivity or returns to MainActivity on a tab picked from "from". The back key is
 * consumed, so the back button does not leave this screen.
 */
package com.pelrerex.pro.ui;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renledex.socket.LogUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.steward.R;

public class SetAutoStartActivity extends BaseActivity {
	private TextView tvTips;
	private ImageView ivPic;
	private Button btnSetAutoStart;
	private TextView tvLaterOn;
	
	private String from;
	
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
		btnSetAutoStart = (Button) findViewById(R.id.set_now);
		tvLaterOn = (TextView) findViewById(R.id.tv_later_on);
	}

	@Override
	public void initListener() {
		btnSetAutoStart.setOnClickListener(this);
		tvLaterOn.setOnClickListener(this);
	}

	@Override
	public void initUI() {
		from = getIntent().getStringExtra("from");
		LogUtil.log(TAG + " initUI from:" + from + ",device:" + GlobalInfo.userInfo.bleDevice);
		
		// Defaults to type 1 when no BLE device is set. Types 1 and 4 use product_name11, 6 and 8
		// use product_name31, and 3 uses product_name21. Any other type leaves tvTips with its
		// layout text.
		short deviceType = 1;
		if(GlobalInfo.userInfo.bleDevice != null){
			deviceType = GlobalInfo.userInfo.bleDevice.deviceType;
		}
		
		tvTitle.setText(R.string.title_set_auto_start);
		if(deviceType == 1){
			tvTips.setText(getString(R.string.tips_set_device_autostart_, getString(R.string.product_name11)));
		}else if(deviceType == 3){
			tvTips.setText(getString(R.string.tips_set_device_autostart_, getString(R.string.product_name21)));
		}else if(deviceType == 4){
			tvTips.setText(getString(R.string.tips_set_device_autostart_, getString(R.string.product_name11)));
		}else if(deviceType == 6){
			tvTips.setText(getString(R.string.tips_set_device_autostart_, getString(R.string.product_name31)));
		}else if(deviceType == 8){
			tvTips.setText(getString(R.string.tips_set_device_autostart_, getString(R.string.product_name31)));
		}
		
		ivPic.setImageResource(R.drawable.set_automatically);
		btnSetAutoStart.setText(R.string.set_now);
		tvLaterOn.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		tvLaterOn.getPaint().setAntiAlias(true);
	}
	
	@Override
	public void onSleepClick(View v) {
		if(v == btnSetAutoStart){
			Intent intent = new Intent(mContext, AutoStartActivity.class);
			// Copies every incoming extra, "from" included, so AutoStartActivity sees the same
			// source.
			intent.putExtras(getIntent().getExtras());
			startActivity4I(intent);
		}else if(v == tvLaterOn){
			Intent intent = new Intent(mContext, MainActivity.class);
			// CLEAR_TOP reuses an existing MainActivity instance and removes the activities above
			// it.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			if ("myDevice".equals(from)) {
				intent.putExtra("tabIndex", MainActivity.TAB_MYDEVICE);
			} else {
				intent.putExtra("tabIndex", MainActivity.TAB_SLEEP_REALTIME);
			}
			mContext.startActivity(intent);
			exit();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Returning true swallows the back key, so the user must choose one of the two
			// options.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
