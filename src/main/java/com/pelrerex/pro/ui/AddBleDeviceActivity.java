/*
 * First step of adding a device: it explains how to install the device type passed in the
 * "deviceType" short extra, with a title, tips and a picture chosen per type. Pressing next moves
 * to the scanning screen for that type and forwards every extra this screen received. initUI
 * stores the type, and go2SeachBleDevice reads it when next is pressed.
 */
package com.pelrerex.pro.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrerex.pro.utils.StringUtil;
import com.pelrerex.steward.R;

public class AddBleDeviceActivity extends BaseActivity {
	/**
	 * Intent extra key for the device type, read as a short.
	 */
	public static final String DeviceType = "deviceType";
	public static final String MyDevice = "myDevice";
	private TextView tvTips;
	private Button btnNext;
	private ImageView ivPic;

	/**
	 * Set in initUI and read again in go2SeachBleDevice, so initUI must run before next can be
	 * pressed.
	 */
	private short deviceType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addluna);
		findView();
		initListener();
		initUI();
	}

	@Override
	public void findView() {
		ivLeft = (ImageView) findViewById(R.id.iv_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTips = (TextView) findViewById(R.id.tv_tips);
		ivPic = (ImageView) findViewById(R.id.iv_pic);
		btnNext = (Button) findViewById(R.id.btn_next);

	}

	@Override
	public void initListener() {
		ivLeft.setOnClickListener(this);
		btnNext.setOnClickListener(this);

	}

	@Override
	public void initUI() {
		ivLeft.setVisibility(View.VISIBLE);
		ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
		// A missing extra gives -1, which falls to the default branch.
		deviceType = getIntent().getShortExtra(DeviceType, (short) -1);
		switch (deviceType) {
		case 1:
			tvTitle.setText(getString(R.string.install_device_, StringUtil.getNameString(R.string.reston, StringUtil.Product_name_reston)));
			tvTips.setText(StringUtil.getNameString(R.string.install_reston_tips, StringUtil.Product_name_reston));
			ivPic.setImageResource(R.drawable.pic_reston2);
			break;
		case 4:
			tvTitle.setText(getString(R.string.install_device_, StringUtil.getNameString(R.string.title_reston_wifi, StringUtil.Product_name_reston)));
			tvTips.setText(StringUtil.getNameString(R.string.install_wifi_reston_tips, StringUtil.Product_name_reston));
			ivPic.setImageResource(R.drawable.pic_reston_wifi);
			break;
		case 3:
			tvTitle.setText(getString(R.string.install_device_, StringUtil.getNameString(R.string.reston, StringUtil.Product_name_pillow)));
			tvTips.setText(R.string.tips_install_pillow);
			ivPic.setImageResource(R.drawable.install_pillow);
			break;
		case 6:
		// Types 6 and 8 share the same bed title, tips and picture.
		case 8:
			tvTitle.setText(getString(R.string.install_device_, StringUtil.getNameString(R.string.Titile_Auto_Bed, StringUtil.Product_name_bed)));
			tvTips.setText(R.string.BedDesc);
			ivPic.setImageResource(R.drawable.install_mattress);
			break;
		default:
			// The default shows the Wi-Fi variant's title with type 1's tips and picture.
			tvTitle.setText(getString(R.string.install_device_, StringUtil.getNameString(R.string.title_reston_wifi, StringUtil.Product_name_reston)));
			tvTips.setText(StringUtil.getNameString(R.string.install_reston_tips, StringUtil.Product_name_reston));
			ivPic.setImageResource(R.drawable.pic_reston2);
			break;
		}

	}

	@Override
	public void onSleepClick(View v) {
		if (v == ivLeft) {
			exit();
		} else if (v == btnNext) {
			go2SeachBleDevice();
		}
	}

	private void go2SeachBleDevice() {
		Intent intent ;
		// Types 4, 6 and 8 go to ScanDeviceActivity; every other value, including 1, 3 and -1,
		// goes to SearchBleDeviceActivity.
		switch (deviceType) {
		case 4:
		case 6:
		case 8:
			intent = new Intent(mContext, ScanDeviceActivity.class);
			break;
		default:
			intent = new Intent(mContext, SearchBleDeviceActivity.class);
		}
		// Copies all incoming extras, including deviceType, so the next screen sees the same type.
		intent.putExtras(getIntent());
		startActivity4I(intent);
	}

}
