/*
 * Screen shown before a device's Wi‑Fi is configured, with a back button and two ways forward.
 * Manual setup opens HandSettingActivity with the phone's current SSID added to the incoming
 * extras. Automatic setup needs the phone to be on Wi‑Fi and forwards the extras to
 * SetWiFiPwdActivity. Both refuse when the current network name starts with "Pelrerex Nox" and ask
 * for the home Wi‑Fi instead.
 */
package com.pelrerex.pro.ui;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrerex.pro.utils.DialogUtil;
import com.pelrerex.pro.utils.NetWorkUtil;
import com.pelrerex.steward.R;

public class ConfigureLuna1Activity extends BaseActivity {

	private Button btnHandSetting, btnConfigure;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_configureluna1);
		findView();
		initListener();
		initUI();

	}

	@Override
	public void findView() {
		ivLeft = (ImageView) findViewById(R.id.iv_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		btnHandSetting = (Button) findViewById(R.id.hand_setting);
		btnConfigure = (Button) findViewById(R.id.next);

	}

	@Override
	public void initListener() {
		ivLeft.setOnClickListener(this);
		btnHandSetting.setOnClickListener(this);
		btnConfigure.setOnClickListener(this);
	}

	@Override
	public void initUI() {
		ivLeft.setVisibility(View.VISIBLE);
		ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
		tvTitle.setText(R.string.configure_luna);

	}

	@Override
	public void onSleepClick(View v) {
		if (v == ivLeft) {
			exit();
		} else if (v == btnHandSetting) {
			WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			// getSSID on Android returns the name wrapped in double quotes, so they are stripped
			// before the prefix check; a null SSID becomes an empty string and passes.
			String ssid = wifiInfo.getSSID() == null ? "" : wifiInfo.getSSID()
					.replace("\"", "");
			// This path rejects any SSID starting with "Pelrerex Nox". The configure path below
			// does the same.
			if (ssid.startsWith("Pelrerex Nox")) {
				DialogUtil.showTips(mContext, R.string.tips_connect_family_wifi);
				return;
			}
			Intent i = new Intent(mContext, HandSettingActivity.class);
			Bundle bundle = getIntent().getExtras();
			// The extras gain the value exactly as getSSID returned it, quotes included, not the
			// stripped copy.
			bundle.putString("ssid", wifiInfo.getSSID());
			i.putExtras(bundle);
			startActivity4I(i);
		} else if (v == btnConfigure) {
			// Unlike manual setup, this path first requires an active Wi‑Fi connection and
			// otherwise only shows a tip.
			boolean connected = NetWorkUtil.isWifiConnected(mContext);
			if (connected) {
				WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				String ssid = wifiInfo.getSSID() == null ? "" : wifiInfo
						.getSSID().replace("\"", "");
				if (ssid.startsWith("Pelrerex Nox")) {
					DialogUtil.showTips(mContext,
							R.string.tips_connect_family_wifi);
					return;
				}

				Intent i = new Intent(mContext, SetWiFiPwdActivity.class);
				// Forwards the incoming extras unchanged, without an ssid entry.
				i.putExtras(getIntent().getExtras());
				startActivity4I(i);

			} else {
				DialogUtil.showTips(mContext, R.string.wifi_not_connected);
			}
		}
	}
}
