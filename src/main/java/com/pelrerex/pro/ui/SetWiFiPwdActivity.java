/*
 * Collects the Wi-Fi password for the phone's current network and passes it on to a
 * device-configuration screen. initUI shows the connected SSID, or a blank one when Wi-Fi is off.
 * OK re-checks the connection and picks the target activity from the "deviceType" extra. It then
 * forwards the incoming extras with the SSID, the password and the type "oneKey" added.
 */
package com.pelrerex.pro.ui;

import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renledex.socket.LogUtil;
import com.pelrerex.pro.utils.DialogUtil;
import com.pelrerex.pro.utils.NetWorkUtil;
import com.pelrerex.steward.R;

/**
 * 设置wifi密码界面
 */
public class SetWiFiPwdActivity extends BaseActivity {
	private TextView tvSSID;
	private EditText etPwd;
	private Button btnOK;
	
	private WifiManager wifiMgr;
	private WifiInfo wifiInfo;
	
	/**
	 * Extra keys that the configuration screens read for the network name and password.
	 */
	public static final String WIFIUID= "ssid";
	public static final String WIFIPWD= "wifiPwd";
	public static final String ISONLYCHANGEWIFI= "ISONLYCHANGEWIFI";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setwifipwd);
		
		
		findView();
		initListener();
		initUI();
	}

	@Override
	public void findView() {
		ivLeft = (ImageView) findViewById(R.id.iv_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvSSID = (TextView) findViewById(R.id.tv_ssid);
		etPwd = (EditText) findViewById(R.id.et_pwd);
		btnOK = (Button) findViewById(R.id.ok);
	}

	@Override
	public void initListener() {
		ivLeft.setOnClickListener(this);
		btnOK.setOnClickListener(this);
	}

	@Override
	public void initUI() {
		ivLeft.setVisibility(View.VISIBLE);
		ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
		tvTitle.setText(R.string.configure_wifi);
		
		// The SSID comes from the current connection info. It is blanked when NetWorkUtil reports
		// no Wi-Fi, so a stale or placeholder name is not shown.
		wifiMgr = (WifiManager) getSystemService(WIFI_SERVICE);
		wifiInfo = wifiMgr.getConnectionInfo();
		String ssid = null;
		if(wifiInfo!=null){
			ssid = wifiInfo.getSSID();
		}
		if(!TextUtils.isEmpty(ssid)){
			//ssid可能带双引号
			ssid=ssid.replace("\"", "");
		}
		if(!NetWorkUtil.isWifiConnected(SetWiFiPwdActivity.this)){
			ssid = "";
		}
		tvSSID.setText(ssid);
		// HideReturnsTransformationMethod shows the password in plain text instead of masking it.
		etPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
	}

	@Override
	public void onSleepClick(View v) {
		if (v == ivLeft) {
			exit();
		} else if (v == btnOK) {
			// Wi-Fi is checked again at tap time, and wifiInfo is read again so the SSID
			// is the current one.
			if(NetWorkUtil.isWifiConnected(mContext)){
				wifiInfo = wifiMgr.getConnectionInfo();
				LogUtil.log(TAG + " onClick ssid:" + wifiInfo.getSSID());
				// The device type defaults to 1 when absent. Types 8, 6 and 4 go to
				// ConfigWifiRestOnActivity, and every other value, including the default, goes to
				// ConfigureLuna2Activity.
				short deviceType = getIntent().getShortExtra("deviceType", (short) 1);
				Intent intent;
				if(deviceType == 8||deviceType==6||deviceType==4){
					intent = new Intent(mContext, ConfigWifiRestOnActivity.class);
				}else{
					intent = new Intent(mContext, ConfigureLuna2Activity.class);
				}
				// Quotes are stripped again, because the SSID is re-read from the connection at
				// tap time rather than taken from the label.
				String ssid = wifiInfo.getSSID().replace("\"", "");
				Bundle bundle = getIntent().getExtras();
				bundle.putString("type", "oneKey");
				bundle.putString(WIFIUID, ssid);
				// The password is sent exactly as typed, so an empty field is passed on as an
				// empty string.
				bundle.putString(WIFIPWD, etPwd.getText().toString());
				intent.putExtras(bundle);
				startActivity4I(intent);
			}else{
				DialogUtil.showTips(mContext, R.string.wifi_not_connected);
			}
		}
	}
}
