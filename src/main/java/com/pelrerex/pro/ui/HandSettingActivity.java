package com.pelrerex.pro.ui;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelrerex.pro.utils.DialogUtil;

import com.pelrerex.steward.R;

/**
 * Manual Wi-Fi setup of a Nox: the home network's name, security, password and, optionally, a
 * static address. The phone must be on the Nox's own hotspot; ConfigureLuna2Activity ("type"
 * "hand") then sends the settings to the Nox and moves the phone back with createWifiInfo.
 */
public class HandSettingActivity extends BaseActivity {
	/** The Nox hotspot's name starts with this. */
	private static final String NOX_AP = "Pelrerex Nox";

	private EditText etSsid;
	private EditText etPwd;
	private Spinner spSafeWay;
	private CheckBox cbStaticIp;
	private View layoutStatic;
	private EditText etIp, etMask, etGateway, etDns;
	private Button btnNext;
	/** The ssid as received, quotes kept, so ConfigureLuna2 finds the saved network by it. */
	private String ssidExtra;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hand_setting);
		findView();
		initListener();
		initUI();
	}

	@Override
	protected void findView() {
		ivLeft = (ImageView) findViewById(R.id.iv_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		etSsid = (EditText) findViewById(R.id.et_ssid);
		etPwd = (EditText) findViewById(R.id.et_pwd);
		spSafeWay = (Spinner) findViewById(R.id.sp_safe_way);
		cbStaticIp = (CheckBox) findViewById(R.id.cb_static_ip);
		layoutStatic = findViewById(R.id.layout_static_ip);
		etIp = (EditText) findViewById(R.id.et_ip);
		etMask = (EditText) findViewById(R.id.et_mask);
		etGateway = (EditText) findViewById(R.id.et_gateway);
		etDns = (EditText) findViewById(R.id.et_dns);
		btnNext = (Button) findViewById(R.id.btn_next);
	}

	@Override
	protected void initListener() {
		ivLeft.setOnClickListener(this);
		btnNext.setOnClickListener(this);
		cbStaticIp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				layoutStatic.setVisibility(isChecked ? View.VISIBLE : View.GONE);
			}
		});
	}

	@Override
	protected void initUI() {
		tvTitle.setText(R.string.scr_hand_setting);
		ssidExtra = getIntent().getStringExtra("ssid");
		etSsid.setText(ssidExtra == null ? "" : ssidExtra.replace("\"", ""));
		String pwd = getIntent().getStringExtra("wifiPwd");
		etPwd.setText(pwd == null ? "" : pwd);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				getResources().getStringArray(R.array.safe_way));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spSafeWay.setAdapter(adapter);
		spSafeWay.setSelection(Math.min(1, adapter.getCount() - 1));
		layoutStatic.setVisibility(View.GONE);
	}

	@Override
	protected void onSleepClick(View v) {
		if (v == ivLeft) {
			exit();
		} else if (v == btnNext) {
			String ssid = etSsid.getText().toString().trim();
			if (TextUtils.isEmpty(ssid)) {
				DialogUtil.showTips(mContext, R.string.tips_ssid_empty);
				return;
			}
			String ip = "0.0.0.0", mask = "0.0.0.0", gateway = "0.0.0.0", dns = "0.0.0.0";
			if (cbStaticIp.isChecked()) {
				ip = etIp.getText().toString().trim();
				mask = etMask.getText().toString().trim();
				gateway = etGateway.getText().toString().trim();
				dns = etDns.getText().toString().trim();
				if (!isIp(ip) || !isIp(mask) || !isIp(gateway) || !isIp(dns)) {
					DialogUtil.showTips(mContext, R.string.scr_ip_error);
					return;
				}
			}
			WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifiManager.getConnectionInfo();
			String cur = (info == null || info.getSSID() == null) ? "" : info.getSSID().replace("\"", "");
			if (!cur.startsWith(NOX_AP)) {
				DialogUtil.showTips(mContext, R.string.scr_connect_nox_ap);
				return;
			}
			if (ssidExtra == null || !ssid.equals(ssidExtra.replace("\"", ""))) {
				ssidExtra = "\"" + ssid + "\"";
			}
			Intent intent = new Intent(mContext, ConfigureLuna2Activity.class);
			Bundle bundle = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
			bundle.putString("type", "hand");
			bundle.putString("ssid", ssidExtra);
			bundle.putString("wifiPwd", etPwd.getText().toString());
			bundle.putInt("safeWay", spSafeWay.getSelectedItemPosition());
			bundle.putInt("ipType", cbStaticIp.isChecked() ? 1 : 0);
			bundle.putString("ip", ip);
			bundle.putString("subNetMask", mask);
			bundle.putString("gateWay", gateway);
			bundle.putString("firstDNS", dns);
			intent.putExtras(bundle);
			startActivity4I(intent);
		}
	}

	private static boolean isIp(String s) {
		String[] parts = s.split("\\.");
		if (parts.length != 4) {
			return false;
		}
		for (String p : parts) {
			try {
				int n = Integer.parseInt(p);
				if (n < 0 || n > 255) {
					return false;
				}
			} catch (NumberFormatException e) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A network configuration for ssid (quotes optional). type 0 is an open network; any other
	 * type uses pwd as a WPA pre-shared key.
	 */
	public static WifiConfiguration createWifiInfo(String ssid, String pwd, int type) {
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "\"" + ssid.replace("\"", "") + "\"";
		if (type == 0 || TextUtils.isEmpty(pwd)) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else {
			config.preSharedKey = "\"" + pwd + "\"";
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		}
		return config;
	}
}
